/*
 * MIDlet entry point: startApp builds the game canvas, and exit stops its thread before reporting
 * the MIDlet destroyed.
 */
import javax.microedition.midlet.MIDlet;

public class Miner extends MIDlet
{
	MinerCanvas game = null;

	public Miner ()
	{
	}

	public void startApp  ()
	{
		game = new MinerCanvas(this);
		
	}

	public void pauseApp ()
	{
	}

	public void destroyApp (boolean unconditional)
	{
	}

	void exit ()
	{
		if (game != null)
			game.stopThread();
		destroyApp(false);
		this.notifyDestroyed();
	}
}

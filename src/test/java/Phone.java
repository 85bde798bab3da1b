import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real Miner MIDlet in MicroEmulator's headless host inside the test JVM and presses
 * the phone's keys on its canvas. The canvas keeps its state in statics, as on a phone, so each
 * test starts the MIDlet afresh.
 */
class Phone
{
	static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, JUMP_LEFT = 49, JUMP_RIGHT = 51, STAR = 42;

	static MinerCanvas canvas;

	/** A new emulator with a new memory record store, the MIDlet started on its splash screen. */
	static MinerCanvas start()
	{
		stop();
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Miner"});
		return started();
	}

	/** The MIDlet started again in the same emulator, so the record store is kept. */
	static MinerCanvas restart()
	{
		stop();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return started();
	}

	private static void stop()
	{
		if (canvas != null)
			canvas.stopThread();
		canvas = null;
		sleep(150);
		MinerCanvas.paused = false;
	}

	private static MinerCanvas started()
	{
		waitFor("the canvas", () -> MinerCanvas.midlet != null && MinerCanvas.midlet.game != null && MinerCanvas.midlet.game.gameThread != null);
		canvas = MinerCanvas.midlet.game;
		return canvas;
	}

	/** From the splash, past the logo, to the main menu. */
	static MinerCanvas toMenu()
	{
		waitFor("the splash", () -> MinerCanvas.state == 100 && MinerCanvas.logoFrame != null);
		press(FIRE);
		waitFor("the logo", () -> MinerCanvas.state == 99 && MinerCanvas.logoFrame != null);
		press(FIRE);
		waitForMenu("Miner");
		return canvas;
	}

	static void waitForMenu(String title)
	{
		waitFor("menu " + title, () -> MinerCanvas.state == 70 && MinerCanvas.ready && MinerCanvas.title.equals(title) && MinerCanvas.menuItems != null && MinerCanvas.menuItems.size() > 0);
	}

	static void waitFor(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 60000L;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out waiting for " + what + " (state " + MinerCanvas.state + ")", System.currentTimeMillis() < end);
			sleep(5);
		}
	}

	static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** A short press: the game handles it on its next tick. */
	static void press(int key)
	{
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		waitFor("key " + key + " to be handled", () -> MinerCanvas.keyCode == -15);
	}

	static void press(int key, int times)
	{
		for (int i = 0; i < times; i++)
			press(key);
	}

	/** Moves the menu cursor to an item and selects it. */
	static void choose(int item)
	{
		while (MinerCanvas.menuCursor < item)
			press(DOWN);
		while (MinerCanvas.menuCursor > item)
			press(UP);
		press(FIRE);
	}

	static void waitForPlay()
	{
		waitFor("play", () -> MinerCanvas.state == 0 && MinerCanvas.ready && MinerCanvas.player != null && MinerCanvas.player.platform != null);
		ticks(1);
	}

	/** Waits until the game has run the given number of whole ticks. */
	static void ticks(int count)
	{
		for (int i = 0; i <= count; i++)
		{
			long last = canvas.lastFrameTime;
			waitFor("a tick", () -> canvas.lastFrameTime != last);
		}
	}

	/** A new game from a fresh start, in level 1. */
	static MinerCanvas newGame()
	{
		start();
		toMenu();
		choose(0);
		waitForPlay();
		return canvas;
	}

	/** Plays the given level (0 is the first) once the record store says it was reached. */
	static MinerCanvas playLevel(int level)
	{
		start();
		canvas.updateMaxLevel(level);
		toMenu();
		choose(1);
		waitForMenu("Select level");
		choose(0);
		waitFor("level " + (level + 1), () -> canvas.levelIndex == level);
		waitForPlay();
		return canvas;
	}

	/**
	 * Walks one step at a time to within a step of x, then lets the actors meet the player on the
	 * next tick.
	 */
	static void walkTo(int x)
	{
		for (int i = 0; i < 200 && Math.abs(MinerCanvas.player.prevX - x) >= 4; i++)
			press(MinerCanvas.player.prevX < x ? RIGHT : LEFT);
		assertTrue(Math.abs(MinerCanvas.player.prevX - x) < 4);
		ticks(1);
	}

	/** Walks until the player leaves the platform it stands on. */
	static void walkOff(int key)
	{
		Platform platform = MinerCanvas.player.platform;
		for (int i = 0; i < 20 && MinerCanvas.player.platform == platform; i++)
			press(key);
	}

	/** Sets the player down at x, y and lets it land there. */
	static void put(int x, int y)
	{
		canvas.active = false;
		sleep(120);
		Player player = MinerCanvas.player;
		player.posX = player.prevX = x;
		player.posY = player.prevY = player.groundY = y;
		player.platform = null;
		player.falling = true;
		player.velX = player.velY = 0;
		MinerCanvas.clampCamera();
		canvas.active = true;
		waitFor("the player to land", () -> player.platform != null && player.prevY == y);
	}

	static Player actor(int kind)
	{
		for (Player actor : canvas.actors)
			if (actor != null && actor.kind == kind)
				return actor;
		return null;
	}
}

/*
 * Each test drives the running game into one way of dying and checks what follows. Most deaths
 * cost one life and respawn the player. When time or the last life runs out, the game is over and
 * leads either to the main menu or, for a high score, to name entry. The Phone helpers start the
 * MIDlet, move the player and press keys, while waitFor polls the canvas statics that the game
 * thread updates. assertRespawned is the shared check after a single death, and fall is the shared
 * way to die.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class DeathTest extends Phone
{
	/** A life is lost and the player comes back where the level starts it. */
	static void assertRespawned(int lives)
	{
		// Waits rather than asserting at once, since the death and respawn run on the game thread
		// over several ticks. The life count must already be the expected one, for example 3 at
		// the start minus one gives 2.
		waitFor("the respawn", () -> canvas.lives == lives && MinerCanvas.state == 0 && MinerCanvas.player.visible);
		// The respawn point is checked as 16, 160 in every level these tests use, the same spot a
		// new game starts on.
		assertEquals(16, MinerCanvas.player.prevX);
		assertEquals(160, MinerCanvas.player.prevY);
		assertTrue(canvas.flashCounter > 0);
	}

	/** Walks off the left end of the upper blocks of level 1, a fall of 48 px. */
	static void fall()
	{
		// From y 112 down to the lower blocks at y 160 the drop is 48 px, which must end in the
		// state this test calls the crash.
		put(44, 112);
		walkOff(LEFT);
		waitFor("the crash", () -> MinerCanvas.state == 30);
	}

	@Test
	public void aLongFallCostsALife()
	{
		newGame();
		fall();
		assertRespawned(2);
	}

	@Test
	public void anAlienCostsALife()
	{
		playLevel(2);
		waitFor("the alien", () -> MinerCanvas.state == 3 || MinerCanvas.state == 5);
		assertRespawned(2);
	}

	@Test
	public void anArmedTrapCostsALife()
	{
		playLevel(1);
		put(150, 160);
		waitFor("the trap", () -> MinerCanvas.state == 5);
		assertRespawned(2);
	}

	@Test
	public void aCrusherComingDownCostsALife()
	{
		playLevel(2);
		PlayTest.withoutAlien();
		put(140, 106);
		waitFor("the crusher", () -> MinerCanvas.state == 30);
		assertTrue(MinerCanvas.objects[3].step > 0);
		assertRespawned(2);
	}

	@Test
	public void runningOutOfTimeEndsTheGameAndALowScoreGoesToTheMainMenu()
	{
		newGame();
		// Pushing the level start 301 seconds into the past makes the level clock run out on the
		// next tick without waiting.
		MinerCanvas.levelStartTime -= 301000;
		waitFor("game over", () -> MinerCanvas.state == 50);
		waitForMenu("Miner");
		assertEquals(7, MinerCanvas.menuItems.size());
	}

	@Test
	public void theLastLifeLeadsToGameOverAndAHighScoreToNameEntry()
	{
		newGame();
		// With one life left this fall is the last, and 5000 beats the top seeded score of 2000,
		// so game over leads to name entry rather than the main menu.
		canvas.lives = 1;
		canvas.score = 5000;
		fall();
		waitFor("game over", () -> MinerCanvas.state == 50);
		waitFor("the name entry", () -> MinerCanvas.state == 80);
		// These presses type the name and confirm it; menuScroll is checked at two points so a
		// change in how the entry moves fails here rather than only in the final list.
		press(RIGHT);
		press(FIRE);
		assertEquals(1, MinerCanvas.menuScroll);
		press(DOWN, 3);
		press(RIGHT, 5);
		press(FIRE);
		assertEquals(0, MinerCanvas.menuScroll);
		press(UP, 3);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		waitForMenu("Hiscores");
		// The new 5000 entry goes first and the lowest seeded one, AAA with 1100, drops out, so
		// nine remain.
		assertEquals(Arrays.asList("1.&ggg%05000", "2.&III%02000", "3.&HHH%01800", "4.&GGG%01700", "5.&FFF%01600",
				"6.&EEE%01500", "7.&DDD%01400", "8.&CCC%01300", "9.&BBB%01200"), MinerCanvas.menuItems);
	}

	@Test
	public void aDeathVibratesOnlyWhenVibraIsOn()
	{
		start();
		Device device = DeviceFactory.getDevice();
		List<Object> vibrations = new ArrayList<Object>();
		// The proxy wraps the emulated device: each call is passed on unchanged, and the first
		// argument of every vibrate call is recorded.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, (proxy, method, arguments) -> {
			if (method.getName().equals("vibrate"))
				vibrations.add(arguments[0]);
			return method.invoke(device, arguments);
		}));
		toMenu();
		choose(3);
		waitForMenu("Options");
		// Flips the second options toggle, then leaves the page with the third item.
		choose(1);
		choose(2);
		waitForMenu("Miner");
		choose(0);
		waitForPlay();
		MinerCanvas.levelStartTime -= 301000;
		waitFor("the death", () -> MinerCanvas.state == 5);
		// Exactly one vibration of 500 is recorded for this death.
		assertEquals(Arrays.asList((Object) 500), vibrations);

		waitForMenu("Miner");
		choose(3);
		waitForMenu("Options");
		// This time the first two toggles are flipped, turning the second back off, so the next
		// death must add no vibration.
		choose(0);
		choose(1);
		choose(2);
		waitForMenu("Miner");
		assertEquals(1, MinerCanvas.soundOption);
		assertEquals(0, MinerCanvas.vibraOption);
		choose(0);
		waitForPlay();
		MinerCanvas.levelStartTime -= 301000;
		waitFor("the death", () -> MinerCanvas.state == 5);
		assertEquals(1, vibrations.size());
	}
}

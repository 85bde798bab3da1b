/*
 * The tests play the game through the Phone helpers, checking movement, scoring, platforms and
 * actors level by level, and that the level file builds what it describes. Level objects are
 * reached by index in MinerCanvas.objects and actors by kind through actor(), so each test depends
 * on the layout of the level it loads. put() places the player directly to skip the walk there.
 * withoutAlien is also used by DeathTest to clear the third level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.Arrays;

import org.junit.Test;

public class PlayTest extends Phone
{
	static Platform object(int index)
	{
		return MinerCanvas.objects[index];
	}

	static boolean allHit(Platform blocks)
	{
		for (boolean hit : blocks.hitSlots)
			if (!hit)
				return false;
		return true;
	}

	/** In level 3 the alien is taken out of the way, as a catch would do. */
	static void withoutAlien()
	{
		// The walker's slot is set to null rather than removed, so actors keeps its length and
		// actor() skips the empty slot.
		for (int i = 0; i < canvas.actors.length; i++)
			if (canvas.actors[i] != null && canvas.actors[i].kind == Player.KIND_WALKER)
				canvas.actors[i] = null;
	}

	@Test
	public void newGameShowsLoadingThenLevelOneWithThreeLives()
	{
		start();
		toMenu();
		choose(0);
		// The loading screen must appear between the menu and play.
		waitFor("the loading screen", () -> MinerCanvas.state == 98);
		waitForPlay();
		assertEquals(0, canvas.levelIndex);
		assertEquals(3, canvas.lives);
		assertEquals(0, canvas.score);
		assertEquals(16, MinerCanvas.player.prevX);
		assertEquals(160, MinerCanvas.player.prevY);
		assertSame(object(1), MinerCanvas.player.platform);
		assertEquals(5, MinerCanvas.objects.length);
		assertEquals(5, canvas.actors.length);
	}

	@Test
	public void walkingOverEveryBlockCompletesTheLevelAndLoadsTheNext()
	{
		newGame();
		Player player = MinerCanvas.player;
		Platform lower = object(1), upper = object(2), raised = object(3);
		int slots = MinerCanvas.slotsLeft;
		// Level 1 starts with 32 unmarked block slots.
		assertEquals(32, slots);
		press(RIGHT);
		press(RIGHT);
		// After two steps right and one back, exactly one slot is marked.
		press(LEFT);
		assertEquals(slots - 1, MinerCanvas.slotsLeft);
		walkTo(160);
		assertTrue(allHit(lower));
		// Walking to 160 marks the whole lower row, 15 slots in all counting the first.
		assertEquals(slots - 15, MinerCanvas.slotsLeft);
		// Fourteen UP presses climb the ladder to the upper blocks.
		press(UP, 14);
		waitFor("the top of the ladder", () -> player.platform == upper);
		ticks(1);
		walkTo(40);
		assertTrue(allHit(upper));
		walkTo(72);
		press(UP);
		waitFor("the landing on the raised blocks", () -> player.platform == raised);
		walkTo(96);
		assertEquals(1, MinerCanvas.slotsLeft);
		int before = canvas.score;
		// Pressed and released directly, without waiting for the key to be handled, before
		// watching for the time bonus state.
		canvas.keyPressed(RIGHT);
		canvas.keyReleased(RIGHT);
		waitFor("the time bonus", () -> MinerCanvas.state == 1);
		assertTrue(allHit(raised));
		// The last slot shows a 100 popup and adds 100 at once. The time left, read here, is added
		// later, so once level 2 loads the score is at least before + 100 + timeLeft.
		assertEquals(100, ((Mover) MinerCanvas.popups.lastElement()).value);
		int timeLeft = (int) canvas.timeLeft;
		assertTrue(canvas.score >= before + 100);
		waitFor("level 2", () -> canvas.levelIndex == 1);
		waitForPlay();
		assertTrue(canvas.score >= before + 100 + timeLeft);
		// Finishing level 1 records index 1 as reached.
		assertEquals(1, canvas.loadMaxLevel());
	}

	@Test
	public void jumpsFollowAnArcLandOnPlatformsAndLaddersAreClimbedBothWays()
	{
		newGame();
		Player player = MinerCanvas.player;
		press(JUMP_RIGHT);
		// Screen y grows downwards, so the highest point is the smallest prevY.
		int highest = player.prevY, lastY = player.prevY;
		boolean descending = false;
		// Loops until the player stands on a platform again with segmentIndex -1. The descending
		// flag fails the test if y shrinks again once it has started growing.
		while (player.platform == null || player.segmentIndex != -1)
		{
			int y = player.prevY;
			if (y > lastY)
				descending = true;
			assertFalse("rose again while coming down", descending && y < lastY);
			highest = Math.min(highest, y);
			lastY = y;
			sleep(2);
		}
		// The arc peaks 17 px above the ground at 160 and carries the player past x 46, 30 px
		// beyond the start.
		assertEquals(160 - 17, highest);
		assertEquals(160, player.prevY);
		assertTrue(player.prevX > 16 + 30);

		walkTo(160);
		press(UP);
		// Type 1 is the player's platform while on the ladder; 13 more presses reach the top at y
		// 112.
		assertEquals(1, player.platform.type);
		press(UP, 13);
		waitFor("the top of the ladder", () -> player.platform == object(2));
		assertEquals(112, player.prevY);
		walkTo(84);
		press(UP);
		waitFor("the landing on the raised blocks", () -> player.platform == object(3));
		assertEquals(96, player.prevY);
		// An UP press at x 84 lands the player on the raised blocks at y 96, with no sideways
		// drift.
		assertEquals(84, player.prevX);

		put(160, 112);
		press(DOWN);
		assertEquals(1, player.platform.type);
		press(DOWN, 13);
		waitFor("the foot of the ladder", () -> player.platform == object(1));
		assertEquals(160, player.prevY);
		// Going down the ladder is no fall, so all three lives are kept.
		assertEquals(3, canvas.lives);
	}

	@Test
	public void bonusesGivePointsAndALife()
	{
		newGame();
		int[] points = {100, 50, 10, 20};
		// Each bonus lies at the x in at and is worth the points at the same index; walking to it
		// must add exactly that much.
		int[] at = {40, 72, 100, 132};
		for (int i = 0; i < 4; i++)
		{
			int before = canvas.score;
			walkTo(at[i]);
			assertEquals(before + points[i], canvas.score);
		}
		for (Player actor : canvas.actors)
			assertFalse(actor.kind == Player.KIND_RIDER && actor.visible);

		playLevel(1);
		put(40, 100);
		// In the second level the bonus at x 32 gives a fourth life.
		walkTo(32);
		assertEquals(4, canvas.lives);
	}

	@Test
	public void aCarriedBonusKillsTheNextAlienForPoints()
	{
		playLevel(1);
		Player bonus = actor(Player.KIND_RIDER), alien = actor(Player.KIND_WALKER);
		press(RIGHT);
		ticks(1);
		// After one step right, both the player and the bonus actor are blocked.
		assertTrue(MinerCanvas.player.blocked && bonus.blocked);
		waitFor("the alien to be caught", () -> actor(Player.KIND_WALKER) == null);
		ticks(1);
		// Catching the alien scores 25 and costs no life; the player is then free to move again.
		assertEquals(25, canvas.score);
		assertEquals(3, canvas.lives);
		assertFalse(MinerCanvas.player.blocked);
		waitFor("the carried bonus to go", () -> !bonus.visible);
		assertEquals(0, MinerCanvas.state);
		assertFalse(alien == null);
	}

	@Test
	public void bracingDrawsAliensAsTheFireballCatchesThemAndEndsAfterEightSeconds()
	{
		playLevel(2);
		Player alien = actor(Player.KIND_WALKER), bonus = actor(Player.KIND_RIDER);
		walkTo(24);
		// Reaching x 24 in the third level starts bracing.
		assertTrue(canvas.bracing);
		// While bracing, the fireball actor takes the alien's position.
		waitFor("the alien drawn as the fireball", () -> canvas.fireballActor.prevX == alien.prevX && canvas.fireballActor.prevY == alien.prevY);
		waitFor("the alien to be caught", () -> actor(Player.KIND_WALKER) == null);
		assertEquals(25, canvas.score);
		assertEquals(3, canvas.lives);
		// Moving bracingStart 8 seconds back ends bracing at the next check instead of waiting the
		// full time.
		canvas.bracingStart -= 8000;
		waitFor("the end of bracing", () -> !canvas.bracing);
		assertFalse(MinerCanvas.player.blocked);
		assertFalse(bonus.visible);
	}

	@Test
	public void moverRopeAndSlideCarryThePlayer()
	{
		playLevel(1);
		Player player = MinerCanvas.player;
		Platform mover = object(1), right = object(2), rope = object(3), middle = object(4), blocks = object(6);
		press(RIGHT);
		waitFor("the alien to be caught", () -> actor(Player.KIND_WALKER) == null);
		walkTo(56);
		// The player steps on only once the mover is at its left end, x 64 or less, and paused.
		waitFor("the mover at its left end", () -> mover.curX <= 64 && mover.pauseTimer > 10);
		press(RIGHT);
		waitFor("the mover to take the player", () -> player.platform == mover);
		waitFor("the mover at its right end", () -> mover.curX > 112 && mover.pauseTimer > 10);
		// Riding to the right end, past x 112, carries the player beyond x 100.
		assertTrue(player.prevX > 100);
		walkOff(RIGHT);
		waitFor("the landing on the right blocks", () -> player.platform == right);

		put(160, 160);
		// UP at x 160 catches the rope, which ends on the middle blocks at 40, 100.
		press(UP);
		waitFor("the rope", () -> player.platform == rope);
		waitFor("the end of the rope", () -> player.platform == middle);
		assertEquals(40, player.prevX);
		assertEquals(100, player.prevY);

		walkTo(64);
		int slots = MinerCanvas.slotsLeft;
		press(RIGHT);
		// Type 4 is the slide. Riding it to the right blocks must mark every slot of object 6, at
		// least two.
		assertEquals(4, player.platform.type);
		waitFor("the end of the slide", () -> player.platform == right);
		assertTrue(allHit(blocks));
		assertTrue(MinerCanvas.slotsLeft <= slots - 2);
	}

	@Test
	public void aSlidePastTheLevelHeightIsBakedInAWideLevel()
	{
		playLevel(1);
		canvas.active = false;
		sleep(120);
		Platform slide = object(5);
		// The slide is moved 80 px right and the level widened to 220 so that its end lies past
		// the old width; then the buffer is rebuilt and layer 4 drawn.
		slide.x1 += 80;
		slide.x2 += 80;
		MinerCanvas.levelWidth = 220;
		MinerCanvas.buildLevelBuffer();
		MinerCanvas.drawLayer(4);
		int[] pixel = new int[1];
		// Reads one pixel at x 190, with row 144 shifted by screenHeight minus levelHeight. The
		// mask drops the alpha byte, and the colour bits must not be black.
		MinerCanvas.levelBuffer.getRGB(pixel, 0, 1, 190, 144 + MinerCanvas.screenHeight - MinerCanvas.levelHeight, 1, 1);
		assertTrue(Integer.toHexString(pixel[0]), (pixel[0] & 0xffffff) != 0);
	}

	@Test
	public void eachSpriteAnimatesOnItsOwnFrameAndTimer()
	{
		// Ten frames on this sprite are interleaved with frames on new sprites; the eleventh value
		// must still be 48, so no sprite shares another's frame or timer.
		AnimatedSprite mover = new AnimatedSprite(0, 0, 0, 64, 8, 16, 8);
		for (int i = 0; i < 10; i++)
		{
			mover.nextFrame();
			new AnimatedSprite(0, 0, 0, 20, 8, 20, 8).nextFrame();
		}
		assertEquals(48, mover.nextFrame());
	}

	@Test
	public void liftAndTeleportsCarryThePlayer()
	{
		playLevel(2);
		withoutAlien();
		Player player = MinerCanvas.player;
		Platform floor = object(0), lift = object(1), shelf = object(2), top = object(4), first = object(5), second = object(6);
		// The two teleports name each other as nextPlatform, so the trip there and the way back
		// use the same pair.
		assertSame(second, first.nextPlatform);
		assertSame(first, second.nextPlatform);
		put(72, 160);
		press(UP);
		// Waits for state 33, labelled the teleport, then for play to resume with the player on
		// the top platform at 40, 60.
		waitFor("the teleport", () -> MinerCanvas.state == 33);
		waitFor("the next teleport", () -> MinerCanvas.state == 0 && player.platform == top);
		assertEquals(40, player.prevX);
		assertEquals(60, player.prevY);
		press(UP);
		waitFor("the way back", () -> MinerCanvas.state == 0 && player.platform == floor);
		// The way back sets the player down on the floor at x 70.
		assertEquals(70, player.prevX);

		put(88, 160);
		waitFor("the lift", () -> player.platform == lift);
		// The lift stops at y 110 and pauses with the player above it. Walking off to the right
		// lands on the shelf at 106.
		waitFor("the top of the lift", () -> lift.curY == 110 && lift.pauseTimer > 10);
		assertTrue(player.prevY < 110);
		walkOff(RIGHT);
		waitFor("the landing on the shelf", () -> player.platform == shelf);
		assertEquals(106, player.prevY);
	}

	@Test
	public void pauseMenuResumesWithTheTimeAsItWasAndReturnsFromItsPages()
	{
		newGame();
		// Lets the level clock run for 1.5 s before timeLeft is read.
		sleep(1500);
		long timeLeft = canvas.timeLeft;
		press(STAR);
		waitForMenu("Pause menu");
		assertEquals(Arrays.asList("Resume", "Exit level", "Options", "Help", "Quit"), MinerCanvas.menuItems);
		// The 2.5 s spent in the pause menu must not count: after resuming, timeLeft may drop by
		// at most 1.
		sleep(2500);
		choose(0);
		waitFor("play", () -> MinerCanvas.state == 0);
		sleep(200);
		assertTrue(canvas.timeLeft >= timeLeft - 1);

		// During play this key opens the pause menu too.
		press(-7);
		waitForMenu("Pause menu");
		choose(2);
		waitForMenu("Options");
		choose(2);
		waitForMenu("Pause menu");
		choose(3);
		waitForMenu("Help");
		press(FIRE);
		waitForMenu("Pause menu");
		// Exit level leads to the main menu of seven items and leaves no level objects.
		choose(1);
		waitForMenu("Miner");
		assertEquals(7, MinerCanvas.menuItems.size());
		assertEquals(null, MinerCanvas.objects);
	}

	@Test
	public void theLastLevelEndsTheGameWithTheEndAndTheHiscoreEntry()
	{
		playLevel(2);
		withoutAlien();
		for (Platform blocks : MinerCanvas.objects)
			if (blocks.type == 0)
				Arrays.fill(blocks.hitSlots, true);
		object(0).hitSlots[2] = false;
		MinerCanvas.slotsLeft = 1;
		// 5000 is above every seeded score, so the end leads to name entry, titled NAME:.
		canvas.score = 5000;
		walkTo(24);
		canvas.keyPressed(RIGHT);
		canvas.keyReleased(RIGHT);
		// The states awaited in turn are the end, the end screen and name entry.
		waitFor("the end", () -> MinerCanvas.state == 14);
		waitFor("the end screen", () -> MinerCanvas.state == 15);
		waitFor("the name entry", () -> MinerCanvas.state == 80);
		assertEquals("NAME:", MinerCanvas.title);
	}

	@Test
	public void levelFilePassesBuildExactlyWhatTheyCount() throws Exception
	{
		DataInputStream map = new DataInputStream(new FileInputStream("src/main/resources/l.map"));
		for (int level = 0; level < 3; level++)
		{
			// Each level starts with a short length and an int, then records of a type byte, an
			// argument byte and 2 to 4 shorts, then a closing int. The records fill length minus 8
			// bytes, the 8 being the two ints.
			int length = map.readShort(), objects = 0, actors = 0;
			map.readInt();
			for (int read = 0; read < length - 8; )
			{
				int type = map.read(), argument = map.read();
				// Types 0, 2, 3 and 4 carry four shorts, other types up to 7 carry three, and the
				// rest two. A type 2 record thus takes 2 + 8 = 10 bytes and a type 9 record takes
				// 6.
				int shorts = type == 0 || type == 2 || type == 3 || type == 4 ? 4 : type <= 7 ? 3 : 2;
				int[] values = new int[shorts];
				for (int i = 0; i < shorts; i++)
					values[i] = map.readShort();
				read += 2 + 2 * shorts;
				// Types up to 7 and type 12 make objects, except a type 0 record whose first and
				// third values are equal; types 11, 13, 14 and 15 make actors.
				if (type <= 7 && !(type == 0 && values[0] == values[2]) || type == 12)
					objects++;
				if (type == 11 || type == 13 || type == 14 || type == 15)
					actors++;
			}
			map.readInt();
			// The counts must match the built arrays exactly, with no null slot left.
			playLevel(level);
			assertEquals(objects, MinerCanvas.objects.length);
			assertEquals(actors, canvas.actors.length);
			for (Platform object : MinerCanvas.objects)
				assertNotNull(object);
			for (Player actor : canvas.actors)
				assertNotNull(actor);
		}
		map.close();
	}
}

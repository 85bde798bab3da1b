/*
 * The tests walk the menus of a freshly started MIDlet: the main menu, hiscores, options, level
 * selection, the help and about pages, and quitting. Each test begins with start(), which gives a
 * new emulator and an empty memory record store, so the seeded hiscores and default options are
 * what a first run sees. restart() keeps the store and is used to check that saved options are
 * read back. Items are compared through MinerCanvas.menuItems, the list the current menu shows,
 * with choose and press moving the cursor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends Phone
{
	@Test
	public void startShowsSplashLogoAndMainMenu()
	{
		start();
		toMenu();
		assertEquals(Arrays.asList("New game", "Select level", "Hiscores", "Options", "Help", "About", "Quit"), MinerCanvas.menuItems);
		// Both the font image and the pointer image must be loaded by the time the main menu
		// shows.
		assertTrue(MinerCanvas.images[MinerCanvas.fontImageIndex] != null && MinerCanvas.images[MinerCanvas.pointerImageIndex] != null);
	}

	@Test
	public void firstStartListsTheNineSeededHiscoresHighestFirst()
	{
		start();
		toMenu();
		choose(2);
		waitForMenu("Hiscores");
		// With no scores stored yet, nine seeded entries appear, from III with 2000 down to AAA
		// with 1100.
		assertEquals(Arrays.asList("1.&III%02000", "2.&HHH%01800", "3.&GGG%01700", "4.&FFF%01600", "5.&EEE%01500",
				"6.&DDD%01400", "7.&CCC%01300", "8.&BBB%01200", "9.&AAA%01100"), MinerCanvas.menuItems);
		press(FIRE);
		waitForMenu("Miner");
	}

	@Test
	public void hiscoresKeepTheTopNineInOrderWhateverTheStoreOrder()
	{
		start();
		MinerCanvas.playerName = "zed";
		// Written out of score order. The score of 50 is below every seeded one and drops out, and
		// 31000 goes first. Amy's 1250 lands between 1300 and 1200, pushing BBB and AAA out of the
		// nine.
		canvas.writeRecord(32000, 0, 50);
		canvas.writeRecord(32000, 0, 31000);
		MinerCanvas.playerName = "amy";
		canvas.writeRecord(32000, 0, 1250);
		// An option record written after the scores must not show up among them.
		canvas.saveRecord(MinerCanvas.soundKey, 1);
		toMenu();
		choose(2);
		waitForMenu("Hiscores");
		assertEquals(Arrays.asList("1.&zed%31000", "2.&III%02000", "3.&HHH%01800", "4.&GGG%01700", "5.&FFF%01600",
				"6.&EEE%01500", "7.&DDD%01400", "8.&CCC%01300", "9.&amy%01250"), MinerCanvas.menuItems);
	}

	@Test
	public void optionsAreSavedAndReadBackByANewStart()
	{
		start();
		toMenu();
		choose(3);
		waitForMenu("Options");
		// The first toggle starts on and the second off. FIRE on the first item and choose(1) flip
		// both, and choose(2) leaves the page.
		assertEquals(Arrays.asList(true, false, false), MinerCanvas.menuToggles);
		press(FIRE);
		choose(1);
		assertEquals(Arrays.asList(false, true, false), MinerCanvas.menuToggles);
		choose(2);
		waitForMenu("Miner");
		assertEquals(1, MinerCanvas.soundOption);
		assertEquals(1, MinerCanvas.vibraOption);

		// restart() keeps the memory store, so the options must come back from it rather than from
		// defaults.
		restart();
		assertEquals(1, MinerCanvas.soundOption);
		assertEquals(1, MinerCanvas.vibraOption);
		toMenu();
		choose(3);
		waitForMenu("Options");
		assertEquals(Arrays.asList(false, true, false), MinerCanvas.menuToggles);
	}

	@Test
	public void selectLevelListsOnlyLevelsReachedAndStartsTheChosenOne()
	{
		start();
		toMenu();
		choose(1);
		waitForMenu("Select level");
		// A fresh store has reached only the first level.
		assertEquals(Arrays.asList("1. ^first steps"), MinerCanvas.menuItems);
		// This key leaves the list for the main menu without starting a level.
		press(-7);
		waitForMenu("Miner");

		// start() again gives a new emulator and store, before the reached level is raised to
		// index 2.
		start();
		canvas.updateMaxLevel(2);
		toMenu();
		choose(1);
		waitForMenu("Select level");
		// Levels are listed highest first, and a long name is cut short with three dots. Item 1 is
		// therefore the second level, index 1.
		assertEquals(Arrays.asList("3. ^lift and telepo...", "2. ^rope and slide", "1. ^first steps"), MinerCanvas.menuItems);
		choose(1);
		waitForPlay();
		assertEquals(1, canvas.levelIndex);
		assertEquals(3, canvas.lives);
	}

	@Test
	public void helpAndAboutWrapTheirTextScrollByAPageAndGoBack()
	{
		start();
		toMenu();
		choose(4);
		waitForMenu("Help");
		Vector lines = MinerCanvas.menuItems;
		assertTrue(lines.size() > MinerCanvas.visibleRows);
		StringBuilder text = new StringBuilder();
		for (Object line : lines)
		{
			// Each wrapped line, once trimmed, must fit within the screen width less 16 px.
			assertTrue(line + " is too wide", MinerCanvas.measureText(((String) line).trim()) < MinerCanvas.screenWidth - 16);
			text.append(line);
		}
		// Joined back together with spaces removed, the lines must equal the source text, so
		// wrapping may only move or drop spaces, never lose words.
		assertEquals(MinerCanvas.lookupString("hlp").replace(" ", ""), text.toString().replace(" ", ""));
		press(DOWN);
		// DOWN scrolls by a page but not past the last page: with 20 lines and 8 visible rows it
		// moves 8, and with 10 lines it moves 2.
		assertEquals(Math.min(MinerCanvas.visibleRows, lines.size() - MinerCanvas.visibleRows), MinerCanvas.menuScroll);
		press(UP);
		assertEquals(0, MinerCanvas.menuScroll);
		press(FIRE);
		waitForMenu("Miner");

		choose(5);
		waitForMenu("About");
		assertTrue(MinerCanvas.menuItems.size() > 1);
		press(FIRE);
		waitForMenu("Miner");
	}

	@Test
	public void quitFromTheMainMenuAndFromThePauseMenuDestroysTheMidlet()
	{
		start();
		Miner miner = MinerCanvas.midlet;
		toMenu();
		choose(6);
		// Quitting shows as the emulator no longer holding this MIDlet, and the game thread must
		// be gone as well.
		waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != miner);
		assertNull(canvas.gameThread);

		newGame();
		Miner playing = MinerCanvas.midlet;
		press(STAR);
		waitForMenu("Pause menu");
		// Item 4 is Quit in the pause menu, whose five items PlayTest lists.
		choose(4);
		waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != playing);
		assertNull(canvas.gameThread);
	}

	@Test
	public void stringTableSkipsCommentsAndBlankLinesAndReadsTheLastLine() throws Exception
	{
		start();
		int pairs = 0;
		String last = null;
		// Counts the pairs the way the table must: lines not starting with # that have = after at
		// least one character, remembering the last such line.
		for (String line : new String(Files.readAllBytes(Paths.get("src/main/resources/m.c")), "UTF-8").split("\n"))
			if (!line.startsWith("#") && line.indexOf('=') > 0)
			{
				pairs++;
				last = line;
			}
		// Clearing the cached table makes the next lookup load the file again.
		MinerCanvas.stringTable = null;
		assertEquals("first steps", MinerCanvas.lookupString("n0"));
		assertEquals(pairs, MinerCanvas.stringTable.size());
		assertEquals(last.substring(last.indexOf('=') + 1), MinerCanvas.lookupString(last.substring(0, last.indexOf('='))));
		// A key absent from the file gives null.
		assertNull(MinerCanvas.lookupString("n3"));
	}
}

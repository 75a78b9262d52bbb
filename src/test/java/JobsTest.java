/*
 * Plays the game end to end through GameRun, one test per job. Each test builds a run at a chosen
 * starting point (soundPrompt, start or mainMenu) and drives it with key presses, taps and ticks.
 * It then checks progress by reading game fields by name through get and getInt. Some tests write
 * into those fields or arrays, such as maxLevels, lives or the tile map, to reach a case quickly,
 * and several call saveGame and restart to see what the stored records bring back. Extra strings
 * given to the factory methods are JAD properties that switch on locales, cheats, demo limits,
 * upsell adverts and device settings.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** One test for each job of the game, played through the MIDlet as a player would. */
public class JobsTest {
	/**
	 * Short aliases for GameRun's key codes, so both test classes press the same codes.
	 */
	private static final int LEFT_SOFT = GameRun.LEFT_SOFT, RIGHT_SOFT = GameRun.RIGHT_SOFT, UP = GameRun.UP, DOWN = GameRun.DOWN,
			LEFT = GameRun.LEFT, RIGHT = GameRun.RIGHT, FIRE = GameRun.FIRE;

	@Test
	public void startShowsTheSoundPromptTheLogosAndTheMainMenu() throws Exception {
		GameRun run = GameRun.soundPrompt();
		assertEquals("Turn sound on?", ((String[]) run.get("texts"))[2]);
		run.key(LEFT_SOFT);
		// Answering the prompt with the left soft key moves straight to stateCode -3 with
		// splashCount 3, and the main menu state -2 with entry 0 must follow within the longer
		// wait.
		assertEquals(-3, run.getInt("stateCode"));
		assertEquals(3, run.getInt("splashCount"));
		run.await(-2, 0, 300);
	}

	@Test
	public void languageListAndLocaleSetting() throws Exception {
		// Index 111 after splitting on newlines is the 112th line of the Spanish file, the same
		// texts entry that the English run shows as "Yes".
		String spanishYes = new String(Files.readAllBytes(Paths.get("src/main/resources/lang_es.txt")), "UTF-8").split("\n")[111];
		GameRun run = GameRun.start("Glu-Locale: multi");
		run.await(-9, 0, 50);
		// With a multi locale the language list (state -9) comes first: DOWN selects language 1
		// and UP returns to 0, so FIRE confirms English.
		run.key(DOWN);
		assertEquals(1, run.getInt("language"));
		run.key(UP);
		run.key(FIRE);
		run.await(-2, 15, 10);
		assertEquals("Yes", ((String[]) run.get("texts"))[111]);

		run = GameRun.start("Glu-Locale: multi");
		run.await(-9, 0, 50);
		// By touch, the first tap on a row only selects it and leaves stateCode at -9; a second
		// tap on the same row confirms it.
		run.tap(100, 168);
		assertEquals(1, run.getInt("language"));
		assertEquals(-9, run.getInt("stateCode"));
		run.tap(100, 168);
		run.await(-2, 15, 10);
		assertEquals(spanishYes, ((String[]) run.get("texts"))[111]);

		// A single locale skips the list and loads Spanish at once.
		run = GameRun.start("Glu-Locale: es");
		assertEquals(1, run.getInt("language"));
		assertEquals(spanishYes, ((String[]) run.get("texts"))[111]);
	}

	@Test
	public void soundChoiceFirstAndFromTheOptions() throws Exception {
		GameRun run = GameRun.soundPrompt();
		// DOWN then the left soft key picks the second answer, leaving soundOn at 0, and the logos
		// still follow.
		run.key(DOWN);
		run.key(LEFT_SOFT);
		assertEquals(0, run.getInt("musicPlayer.soundOn"));
		assertEquals(-3, run.getInt("stateCode"));
		run.await(-2, 0, 300);
		// Two DOWNs reach the options entry (menu 1); the next presses open menu 15, turn soundOn
		// back to 1 and return to menu 0.
		run.key(DOWN);
		run.key(DOWN);
		run.key(LEFT_SOFT);
		run.await(-2, 1, 5);
		run.key(LEFT_SOFT);
		run.await(-2, 15, 5);
		run.key(LEFT_SOFT);
		assertEquals(1, run.getInt("musicPlayer.soundOn"));
		run.await(-2, 0, 5);
	}

	@Test
	public void mainMenuHelpCardsAndExit() throws Exception {
		GameRun run = GameRun.mainMenu();
		// UP on entry 0 wraps to 4 and DOWN wraps back to 0, so the main menu selection cycles
		// through five positions.
		run.key(UP);
		assertEquals(4, ((byte[]) run.get("menuSelections"))[0]);
		run.key(DOWN);
		assertEquals(0, ((byte[]) run.get("menuSelections"))[0]);
		// help: pages left and right, long text scrolls, the last page shows the version
		run.key(DOWN);
		run.key(DOWN);
		run.key(DOWN);
		run.key(LEFT_SOFT);
		run.await(-2, 5, 5);
		// DOWN on the first help page scrolls by one, and paging RIGHT resets scrollOffset to 0.
		run.key(DOWN);
		assertEquals(1, run.getInt("scrollOffset"));
		run.key(RIGHT);
		assertEquals(1, ((byte[]) run.get("menuSelections"))[5]);
		assertEquals(0, run.getInt("scrollOffset"));
		// Two LEFTs from page 1 go to page 0 and then wrap to page 6, the last, which lists item
		// 46; text 47 carries the version string.
		run.key(LEFT);
		run.key(LEFT);
		assertEquals(6, ((byte[]) run.get("menuSelections"))[5]);
		assertEquals(46, ((int[][]) run.get("menuItemLists"))[5][run.getInt("menuIndex")]);
		assertTrue(((String[]) run.get("texts"))[47].contains("v. 1.0.0"));
		run.key(RIGHT_SOFT);
		run.await(-2, 0, 5);
		// monster cards: none won yet
		run.key(UP);
		run.key(UP);
		run.key(LEFT_SOFT);
		run.await(-2, 6, 5);
		assertEquals(0, ((byte[]) run.get("itemCounts"))[6]);
		run.key(RIGHT_SOFT);
		run.await(-2, 0, 5);
		// exit: no returns, yes saves and closes
		run.key(UP);
		run.key(UP);
		run.key(LEFT_SOFT);
		run.await(-2, 8, 5);
		// DOWN then confirm in the exit menu (8) goes back to menu 0; UP then confirm takes the
		// other answer.
		run.key(DOWN);
		run.key(LEFT_SOFT);
		run.await(-2, 0, 5);
		run.key(LEFT_SOFT);
		run.await(-2, 8, 5);
		run.key(UP);
		run.key(LEFT_SOFT);
		// Choosing yes clears running at once, leaves record 2 written, and the MIDlet then
		// closes.
		assertFalse((Boolean) run.get("running"));
		assertNotNull(GameRun.record(2));
		assertTrue(run.awaitClosed());
	}

	@Test
	public void newGameAreaMapModeAndLoading() throws Exception {
		GameRun run = GameRun.mainMenu();
		((byte[]) run.get("maxLevels"))[0] = 4;
		run.key(LEFT_SOFT);
		run.await(-2, 19, 5);
		run.key(LEFT_SOFT);
		// Confirming a new game in menu 19 resets progress to {0, -1, -1}, overwriting the 4
		// written above.
		assertArrayEquals(new byte[] {0, -1, -1}, (byte[]) run.get("maxLevels"));
		run.await(-2, 18, 5);
		run.key(LEFT_SOFT);
		assertEquals(18, run.getInt("offset"));
		run.key(LEFT_SOFT);
		run.await(-2, 2, 5);
		// With progress at level 0 only one area is open, so RIGHT leaves the area choice at 0.
		assertEquals(1, ((byte[]) run.get("itemCounts"))[2]);
		run.key(RIGHT);
		assertEquals(0, ((byte[]) run.get("menuSelections"))[2]);
		run.key(LEFT_SOFT);
		run.await(-2, 9, 5);
		// Twenty ticks are enough for the ball on the area map (menu 9) to reach its destination.
		run.ticks(20);
		assertEquals(run.getInt("destX"), run.getInt("ballX"));
		assertEquals(run.getInt("destY"), run.getInt("ballY"));
		run.key(LEFT_SOFT);
		run.await(-2, 7, 5);
		run.key(RIGHT);
		run.key(LEFT_SOFT);
		// In menu 7, RIGHT then confirm sets offset to 7; going LEFT before confirming leads to
		// the loading state -5.
		assertEquals(7, run.getInt("offset"));
		run.key(LEFT);
		run.key(LEFT_SOFT);
		run.awaitState(-5, 5);
	}

	@Test
	public void continueResumesTheFurthestLevel() throws Exception {
		GameRun run = GameRun.mainMenu();
		((byte[]) run.get("maxLevels"))[0] = 13;
		run.call("saveGame");
		run = run.restart();
		run.fast();
		run.key(LEFT_SOFT);
		run.await(-2, 0, 300);
		// With saved progress, the first main menu entry becomes item 5.
		assertEquals(5, ((int[][]) run.get("menuItemLists"))[0][0]);
		run.key(LEFT_SOFT);
		run.await(-2, 9, 5);
		// Progress 13 comes back as area 1 (menuSelections[2]) and level 3 (menuSelections[9]),
		// and the loaded level keeps both values.
		assertEquals(1, ((byte[]) run.get("menuSelections"))[2]);
		assertEquals(3, ((byte[]) run.get("menuSelections"))[9]);
		run.key(LEFT_SOFT);
		run.key(LEFT_SOFT);
		run.awaitState(-5, 5);
		run.ticks(12);
		assertEquals(1, run.getInt("areaIndex"));
		assertEquals(3, run.getInt("levelIndex"));
	}

	@Test
	public void loadingStepsBuildTheLevelAndAKeyStartsIt() throws Exception {
		GameRun run = GameRun.mainMenu();
		run.key(LEFT_SOFT);
		run.key(LEFT_SOFT);
		run.key(LEFT_SOFT);
		run.key(LEFT_SOFT);
		run.key(LEFT_SOFT);
		run.key(LEFT_SOFT);
		run.awaitState(-5, 5);
		// Ticks one at a time until offset reaches 10, giving up after 30 ticks, so every loading
		// step has run before the checks.
		for (int i = 0; i < 30 && run.getInt("offset") < 10; i++) {
			run.ticks(1);
		}
		assertTrue(run.get("tileSetImage") != run.get("blankImage"));
		assertTrue(run.get("handThree") != run.get("blankImage"));
		assertEquals(12, run.getInt("mapWidth"));
		assertEquals(7, run.getInt("mapHeight"));
		// playerX is scaled by 256: (24 + 12) << 8 = 9216.
		assertEquals((24 + 12) << 8, run.getInt("playerX"));
		// In a 12-wide map, 4 * 12 + 10 = 58 is row 4, column 10.
		assertEquals(47, ((byte[]) run.get("tileMap"))[4 * 12 + 10]);
		assertEquals(80, ((int[]) run.get("aiType"))[0]);
		// The loaded level stays at -5 without input, and a tap starts it in state -1.
		run.ticks(3);
		assertEquals(-5, run.getInt("stateCode"));
		run.tap(120, 160);
		run.awaitState(-1, 3);
	}

	@Test
	public void playingALevel() throws Exception {
		GameRun run = GameRun.mainMenu();
		run.playLevel(0, 3, 0);
		int trapX = run.getInt("cameraX");
		run.ticks(3);
		// During the first three ticks the camera moves left and message 57 is shown.
		assertTrue(run.getInt("cameraX") < trapX);
		assertEquals(57, run.getInt("messageId"));
		int startX = run.getInt("playerX");
		// holdUntilEnd returns 1 for a win. The player must end more than 200 << 8 (51200 scaled
		// units) to the right and have lost one life.
		assertEquals(1, run.holdUntilEnd(FIRE, 400));
		assertTrue(run.getInt("playerX") > startX + (200 << 8));
		assertEquals(2, run.getInt("lives"));
		// more than eight figures in reach all push, each with its bolt
		run.await(-2, 10, 40);
		run.key(LEFT_SOFT);
		run.startLoadedLevel();
		// Rows 5 and 6, columns 0 to 4, of the next level are overwritten with -128 before FIRE is
		// held.
		byte[] map = (byte[]) run.get("tileMap");
		int width = run.getInt("mapWidth");
		for (int x = 0; x < 5; x++) {
			map[5 * width + x] = map[6 * width + x] = -128;
		}
		// FIRE is pressed on the display and held while single ticks run, keeping the largest
		// reachCount seen until it passes 8 or 40 ticks go by.
		run.display.keyPressed(FIRE);
		int inReach = 0;
		for (int i = 0; i < 40 && inReach < 9; i++) {
			run.ticks(1);
			inReach = Math.max(inReach, run.getInt("reachCount"));
		}
		run.display.keyReleased(FIRE);
		assertTrue(inReach > 8);
	}

	@Test
	public void levelEndSavesProgressAndMovesOn() throws Exception {
		GameRun run = GameRun.mainMenu();
		run.playLevel(0, 0, 0);
		assertEquals(1, run.holdUntilEnd(FIRE, 400));
		// After a win, the player keeps closing in on trapX over the next ten ticks.
		int distance = Math.abs(run.getInt("playerX") - run.getInt("trapX"));
		run.ticks(10);
		assertTrue(Math.abs(run.getInt("playerX") - run.getInt("trapX")) < distance);
		run.await(-2, 10, 40);
		// Winning level 0 stores 1 both in maxLevels[0] and in byte 0 of record 2.
		assertEquals(1, ((byte[]) run.get("maxLevels"))[0]);
		assertEquals(1, GameRun.record(2)[0]);
		run.key(LEFT_SOFT);
		run.awaitState(-5, 5);
		run.ticks(12);
		assertEquals(1, run.getInt("levelIndex"));
		// a loss opens the retry menu, whose first entry loads the level again
		run.startLoadedLevel();
		// With lives set to 0, sixty ticks end the level in a loss, and menu 11 follows.
		run.set("lives", 0);
		run.ticks(60);
		run.await(-2, 11, 40);
		run.key(LEFT_SOFT);
		run.awaitState(-5, 5);
	}

	@Test
	public void pausingFromALevelAndTheMenus() throws Exception {
		GameRun run = GameRun.mainMenu();
		run.playLevel(0, 0, 0);
		// RIGHT_SOFT in a level opens menu 4 and LEFT_SOFT resumes play; hideNotify then moves to
		// -8, from which FIRE brings back menu 4.
		run.key(RIGHT_SOFT);
		run.await(-2, 4, 5);
		run.key(LEFT_SOFT);
		run.awaitState(-1, 5);
		run.call("hideNotify");
		assertEquals(-8, run.getInt("stateCode"));
		run.key(FIRE);
		run.await(-2, 4, 5);
		// Two UPs then confirm open menu 16, whose confirm returns to the main menu.
		run.key(UP);
		run.key(UP);
		run.key(LEFT_SOFT);
		run.await(-2, 16, 5);
		run.key(LEFT_SOFT);
		run.await(-2, 0, 5);
		// a slow device pauses the main menu
		run.set("speed", 0);
		run.ticks(10);
		assertEquals(-8, run.getInt("stateCode"));
		// so does a landscape screen
		run.set("speed", 100);
		run.key(FIRE);
		run.await(-2, 0, 5);
		org.microemu.device.impl.DeviceDisplayImpl screen = (org.microemu.device.impl.DeviceDisplayImpl) org.microemu.device.DeviceFactory
				.getDevice().getDeviceDisplay();
		// Both the display rectangle and the paintable area are set to 320 by 240 before
		// sizeChanged is sent to the canvas.
		screen.setDisplayRectangle(new org.microemu.device.impl.Rectangle(0, 0, 320, 240));
		screen.setDisplayPaintable(new org.microemu.device.impl.Rectangle(0, 0, 320, 240));
		run.display.sizeChanged();
		run.ticks(3);
		assertTrue((Boolean) run.get("paused"));
		assertEquals(-8, run.getInt("stateCode"));
	}

	@Test
	public void savedProgressCardsAndSoundComeBack() throws Exception {
		GameRun run = GameRun.mainMenu();
		// Turns sound off through the options (menus 1 and back to 0) before saving, so the
		// restart can check soundMode.
		run.key(DOWN);
		run.key(DOWN);
		run.key(LEFT_SOFT);
		run.await(-2, 1, 5);
		run.key(LEFT_SOFT);
		run.key(DOWN);
		run.key(LEFT_SOFT);
		run.await(-2, 0, 5);
		((byte[]) run.get("maxLevels"))[0] = 27;
		run.set("unlockedMask", 3);
		run.set("monsterCards", 6);
		run.call("saveGame");
		run = run.restart();
		assertTrue((Boolean) run.get("storageEnabled"));
		assertEquals(27, ((byte[]) run.get("maxLevels"))[0]);
		assertEquals(3, run.getInt("unlockedMask"));
		assertEquals(6, run.getInt("monsterCards"));
		assertEquals(0, run.getInt("soundMode"));

		// With storage broken, the restart reports storageEnabled false but still reaches the main
		// menu.
		GameRun.breakStorage();
		run = run.restart();
		run.fast();
		assertFalse((Boolean) run.get("storageEnabled"));
		run.key(LEFT_SOFT);
		run.await(-2, 0, 300);
	}

	@Test
	public void touchRowsArrowsAndCorners() throws Exception {
		GameRun run = GameRun.soundPrompt();
		// Two taps on the row at y 130 select and then confirm it.
		run.tap(100, 130);
		run.tap(100, 130);
		run.await(-2, 0, 300);
		// y 152 is the second main menu row: the first tap only selects it, leaving offset at 0,
		// and the second opens menu 6.
		run.tap(100, 152);
		assertEquals(1, ((byte[]) run.get("menuSelections"))[0]);
		assertEquals(0, run.getInt("offset"));
		run.tap(100, 152);
		run.await(-2, 6, 5);
		// The lower right corner (230, 310) returns to the main menu.
		run.tap(230, 310);
		run.await(-2, 0, 5);
		run.tap(100, 196);
		run.tap(100, 196);
		run.await(-2, 5, 5);
		// On a help page, taps at x 215 and x 15 on y 90 page right and left.
		run.tap(215, 90);
		assertEquals(1, ((byte[]) run.get("menuSelections"))[5]);
		run.tap(15, 90);
		assertEquals(0, ((byte[]) run.get("menuSelections"))[5]);
		run.tap(230, 310);
		run.await(-2, 0, 5);
		run.tap(100, 130);
		// After the first row is selected, the lower left corner (10, 310) confirms it and reaches
		// menu 18.
		run.tap(10, 310);
		run.await(-2, 18, 5);
	}

	@Test
	public void cheatsUnlockWinLoseAndShowTheirText() throws Exception {
		GameRun run = GameRun.mainMenu("Cheats-Enabled: true");
		// This sequence in the main menu sets every maxLevels entry to 49 and turns saveEnabled
		// off.
		for (int code : new int[] {UP, UP, DOWN, DOWN, LEFT, RIGHT, LEFT, RIGHT}) {
			run.key(code);
		}
		assertArrayEquals(new byte[] {49, 49, 49}, (byte[]) run.get("maxLevels"));
		assertFalse((Boolean) run.get("saveEnabled"));
		run.key(DOWN);
		run.key(DOWN);
		run.key(DOWN);
		run.key(LEFT_SOFT);
		run.await(-2, 5, 5);
		run.key(LEFT);
		// '*' pressed on a help page sets cheatShortcut.
		run.key('*');
		assertTrue((Boolean) run.get("cheatShortcut"));
		run.key(RIGHT_SOFT);
		run.await(-2, 0, 5);
		run.key(UP);
		run.key(UP);
		run.key(UP);
		run.key(LEFT_SOFT);
		run.await(-2, 19, 5);
		run.key(LEFT_SOFT);
		// Confirming a new game with cheats on keeps the 49s.
		assertArrayEquals(new byte[] {49, 49, 49}, (byte[]) run.get("maxLevels"));
		run.key(LEFT_SOFT);
		run.key(LEFT_SOFT);
		run.key(LEFT_SOFT);
		run.key(LEFT_SOFT);
		run.key(LEFT_SOFT);
		run.startLoadedLevel();
		// '7' forces a win (levelResult 1) and '9' a loss (-1).
		run.key('7');
		assertEquals(1, run.getInt("levelResult"));
		run.await(-2, 10, 60);
		run.key(LEFT_SOFT);
		run.await(-2, 13, 5);
		run.key(LEFT_SOFT);
		run.await(-2, 2, 5);
		run.key(LEFT_SOFT);
		run.key(LEFT_SOFT);
		run.key(LEFT_SOFT);
		run.startLoadedLevel();
		run.key('9');
		assertEquals(-1, run.getInt("levelResult"));
		// the forced loss is not carried into the retried level
		run.await(-2, 11, 60);
		run.key(LEFT_SOFT);
		run.startLoadedLevel();
		run.ticks(5);
		// levelResult is 0 again five ticks after the retried level starts.
		assertEquals(0, run.getInt("levelResult"));
	}

	@Test
	public void demoCountsPlaysAndEndsAtItsLimits() throws Exception {
		GameRun run = GameRun.mainMenu("Demo-Enabled: true", "Demo-Play-Limit: 1", "Purchase-URL: http://localhost/buy");
		// With the demo enabled, the third main menu entry is item 121.
		assertEquals(121, ((int[][]) run.get("menuItemLists"))[0][2]);
		run.key(DOWN);
		run.key(LEFT_SOFT);
		run.await(-2, 21, 5);
		run.key(LEFT_SOFT);
		run.await(-2, 18, 5);
		run.key(LEFT_SOFT);
		run.key(LEFT_SOFT);
		run.key(LEFT_SOFT);
		run.key(LEFT_SOFT);
		run.key(LEFT_SOFT);
		run.startLoadedLevel();
		run.ticks(3);
		// Starting a level writes the remaining plays to record 1 as text: with a limit of 1, this
		// play leaves "0".
		assertEquals("0", new String(GameRun.record(1)));
		run.key(RIGHT_SOFT);
		run.await(-2, 4, 5);
		run.key(UP);
		run.key(UP);
		run.key(LEFT_SOFT);
		run.key(LEFT_SOFT);
		run.await(-2, 22, 5);
		run.key(DOWN);
		run.key(LEFT_SOFT);
		run.await(-2, 20, 5);
		run.key(LEFT_SOFT);
		// Going from menu 22 to menu 20 and confirming opens the purchase URL, logged in
		// GameRun.requests, and stops the run.
		assertEquals("http://localhost/buy", GameRun.requests.get(0));
		assertFalse((Boolean) run.get("running"));

		run = GameRun.mainMenu("Demo-Enabled: true", "Demo-Time-Limit: 1");
		run.key(DOWN);
		run.key(LEFT_SOFT);
		run.await(-2, 21, 5);
		run.playLevel(0, 0, 0);
		// A time limit of 1 ends the demo within 150 ticks and brings menu 22.
		run.ticks(150);
		run.await(-2, 22, 5);
	}

	@Test
	public void upsellAdvertsAndTheLinkEntry() throws Exception {
		GameRun run = GameRun.soundPrompt("Upsell-Enabled: true", "Upsell-URL: http://localhost/upsell");
		run.key(LEFT_SOFT);
		// Here the prompt leads to the advert screen (-6) in state 1, not straight to the logos.
		assertEquals(-6, run.getInt("stateCode"));
		assertEquals(1, run.getInt("AdvertScreen.state"));
		run.await(-2, 0, 600);
		// With upsell on, the first menu entry is item 7, which opens an advert in state 4 with
		// the more-games URL pending.
		assertEquals(7, ((int[][]) run.get("menuItemLists"))[0][0]);
		run.key(LEFT_SOFT);
		run.await(-6, 1, 5);
		assertEquals(4, run.getInt("AdvertScreen.state"));
		assertEquals("http://localhost/more-games", run.get("AdvertScreen.pendingUrl"));
		run.key(RIGHT_SOFT);
		run.await(-2, 0, 5);
		run.key(LEFT_SOFT);
		run.await(-6, 1, 5);
		run.key(LEFT_SOFT);
		assertEquals("http://localhost/more-games", GameRun.requests.get(0));
		assertFalse((Boolean) run.get("running"));

		run = GameRun.soundPrompt("Upsell-Enabled: true", "Upsell-URL: http://localhost/upsell");
		run.key(LEFT_SOFT);
		run.await(-2, 0, 600);
		// a link entry without a URL shows its advert, and back returns to the menu
		((String[]) run.get("AdvertScreen.menuLinkUrls"))[0] = "";
		run.key(LEFT_SOFT);
		run.await(-6, 1, 5);
		assertEquals(2, run.getInt("AdvertScreen.state"));
		run.key(RIGHT_SOFT);
		run.await(-2, 0, 5);
		// UP then confirm reaches the exit menu (8); yes then shows advert state 3, which stops
		// the run within 300 ticks.
		run.key(UP);
		run.key(LEFT_SOFT);
		run.await(-2, 8, 5);
		run.key(LEFT_SOFT);
		run.await(-6, 2, 5);
		assertEquals(3, run.getInt("AdvertScreen.state"));
		for (int i = 0; i < 300 && (Boolean) run.get("running"); i++) {
			run.ticks(1);
		}
		assertFalse((Boolean) run.get("running"));
	}

	@Test
	public void deviceSettingsFromTheJad() throws Exception {
		GameRun run = GameRun.soundPrompt("Glu-Softkey-Reverse: true", "Glu-All-Key-Code: -21,-22,-1,-2,-3,-4,-5", "Glu-Softkey-X-Offset: 6",
				"Glu-Sound-Volume: 40", "Glu-Canvas-Variance: -20");
		// The first code in the key list fills keyCodes[0]; the softkey offset and volume are read
		// as given, and a variance of -20 gives screenHeight 300.
		assertEquals(-21, ((int[]) run.get("Keymap.keyCodes"))[0]);
		assertEquals(6, run.getInt("softkeyOffsetX"));
		assertEquals(40, run.getInt("MusicPlayer.volume"));
		assertEquals(300, run.getInt("screenHeight"));
		// With softkeys reversed, -21 and -22 act on the sound prompt: -21 sets offset 15 and -22
		// answers it (stateCode -3).
		run.key(-21);
		assertEquals(15, run.getInt("offset"));
		run.key(-22);
		assertEquals(-3, run.getInt("stateCode"));

		run = GameRun.start("Glu-Double-Pixel-Enabled: true", "Glu-Use-Double-Buffer: true");
		run.ticks(5);
		// Double pixel mode gives a 120 by 160 screen.
		assertEquals(120, run.getInt("screenWidth"));
		assertEquals(160, run.getInt("screenHeight"));
		assertNotNull(run.get("offscreenImage"));
		int[] pixel = new int[1];
		((Image) run.get("bufferImage2")).getRGB(pixel, 0, 1, 100, 125, 1, 1);
		assertTrue((pixel[0] & 0xffffff) != 0);

		// swapped, the left corner of a level opens its menu
		run = GameRun.mainMenu();
		run.playLevel(0, 0, 0);
		run.set("swapSoftkeys", true);
		run.tap(18, 310);
		run.await(-2, 4, 5);
	}

	@Test
	public void musicFollowsTheSoundChoice() throws Exception {
		GameRun run = GameRun.mainMenu("Glu-Sound-Volume: 60");
		// At volume 60 the main menu holds a player; hideNotify releases it, and it stays null
		// once sound is turned off in the options.
		assertNotNull(run.get("musicPlayer.player"));
		run.call("hideNotify");
		assertNull(run.get("musicPlayer.player"));
		run.key(FIRE);
		run.key(DOWN);
		run.key(DOWN);
		run.key(LEFT_SOFT);
		run.key(LEFT_SOFT);
		run.key(DOWN);
		run.key(LEFT_SOFT);
		run.await(-2, 0, 5);
		assertNull(run.get("musicPlayer.player"));
	}
}

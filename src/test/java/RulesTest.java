/*
 * Checks the rules beneath the jobs, each on a live GameRun. They cover how held and tapped keys
 * are read, how progress opens areas, levels and the next mode, card rewards, where the loader
 * finds a level in an area file, and the ways a level is lost. They also cover demo play counting,
 * intro adverts, and the settings read at startup from config and the key code list.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on, each through the running MIDlet. */
public class RulesTest {
	private static final int LEFT_SOFT = GameRun.LEFT_SOFT, RIGHT_SOFT = GameRun.RIGHT_SOFT, DOWN = GameRun.DOWN, RIGHT = GameRun.RIGHT,
			FIRE = GameRun.FIRE;

	@Test
	public void aHeldKeyIsANewPressOnceAndATapBetweenTicksCounts() throws Exception {
		GameRun run = GameRun.mainMenu();
		// DOWN held for six ticks moves the selection once, and a quick press and release between
		// ticks still counts as one more.
		run.display.keyPressed(DOWN);
		run.flush();
		run.ticks(6);
		run.display.keyReleased(DOWN);
		run.flush();
		run.ticks(2);
		assertEquals(1, ((byte[]) run.get("menuSelections"))[0]);
		run.key(DOWN);
		assertEquals(2, ((byte[]) run.get("menuSelections"))[0]);
	}

	@Test
	public void progressUnlocksAreasModesAndTheNextModeAtTheLastLevel() throws Exception {
		GameRun run = GameRun.mainMenu();
		run.key(LEFT_SOFT);
		run.await(-2, 18, 5);
		((byte[]) run.get("maxLevels"))[0] = 23;
		run.key(LEFT_SOFT);
		run.key(LEFT_SOFT);
		run.await(-2, 2, 5);
		assertEquals(3, ((byte[]) run.get("itemCounts"))[2]);
		run.key(RIGHT);
		run.key(RIGHT);
		run.key(RIGHT);
		assertEquals(0, ((byte[]) run.get("menuSelections"))[2]);
		run.key(RIGHT);
		run.key(RIGHT);
		run.key(LEFT_SOFT);
		run.await(-2, 9, 5);
		assertEquals(4, ((byte[]) run.get("itemCounts"))[9]);
		assertEquals(3, ((byte[]) run.get("menuSelections"))[9]);

		run = GameRun.mainMenu();
		// Winning area 4, level 9 sets maxLevels to {49, 0, -1}; menu 12 then switches gameMode to
		// 1.
		run.playLevel(4, 9, 0);
		assertEquals(1, run.holdUntilEnd(FIRE, 600));
		run.await(-2, 10, 60);
		assertArrayEquals(new byte[] {49, 0, -1}, (byte[]) run.get("maxLevels"));
		run.key(LEFT_SOFT);
		run.await(-2, 12, 5);
		run.key(LEFT_SOFT);
		run.await(-2, 0, 5);
		assertEquals(1, run.getInt("gameMode"));
	}

	@Test
	public void aCardIsWonOnceAndAnOwnedCardIsNotPlaced() throws Exception {
		GameRun run = GameRun.mainMenu();
		run.playLevel(0, 2, 0);
		// Level 2 of area 0 carries card 70 while it is unowned. Winning sets levelReward to 70,
		// monsterCards to 1, and item 95 heads the cards list.
		assertEquals(0, run.getInt("levelReward"));
		assertEquals(1, run.holdUntilEnd(FIRE, 400));
		assertEquals(70, run.getInt("levelReward"));
		run.await(-2, 10, 60);
		assertEquals(1, run.getInt("monsterCards"));
		assertEquals(95, ((int[][]) run.get("menuItemLists"))[6][0]);

		run = GameRun.mainMenu();
		// With monsterCards already 1, the reward is -1 and no entity of type 70 is placed.
		run.set("monsterCards", 1);
		run.playLevel(0, 2, 0);
		assertEquals(-1, run.getInt("levelReward"));
		for (int i = 0; i < run.getInt("entityCount"); i++) {
			assertTrue(((int[]) run.get("aiType"))[i] != 70);
		}
	}

	@Test
	public void theLoaderSkipsToTheChosenLevelOfTheAreaFile() throws Exception {
		GameRun run = GameRun.mainMenu();
		// Area 2, level 4 is 16 by 7; index 5 * 16 + 1 = 81 is row 5, column 1.
		run.playLevel(2, 4, 0);
		assertEquals(16, run.getInt("mapWidth"));
		assertEquals(7, run.getInt("mapHeight"));
		assertEquals(2, run.getInt("areaIndex"));
		assertEquals(-128, ((byte[]) run.get("tileMap"))[5 * 16 + 1]);
	}

	@Test
	public void livesHeatAndTimeEndALevel() throws Exception {
		GameRun run = GameRun.mainMenu();
		run.playLevel(0, 3, 0);
		// With one life left the level is lost (-1); with GameCore.god set, the win keeps all
		// three lives.
		run.set("lives", 1);
		assertEquals(-1, run.holdUntilEnd(FIRE, 400));
		run.await(-2, 11, 60);

		run = GameRun.mainMenu();
		run.set("GameCore.god", true);
		run.playLevel(0, 3, 0);
		assertEquals(1, run.holdUntilEnd(FIRE, 400));
		assertEquals(3, run.getInt("lives"));
		run.set("GameCore.god", false);

		run = GameRun.mainMenu();
		run.playLevel(0, 0, 1);
		// Mode 1 starts timeLeft at 75, give or take 1, and setting it to 0 loses the level; in
		// mode 2, heatLevel 200 does the same.
		assertEquals(75, run.getInt("timeLeft"), 1);
		run.key(FIRE);
		run.ticks(12);
		run.set("timeLeft", 0);
		run.ticks(30);
		assertEquals(-1, run.getInt("levelResult"));

		run = GameRun.mainMenu();
		run.playLevel(0, 0, 2);
		run.key(FIRE);
		run.ticks(15);
		run.set("heatLevel", 200);
		run.ticks(3);
		assertEquals(-1, run.getInt("levelResult"));
	}

	@Test
	public void aDemoPlayIsCountedOncePerLevelStart() throws Exception {
		GameRun run = GameRun.mainMenu("Demo-Enabled: true", "Demo-Play-Limit: 2");
		run.key(DOWN);
		run.key(LEFT_SOFT);
		run.await(-2, 21, 5);
		run.playLevel(0, 0, 0);
		run.ticks(20);
		// With a limit of 2, one level start leaves "1" in record 1 and playsRemaining 1, even
		// after 20 ticks.
		assertEquals("1", new String(GameRun.record(1)));
		assertEquals(1, run.getInt("playsRemaining"));
	}

	@Test
	public void introAdvertsSkipAndFollowTheirLink() throws Exception {
		GameRun run = GameRun.soundPrompt("Upsell-Enabled: true", "Upsell-URL: http://localhost/upsell");
		run.key(LEFT_SOFT);
		run.ticks(2);
		run.key(LEFT_SOFT);
		// LEFT_SOFT on an intro advert goes to state 4 with the game URL pending. RIGHT_SOFT goes
		// back to state 1, the next moves to advert 1, and the third reaches -3.
		assertEquals(4, run.getInt("AdvertScreen.state"));
		assertEquals("http://localhost/game", run.get("AdvertScreen.pendingUrl"));
		run.key(RIGHT_SOFT);
		assertEquals(1, run.getInt("AdvertScreen.state"));
		run.key(RIGHT_SOFT);
		assertEquals(1, run.getInt("AdvertScreen.advertIndex"));
		run.key(RIGHT_SOFT);
		run.awaitState(-3, 5);
	}

	@Test
	public void settingsFromCfgBinAndTheKeyCodeList() throws Exception {
		GameRun run = GameRun.start("Glu-All-Key-Code: -21,0,-22");
		// An 80 ms frame and 12 ticks per second agree, since 1000 / 80 truncates to 12. Level
		// limit 23 is 90. The 0 in the key list takes no slot, so -22 lands at index 1.
		assertEquals(80L, run.get("frameTime"));
		assertEquals(12, run.getInt("ticksPerSecond"));
		assertEquals(90, ((int[]) run.get("levelTimeLimits"))[23]);
		assertEquals(-21, ((int[]) run.get("Keymap.keyCodes"))[0]);
		assertEquals(-22, ((int[]) run.get("Keymap.keyCodes"))[1]);
	}
}

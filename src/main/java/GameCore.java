import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas: reads the JAD settings, loads the font and the language, and holds the game state.
 */
final class GameCore extends GameScreen implements Runnable {
    private static boolean loaded = false;

	private AdvertScreen advertScreen;

	private BitmapFont font;

	private Image backgroundImage;

	private Image blinkImage;

	private Image overlayImage;

	private Image backgroundImage2;

	private Image arrowImage;

	private Image barImage;

	private Image cursorImage;

	private Image lifeIcon;

	private Image buttonImage;

	private Image gameMode;

	private Image cursorImage2;

	private Image load;

	private Image frameImage;

	private Image bgImage;

	private Image menuBack;

	private Image headerImage;

	private Image frameOverlay;

	private Image dotImage;

	private Image buttonImage2;

	private Image[] frameImages;

	private Image frame;

	private Image[] animFrames;

	private Image[] badgeImages;

	private Image[] ghostFrames;

	private Image monsterLeftImage;

	private Image heartImage;

	private Image coinImage;

	private Image effectImage;

	private Image progressBar;

	private Image setFrame;

	private Image backFrame;

	private Image card;

	private Image light;

	private Image flashImage;

	private Image beamImage;

	private Image dropTwo;

	private Image teleport;

	private Image burstImage;

	private Image burstImageLeft;

	private Image handThree;

	private Image enemyImage;

	private Image panelImage;

	private int bottomBarHeight;

	private int cellSize;

	private int dotSize;

	private int ballX;

	private int ballY;

	private int destX;

	private int destY;

	private byte headHeight;

	private byte effectWidth;

	private byte[] animWidths;

	private byte[] ghostWidths;

	private int[] mainMenuItems;

	private int[] continueMenuItems;

	private int[] optionsMenuItems;

	private int[][] menuItemLists;

	private byte[] menuSelections;

	private byte[] itemCounts;

	private byte[] indexOffsets;

	private byte menuIndex;

	private int rowSpan;

	private int scrollOffset;

	private byte spawnPhase;

	private byte moveDir;

	private byte idleTicks;

	private byte checkpointIndex;

	private byte gridVisible;

	private byte roundCounter;

	private boolean exitRequested;

	private boolean transitionPending;

	private byte introStep;

	private byte edgeCount;

	private int[] edgeTileX;

	private int[] edgeTileY;

	private int[] boltX;

	private int[] boltY;

	private byte frameToggle;

	private byte areaIndex;

	private int hitsLeft;

	private int targetScore;

	private int currentHealth;

	private byte messageTimer;

	private byte messageId;

	private byte animStep;

	private byte actionState;

	private int scaleUnit;

	private int bandHeight;

	private int offsetX;

	private int offsetY;

	private int viewCols;

	private int viewRows;

	private int halfViewW;

	private int halfViewH;

	private int areaSet;

	private int animState;

	private int animFrame;

	private int speedScale;

	private int gravity;

	private byte[] tileMap;

	private short[] tileFlags;

	private int mapWidth;

	private int mapHeight;

	private int cameraCenterX;

	private int cameraCenterY;

	private int spawnTileX;

	private int spawnTileY;

	private byte tileSize;

	private byte playerSize;

	private int playerSizeFixed;

	private int playerRadiusFixed;

	private int tileSizeFixed;

	private int halfTileFixed;

	private byte shiftB;

	private byte shiftC;

	private byte shiftD;

	private int phase;

	private int cameraX;

	private int cameraY;

	private int pauseTimer;

	private int pauseCount;

	private int subTileX;

	private int subTileY;

	private int mapOriginX;

	private int mapOriginY;

	private static byte[] tileTypes = {13, 13, 13, 13, 4, 5, 12, 12, 13, 13, 13, 13, 6, 7, 12, 12, 12, 12, 12, 12, 4, 5, 4, 5,
			13, 13, 13, 13, 13, 13, 13, 13, 12, 12, 12, 12, 4, 5, 6, 7, 12, 12, 12, 12, 12, 12, 12, 12, 13, 13, 13, 13,
			13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13,
			13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 12, 12, 12, 12, 12, 12, 12, 12, 13, 13,
			13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13,
			13, 13, 13};

	private int[] tileOffsets;

	private static int[] angleTable = {229, -114, 114, 229, -229, -114, 114, -229, 229, -114, 114, 229, -229, -114, 114, -229,
			181, 181, 181, -181, -181, 181, 181, 181, 181, -181, 181, 181, -181, -181, 181, -181, 114, -229, 229, 114,
			114, -229, 229, 114, -114, -229, 229, -114, -114, -229, 229, -114, 0, -256, 256, 0, 256, 0, 0, 256, 0, 256,
			-256, 0, -256, 0, 0, -256};

	private static int[] offsetSteps = {0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 64, -1};

	private int[] stepCounts;

	private static int[] stepScales = {6861, 6861, 6861, 6861, 8678, 8678, 8678, 8678, 6861, 6861, 6861, 6861, 6144, 6144,
			6144, 6144, 1};

	private byte[] neighborTypes;

	private byte[] neighborFlags;

	private int[] neighborDX;

	private int[] neighborDY;

	private int drawSegments;

	private int playerX2;

	private int playerY2;

	private int fixedTileX;

	private int fixedTileY;

	private int playerX;

	private int playerY;

	private int velX;

	private int velY;

	private int scaledTouchX;

	private int scaledTouchY;

	private int angle;

	private int recoilY;

	private int facing;

	private int blinkTimer;

	private int regionX0;

	private int regionY0;

	private int regionNx;

	private int regionNy;

	private int offsetX2;

	private int offsetY2;

	private int spanX;

	private int spanY;

	private int hitX;

	private int hitY;

	private int hitDx;

	private int hitDy;

	private int hitDistSq;

	private int regionScale;

	private int[][] scratchTable;

	private int candidateCount;

	private int bestDistSq;

	private int bestIndex;

	private int ptX0;

	private int ptY0;

	private int ptX1;

	private int ptY1;

	private int projection;

	private int dotProduct;

	private int radiusSq;

	private int entityCount;

	private int[] aiType;

	private int[] entityX;

	private int[] entityY;

	private int[] aiStep;

	private int[] aiStepY;

	private int[] aiLow;

	private int[] aiHigh;

	private int[] aiDelay;

	private int[] effectX;

	private int[] effectY;

	private int[] aiWidth;

	private int[] aiFrames;

	private int[] aiPhase;

	private boolean active;

	private boolean introDone;

	private static long lastFrameTime;

	private int previousSubState;

	private int previousArea;

	private static Vector effects = new Vector();

	public int selectedValue;

    /**
     * Order matters: JAD properties are read before the canvas size, font and graphics are set up.
     * The language is chosen, or the picker shown, before the save is loaded. The first main menu
     * entry is set last, from saved progress.
     */
    GameCore() {
		this.advertScreen = new AdvertScreen();
		this.font = new BitmapFont();
		this.backgroundImage = null;
		this.blinkImage = null;
		this.overlayImage = null;
		this.backgroundImage2 = null;
		this.arrowImage = null;
		this.barImage = null;
		this.cursorImage = null;
		this.lifeIcon = null;
		this.buttonImage = null;
		this.gameMode = null;
		this.cursorImage2 = null;
		this.load = null;
		this.frameImage = null;
		this.bgImage = null;
		this.menuBack = null;
		this.headerImage = null;
		this.frameOverlay = null;
		this.dotImage = null;
		this.buttonImage2 = null;
		this.frameImages = new Image[5];
		this.frame = null;
		this.animFrames = new Image[5];
		this.badgeImages = new Image[4];
		this.ghostFrames = new Image[5];
		this.monsterLeftImage = null;
		this.heartImage = null;
		this.coinImage = null;
		this.effectImage = null;
		this.progressBar = null;
		this.setFrame = null;
		this.backFrame = null;
		this.card = null;
		this.light = null;
		this.flashImage = null;
		this.beamImage = null;
		this.dropTwo = null;
		this.teleport = null;
		this.burstImage = null;
		this.burstImageLeft = null;
		this.handThree = null;
		this.enemyImage = null;
		this.panelImage = null;
		this.animWidths = new byte[Resources.spriteCount];
		this.ghostWidths = new byte[Resources.frameCount];
		this.mainMenuItems = new int[]{-1, 120, 121, 12, 10, 11, 13, -1, -1, -1, -1};
		this.continueMenuItems = new int[]{119, -1, 6, 12, 10, 11, 13, -1, -1, -1, -1};
		this.optionsMenuItems = new int[]{87, -1, 91, 88, 89, 92, -1};
		this.menuItemLists = new int[][]{new int[]{-1, 6, -1, -1, -1, 12, 10, 11, 13, -1}, new int[]{16, -1}, new int[]{57, -1, -1, -1, -1}, new int[]{-1, -1, -1}, new int[]{87, 90, 91, 88, 89, 92, -1}, new int[]{24, 26, 28, 30, 32, 34, 46}, new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, new int[]{52, 53, 54}, new int[]{111, 112, -1}, new int[]{0, -1, -1, -1, -1, -1, -1, -1, -1, -1}, new int[]{76, -1}, new int[]{111, 89, -1}, new int[]{78, 79, 80, -1}, new int[]{77, -1}, new int[]{111, 112, -1}, new int[]{111, 112, -1}, new int[]{111, 112, -1}, new int[]{-1}, new int[]{115, 117}, new int[]{111, 112}, new int[]{138}, new int[]{124}, new int[]{125}};
		// 24 slots, one more than the 23 lists in menuItemLists.
		this.menuSelections = new byte[24];
		this.itemCounts = new byte[24];
		this.indexOffsets = new byte[24];
		this.menuIndex = (byte) 0;
		this.scrollOffset = 0;
		this.checkpointIndex = (byte) 0;
		this.gridVisible = (byte) 0;
		this.roundCounter = (byte) 0;
		this.exitRequested = false;
		this.transitionPending = false;
		this.introStep = (byte) 0;
		this.edgeCount = (byte) 0;
		this.edgeTileX = new int[8];
		this.edgeTileY = new int[8];
		this.boltX = new int[24];
		this.boltY = new int[24];
		this.frameToggle = (byte) 0;
		this.areaIndex = (byte) 0;
		this.messageId = (byte) 0;
		this.animStep = (byte) 0;
		this.actionState = (byte) 0;
		this.scaleUnit = 64;
		this.bandHeight = 100;
		this.offsetX = 0;
		this.offsetY = 0;
		this.speedScale = 1;
		this.gravity = 8;
		this.tileMap = new byte[100];
		this.tileFlags = new short[100];
		this.tileSize = (byte) 24;
		this.playerSize = (byte) 22;
		// Sizes are scaled by 256 (<< 8): 22 becomes 5632, the radius 11 becomes 2816, the tile 24
		// becomes 6144 and half a tile 3072. They are derived once here, so changing playerSize or
		// tileSize afterwards leaves them stale.
		this.playerSizeFixed = this.playerSize << 8;
		this.playerRadiusFixed = (this.playerSize / 2) << 8;
		this.tileSizeFixed = this.tileSize << 8;
		this.halfTileFixed = (this.tileSize / 2) << 8;
		this.shiftB = (byte) 4;
		this.shiftC = (byte) 7;
		this.shiftD = (byte) 6;
		this.cameraX = 0;
		this.cameraY = 0;
		this.pauseTimer = 0;
		this.pauseCount = 0;
		// Built from tileSize, so this must stay after tileSize is set. At 24 the entries are 0,
		// 128 * 24 = 3072 (equal to halfTileFixed) or 256 * 24 = 6144 (equal to tileSizeFixed).
		// Changing tileSize later does not update it.
		this.tileOffsets = new int[]{0, 0, 128 * this.tileSize, 256 * this.tileSize, 128 * this.tileSize, 256 * this.tileSize, 256 * this.tileSize, 0, 128 * this.tileSize, 0, 256 * this.tileSize, 256 * this.tileSize, 0, 256 * this.tileSize, 128 * this.tileSize, 0, 0, 256 * this.tileSize, 256 * this.tileSize, 0, 0, 0, 256 * this.tileSize, 256 * this.tileSize, 0, 0, 256 * this.tileSize, 256 * this.tileSize, 0, 256 * this.tileSize, 256 * this.tileSize, 0, 0, 0, 256 * this.tileSize, 128 * this.tileSize, 0, 128 * this.tileSize, 256 * this.tileSize, 256 * this.tileSize, 0, 256 * this.tileSize, 256 * this.tileSize, 128 * this.tileSize, 0, 128 * this.tileSize, 256 * this.tileSize, 0, 0, 0, 256 * this.tileSize, 0, 256 * this.tileSize, 0, 256 * this.tileSize, 256 * this.tileSize, 256 * this.tileSize, 256 * this.tileSize, 0, 256 * this.tileSize, 0, 256 * this.tileSize, 0, 0};
		// One count per entry of offsetSteps, 15 each.
		this.stepCounts = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 0, 0};
		this.neighborTypes = new byte[9];
		this.neighborFlags = new byte[9];
		// Nine offsets for a 3x3 block of tiles in row order, from top-left (-6144, -6144) to
		// bottom-right at tileSize 24. Index 4 is the centre with no offset. The count matches
		// neighborTypes and neighborFlags.
		this.neighborDX = new int[]{(-256) * this.tileSize, 0, 256 * this.tileSize, (-256) * this.tileSize, 0, 256 * this.tileSize, (-256) * this.tileSize, 0, 256 * this.tileSize};
		this.neighborDY = new int[]{(-256) * this.tileSize, (-256) * this.tileSize, (-256) * this.tileSize, 0, 0, 0, 256 * this.tileSize, 256 * this.tileSize, 256 * this.tileSize};
		this.drawSegments = 0;
		this.fixedTileX = 0;
		this.fixedTileY = 0;
		this.angle = 0;
		this.recoilY = 0;
		this.facing = 0;
		this.blinkTimer = 25;
		this.regionX0 = 0;
		this.regionY0 = 0;
		this.regionNx = 0;
		this.regionNy = 0;
		this.offsetX2 = 0;
		this.offsetY2 = 0;
		this.spanX = 0;
		this.spanY = 0;
		this.hitX = 0;
		this.hitY = 0;
		this.hitDx = 0;
		this.hitDy = 0;
		this.hitDistSq = 0;
		this.regionScale = 0;
		this.scratchTable = new int[4][6];
		this.candidateCount = 0;
		this.bestDistSq = 0;
		this.bestIndex = 0;
		this.ptX0 = 0;
		this.ptY0 = 0;
		this.ptX1 = 0;
		this.ptY1 = 0;
		this.projection = 0;
		this.dotProduct = 0;
		// 2816 * 2816 = 7929856, well inside int range. A playerSize of 364 or more would overflow
		// this square.
		this.radiusSq = this.playerRadiusFixed * this.playerRadiusFixed;
		this.entityCount = 0;
		// All per-entity arrays share this size of 8 and must grow together.
		this.aiType = new int[8];
		this.entityX = new int[8];
		this.entityY = new int[8];
		this.aiStep = new int[8];
		this.aiStepY = new int[8];
		this.aiLow = new int[8];
		this.aiHigh = new int[8];
		this.aiDelay = new int[8];
		this.effectX = new int[8];
		this.effectY = new int[8];
		this.aiWidth = new int[8];
		this.aiFrames = new int[8];
		this.aiPhase = new int[8];
		this.active = true;
		this.introDone = false;
		this.previousSubState = 0;
		this.previousArea = 0;
		System.out.println("      ------------------- GAME STARTS ----------------------");
        System.out.println("Device total memory:"	   + Runtime.getRuntime().totalMemory());
        System.out.println("After source free memory:" + Runtime.getRuntime().freeMemory());
		this.stateCode = -4;
		clearKeyStates();
		loadConfig("/cfg.bin");
		String softkeyReverse = ((MIDlet) ghostbusters.instance).getAppProperty("Glu-Softkey-Reverse");
		if (softkeyReverse == null) {
			swapFireKeys = false;
		} else {
			swapFireKeys = softkeyReverse.equals("true");
		}
		String canvasVariance = ((MIDlet) ghostbusters.instance).getAppProperty("Glu-Canvas-Variance");
		int parsed;
		// Absent or zero leaves canvasOffset as it was. A non-numeric value throws
		// NumberFormatException out of the constructor, as do the other numeric properties below.
		if (!(canvasVariance == null || (parsed = Integer.parseInt(canvasVariance)) == 0)) {
			canvasOffset = parsed;
		}

		String doubleBufferProp = ((MIDlet) ghostbusters.instance).getAppProperty("Glu-Use-Double-Buffer");
		if (doubleBufferProp == null) {
			unusedFlag2 = false;
		} else {
			unusedFlag2 = doubleBufferProp.equals("true");
		}
		String releaseAllKeys = ((MIDlet) ghostbusters.instance).getAppProperty("Glu-Release-All-Keys");
		if (releaseAllKeys == null) {
			clearOnRelease = false;
		} else {
			clearOnRelease = releaseAllKeys.equals("true");
		}
        // Depends on unusedFlag2 read above. When it is set, currentGraphics comes from an
        // off-screen image of Keymap.bufferWidth by Keymap.bufferHeight.
        if (unusedFlag2) {
			splashImage = Image.createImage(Keymap.bufferWidth, Keymap.bufferHeight);
            currentGraphics = splashImage.getGraphics();
        }
		String doublePixelEnabled = ((MIDlet) ghostbusters.instance).getAppProperty("Glu-Double-Pixel-Enabled");
		if (doublePixelEnabled == null) {
			doubleBuffer = false;
		} else {
			doubleBuffer = doublePixelEnabled.equals("true");
		}
		String doublePixel = ((MIDlet) ghostbusters.instance).getAppProperty("Glu-Double-Pixel");
		if (doublePixel != null) {
			String[] ss = null;
			ss = splitString(doublePixel, ",");
			// One integer per comma-separated field. More fields than screenSizes holds throws
			// ArrayIndexOutOfBoundsException. These values and doubleBuffer are assigned before
			// setupCanvasSize() runs.
			for (int idx3 = 0; idx3 < ss.length; idx3++) {
				screenSizes[idx3] = Integer.parseInt(ss[idx3]);
			}
		}
		setupCanvasSize();
		String allKeyCode = ((MIDlet) ghostbusters.instance).getAppProperty("Glu-All-Key-Code");
		if (allKeyCode != null) {
			String[] ss2 = null;
			ss2 = splitString(allKeyCode, ",");
			int idx4 = 0;
			for (int idx5 = 0; idx5 < ss2.length; idx5++) {
				// Zero entries are skipped, because idx4 moves on only after a nonzero code.
				// Nonzero codes therefore pack into consecutive slots of levelFlags and
				// Keymap.keyCodes, and idx4 never passes ss2.length - 1. For "-6,0,-7", slots 0
				// and 1 end up as -6 and -7. A trailing 0 still writes 0 into levelFlags at the
				// next slot but leaves keyCodes alone.
				levelFlags[idx4] = Integer.parseInt(ss2[idx5]);
				if (levelFlags[idx4] != 0) {
					int[] iArr = Keymap.keyCodes;
					int i = levelFlags[idx4];
					iArr[idx4] = i;
					if (idx4 < ss2.length - 1) {
						idx4++;
					}
				}
			}
		}
		String leftKeyCode = ((MIDlet) ghostbusters.instance).getAppProperty("Glu-Left-Key-Code");
		// This runs after the all-key-code loop, so a nonzero left code replaces levelFlags[0]
		// from that list. leftSoftkeyCode takes the parsed value even when it is 0; only
		// levelFlags is left untouched then.
		if (!(leftKeyCode == null || (leftSoftkeyCode = Integer.parseInt(leftKeyCode)) == 0)) {
			levelFlags[0] = leftSoftkeyCode;
		}
		String rightKeyCode = ((MIDlet) ghostbusters.instance).getAppProperty("Glu-Right-Key-Code");
		// Same rule for the right key and levelFlags[1].
		if (!(rightKeyCode == null || (rightSoftkeyCode = Integer.parseInt(rightKeyCode)) == 0)) {
			levelFlags[1] = rightSoftkeyCode;
		}
		String softkeyXOffset = ((MIDlet) ghostbusters.instance).getAppProperty("Glu-Softkey-X-Offset");
		// Absent leaves softkeyOffsetX as it was. A negative value is stored and then reset to 0,
		// so the result is never below 0.
		if (!(softkeyXOffset == null || (softkeyOffsetX = Integer.parseInt(softkeyXOffset)) >= 0)) {
			softkeyOffsetX = 0;
		}
		String soundVolume = ((MIDlet) ghostbusters.instance).getAppProperty("Glu-Sound-Volume");
		// volumeSetting takes any parsed value, negative included. Only values of 0 or more reach
		// MusicPlayer.volume.
		if (soundVolume != null && (volumeSetting = Integer.parseInt(soundVolume)) >= 0) {
			MusicPlayer.volume = volumeSetting;
		}
		font.loadFontImages(Resources.label + "/gb_font1_1.png", new StringBuffer().append(Resources.label).append("/gb_font1_2.png").toString(), new StringBuffer().append(Resources.label).append("/gb_font1_3.png").toString());
		// Three character sets, each followed by one rising value per character: 76, 73 and 44
		// values. A glyph added to a string needs a matching value at the same position. In the
		// first set the space is at 0 and 'A' at 6.
		font.setCharacterMap(" ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00cc\u00cf\u00d2\u00c4\u00d6\u00d1\u00dc\u00c1\u00c7\u00c9\u00c8\u00ca\u00cb\u00ce\u00d3\u00d4\u00da\u00db\u00c0\u00d9\u0102\u0104\u0106\u0118\u0143\u015a\u015e\u0162\u0179\u00c6\u00c2\u00c3\u010c\u0110\u010e\u011a\u011e\u0141\u0147\u0152\u0150\u0158\u0160\u0164\u016e\u0170\u00dd\u017d\u017b", new int[]{0, 6, 20, 32, 43, 55, 65, 74, 86, 99, 105, 114, 128, 138, 153, 166, 178, 189, 202, 214, 225, 236, 249, 263, 284, 299, 312, 324, 330, 336, 348, 362, 374, 387, 400, 414, 425, 435, 445, 455, 465, 471, 483, 495, 508, 521, 535, 548, 562, 576, 587, 597, 609, 620, 630, 641, 652, 668, 682, 696, 707, 719, 731, 741, 752, 763, 775, 791, 803, 815, 825, 836, 849, 862, 875, 886}, "abcdefghijklmnopqrstuvwxyz\u00ec\u00ef\u00f5\u00e4\u00f6\u00f1\u0171\u00e1\u00e7\u00e8\u00e9\u00ea\u00eb\u00ee\u00f3\u00f4\u00fa\u00fb\u00e0\u00f9\u0103\u0105\u0107\u0119\u0142\u0144\u015b\u015f\u0163\u017c\u017a\u00e6\u00e2\u00e3\u010d\u0111\u011b\u011f\u0148\u0153\u0159\u0161\u00fc\u016f\u00ed\u00fd\u017e", new int[]{0, 9, 18, 26, 35, 43, 49, 58, 66, 69, 75, 83, 86, 99, 107, 117, 126, 135, 141, 148, 154, 162, 170, 186, 196, 204, 212, 216, 221, 231, 240, 250, 258, 266, 275, 283, 291, 299, 307, 315, 320, 330, 340, 348, 356, 365, 373, 382, 391, 399, 407, 414, 422, 429, 436, 442, 451, 460, 475, 483, 492, 500, 510, 518, 528, 536, 551, 557, 564, 572, 580, 584, 592}, "!\"#$%&'()*+,-./0123456789:;<=>?@[\\]_\u00bf\u00a1\u00df\u00a9\u00ae\u00f2\u20ac\u2122", new int[]{0, 4, 10, 20, 30, 43, 57, 60, 66, 72, 80, 90, 95, 101, 105, 113, 124, 131, 141, 152, 164, 175, 186, 197, 208, 219, 223, 227, 237, 247, 257, 265, 281, 285, 294, 298, 307, 315, 319, 328, 344, 360, 370, 379}, 0);
		// maxLang must be known before applyLanguage and the picker rows, which both work by
		// language index.
		super.maxLang = countLanguages();
		if (upsellEnabled) {
			AdvertScreen.loadAdvertFile("/gmg2", super.screenWidth, super.screenHeight);
		}
		loadGraphics((byte) -8, 0);
		String locale = ((MIDlet) ghostbusters.instance).getAppProperty("Glu-Locale");
		// Locale "1", "multi" or "multi_touch" opens the language picker instead. Any other value,
		// or none, is matched against langAbbrevs.
		if (locale == null || !(locale.equals("1") || locale.equals("multi") || locale.equals("multi_touch"))) {
			if (locale != null) {
				// The last matching abbreviation wins. With no match, super.language keeps its
				// earlier value.
				for (int idx = 0; idx < super.langAbbrevs.length; idx++) {
					if (locale.equals(super.langAbbrevs[idx])) {
						super.language = idx;
					}
				}
			}
			// applyLanguage runs before loadAppProperties and the menu swaps below. Its change to
			// menuItemLists[0] goes into the list that may then be replaced.
			applyLanguage(super.language);
			setState(-2, 15);
			loadAppProperties(ghostbusters.instance);
			if (demoEnabled) {
				this.menuItemLists[0] = this.mainMenuItems;
				this.menuItemLists[4] = this.optionsMenuItems;
			}
			if (upsellUrl != null) {
				this.menuItemLists[0] = this.continueMenuItems;
			}
			buildTouchAreas();
		} else {
			// Language picker: one touch row per available language, centred vertically
			setState(-9, 0);
			// effects is static and shared by every GameCore; it is emptied before the picker rows
			// are set up.
			effects.removeAllElements();
			int idx = 0;
			// Top of the centred block. With a height of 320, lineHeight 20 and 3 languages it is
			// (320 - 60) >> 1 = 130, giving rows at 128, 148 and 168 after the 2-pixel lift. Each
			// row's index is its language number.
			idx = (getHeight() - (font.lineHeight * super.maxLang)) >> 1;
			for (int idx2 = 0; idx2 < super.maxLang; idx2++) {
				addIndexedTouchArea(0, (idx + (idx2 * font.lineHeight)) - 2, getWidth(), cellSize, Keymap.keyCodes[6], idx2);
			}
		}
		super.musicPlayer.enabled = 0;
		super.storageEnabled = loadGame();
		validateLoadedData();
		if (!super.storageEnabled) {
			System.out.println("SAVE FUNCTION DISABLED!!!");
		}
		super.musicPlayer.createPlayer(-1);
		addMonsterCard(0);
		if (super.maxLevels[0] > 0) {
			// menuItemLists[0] may by now be mainMenuItems or continueMenuItems. This write
			// changes that array itself, not a copy. Saved progress overrides anything
			// applyLanguage wrote into the same slot.
			this.menuItemLists[0][0] = 5;
		}
		System.out.println("GameCanvas constructor ends.");
	}

    private int countLanguages() {
        int count = 0;
        for (int i = 0; i < super.langNames.length; i++) {
            if (resourceExists(super.langNames[i])) {
				// menuItemLists[3] has three entries and gets one slot per language found. More
				// than three language resources would index past its end. menuItemLists must
				// already be built when this runs.
				this.menuItemLists[3][count] = 0;
                count++;
            }
        }
        System.out.println("Langauge count:" + count);
        return count;
    }

    private void applyLanguage(int lang) {
        // An index outside 0..maxLang-1 leaves texts null.
        if (lang < 0 || lang >= super.maxLang) {
            super.texts = null;
            return;
        }
        super.texts = loadTextLines(super.langNames[lang]);
        String version;
        // A missing version property and an exception from the lookup both fall back to "1.0.0".
        try {
            version = ((MIDlet) ghostbusters.instance).getAppProperty("MIDlet-Version");
        } catch (Exception e) {
            version = "1.0.0";
        }
        if (version == null) {
            version = "1.0.0";
        }
        // texts[49] must be set before texts[47], which joins entries 48, 49 and 50. The loaded
        // text therefore needs at least 51 lines.
        super.texts[49] = new StringBuffer().append("v. ").append(version).toString();
        super.texts[47] = new StringBuffer().append(super.texts[48]).append(super.texts[49]).append(super.texts[50]).append("\n\n ~ ~ ~").append("$Name: GHOSTBUST_20091204-1110_J $").append("^").toString();
        if (upsellEnabled) {
            System.out.println("############### Res Lang 10");
            System.out.println("############### Res Lang 10.0 ");
            System.out.println("############### Res Lang 10.1");
            super.texts[7] = "Erro";
            System.out.println("############### Res Lang 10.2");
            this.menuItemLists[0][0] = 7;
            System.out.println("############### Res Lang 10.3");
            System.out.println("############### Res Lang 11");
            AdvertScreen.setLineIndex(lang);
            System.out.println("############### Res Lang 12");
            AdvertScreen.setMenuLabels("txt_ok", super.texts[113], super.texts[114]);
            System.out.println("############### Res Lang 13");
        }
        System.out.println("setLanguage SUCCESS! :" + lang);
    }

}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Base of the game canvas: screen sizes, state and timing, the logical keys, the settings from
 * cfg.bin and the JAD, the language texts and the saved game in the record store.
 */
abstract class GameScreen extends Canvas {

	// Screen
	int screenWidth;
	int screenHeight;
	int halfWidth;
	int halfHeight;
	int bufferWidth;
	int bufferHeight;
	boolean paused = false;
	/** Added to the canvas height ("canvas variance" of the JAD). */
	int canvasOffset = 0;
	/** Double-pixel mode: the game draws at screenSizes[0] x [1] and is scaled to [2] x [3]. */
	static boolean doublePixelMode = false;
	static int[] screenSizes = {120, 160, 240, 320};
	Image bufferImage;
	Image bufferImage2;
	/** Off-screen buffer mode: the game draws into offscreenImage through currentGraphics. */
	boolean offscreenBuffer = false;
	Image offscreenImage;
	Graphics currentGraphics;
	Graphics primaryGraphics;
	Graphics secondaryGraphics;
	Image blankImage = Image.createImage(1, 1);

	// State and timing
	int stateCode;
	int offset;
	int resumeState = -1000000;
	boolean running = true;
	int frameCounter = 0;
	long startTime;
	long elapsedTime = 10L;
	long frameTime = 80L;
	int speed = 3;
	int ticksPerSecond = 12;
	long idleThreshold = 0L;
	int splashTicks = 0;
	int splashWait = 25;
	byte splashCount = 0;
	boolean ignoreNotify = false;
	private byte autoPause = 1;

	// Keys: the logical keys run() reads, with bit 1 held and bit 0 a press no tick has seen
	int[] keyStates = new int[14];
	/** A value above cursorState is a new press, one above holdState a held key. */
	int cursorState = 3;
	int holdState = 1;
	/** The phone's own codes from the JAD, in the order of Keymap.keyCodes. */
	int[] jadKeyCodes = new int[7];
	int leftSoftkeyCode = 0;
	int rightSoftkeyCode = 0;
	static boolean swapSoftkeys = false;
	boolean clearOnRelease = false;
	static int softkeyOffsetX = 0;
	/** Size of the top corners a tap on which sends a cheat key. */
	static int cheatCornerSize = 30;
	static boolean cheatsEnabled = false;
	int[] cheatSequence = {0, 0, 1, 1, 2, 3, 2, 3};
	int cheatIndex = 0;
	boolean cheatShortcut = false;
	boolean sevenPressed = false;
	boolean ninePressed = false;
	/** Logical key of each entry of Keymap.keyCodes: soft keys, up, down, left, right, fire. */
	private static final int[] LOGICAL_KEYS = {5, 6, 0, 1, 2, 3, 4};

	// Settings
	int[] levelTimeLimits = new int[50];
	boolean upsellEnabled = false;
	int targetMode = 1;
	int spawnRangeX = 120;
	int spawnRangeY = 60;
	int volumeSetting = -1;
	boolean demoEnabled = false;
	String upsellUrl;
	String purchaseUrl;
	int playLimit = 0;
	int playsRemaining = 0;
	long demoTimeLimit = 0L;
	int demoLevelLimit = 0;
	String demoText = "";
	long linkDelay = -1L;

	// Languages and texts
	String[] langNames = {"/lang_en.txt", "/lang_es.txt"};
	String[] langAbbrevs = {"en", "es"};
	String[] langTexts = {"English", "Espa\u00f1ol"};
	int language = 0;
	int maxLang = 0;
	String[] texts;

	// Saved game
	private static final String STORE = "save";
	boolean storageEnabled = false;
	boolean saveEnabled = true;
	/** Progress per mode, 0 to 49, or -1 while the mode is locked. */
	byte[] maxLevels = {0, -1, -1};
	int unlockedMask = 0;
	int monsterCards = 0;
	int soundMode = 1;

	// The rest
	byte gameMode = 0;
	static int helpPage = 0;
	boolean playCounted = false;
	long tickStart = -1L;
	long demoElapsed = 0L;
	int pendingMenu = -1;
	MusicPlayer musicPlayer = new MusicPlayer();
	Random random = new Random();

	/**
	 * Full screen sizes. In double-pixel mode the game is drawn into bufferImage at the small
	 * size, and bufferImage2 holds it doubled in width on its way to the screen.
	 */
	void setupCanvasSize() {
		setFullScreenMode(true);
		bufferWidth = screenWidth = getWidth();
		bufferHeight = screenHeight = getHeight() + canvasOffset;
		if (doublePixelMode) {
			screenWidth = screenSizes[0];
			screenHeight = screenSizes[1];
			bufferImage = Image.createImage(screenSizes[0], screenSizes[1]);
			bufferImage2 = Image.createImage(screenSizes[2], screenSizes[1]);
		}
		halfWidth = screenWidth / 2;
		halfHeight = screenHeight / 2;
	}

	void setState(int state, int newOffset) {
		stateCode = state;
		offset = newOffset;
	}

	int autoPauseMode() {
		return autoPause;
	}

	void clearKeyStates() {
		for (int i = 0; i < keyStates.length; i++) {
			keyStates[i] = 0;
		}
	}

	protected void keyPressed(int keyCode) {
		if (cheatsEnabled) {
			if (keyCode == '*') {
				cheatShortcut = true;
			}
			if (stateCode == -1) {
				sevenPressed |= keyCode == '7';
				ninePressed |= keyCode == '9';
			}
		}
		keyStates[10] |= 3;
		int key = logicalKey(keyCode);
		if (key >= 0) {
			keyStates[key] |= 3;
		}
	}

	protected void keyReleased(int keyCode) {
		int key = logicalKey(keyCode);
		for (int i = 0; i < keyStates.length; i++) {
			if (clearOnRelease || i == key || i == 10) {
				keyStates[i] &= ~2;
			}
		}
	}

	/** Maps a phone key code onto a logical key, or -1. */
	private int logicalKey(int keyCode) {
		if (keyCode == leftSoftkeyCode && keyCode != 0) {
			keyCode = Keymap.keyCodes[0];
		} else if (keyCode == rightSoftkeyCode && keyCode != 0) {
			keyCode = Keymap.keyCodes[1];
		}
		for (int i = 0; i < Keymap.keyCodes.length; i++) {
			if (keyCode == Keymap.keyCodes[i] || keyCode == jadKeyCodes[i] && keyCode != 0) {
				// Swapped soft keys exchange confirm (5) and back (6).
				return i < 2 && swapSoftkeys ? 6 - i : LOGICAL_KEYS[i];
			}
		}
		switch (keyCode) {
			case -8:
				return 13;
			case '2':
				return 0;
			case '8':
				return 1;
			case '4':
				return 2;
			case '6':
				return 3;
			case '5':
				return 4;
		}
		try {
			switch (getGameAction(keyCode)) {
				case UP:
					return 0;
				case DOWN:
					return 1;
				case LEFT:
					return 2;
				case RIGHT:
					return 3;
				case FIRE:
					return 4;
			}
		} catch (Exception e) {
			// not a key with a game action
		}
		return -1;
	}

	/**
	 * Reads the settings file: frame time, speed, ticks per second, splash wait, idle threshold,
	 * auto pause, the cheat and upsell switches (which the JAD can also turn on), the target mode,
	 * the particle spawn ranges and the 50 level time limits in seconds.
	 */
	void loadConfig(String name) {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
			frameTime = in.readShort();
			speed = in.readByte();
			ticksPerSecond = in.readByte();
			splashWait = in.readByte();
			idleThreshold = in.readInt();
			autoPause = in.readByte();
			cheatsEnabled = in.readBoolean() || "true".equals(property("Cheats-Enabled"));
			upsellEnabled = in.readBoolean() || "true".equals(property("Upsell-Enabled"));
			targetMode = in.readByte();
			spawnRangeX = in.readUnsignedByte();
			spawnRangeY = in.readUnsignedByte();
			for (int i = 0; i < levelTimeLimits.length; i++) {
				levelTimeLimits[i] = in.readShort();
			}
			in.close();
		} catch (Exception e) {
			System.out.println("Config load error:" + e);
		}
	}

	/** Reads the JAD's demo and link settings. */
	void loadAppProperties(MIDlet midlet) {
		demoEnabled = "true".equals(midlet.getAppProperty("Demo-Enabled"));
		upsellUrl = midlet.getAppProperty("Upsell-URL");
		purchaseUrl = midlet.getAppProperty("Purchase-URL");
		demoText = midlet.getAppProperty("Demo-Text") == null ? "" : midlet.getAppProperty("Demo-Text");
		playLimit = intProperty(midlet, "Demo-Play-Limit", 0);
		byte[] record = readRecordData(1);
		playsRemaining = record == null ? playLimit : Integer.parseInt(new String(record));
		demoTimeLimit = intProperty(midlet, "Demo-Time-Limit", 0);
		demoLevelLimit = intProperty(midlet, "Demo-Level-Limit", 0);
		linkDelay = intProperty(midlet, "Link-Delay", -1);
	}

	private static String property(String name) {
		return GameMIDlet.instance.getAppProperty(name);
	}

	private static int intProperty(MIDlet midlet, String name, int absent) {
		String value = midlet.getAppProperty(name);
		return value == null ? absent : Integer.parseInt(value.trim());
	}

	/** One text per line; "\n" inside a line stands for a line break. */
	String[] loadTextLines(String name) {
		String all;
		try {
			all = new String(readResource(name), "UTF-8");
		} catch (Exception e) {
			return null;
		}
		String[] lines = splitString(all, "\n");
		for (int i = 0; i < lines.length; i++) {
			StringBuffer line = new StringBuffer();
			String s = lines[i];
			for (int c = 0; c < s.length(); c++) {
				if (s.charAt(c) == '\\' && c + 1 < s.length() && s.charAt(c + 1) == 'n') {
					line.append('\n');
					c++;
				} else if (s.charAt(c) != '\r') {
					line.append(s.charAt(c));
				}
			}
			lines[i] = line.toString();
		}
		return lines;
	}

	boolean resourceExists(String name) {
		InputStream in = getClass().getResourceAsStream(name);
		try {
			in.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	byte[] readResource(String name) {
		try {
			InputStream in = getClass().getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			System.out.println("Resource load error:" + name);
			return null;
		}
	}

	static String[] splitString(String s, String separator) {
		Vector parts = new Vector();
		int start = 0;
		for (int end; (end = s.indexOf(separator, start)) >= 0; start = end + separator.length()) {
			parts.addElement(s.substring(start, end));
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** Answers whether the record store works; the saved game, if any, is in record 2. */
	boolean loadGame() {
		try {
			RecordStore.openRecordStore(STORE, true).closeRecordStore();
			byte[] data = readRecordData(2);
			if (data != null) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				in.readFully(maxLevels);
				unlockedMask = in.readInt();
				monsterCards = in.readInt();
				soundMode = in.readByte();
			}
			return true;
		} catch (Exception e) {
			System.out.println("Load error:" + e);
			return false;
		}
	}

	/** Keeps the loaded values in their ranges: mode 0 is always open. */
	void validateLoadedData() {
		for (int i = 0; i < maxLevels.length; i++) {
			if (maxLevels[i] < -1 || maxLevels[i] > 49) {
				maxLevels[i] = -1;
			}
		}
		if (maxLevels[0] < 0) {
			maxLevels[0] = 0;
		}
		if (soundMode != 0) {
			soundMode = 1;
		}
	}

	void saveGame() {
		soundMode = musicPlayer.soundOn;
		if (!saveEnabled || !storageEnabled) {
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.write(maxLevels);
			out.writeInt(unlockedMask);
			out.writeInt(monsterCards);
			out.writeByte(soundMode);
			writeRecordData(2, bytes.toByteArray());
		} catch (Exception e) {
			System.out.println("Save error:" + e);
		}
	}

	void saveGameData() {
		saveGame();
	}

	/** The bytes of record id, or null when the record or the store is missing. */
	byte[] readRecordData(int id) {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			try {
				return id < store.getNextRecordID() ? store.getRecord(id) : null;
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	void writeRecordData(int id, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			while (store.getNextRecordID() <= id) {
				store.addRecord(null, 0, 0);
			}
			store.setRecord(id, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Record write error:" + e);
		}
	}

	int randomBelow(int n) {
		return random.nextInt(n);
	}

	/** A value from -n to n. */
	int randomRange(int n) {
		return randomBelow(2 * n + 1) - n;
	}

	static int isqrt(int n) {
		int root = 0;
		for (int bit = 1 << 30; bit > 0; bit >>= 2) {
			if (n >= root + bit) {
				n -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
		}
		return root;
	}
}

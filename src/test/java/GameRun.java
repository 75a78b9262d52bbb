import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator without a display, from target/classes and the
 * settings of game.jad (plus the given ones), and plays it with the phone's keys and taps.
 */
final class GameRun {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	/** The URLs the game handed to platformRequest. */
	static final java.util.List<String> requests = new java.util.ArrayList<String>();

	final Object game;

	final DisplayAccess display;

	private final org.microemu.MIDletAccess access;

	private static GameRun last;

	private GameRun(Object game) {
		this.game = game;
		this.access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		this.display = access.getDisplayAccess();
		last = this;
	}

	/** The MIDlet started last, as the emulator's current one. */
	private static org.microemu.MIDletAccess current() {
		return MIDletBridge.getCurrentMIDlet() == null ? null : MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
	}

	/**
	 * Ends the game's thread, which tells the emulator last that the MIDlet is closed, and waits
	 * for it; a thread left waiting for a repaint is woken. Only a MIDlet still open then is
	 * destroyed, so the two never close the emulator's context at once.
	 */
	private void stop() throws Exception {
		set("running", false);
		for (int i = 0; i < 300 && gameThread() != null; i++) {
			Thread thread = gameThread();
			if (i > 20 && thread != null) {
				thread.interrupt();
			}
			Thread.sleep(10);
		}
		if (!closed()) {
			access.destroyApp(true);
		}
		Thread.sleep(100);
	}

	private static Thread gameThread() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : e.getValue()) {
				if (frame.getClassName().equals("GameCore") && frame.getMethodName().equals("run")) {
					return e.getKey();
				}
			}
		}
		return null;
	}

	/** Whether the MIDlet has closed, waiting a while for it. */
	boolean awaitClosed() throws Exception {
		for (int i = 0; i < 100 && !closed(); i++) {
			Thread.sleep(10);
		}
		return closed();
	}

	/** Whether the MIDlet closed itself. */
	boolean closed() {
		return MIDletBridge.getCurrentMIDlet() != access.midlet || current() == null;
	}

	/** Settings are JAD lines such as "Cheats-Enabled: true"; they replace game.jad's. */
	static GameRun start(String... settings) throws Exception {
		Object old = null;
		if (last != null) {
			old = last.game;
			last.stop();
		}
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		PrintStream out = new PrintStream(new FileOutputStream(jad), true, "UTF-8");
		for (String line : new String(java.nio.file.Files.readAllBytes(new File("game.jad").toPath()), "UTF-8").split("\n")) {
			boolean replaced = false;
			for (String s : settings) {
				replaced |= s.startsWith(line.substring(0, line.indexOf(':') + 1));
			}
			if (!replaced) {
				out.println(line);
			}
		}
		for (String s : settings) {
			out.println(s);
		}
		out.close();
		Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "--appclasspath", "target/classes", "--propertiesjad", jad.getPath(), "GameMIDlet"});
		final org.microemu.MicroEmulator emulator = MIDletBridge.getMicroEmulator();
		requests.clear();
		MIDletBridge.setMicroEmulator((org.microemu.MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(GameRun.class.getClassLoader(),
				new Class<?>[] {org.microemu.MicroEmulator.class}, (proxy, method, args) -> {
					if (method.getName().equals("platformRequest")) {
						requests.add((String) args[0]);
						return false;
					}
					return method.invoke(emulator, args);
				}));
		common = (org.microemu.app.Common) emulator;
		return new GameRun(waitForGame(old));
	}

	/** Starts the game with fast ticks and waits for the sound prompt. */
	static GameRun soundPrompt(String... settings) throws Exception {
		GameRun run = start(settings);
		run.fast();
		run.await(-2, 15, 200);
		return run;
	}

	/** Starts the game, takes the sound prompt's first answer (on) and waits for the main menu. */
	static GameRun mainMenu(String... settings) throws Exception {
		GameRun run = soundPrompt(settings);
		run.key(LEFT_SOFT);
		run.await(-2, 0, 400);
		return run;
	}

	/**
	 * From the main menu without progress, as a player: New game, the intro's two confirms, the
	 * area, the level on the map (progress is set to reach it) and the mode; then a key starts
	 * the level.
	 */
	void playLevel(int area, int level, int mode) throws Exception {
		key(LEFT_SOFT);
		await(-2, 18, 10);
		((byte[]) get("maxLevels"))[0] = (byte) (area * 10 + level);
		((byte[]) get("maxLevels"))[mode] = (byte) (area * 10 + level);
		key(LEFT_SOFT);
		key(LEFT_SOFT);
		await(-2, 2, 10);
		for (int i = 0; i < area; i++) {
			key(RIGHT);
		}
		key(LEFT_SOFT);
		await(-2, 9, 10);
		key(LEFT_SOFT);
		await(-2, 7, 10);
		for (int i = 0; i < mode; i++) {
			key(RIGHT);
		}
		key(LEFT_SOFT);
		startLoadedLevel();
	}

	/** Waits for the level being loaded and starts it with the fire key. */
	void startLoadedLevel() throws Exception {
		awaitState(-5, 5);
		for (int i = 0; i < 40 && getInt("offset") < 10; i++) {
			ticks(1);
		}
		key(FIRE);
		awaitState(-1, 10);
	}

	/** Holds the key until the level ends, and gives its result: 1 won, -1 lost. */
	int holdUntilEnd(int code, int maxTicks) throws Exception {
		display.keyPressed(code);
		flush();
		for (int i = 0; i < maxTicks && ((Number) get("levelResult")).intValue() == 0; i++) {
			ticks(1);
		}
		display.keyReleased(code);
		return ((Number) get("levelResult")).intValue();
	}

	void awaitState(int state, int maxTicks) throws Exception {
		for (int i = 0; i < maxTicks && getInt("stateCode") != state; i++) {
			ticks(1);
		}
		if (getInt("stateCode") != state) {
			throw new AssertionError("expected state " + state + " but was " + getInt("stateCode"));
		}
	}

	private static org.microemu.app.Common common;

	/** From now on every record store call of the game fails. */
	static void breakStorage() {
		common.setRecordStoreManager((org.microemu.RecordStoreManager) java.lang.reflect.Proxy.newProxyInstance(GameRun.class.getClassLoader(),
				new Class<?>[] {org.microemu.RecordStoreManager.class}, (proxy, method, args) -> {
					if (method.getName().equals("openRecordStore")) {
						throw new javax.microedition.rms.RecordStoreException("broken");
					}
					return null;
				}));
	}

	/** The bytes of a record of the game's store. */
	static byte[] record(int id) throws Exception {
		javax.microedition.rms.RecordStore store = common.getRecordStoreManager().openRecordStore("save", false);
		return id < store.getNextRecordID() ? store.getRecord(id) : null;
	}

	/** Starts the MIDlet again in the same emulator, whose record store is kept. */
	GameRun restart() throws Exception {
		stop();
		common.initMIDlet(true);
		return new GameRun(waitForGame(game));
	}

	private static Object waitForGame(Object old) throws Exception {
		for (int i = 0; i < 1000; i++) {
			DisplayAccess d = current() == null ? null : current().getDisplayAccess();
			Object current = d == null ? null : d.getCurrent();
			if (current != null && current != old && current.getClass().getName().equals("GameCore")) {
				return current;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("the game did not start");
	}

	/** A field of the game canvas, of GameScreen or, with "Class.name", a static of a game class. */
	Object get(String name) throws Exception {
		if (Character.isLowerCase(name.charAt(0)) && name.indexOf('.') > 0) {
			Object owner = get(name.substring(0, name.indexOf('.')));
			Field f = owner.getClass().getDeclaredField(name.substring(name.indexOf('.') + 1));
			f.setAccessible(true);
			return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : owner);
		}
		Field f = field(name);
		return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : game);
	}

	int getInt(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	void set(String name, Object value) throws Exception {
		Field f = field(name);
		f.set(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : game, value);
	}

	Object call(String name) throws Exception {
		for (Class<?> c = game.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == 0) {
					m.setAccessible(true);
					return m.invoke(game);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private Field field(String name) throws Exception {
		Class<?> c = game.getClass();
		if (name.indexOf('.') > 0) {
			c = c.getClassLoader().loadClass(name.substring(0, name.indexOf('.')));
			name = name.substring(name.indexOf('.') + 1);
		}
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Ticks of 10 ms, with the slow-device pause left to real slowness. */
	void fast() throws Exception {
		set("frameTime", 10L);
		set("speed", 100);
	}

	/** Waits for the game thread to run n more ticks, or to end. */
	void ticks(int n) throws Exception {
		int start = getInt("frameCounter");
		long end = System.currentTimeMillis() + 3000 + 100 * n;
		while (getInt("frameCounter") < start + n && (Boolean) get("running")) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the game thread stopped in state " + getInt("stateCode") + "/" + getInt("offset"));
			}
			Thread.sleep(1);
		}
	}

	/** A press and release of the key, and two ticks for the game to act on it. */
	void key(int code) throws Exception {
		display.keyPressed(code);
		display.keyReleased(code);
		flush();
		ticks(2);
	}

	void tap(int x, int y) throws Exception {
		display.pointerPressed(x, y);
		display.pointerReleased(x, y);
		flush();
		ticks(2);
	}

	/** Waits until the emulator has handed the game every key and tap event sent so far. */
	void flush() throws Exception {
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		display.getDisplay().callSerially(done::countDown);
		done.await(2, java.util.concurrent.TimeUnit.SECONDS);
	}

	/** Runs ticks until the state and menu are reached, or fails after the given ticks. */
	void await(int state, int offset, int maxTicks) throws Exception {
		for (int i = 0; i < maxTicks && !(getInt("stateCode") == state && getInt("offset") == offset); i++) {
			ticks(1);
		}
		if (getInt("stateCode") != state || getInt("offset") != offset) {
			throw new AssertionError("expected state " + state + "/" + offset + " but was " + getInt("stateCode") + "/" + getInt("offset"));
		}
	}
}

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

	final Object game;

	final DisplayAccess display;

	private GameRun(Object game) {
		this.game = game;
		this.display = MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Settings are JAD lines such as "Cheats-Enabled: true"; they replace game.jad's. */
	static GameRun start(String... settings) throws Exception {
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
		Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/classes", "--propertiesjad", jad.getPath(), "GameMIDlet"});
		return new GameRun(waitForGame());
	}

	/** Starts the MIDlet again in the same emulator, whose record store is kept. */
	GameRun restart() throws Exception {
		Object old = game;
		MIDletBridge.getMIDletAccess().destroyApp(true);
		((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		for (int i = 0; i < 500 && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == old; i++) {
			Thread.sleep(10);
		}
		return new GameRun(waitForGame());
	}

	private static Object waitForGame() throws Exception {
		for (int i = 0; i < 1000; i++) {
			DisplayAccess d = MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
			Object current = d == null ? null : d.getCurrent();
			if (current != null && current.getClass().getName().equals("GameCore")) {
				return current;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("the game did not start");
	}

	/** A field of the game canvas, of GameScreen or, with "Class.name", a static of a game class. */
	Object get(String name) throws Exception {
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

	/** Waits for the game thread to run n more ticks. */
	void ticks(int n) throws Exception {
		int start = getInt("frameCounter");
		for (int i = 0; i < 20000 && getInt("frameCounter") < start + n; i++) {
			Thread.sleep(1);
		}
	}

	/** A press and release of the key, and two ticks for the game to act on it. */
	void key(int code) throws Exception {
		display.keyPressed(code);
		display.keyReleased(code);
		ticks(2);
	}

	void tap(int x, int y) throws Exception {
		display.pointerPressed(x, y);
		display.pointerReleased(x, y);
		ticks(2);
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

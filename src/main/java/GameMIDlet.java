import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas once, makes it current and starts its thread. startApp
 * after pauseApp shows the same canvas again.
 */
public final class GameMIDlet extends MIDlet {
	static GameMIDlet instance;

	private GameCore game;

	public GameMIDlet() {
		instance = this;
	}

	protected void startApp() {
		if (game == null) {
			game = new GameCore();
			new Thread(game).start();
		}
		Display.getDisplay(this).setCurrent(game);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (game != null) {
			game.running = false;
			game.musicPlayer.stopPlayer();
		}
	}
}

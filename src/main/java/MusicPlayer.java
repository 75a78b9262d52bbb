import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's music through MMAPI: one track at a time, from /trackN.mid, while sound is on.
 * Tracks: 0 menu, 1 map, 2 to 6 the areas, 7 level won, 8 level lost, 9 timed mode. A player
 * that fails is only logged.
 */
final class MusicPlayer {
	/** Volume from 0 to 100. */
	static int volume = 100;

	/** 1 while a track plays. */
	int playing = 0;

	/** The player's sound choice: 1 on, 0 off. */
	int soundOn = 0;

	/** The track of the current set, which track 10 stands for. */
	private int setTrack = 0;

	private Player player;

	/** Picks the set: the menu (-1), the timed mode (-2) or an area (0 to 4). */
	void createPlayer(int set) {
		setTrack = set == -1 ? 0 : set == -2 ? 9 : 2 + set;
	}

	void playTrack(int track) {
		stopPlayer();
		if (soundOn == 0) {
			return;
		}
		if (track == 10) {
			track = setTrack;
		}
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream("/track" + track + ".mid"), "audio/midi");
			player.realize();
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
			// The jingles play once, the other tracks loop.
			player.setLoopCount(track == 7 || track == 8 ? 1 : -1);
			player.start();
			playing = 1;
		} catch (Throwable e) {
			System.out.println("Music error:" + e);
		}
	}

	void stopPlayer() {
		if (player != null) {
			try {
				player.close();
			} catch (Throwable e) {
				System.out.println("Music error:" + e);
			}
			player = null;
		}
		playing = 0;
	}
}

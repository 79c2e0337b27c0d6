/*
 * Manages one MIDP media Player at a time for a named track, loaded from "/music/<name><suffix>",
 * where the suffix follows the MIME subtype (midi, x-wav, mpeg). play builds a new player only
 * when the name changes or none exists, then applies the loop count and the channel's volume (1
 * uses the effect level, any other the music level) before starting playback. release tears the
 * player down and clears playing, and resume rebuilds it from the saved name, type, loop count and
 * channel. The static levels are shared by every instance; when enabled is false, play and resume
 * only record the request.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music and sound player manager
 */
public final class MusicPlayer {
	public static String[] soundNames = new String[] { "saizhi", "zhenque",
			"cuowu", "daojishi", "senji", "sibai", "coujiang" };
	private Player player;
	private VolumeControl musicVolume;
	private VolumeControl effectVolume;
	public static int musicLevel = 0;
	public static int effectLevel = 0;
	private static boolean enabled = true;
	private String type;
	private String fileName;
	private boolean playing;
	/**
	 * -1 is the MIDP loop count for repeating indefinitely.
	 */
	private byte loopCount = -1;
	/**
	 * 1 selects effectLevel and effectVolume; startPlayback reacts only to 0 and 1.
	 */
	private byte channel;
	public static boolean soundOn = true;
	private String currentName = "";

	/**
	 * Any exception from these calls is ignored, and no player created here is kept.
	 */
	public static void preloadPlayers() {
		try {
			Manager.createPlayer(null, "audio/midi");
			Manager.createPlayer(null, "audio/x-wav");
			Manager.createPlayer(null, "audio/mpeg");
		} catch (Exception ignored) {
		}
	}

	public final void play(String fileName, String type, byte loopCount,
			boolean start, byte channel) {
		if (!enabled) {
			this.fileName = fileName;
			this.loopCount = loopCount;
		} else {
			this.type = type;
			this.channel = channel;
			this.fileName = fileName;
			this.loopCount = loopCount;
			String suffix = "";
			if (type.equals("midi"))
				suffix = ".mid";
			else if (type.equals("x-wav"))
				suffix = ".wav";
			else if (type.equals("mpeg"))
				suffix = ".mp3";
			try {
				// Does nothing if the same file is already playing; a stopped player with the same
				// name is reused and only restarted.
				if (!this.currentName.equals(fileName) || !this.playing) {
					if ((this.player == null)
							|| !this.currentName.equals(fileName)) {
						// Closes the previous player before opening a new stream, so only one
						// player is held.
						this.release();
						System.out.println("============init>>>>music/" + fileName + suffix);
						InputStream stream = GameHolder.resourceReader.openResource(
								"/music/" + fileName + suffix);
						this.player = Manager.createPlayer(stream, "audio/" + type);
						this.currentName = fileName;
						// realize then prefetch readies the player so getControl can return its
						// VolumeControl and start can begin quickly.
						this.player.realize();
						this.player.prefetch();
					}
					// Loop count and volume are reapplied even when the player is reused.
					this.player.setLoopCount(this.loopCount);
					switch (this.channel) {
					case 1:
						this.effectVolume = (VolumeControl) this.player
								.getControl("VolumeControl");
						this.effectVolume.setLevel(effectLevel);
						break;
					default:
						this.musicVolume = (VolumeControl) this.player
								.getControl("VolumeControl");
						this.musicVolume.setLevel(musicLevel);
					}
					// With start false the player stays prefetched until startPlayback is called.
					if (start)
						this.startPlayback();
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	}

	public MusicPlayer(String fileName, String type, byte loopCount,
			boolean start, byte channel) {
		play(fileName, type, loopCount, start, channel);
	}

	/**
	 * Returns at once if playing; otherwise it releases and recreates the player from the saved
	 * fields, so playback starts over from the beginning.
	 */
	public final void resume() {
		if (playing)
			return;
		String file = this.fileName;
		String t = this.type;
		byte loop = this.loopCount;
		byte savedChannel = this.channel;
		System.out.println("bass_play-------->>>" + file + "//");
		if (!enabled) {
			this.fileName = file;
		} else if ((file.equals(this.fileName)) && (this.playing))
			return;
		else {
			this.type = t;
			this.fileName = file;
			this.channel = savedChannel;
			String suffix = "";
			if (t.equals("midi"))
				suffix = ".mid";
			else if (t.equals("x-wav"))
				suffix = ".wav";
			else if (t.equals("mpeg"))
				suffix = ".mp3";
			try {
				this.loopCount = loop;
				this.release();
				InputStream stream = GameHolder.resourceReader
						.openResource("music/" + file + suffix);

				this.player = Manager.createPlayer(stream, "audio/" + this.type);
				this.player.realize();
				this.player.prefetch();
				this.player.setLoopCount(loop);
				this.musicVolume = (VolumeControl) this.player
						.getControl("VolumeControl");
				switch (this.channel) {
				case 1:
					System.out.println("effectVol ------------ " + effectLevel);
					// On channel 1 both volume fields end up pointing at this player's single
					// VolumeControl.
					this.effectVolume = this.musicVolume;
					this.effectVolume.setLevel(effectLevel);
					break;
				default:
					this.musicVolume.setLevel(musicLevel);
					break;
				}

				this.startPlayback();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * playing is cleared even when disabled, so a later play or resume will start again. The
	 * player is nulled so the next play builds a fresh one.
	 */
	public final void release() {
		playing = false;
		if (!enabled)
			return;
		try {
			if (this.player != null) {
				this.player.deallocate();
				this.player.close();
				this.player = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Levels outside 0..100 are ignored. With soundOn, a positive level while stopped restarts the
	 * track through play, and level 0 while playing releases the player without touching the
	 * volume control; without soundOn only effectLevel is stored.
	 */
	public final void setVolume(int level, boolean update) {
		if ((level >= 0) && (level <= 100)) {
			if (soundOn) {
				musicLevel = level;
				if (!this.playing) {
					if (level <= 0)
						return;
					play(this.fileName, this.type, this.loopCount, true,
							this.channel);
				} else if (level == 0) {
					this.release();
					return;
				}
				this.musicVolume.setLevel(level);
				System.out.println("--------bass_volumControl>>>>setLevel : " + level);
			} else
				effectLevel = level;
		}
	}

	public final void startPlayback() {
		// No-op while the game is paused or while the channel's level is 0 or less.
		if (GameCanvas.isPaused)
			return;
		switch (this.channel) {
		case 0:
			if (musicLevel <= 0)
				return;
			this.musicVolume.setLevel(musicLevel);
			break;
		case 1:
			if (effectLevel <= 0)
				return;
			this.effectVolume.setLevel(effectLevel);
			break;
		}
		try {
			// A player flagged as playing but back in PREFETCHED has stopped, for example at end
			// of media, so the flag is cleared to let start run again.
			if (this.playing && this.player.getState() == Player.PREFETCHED)
				this.playing = false;
			if (this.playing)
				return;
			this.player.start();
			this.playing = true;
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		} catch (MediaException ex) {
			ex.printStackTrace();
		}
	}
}

package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

import org.microemu.MIDletBridge;

/**
 * Stand-in for MicroEmulator 2.0.4's WAV player, which its Manager creates under this name; this
 * class comes first on the class path. It plays the clip through Java Sound, keeps the player
 * states as MIDP defines them (a clip that has played to its end is PREFETCHED again) and is its
 * own VolumeControl, whose level it applies to the clip.
 */
class SampledAudioPlayer implements Player, VolumeControl, LineListener {
	private Clip clip;
	private String type;
	private int state = UNREALIZED;
	private int loopCount = 1;
	private int level = 100;
	private boolean muted;

	public boolean open(InputStream stream, String type) {
		this.type = type;
		try {
			AudioInputStream in = AudioSystem.getAudioInputStream(new BufferedInputStream(stream));
			AudioFormat format = in.getFormat();
			if (format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
				in = AudioSystem.getAudioInputStream(new AudioFormat(format.getSampleRate(), 16,
						format.getChannels(), true, false), in);
			}
			clip = AudioSystem.getClip();
			clip.open(in);
			clip.addLineListener(this);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			clip = null;
			return false;
		}
	}

	public void update(LineEvent event) {
		if (event.getType() == LineEvent.Type.STOP && state == STARTED) {
			state = PREFETCHED;
		}
	}

	public void realize() {
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public void prefetch() {
		if (state < PREFETCHED) {
			state = PREFETCHED;
		}
	}

	public void start() {
		prefetch();
		if (clip == null || state == STARTED) {
			return;
		}
		if (clip.getFramePosition() >= clip.getFrameLength()) {
			clip.setFramePosition(0);
		}
		state = STARTED;
		setLevel(level);
		clip.loop(loopCount < 0 ? Clip.LOOP_CONTINUOUSLY : loopCount - 1);
	}

	public void stop() {
		if (state == STARTED) {
			state = PREFETCHED;
			clip.stop();
		}
	}

	public void deallocate() {
		stop();
		if (state == PREFETCHED) {
			state = REALIZED;
		}
	}

	public void close() {
		deallocate();
		if (clip != null) {
			clip.close();
		}
		state = CLOSED;
		MIDletBridge.removeMediaPlayer(this);
	}

	public int getState() {
		return state;
	}

	/**
	 * Any count is stored as given, even 0 or a change while started; MMAPI throws instead.
	 */
	public void setLoopCount(int count) {
		loopCount = count;
	}

	/**
	 * Only the short name matches, so the fully qualified VolumeControl name gives null, unlike
	 * MMAPI.
	 */
	public Control getControl(String controlType) {
		return controlType.equals("VolumeControl") ? this : null;
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public int setLevel(int level) {
		this.level = Math.max(0, Math.min(100, level));
		if (clip != null && clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
			FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
			float db = muted || this.level == 0 ? gain.getMinimum() : (float) (20 * Math.log10(this.level / 100.0));
			gain.setValue(Math.max(gain.getMinimum(), db));
		}
		return this.level;
	}

	public int getLevel() {
		return level;
	}

	public void setMute(boolean mute) {
		muted = mute;
		setLevel(level);
	}

	public boolean isMuted() {
		return muted;
	}

	/**
	 * The position is ignored and 0 returned; MMAPI seeks and returns the new time.
	 */
	public long setMediaTime(long now) {
		return 0;
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return type;
	}

	/**
	 * Listeners are dropped, so no events such as the end of media are ever sent, unlike MMAPI.
	 */
	public void addPlayerListener(PlayerListener playerListener) {
	}

	public void removePlayerListener(PlayerListener playerListener) {
	}
}

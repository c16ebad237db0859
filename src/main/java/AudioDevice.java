import java.applet.AudioClip;

/**
 * Plays clips for the toolkit. A missing (null) clip is skipped. The host may replace the player.
 */
public class AudioDevice {
	/**
	 * Public and not final, so a host can put in its own player.
	 */
	public static AudioDevice player = new AudioDevice();

	public void play(AudioClip clip) {
		if (clip != null)
			clip.play();
	}

	public void loop(AudioClip clip) {
		if (clip != null)
			clip.loop();
	}

	public void stop(AudioClip clip) {
		if (clip != null)
			clip.stop();
	}
}

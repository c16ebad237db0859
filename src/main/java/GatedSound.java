/*
 * Plays its clip only if the gate reports enabled at play time; otherwise nothing plays.
 */
import java.applet.AudioClip;

public class GatedSound extends SoundAction {

	private Checkable gate;
	
	public GatedSound(AudioClip clip, long dueNanos, String key, Checkable gate) {
		super(clip, dueNanos, key);
		this.gate = gate;
	}
	
	@Override
	public void playClip() {
		if(gate.isEnabled()) {
			super.playClip();
		}
	}
}

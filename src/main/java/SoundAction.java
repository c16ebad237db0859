/*
 * An Action whose execute plays its audio clip once; the due time and key go to Action.
 */
import java.applet.AudioClip;

public class SoundAction extends Action {
    private final AudioClip clip;

    public SoundAction(AudioClip clip, long dueNanos, String key) {
        super(dueNanos, key);
        this.clip = clip;
    }

    public void playClip() {
        clip.play();
    }

    public void execute() {
        playClip();
    }
}

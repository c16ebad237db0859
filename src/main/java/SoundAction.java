import java.applet.AudioClip;

/**
 * Action that plays its clip when executed.
 */
public class SoundAction extends Action {
    private final AudioClip clip;

    public SoundAction(AudioClip clip, long nanos, String desc) {
        super(nanos, desc);
        this.clip = clip;
    }

    public void playClip() {
        clip.play();
    }

    public void execute() {
        playClip();
    }
}

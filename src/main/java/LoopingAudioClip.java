/*
 * An AudioClip that spreads sound over several voices, the first loaded normally and the rest as
 * alternates, so overlapping plays use separate clips. play steps round-robin through the voices,
 * and loop starts one voice per call. stop undoes the latest outstanding play, or, when none is
 * left, the latest loop. All methods synchronize on the instance.
 */
import java.applet.AudioClip;

public class LoopingAudioClip implements AudioClip {
    private AudioClip[] clips;
    private int loopCount = 0, playIndex = 0;

    public LoopingAudioClip(String audioPathname, int voices, ResourceLoader loader) {
        this.clips = new AudioClip[voices];

        for (int i = 0; i < voices; i++) {
            clips[i] = (i == 0) ? loader.loadClip(audioPathname) : loader.loadAlternate(audioPathname);
            if (clips[i] == null) {
                System.out.println(StringTable.get(-23985) + audioPathname);
            }
        }
    }

    public synchronized void play() {
        // With three voices, successive plays use clips 0, 1, 2, 0.
        AudioDevice.player.play(clips[playIndex % clips.length]);
        playIndex++;
    }

    public synchronized void loop() {
        // Loops past the voice count are only counted, so each later stop still pairs with one
        // loop.
        if (loopCount < clips.length) {
            AudioDevice.player.loop(clips[loopCount]);
        }
        loopCount++;
        playIndex = 0;
    }

    public synchronized void stop() {
        if (playIndex > 0) {
            playIndex--;
            AudioDevice.player.stop(clips[playIndex % clips.length]);
        } else {
            loopCount--;
            if (loopCount < 0) loopCount = 0;
            if (loopCount < clips.length) {
                AudioDevice.player.stop(clips[loopCount]);
            }
        }
    }

    public synchronized void stopAll() {
        for (int i = 0; i < clips.length; i++) {
            if (clips[i] == null) {
                System.out.println(StringTable.get(-24004));
            } else AudioDevice.player.stop(clips[i]);
        }
    }
}

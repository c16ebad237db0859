/**
 * Eases progress t using steps, the ratio of durationNanos to dur, and ds = 1 - (1 - t) / steps.
 * Below the threshold -1/(2·cycles), for example -0.25 with two cycles, it returns t / (1 -
 * steps). Between the threshold and 0 it blends that value linearly toward the wave. From 0 on it
 * returns a sine of cycles half-turns whose size shrinks linearly to zero at ds 1, scaled by
 * amplitude, as 1 + a or, when inverted, 1 - |a|.
 */
public class OscillatingEasing implements Transition.Easing {
    private final int cycles;
    private final long durationNanos;
    private final float amplitude, threshold;
    private final boolean invert;

    public OscillatingEasing(int cycles, long durationNanos, float amplitude, boolean invert) {
        this.cycles = cycles;
        this.durationNanos = durationNanos;
        this.amplitude = amplitude;
        this.invert = invert;
        this.threshold = (-1F / cycles) / 2F;
    }

    public float ease(float t, long dur) {
        float steps = (float) this.durationNanos / dur;
        float ds = 1f - (1f - t) / steps;
        if (ds < this.threshold) return remap(t, steps);
        if (ds < 0) return lerp(remap(t, steps), wave(ds), (this.threshold - ds) / this.threshold);
        return wave(ds);
    }

    private final float lerp(float a, float b, float t) {
        return ((1f - t) * a + t * b);
    }

    private final float remap(float t, float steps) {
        return t / (1f - steps);
    }

    private final float wave(float t) {
        double a = Math.sin(t * Math.PI * cycles) * (1 - t) * this.amplitude;
        return this.invert ? (float) (1 - Math.abs(a)) : (float) (1 + a);
    }
}

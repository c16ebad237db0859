/*
 * Moves from another transition's position to this one along an arc
 * that rises at the middle of the progress; startFraction and endFraction
 * trim the part of the arc that is used
 */
public class EasedTransition extends Transition {
    
    private float startFraction = 0;
    private float endFraction = 0;
    
		public EasedTransition(int x, int y, int duration, float startFraction, float endFraction, float scale, float rotation, byte alpha, boolean persistent) {
			super(duration, x, y, scale, rotation, alpha, persistent);
        this.startFraction = startFraction;
        this.endFraction = endFraction;
		}
    
    public EasedTransition(int x, int y, int duration, float startFraction, float endFraction) {
			super(duration, x, y);
        this.startFraction = startFraction;
        this.endFraction = endFraction;
    }
    
    @Override
    public void paintBlended(Transition other, RenderContext context, boolean centered, SceneItem item) {
        // Elapsed time over duration: 0 at startTime, 1 at its end, and not clamped here.
        float fraction = (float) (context.getTimestamp() - this.startTime) / this.durationNanos;
        float yOffset = 20 + this.distance(other.posX, other.posY, this.posX, this.posY) / 4;
        // With startFraction 0.1 and endFraction 0.2, fraction 0.5 gives 0.1 + 0.5 * 0.7 = 0.45.
        float progress = this.startFraction + fraction * (1.0f - this.startFraction - this.endFraction);
        int targetX = this.lerpInt(other.posX, this.posX, progress);
        int targetY = this.lerpInt(other.posY, this.posY, progress);
        // Elevation runs from -1 at progress 0 to 1 at progress 1, so the lift of (1 - elevation²)
        // * yOffset peaks at progress 0.5 and is zero at the ends. Points 200 pixels apart get a
        // lift of 20 + 200 / 4 = 70.
        float elevation = Math.min(1.0f, Math.max(-1.0f, (progress - 0.5f) * 2.0f));
        // Scale, rotation and alpha follow the raw fraction, not the trimmed progress, and the
        // shape comes from the other transition.
        applyTransform(context, centered, item, targetX, (int) (targetY - (1.0f - elevation * elevation) * yOffset), this.lerp(
            other.scaleX, this.scaleX, fraction),
            this
            .lerp(other.scaleY, this.scaleY, fraction), this.lerp(other.rotation, this.rotation, fraction), this
            .lerpInt(other.alpha, this.alpha, fraction), other.shape);
    }

    private final int distance(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        return (int) Math.sqrt(dx * dx + dy * dy);
    }
    
}

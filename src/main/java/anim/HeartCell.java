package anim;

/**
 * One dot of the heart that HeartView draws. Its radius is a base size times the scale HeartView
 * sets each frame. While the cell is active and neither fixed nor without amplitude, each frame
 * moves its counter on and the radius swells by up to amplitude percent once every BEAT_FRAMES
 * frames, phase * PHASE_FRAMES frames late, so a beat spreads from the centre ring outward.
 */
public class HeartCell {
    private static final float BASE_RADIUS = 12f;
    private static final int BEAT_FRAMES = 40;
    private static final int PHASE_FRAMES = 3;

    private int phase;
    private int counter;
    private float scale = 1.5f;
    private float amplitude;
    private boolean active;
    private boolean fixed;

    public void setPhase(int phase) {
        this.phase = phase;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    /** A settled cell keeps its size: it is fixed or has no amplitude left to beat with. */
    public boolean isSettled() {
        return fixed || amplitude == 0f;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setAmplitude(float amplitude) {
        this.amplitude = amplitude;
    }

    public void copyFrom(HeartCell other) {
        phase = other.phase;
        counter = other.counter;
        scale = other.scale;
        amplitude = other.amplitude;
        active = other.active;
        fixed = other.fixed;
    }

    /** The radius to draw this frame; an active cell that is not settled moves one frame on. */
    public float getRadius() {
        float radius = BASE_RADIUS * scale;
        if (!active || isSettled()) {
            return radius;
        }
        counter++;
        float beat = Math.floorMod(counter - phase * PHASE_FRAMES, BEAT_FRAMES) / (float) BEAT_FRAMES;
        return radius * (1f + amplitude / 100f * (float) Math.sin(Math.PI * beat));
    }
}

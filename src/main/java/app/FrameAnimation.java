/*
 * Holds a frame sequence with per-frame durations in seconds and per-frame integer offsets, and
 * picks the frame and offset for a running time by wrapping that time over the summed durations;
 * index i ties frames[i], durations[i], xs[i] and ys[i] together.
 */
package app;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

public class FrameAnimation {
    private final int id;
    private final TextureRegion[] frames;
    public final float[] durations;
    private final int[] xs, ys; // Offsets X e Y para cada frame


    public FrameAnimation(int id, TextureRegion[] frames, float[] durations, int[] xs, int[] ys) {
        this.id = id;
        this.frames = frames;
        this.durations = durations;
        this.xs = xs;
        this.ys = ys;
    }

    public int getId() { return id; }

    public boolean isAnimated() { return frames.length > 1; }

    /**
     * Example: durations {0.25, 0.5, 0.25} sum to 1.0; tick 2.6 wraps to about 0.6, minus 0.25
     * leaves about 0.35, which is below 0.5, so frame 1 is returned.
     */
    public TextureRegion getFrame(float tick) {
        if (!isAnimated()) return frames[0];
        float total = 0;
        for (float d : durations) total += d;
        float t = tick % total;
        for (int i = 0; i < durations.length; i++) {
            if (t < durations[i]) return frames[i];
            t -= durations[i];
        }
        return frames[frames.length - 1];
    }

    public Vector2 getOffset(float tick) {
        if (!isAnimated()) return new Vector2(xs[0], ys[0]);
        float total = 0;
        for (float d : durations) total += d;
        float t = tick % total;
        for (int i = 0; i < durations.length; i++) {
            if (t < durations[i]) return new Vector2(xs[i], ys[i]);
            t -= durations[i];
        }
        return new Vector2(xs[xs.length - 1], ys[ys.length - 1]);
    }
}

/*
 * Stores a frame sequence with per-frame durations in seconds, per-frame integer offsets, a light
 * id and a light colour, and selects the frame and offset for a running time by wrapping it over
 * the summed durations. The arrays are kept as passed, not copied.
 */
package app;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

public class LitAnimation {
    private final int id;
    private final TextureRegion[] frames;
    private final float[] durations;
    private final int[] xs, ys; // Offsets X e Y para cada frame
    private final int lightId;
    /**
     * ItemLoader passes null here when the entry has no light element.
     */
    private final Color light;    // cor da luz, se houver

    public LitAnimation(int id, TextureRegion[] frames, float[] durations, int[] xs, int[] ys, int lightId, Color light) {
        this.id = id;
        this.frames = frames;
        this.durations = durations;
        this.xs = xs;
        this.ys = ys;
        this.lightId = lightId;
        this.light = light;
    }

    public int getId() { return id; }

    public boolean isAnimated() { return frames.length > 1; }

    public int getLightId() { return lightId; }
    public Color getLight() { return light; }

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
        // Reached when float rounding leaves the remainder at or past the last duration, or when a
        // zero total makes the remainder NaN so no comparison holds; the last offset is then used.
        return new Vector2(xs[xs.length - 1], ys[ys.length - 1]);
    }
}

/*
 * Holds one tile's frames, per-frame offsets and durations in seconds, its drawing flags and
 * light, and picks the frame for a given animation time by cycling through the durations.
 */
package app;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

public class TileFrames {
    private final int id;
    private final TextureRegion[] regions;
    private final float[] frameTimes;
    private final int[] xs, ys;
    private final boolean upper;
    /**
     * Comes from "mc"; TileLoader stores -1 when it is absent.
     */
    private final int maxCount;
    private final boolean shadow, fadeOut, drawLast;
    private final int lightLevel;      // 0 = não acende
    private final Color light;         // null = sem cor de luz

    public TileFrames(int id, TextureRegion[] regions, float[] frameTimes,
                      int[] xs, int[] ys, boolean upper, int maxCount,
                      boolean shadow, boolean fadeOut, boolean drawLast,
                      int lightLevel, Color light) {
        this.id = id;
        this.regions = regions;
        this.frameTimes = frameTimes;
        this.xs = xs;
        this.ys = ys;
        this.upper = upper;
        this.maxCount = maxCount;
        this.shadow = shadow;
        this.fadeOut = fadeOut;
        this.drawLast = drawLast;
        this.lightLevel = lightLevel;
        this.light = light;
    }

    public int getId(){ return id; }
    public boolean isUpper(){ return upper; }
    public int getMaxCount(){ return maxCount; }
    public boolean isShadow(){ return shadow; }
    public boolean isFadeOut(){ return fadeOut; }
    public boolean isDrawLast(){ return drawLast; }
    public int getLightLevel(){ return lightLevel; }
    public Color getLight(){ return light; }

    /**
     * A single region means static even though frameTimes then holds one zero entry.
     */
    public boolean isAnimated(){ return regions.length > 1; }

    /**
     * Wraps stateTime into one cycle and walks the durations: times {0.1, 0.2} and stateTime 0.45
     * give t 0.15, which passes frame 0's 0.1 and leaves 0.05 inside frame 1, so index 1. The
     * total is recomputed on every call.
     */
    public int frameIndex(float stateTime) {
        if (!isAnimated()) return 0;

        float total = 0f;
        for (float f : frameTimes) total += f;
        float t = stateTime % total;

        for (int i = 0; i < frameTimes.length; i++) {
            if (t < frameTimes[i]) return i;
            t -= frameTimes[i];
        }
        // Reached when float rounding leaves t at or above the last duration; it clamps to the
        // last frame.
        return frameTimes.length-1;
    }

    /**
     * Each accessor recomputes the index, so region and offset match only when given the same
     * stateTime.
     */
    public TextureRegion getRegion(float stateTime){   return regions[frameIndex(stateTime)]; }
    public int  getX(float stateTime){ return xs[frameIndex(stateTime)]; }
    public int  getY(float stateTime){ return ys[frameIndex(stateTime)]; }
    public Vector2 getOffset(float stateTime){ int i = frameIndex(stateTime); return new Vector2(xs[i], ys[i]); }
}

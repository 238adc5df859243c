package app;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

/**
 * Representa um frame animado, com as durações e offsets de cada quadro.
 */
public class AnimatedFrames {

    private final int frameId;

    /** Quadros da animação */
    private final TextureRegion[] frames;

    /** Duração de cada frame */
    public final float[] durations;

    /** Offsets X por frame */
    private final int[] offsetsX;

    /** Offsets Y por frame */
    private final int[] offsetsY;

    /** Id da luz no LightLoader (0 = sem luz) */
    private final int lightId;

    /** Cor da luz (se houver) */
    private final Color tint;

    public AnimatedFrames(int frameId,
                          TextureRegion[] frames,
                          float[] durations,
                          int[] offsetsX,
                          int[] offsetsY,
                          int lightId,
                          Color tint) {

        this.frameId   = frameId;
        this.frames    = frames;
        this.durations = durations;
        this.offsetsX  = offsetsX;
        this.offsetsY  = offsetsY;
        this.lightId   = lightId;
        this.tint      = tint;
    }

    public int getFrameId() {
        return frameId;
    }

    public boolean isAnimated() {
        return frames.length > 1;
    }

    public int getLightId() {
        return lightId;
    }

    public Color getTint() {
        return tint;
    }

    /** Retorna o frame atual conforme o tempo acumulado */
    public TextureRegion getFrame(float time) {
        // A single frame ignores time and durations. An empty frames array throws here.
        if (!isAnimated()) return frames[0];

        // The sum is recomputed on every call, so changes to the public durations array take
        // effect immediately.
        float total = 0;
        for (float d : durations) total += d;
        // If the durations sum to 0, t is NaN, every comparison fails, and the last frame is
        // returned.
        float t = time % total;

        for (int i = 0; i < durations.length; i++) {
            if (t < durations[i]) {
                return frames[i];
            }
            t -= durations[i];
        }

        // Reached only when the loop finds no frame, for example because of a NaN time or a
        // durations array shorter than the time span covers.
        return frames[frames.length - 1];
    }

    /** Retorna offsets correspondentes ao frame atual */
    public Vector2 getOffset(float time) {
        // Creates a new vector each call, so callers may modify it freely.
        if (!isAnimated()) {
            return new Vector2(offsetsX[0], offsetsY[0]);
        }

        // Selects the frame the same way as getFrame, so offsets stay in step with the frame
        // shown.
        float total = 0;
        for (float d : durations) total += d;
        float t = time % total;

        for (int i = 0; i < durations.length; i++) {
            if (t < durations[i]) {
                return new Vector2(offsetsX[i], offsetsY[i]);
            }
            t -= durations[i];
        }

        return new Vector2(offsetsX[offsetsX.length - 1],
                           offsetsY[offsetsY.length - 1]);
    }
}

package app;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/** An icon animation: AnimatedFrames whose loop mode is read as the light layer it casts. */
public class TintedAnimation extends AnimatedFrames {

    public TintedAnimation(int frameId, TextureRegion[] frames, float[] durations,
                           int[] offsetsX, int[] offsetsY, int layer, Color tint) {
        super(frameId, frames, durations, offsetsX, offsetsY, layer, tint);
    }

    public int getLayer() {
        return getLoopMode();
    }

    public TextureRegion getTintedFrame(float time) {
        return getFrame(time);
    }

    /** Length of one loop, in seconds. */
    public float getDuration() {
        float total = 0;
        for (float d : durations) total += d;
        return total;
    }
}

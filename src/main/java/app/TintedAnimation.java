package app;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/** An icon animation: AnimatedFrames that also tells the length of one loop. */
public class TintedAnimation extends AnimatedFrames {

    public TintedAnimation(int frameId, TextureRegion[] frames, float[] durations,
                           int[] offsetsX, int[] offsetsY, int lightId, Color tint) {
        super(frameId, frames, durations, offsetsX, offsetsY, lightId, tint);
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

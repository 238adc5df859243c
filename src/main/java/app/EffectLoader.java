package app;

import com.badlogic.gdx.assets.AssetManager;

/**
 * Loads effect animations from the "pack*" folders the same way LightLoader loads lights, from the
 * "effects" section of each numbered XML file, keyed by "si".
 */
public class EffectLoader extends LightLoader {

    public EffectLoader(AssetManager assets, String baseDir) {
        super(assets, baseDir, "effects");
    }

    /**
     * Returns null when no effect with that id was loaded.
     */
    public FrameAnimation getEffect(int id) {
        return getLight(id);
    }
}

/*
 * Holds a creature's animations keyed by animation id and answers which frame, offset and label
 * apply at a given time. Each Animation2 stores parallel per-frame arrays and turns elapsed time
 * into a position within its total duration, either looping by modulo or clamping at the end. It
 * then walks the durations to find the matching index. Mob's lookups return null, or a zero
 * offset, when the requested id has no animation. The IDLE to ATTACK_RIGHT constants name ids 1 to
 * 13 used as keys into animations.
 */
package app;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

import java.util.HashMap;
import java.util.Map;

public class Mob {
    private final int id;
    /**
     * A copy of the constructor's map, so later changes to the caller's map do not reach it; the
     * field itself is public and mutable.
     */
    public final Map<Integer, Animation2> animations;

    public static final int IDLE        = 1;
    public static final int BACK        = 2;
    public static final int FRONT       = 3;
    public static final int LEFT        = 4;
    public static final int RIGHT       = 5;
    public static final int MOVE_BACK   = 6;
    public static final int MOVE_FRONT  = 7;
    public static final int MOVE_LEFT   = 8;
    public static final int MOVE_RIGHT  = 9;
    public static final int ATTACK_BACK   = 10;
    public static final int ATTACK_FRONT  = 11;
    public static final int ATTACK_LEFT   = 12;
    public static final int ATTACK_RIGHT  = 13;

    public Mob(int id, Map<Integer, Animation2> animations) {
        this.id         = id;
        this.animations = new HashMap<>(animations);
    }

    public int getId() { return id; }

    public TextureRegion getFrame(int animId, float stateTime) {
        Animation2 anim = animations.get(animId);
        return anim != null ? anim.getFrame(stateTime) : null;
    }

    public Vector2 getOffset(int animId, float stateTime) {
        Animation2 anim = animations.get(animId);
        // Unlike getFrame, a missing animation yields a fresh zero vector rather than null.
        return anim != null ? anim.getOffset(stateTime) : new Vector2();
    }


    public String getLabel(int animId, float stateTime) {
        Animation2 anim = animations.get(animId);
        return anim != null ? anim.getLabel(stateTime) : null;
    }

    public boolean hasAnimation(int animId) {
        return this.animations.containsKey(animId);
    }

    /**
     * frames, offsets and labels need at least as many entries as durations, because the pick
     * methods index them with the same i. frames and offsets may be empty or hold one entry, and
     * labels may also be null.
     */
    public static class Animation2 {
        private final TextureRegion[] frames;
        private final float[]         durations;
        private final Vector2[]       offsets;
        private final String[]        labels;
        private final boolean         looping;
        private final boolean        oneShot;
        /**
         * Sum of all durations in seconds, computed once in the constructor.
         */
        private float totalDuration;
        private final int lightId;
        private final Color lightColor;

        public Animation2(
            TextureRegion[] frames,
            float[]         durations,
            Vector2[]       offsets,
            String[]        labels,
            boolean         looping,
            boolean         oneShot,
            int             lightId,
            Color lightColor
        ) {
            this.frames        = frames;
            this.durations     = durations;
            this.offsets       = offsets;
            this.labels        = labels;
            this.looping       = looping;
            this.oneShot = oneShot;
            this.lightId = lightId;
            this.lightColor = lightColor;
            
            float sum = 0f;
            for (float d : durations) sum += d;
            totalDuration = sum;
        }

        public TextureRegion getFrame(float stateTime) {
            // Zero or one frame returns at once without any time math.
            if (frames.length == 0)  return null;
            if (frames.length == 1)  return frames[0];
            float t = wrapTime(stateTime);
            return pickFrame(t);
        }

        public Vector2 getOffset(float stateTime) {
            if (offsets.length == 0) return new Vector2();
            if (offsets.length == 1) return offsets[0];
            float t = wrapTime(stateTime);
            return pickOffset(t);
        }

        public String getLabel(float stateTime) {
        if (labels == null || labels.length == 0) {
            return null;
        }
        if (labels.length == 1) {
            return labels[0];
        }
            float t = wrapTime(stateTime);
            return pickLabel(t);
        }
            
        public boolean isLooping() { return looping; }
        public boolean isOneShot() { return oneShot; }
        public float getTotalDuration()   { return totalDuration; }
        /**
         * Looping: durations 0.1 and 0.2 give a total of 0.3, so stateTime 0.45 becomes 0.15.
         * Non-looping: time is clamped to 0.3, and since no duration then exceeds the remainder,
         * the pick falls through to the last element and holds the final frame. A zero total in
         * looping mode gives NaN, which also ends on the last element.
         */
        private float wrapTime(float stateTime) {
            return looping
                ? (stateTime % totalDuration)
                : Math.min(stateTime, totalDuration);
        }
        public int getLightId() { return lightId; }
        public Color getLightColor() { return lightColor; }

        /**
         * Subtracts each duration until the remainder falls inside one. With t 0.15 and durations
         * 0.1 and 0.2, frame 0 is passed with 0.05 left, which lies in frame 1.
         */
        private TextureRegion pickFrame(float t) {
            for (int i = 0; i < durations.length; i++) {
                if (t < durations[i]) return frames[i];
                t -= durations[i];
            }
            return frames[frames.length - 1];
        }

        /**
         * Same walk as pickFrame, so offsets must line up index for index with frames.
         */
        private Vector2 pickOffset(float t) {
            for (int i = 0; i < durations.length; i++) {
                if (t < durations[i]) return offsets[i];
                t -= durations[i];
            }
            return offsets[offsets.length - 1];
        }

        /**
         * Same walk again. Labels hold per-frame text, which MobLoader fills with each frame's tf
         * attribute.
         */
        private String pickLabel(float t) {
            for (int i = 0; i < durations.length; i++) {
                if (t < durations[i]) return labels[i];
                t -= durations[i];
            }
            return labels[labels.length - 1];
        }
    }
}

/*
 * Holds one outfit's animations, keyed by an integer action, and answers time-based queries for
 * the layered frame to draw. Each query looks up the action's Animation2. That object turns
 * elapsed time into a frame index by walking its per-frame durations. It then returns that frame's
 * row from one of its parallel tables: regions, offsets, labels, modes or ids. The outer getters
 * add null or zero fallbacks and first-layer shortcuts, so callers may ask for an action that was
 * never loaded.
 */
package app;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

import java.util.HashMap;
import java.util.Map;

/**
 * Animações de um outfit, indexadas por ação, com camadas e modos por frame.
 */
public class OutfitAnimations {
    /**
     * Identifier given by the creator; OutfitLoader passes the same packed pack-and-si value it
     * uses as its own map key.
     */
    private final int key;

    /**
     * Filled from a copy made in the constructor; the field is public and the map is mutable, so
     * entries can still be added or replaced afterwards.
     */
    public final Map<Integer, Animation2> animations;
    
    // Constantes de animação
    public static final int IDLE = 1;
    public static final int BACK = 2;
    public static final int FRONT = 3;
    public static final int LEFT = 4;
    public static final int RIGHT = 5;
    public static final int MOVE_BACK = 6;
    public static final int MOVE_FRONT = 7;
    public static final int MOVE_LEFT = 8;
    public static final int MOVE_RIGHT = 9;
    public static final int ATTACK_BACK = 10;
    public static final int ATTACK_FRONT = 11;
    public static final int ATTACK_LEFT = 12;
    public static final int ATTACK_RIGHT = 13;
    
    public OutfitAnimations(int key, Map<Integer, Animation2> animations) {
        this.key = key;
        // Shallow copy: later changes to the caller's map do not reach this one, but the
        // Animation2 objects themselves are shared.
        this.animations = new HashMap<>(animations);
    }
    
    public int getKey() { return key; }
    
    /**
     * Gives the first layer of the current frame, or null when the action is unknown or the
     * current frame's row has no layers.
     */
    public TextureRegion getFrame(int animation, float time) {
        Animation2 anim = animations.get(animation);
        if (anim == null) return null;
        TextureRegion[] regions = anim.getRegions(time);
        return regions != null && regions.length > 0 ? regions[0] : null;
    }
    
    /**
     * Retorna as regiões de todas as camadas do frame atual
     */
    public TextureRegion[] getRegions(int animation, float time) {
        Animation2 anim = animations.get(animation);
        return anim != null ? anim.getRegions(time) : null;
    }
    
    /**
     * Retorna posição (x, y) da primeira camada
     */
    public Vector2 getOffset(int animation, float time) {
        // Unlike getFrame, a missing action or empty frame yields a fresh zero vector instead of
        // null; a found offset is the stored instance, so modifying it changes the animation.
        Animation2 anim = animations.get(animation);
        if (anim == null) return new Vector2();
        Vector2[] offsets = anim.getOffsets(time);
        return offsets != null && offsets.length > 0 ? offsets[0] : new Vector2();
    }
    
    /**
     * Retorna posições de todas as camadas
     */
    public Vector2[] getOffsets(int animation, float time) {
        Animation2 anim = animations.get(animation);
        return anim != null ? anim.getOffsets(time) : null;
    }
    
    /**
     * Retorna label (flags) da primeira camada
     */
    public String getLabel(int animation, float time) {
        Animation2 anim = animations.get(animation);
        if (anim == null) return null;
        String[] labels = anim.getLabels(time);
        return labels != null && labels.length > 0 ? labels[0] : null;
    }
    
    /**
     * Retorna todos os labels
     */
    public String[] getLabels(int animation, float time) {
        Animation2 anim = animations.get(animation);
        return anim != null ? anim.getLabels(time) : null;
    }
    
    public boolean hasAnimation(int animation) {
        return animations.containsKey(animation);
    }
    
    /**
     * Representa uma animação com camadas completas
     */
    public static class Animation2 {
        /**
         * Outer index is the frame, inner index the layer in draw order; each table needs one row
         * per entry of durations, because frameIndexAt picks the row by walking durations.
         */
        private final TextureRegion[][] regions;
        private final Vector2[][] offsets;
        private final String[][] labels;
        private final int[][] modes; // Modos por camada e frame
        private final int[][] ids;
        private final float[] durations;
        /**
         * When true, time wraps around totalDuration; when false it is clamped at the end, so the
         * last frame holds.
         */
        private final boolean looping;
        /**
         * Stored and reported by isPingPong; wrapTime does not consult it, so frames are always
         * stepped forward here.
         */
        private final boolean pingPong;
        private final int priority;
        private final Color tint;
        /**
         * Sum of durations, computed once in the constructor; zero when durations is empty or all
         * zero.
         */
        private float totalDuration;
        
        public Animation2(TextureRegion[][] regions, Vector2[][] offsets, String[][] labels, int[][] modes, int[][] ids, float[] durations, boolean looping, boolean pingPong, int priority, Color tint) {
            this.regions = regions;
            this.offsets = offsets;
            this.labels = labels;
            this.modes = modes;
            this.ids = ids;
            this.durations = durations;
            this.looping = looping;
            this.pingPong = pingPong;
            this.priority = priority;
            this.tint = tint;
            this.totalDuration = 0f;
            for (float d : durations) totalDuration += d;
        }
        
        /**
         * Maps elapsed time into the animation's span. With durations 0.1, 0.1, 0.1 (total 0.3):
         * looping, 0.75 becomes 0.15; not looping, 0.75 is clamped to 0.3. Float % keeps the sign
         * of time, so negative time stays negative, and frameIndexAt resolves that to frame 0.
         */
        private float wrapTime(float time) {
            if (looping) {
                // sem duração total, o tempo é 0
                return totalDuration > 0f ? (time % totalDuration) : 0f;
            }
            return Math.min(time, totalDuration);
        }
        /**
         * Subtracts durations until the remainder falls inside one. For 0.15: 0.15 is not below
         * 0.1, leaving 0.05, which is, so index 1. A zero-duration frame is skipped for
         * non-negative time. A value at or past the end (the clamped 0.3) falls through to the
         * last index.
         */
        private int frameIndexAt(float wrapped) {
            for (int i = 0; i < durations.length; i++) {
                if (wrapped < durations[i]) return i;
                wrapped -= durations[i];
            }
            return durations.length - 1;
        }

        /**
         * Returns the frame's internal layer array, not a copy.
         */
        public TextureRegion[] getRegions(float time) {
            // A missing or empty table gives a fresh zero-length array, so callers check length
            // rather than null.
            if (regions == null || regions.length == 0) {
                return new TextureRegion[0];
            }
            // A single row is returned for any time, without consulting durations.
            if (regions.length == 1) {
                return regions[0];
            }

            float wrapped = wrapTime(time);
            int index = frameIndexAt(wrapped);

            return regions[index];
        }
        
        public int[] getIds(float time) {
            if (ids == null || ids.length == 0) {
                return new int[0];
            }
            if (ids.length == 1) {
                return ids[0];
            }

            float wrapped = wrapTime(time);
            int index = frameIndexAt(wrapped);

            return ids[index];
        }
        
        public Vector2[] getOffsets(float time) {
            if (offsets == null || offsets.length == 0) {
                return new Vector2[0];
            }
            if (offsets.length == 1) {
                return offsets[0];
            }

            float wrapped = wrapTime(time);
            int index = frameIndexAt(wrapped);

            return offsets[index];
        }
        
        public String[] getLabels(float time) {
            if (labels == null || labels.length == 0) {
                return new String[0];
            }
            if (labels.length == 1) {
                return labels[0];
            }

            float wrapped = wrapTime(time);
            int index = frameIndexAt(wrapped);

            return labels[index];
        }
        
        /**
         * Same frame selection as the other getters, applied to the modes table.
         */
        public int[] getModes(float time) {
            if (modes == null || modes.length == 0) {
                return new int[0];
            }
            if (modes.length == 1) {
                return modes[0];
            }
            float wrapped = wrapTime(time);
            int index = frameIndexAt(wrapped);

            return modes[index];
        }

        // Atalhos que usam a primeira camada
        public TextureRegion getRegion(float time) {
            TextureRegion[] r = getRegions(time);
            // Null when the current frame has no layers.
            return r.length > 0 ? r[0] : null;
        }
        
        public Vector2 getOffset(float time) {
            Vector2[] o = getOffsets(time);
            return o.length > 0 ? o[0] : new Vector2();
        }
        
        public String getLabel(float time) {
            String[] l = getLabels(time);
            return l.length > 0 ? l[0] : null;
        }
        
        public boolean isLooping() { return looping; }
        public boolean isPingPong() { return pingPong; }
        public float getTotalDuration() { return totalDuration; }
        public int getPriority() { return priority; }
        public Color getTint() { return tint; }
    }
}

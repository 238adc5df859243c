package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

/**
 * Static layout and formatting helpers shared by the screens.
 */
public final class LayoutUtils {

    private LayoutUtils() {
    }

    /** True when the look id is drawn as a single mob sprite rather than a layered outfit. */
    public static boolean isMobLook(int lookOrMobId) {
        return lookOrMobId != 0 && Assets.mobLoader != null && Assets.mobLoader.getMob(lookOrMobId) != null;
    }

    /** Sub-outfit flag to SubOutfitLoader id, as Avatar.setSubOutfit maps it; -1 for none. */
    public static int toPairIndex(int subOutfitFlag) {
        return subOutfitFlag >= 2 && subOutfitFlag <= 15 ? subOutfitFlag / 2 : -1;
    }

    /**
     * Creates a styled button
     */
    public static TextButton createButton(String text) {
        // The same patch is used for up, down and checked, so the button shows no separate pressed
        // look.
        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle(
            new NinePatchDrawable(Assets.button_default_idle),
            new NinePatchDrawable(Assets.button_default_idle),
            new NinePatchDrawable(Assets.button_default_idle),
            Assets.font
        );
        TextButton btn = new TextButton(text, style);
        btn.getLabel().setAlignment(Align.center);
        return btn;
    }

    public static Label createLabel(String text, Color color, boolean wrap, int align) {
        Label label = new Label(text, new Label.LabelStyle(Assets.fontFor(text), color));
        label.setWrap(wrap);
        label.setAlignment(align);
        return label;
    }

    public static String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** The password form sent to the server: the same XOR + Base64 scheme as the settings cache. */
    public static String xorWithKey(String plain) {
        return ConfigManager.encodeCache(plain);
    }

    /** Reversible form of a remembered password; see decodeBase64. */
    public static String encodeBase64(String plain) {
        return Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
    }

    public static String decodeBase64(String encoded) {
        return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }

    /** Grid cell size: the sprite size, 64 without settings. */
    public static float getCellSize(GameSettings s) {
        return s != null ? s.getPixelSize() : 64f;
    }

    /** Header height: three quarters of a cell. */
    public static float getHeaderHeight(GameSettings s) {
        return getCellSize(s) * 0.75f;
    }

    /** Spacing between cells: an eighth of the cell, so 64 gives 8. */
    public static float getPadding(float cellSize) {
        return cellSize / 8f;
    }

    /** Height of a row drawn with the patch: the inner height, but never less than the patch itself. */
    public static float patchRowHeight(NinePatch patch, float inner) {
        return patch != null ? Math.max(inner, patch.getTotalHeight()) : inner;
    }

    /**
     * True when a resize brings the size the stage already has. setScreen calls resize right after
     * show at that size; a menu screen that moves nothing then keeps its slide-in.
     */
    public static boolean isStageSize(Stage stage, int width, int height) {
        return width == stage.getViewport().getScreenWidth() && height == stage.getViewport().getScreenHeight();
    }

    /** Sets the minimum window size on the LWJGL3 backend; the maximum stays unbounded. */
    public static void setWindowSizeLimits(int minW, int minH) {
        try {
            // Reflection avoids a compile-time dependency on the LWJGL3 backend. On any other
            // backend isInstance is false and nothing happens.
            Class<?> lwjgl3Graphics = Class.forName("com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics");
            if (lwjgl3Graphics.isInstance(Gdx.graphics)) {
                Object oWin = lwjgl3Graphics.getMethod("getWindow").invoke(Gdx.graphics);
                long hwnd = (long) oWin.getClass().getMethod("getWindowHandle").invoke(oWin);
                Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW");
                // -1 is GLFW_DONT_CARE, so the maximum size stays unbounded.
                glfw.getMethod("glfwSetWindowSizeLimits", long.class, int.class, int.class, int.class, int.class)
                    .invoke(null, hwnd, minW, minH, -1, -1);
            }
        } catch (Throwable ignore) {}
    }

    /**
     * The largest rectangle of the given aspect within screenFraction of the monitor, snapped down
     * to whole tiles.
     */
    public static Vector2 computeViewportSize(int tileSize, float screenFraction, float aspect) {
        float maxW = Gdx.graphics.getDisplayMode().width * screenFraction;
        float maxH = Gdx.graphics.getDisplayMode().height * screenFraction;
        float w = Math.min(maxW, maxH * aspect);
        float h = w / aspect;
        w = Math.max(tileSize, (int) (w / tileSize) * tileSize);
        h = Math.max(tileSize, (int) (h / tileSize) * tileSize);
        return new Vector2(w, h);
    }

    /** 999, 1.2K, 3.4M, 5.6B. */
    public static String formatCompact(long value) {
        if (Math.abs(value) < 1000) return Long.toString(value);
        if (Math.abs(value) < 1_000_000) return String.format(Locale.ROOT, "%.1fK", value / 1e3);
        if (Math.abs(value) < 1_000_000_000) return String.format(Locale.ROOT, "%.1fM", value / 1e6);
        return String.format(Locale.ROOT, "%.1fB", value / 1e9);
    }

    /** Portrait icon for the HUD button; no mapping is known, so 0 keeps the current icon. */
    public static int resolveIconId(String username, int world, int lookType) {
        return 0;
    }

    /** No style is known to apply; kept as the HUD's hook. */
    public static void applyAvatarStyle(int lookType, GameSettings player) {
    }

    public static final class ExpCurve {
        private ExpCurve() {
        }

        /** Total experience to reach a level: 0 at level 1, then 100, 300, 600, ... */
        public static long totalExpForLevel(int level) {
            return 50L * (level - 1) * level;
        }
    }
}

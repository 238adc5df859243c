/*
 * Draws short labels that rise and fade out from a given position, each with a shadow and an
 * eight-way outline. addText measures the text at scale 1 and queues it with its spawn time.
 * render is called with the current time; it drops expired labels and derives rise, fade and a
 * brief scale pop from each label's age. It then draws each label under a projection flipped
 * vertically around its position. Labels are cleared whenever the floor from GameSettings changes,
 * and render resets the shared font to scale 1 and white.
 */
package app;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Renderiza textos flutuantes que sobem e desvanecem, com contorno e sombra.
 * - A lista é limpa quando o andar (z) atual muda.
 * - O texto é desenhado com a projeção invertida no eixo Y em torno da sua posição.
 */
public class FloatingTextRenderer {

    static class FloatingText {
        /**
         * type picks the color, 2 red, 3 green and anything else white; w is the unscaled width
         * used for centering.
         */
        final String msg; final int type;
        final float spawnTime, cx, y0, w;
        FloatingText(String msg, int type, float spawnTime, float cx, float y0, float w) {
            this.msg = msg; this.type = type; this.spawnTime = spawnTime;
            this.cx = cx; this.y0 = y0; this.w = w;
        }
    }

    private final List<FloatingText> labels = new ArrayList<>();
    private final BitmapFont font;
    private final GlyphLayout layout = new GlyphLayout();
    /**
     * Integer.MIN_VALUE makes the first render record the current floor.
     */
    private int lastZ = Integer.MIN_VALUE;
    private final float lifeDuration = 1.10f;
    private final float riseDuration = 0.65f;
    private final float fadeDuration = 0.45f;
    private final float startScale = 1.0f;
    private final float endScale = 1.0f;
    private final float fadeStartRatio = 0.80f;
    private final float bouncePeakTime = 0.16f;
    private final float bounceAmount = 0.18f;
    private final Color tmpTint = new Color(Color.WHITE);
    private final Color tmpOutline = new Color(0f,0f,0f,1f);
    private final Color tmpShadow  = new Color(0f,0f,0f,1f);
    private final Matrix4 flipM = new Matrix4();
    private final Matrix4 projBackup = new Matrix4();

    public FloatingTextRenderer(BitmapFont font) {
        this.font = font;
        font.getData().setScale(1f);
        font.setUseIntegerPositions(true);
    }

    public void addText(float x, float y, int type, String msg, float spawnTime) {
        if (msg == null || msg.isEmpty()) return;
        // The font's scale is saved and restored so measuring at scale 1 leaves the caller's font
        // state intact.
        float sx = font.getData().scaleX, sy = font.getData().scaleY;
        font.getData().setScale(1f);
        layout.setText(font, msg);
        float w = layout.width;
        font.getData().setScale(sx, sy);
        labels.add(new FloatingText(msg, type, spawnTime, x, y, w));
    }

    private Color colorFor(int type) {
        switch (type) {
            case 2: return Color.RED;
            case 3: return Color.GREEN;
            default: return Color.WHITE;
        }
    }

    private static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }
    private static float easeOutCubic(float t) { t = clamp01(t); float inv = 1f - t; return 1f - inv*inv*inv; }
    private static float roundToPixel(float v) { return Math.round(v); }

    private void drawOutlined(SpriteBatch batch, String text, float px, float py, Color tintA, float alpha) {
        tmpShadow.a = alpha * 0.55f;
        font.setColor(tmpShadow);
        font.draw(batch, text, px + 1, py - 1);
        tmpOutline.a = alpha * 0.90f;
        font.setColor(tmpOutline);
        float r = 1f;
        font.draw(batch, text, px - r, py);
        font.draw(batch, text, px + r, py);
        font.draw(batch, text, px, py - r);
        font.draw(batch, text, px, py + r);
        font.draw(batch, text, px - r, py - r);
        font.draw(batch, text, px + r, py - r);
        font.draw(batch, text, px - r, py + r);
        font.draw(batch, text, px + r, py + r);
        font.setColor(tintA);
        font.draw(batch, text, px, py);
    }

    public void render(SpriteBatch batch, OrthographicCamera cam, GameSettings s, float time) {
        int z = s.getCurrentZ();
        if (z != lastZ) {
            labels.clear();
            lastZ = z;
        }

        projBackup.set(batch.getProjectionMatrix());

        Iterator<FloatingText> it = labels.iterator();
        while (it.hasNext()) {
            FloatingText ft = it.next();
            float age = time - ft.spawnTime;
            // Labels reaching 1.1 s of age are removed through the iterator during the loop.
            if (age >= lifeDuration) { it.remove(); continue; }

            float t = clamp01(age / lifeDuration);
            // Rise scales with pixel size, e.g. 32 gives 14.4 units, reached at 0.65 s through
            // ease-out.
            float riseTotal = s.getPixelSize() * 0.45f;
            float tOut = clamp01(age / riseDuration);
            float eased = easeOutCubic(tOut);
            float rise = riseTotal * eased;

            float alpha = 1f;
            // Fading begins at 80% of life: at age 0.99 s, t is 0.9, fadeT 0.5 and alpha 0.5.
            if (t > fadeStartRatio) {
                float fadeT = clamp01((t - fadeStartRatio) / (1f - fadeStartRatio));
                alpha = 1f - fadeT;
            }

            float bounceT = clamp01(age / bouncePeakTime);
            // Half a sine wave over the first 0.16 s, peaking at scale 1.18 around 0.08 s, then
            // exactly 1.
            float bounce = (bounceT < 1f) ? (float)Math.sin(bounceT * Math.PI) : 0f;
            float scale = 1f + bounce * bounceAmount;

            float w = ft.w * scale;
            float cx = ft.cx, y0 = ft.y0;
            float px = cx - w / 2f;
            float py = y0 - rise;
            px = roundToPixel(px);
            py = roundToPixel(py);

            Color base = colorFor(ft.type);
            tmpTint.set(base.r, base.g, base.b, alpha);

            font.getData().setScale(scale);

            // Flips around (px, py) so the text stays at its spot but mirrored vertically; the
            // projection is restored after each label.
            flipM.set(projBackup);
            flipM.translate(px, py, 0);
            flipM.scale(1, -1, 1);
            flipM.translate(-px, -py, 0);
            batch.setProjectionMatrix(flipM);

            drawOutlined(batch, ft.msg, px, py, tmpTint, alpha);

            batch.setProjectionMatrix(projBackup);
        }

        font.getData().setScale(1f);
        font.setColor(Color.WHITE);
    }
}

/*
 * Draws two curved gauge bars on either side of an icon with libGDX's ShapeRenderer. The left bar
 * is coloured by its own fill level and the right bar uses a configurable fill colour. draw turns
 * each value into a 0..1 fraction and derives radius, ring thickness and horizontal offset from
 * the icon size. It then calls drawBar for each enabled side, which layers an outline ring, a
 * track ring and a value arc, each cut into triangles by drawSector. All styling lives in mutable
 * fields of one shared instance, changed through chained setters, so a change affects every later
 * draw.
 */
package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;

public final class ArcGaugeRenderer {
    /**
     * Single shared renderer returned by getInstance. It is built when the class initialises,
     * which needs a live GL context because ShapeRenderer creates its mesh and shader in its
     * constructor.
     */
    private static final ArcGaugeRenderer instance = new ArcGaugeRenderer();

    private final ShapeRenderer sr = new ShapeRenderer();

    private float barWidth = 0.62f; // proportional to icon size
    private float barHeight = 0.22f; // proportional to icon size
    private float offset = 6f; // distance from icon
    /**
     * Total angular span of each arc in degrees; draw raises values under 10 to 10.
     */
    private int sweepDegrees = 150;
    private int arcSegments = 64;
    /**
     * Multiplies only the y offsets in drawSector, so 1.35 draws each arc as an ellipse 35% taller
     * than it is wide; setScale keeps it at 0.5 or more.
     */
    private float scale = 1.35f;
    private boolean leftEnabled = true;
    private boolean rightEnabled = true;
    private boolean highlighted = false;
    private float alpha = 0.45f; // track opacity
    private float glowAlpha = 1.0f; // value opacity
    private float outlineAlpha = 1.0f; // outline opacity
    private float opacity = 0.85f; // global opacity multiplier

    // Visuals / styling
    private float strokeWidth = 2f;
    private final Color blackStroke = new Color(0f, 0f, 0f, 1f);
    private Color fillBase = new Color(0.10f, 0.45f, 1f, 1f);   // default fill color; can be overridden
    private final Color trackGray = new Color(0.6f, 0.6f, 0.6f, 1f);
    
    /**
     * When true, the right bar's value arc uses trackGray instead of fillBase; the left bar is
     * unaffected.
     */
    public ArcGaugeRenderer setHighlighted(boolean h) { this.highlighted = h; return this; }

    public static ArcGaugeRenderer getInstance() {
        return instance;
    }

    /**
     * Must run outside any open ShapeRenderer or SpriteBatch block, since drawBar opens and closes
     * its own. With iconSize 40 and the defaults, barW 24.8 becomes the outer radius, barH 8.8 the
     * ring thickness, and pad 26 puts each arc centre 26 units left or right of center.
     */
    public void draw(OrthographicCamera cam, Vector2 center, float iconSize, float leftPercent, float rightPercent) {
        // Pre-compute parameters independent of render type
        float leftValue = normalize(leftPercent);
        float rightValue = normalize(rightPercent);
        float barW = iconSize * barWidth;
        float barH = Math.max(1f, iconSize * barHeight);
        float pad = iconSize * 0.5f + offset;
        int sweep = Math.max(10, sweepDegrees);

        sr.setProjectionMatrix(cam.combined);
        
        // Blending is needed for the alpha-scaled colours below; it is switched off again at the
        // end so later drawing starts without it.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        // Left -> arc centred on 180° (0 = east, going CCW)
        if (leftEnabled) {
            // The left value colour comes from statusColor, so it changes band by band as
            // leftValue rises or falls.
            drawBar(center.x - pad, center.y, barW, barH, sweep, leftValue, 180f, scale,
                blackWithAlpha(alpha * opacity),
                withAlpha(statusColor(leftValue), glowAlpha * opacity),
                withAlpha(blackStroke, outlineAlpha * opacity),
                strokeWidth, arcSegments, false);
        }
        // Right -> arc centred on 0° (0 = east, going CCW)
        if (rightEnabled) {
            Color valueColor = withAlpha((highlighted ? trackGray : fillBase), glowAlpha * opacity);
            // Passing clockwise = true makes the right arc fill from its upper end downward,
            // mirroring the left arc.
            drawBar(center.x + pad, center.y, barW, barH, sweep, rightValue, 0f, scale,
                blackWithAlpha(alpha * opacity),
                valueColor,
                withAlpha(blackStroke, outlineAlpha * opacity),
                strokeWidth, arcSegments, true);
        }

       Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    // Configurable fields
    public ArcGaugeRenderer setBarWidth(float w) { this.barWidth = w; return this; }
    public ArcGaugeRenderer setBarHeight(float h) { this.barHeight = h; return this; }
    public ArcGaugeRenderer setOffset(float pixels) { this.offset = pixels; return this; }
    public ArcGaugeRenderer setSweepDegrees(int s) { this.sweepDegrees = s; return this; }
    /**
     * At least 12 segments per full arc; the value arc gets a proportional share of them.
     */
    public ArcGaugeRenderer setArcSegments(int s) { this.arcSegments = Math.max(12, s); return this; }
    public ArcGaugeRenderer setScale(float s) { this.scale = Math.max(0.5f, s); return this; }
    public ArcGaugeRenderer setLeftEnabled(boolean b) { this.leftEnabled = b; return this; }
    public ArcGaugeRenderer setRightEnabled(boolean b) { this.rightEnabled = b; return this; }
    public ArcGaugeRenderer setAlpha(float a) { this.alpha = clamp01(a); return this; }
    public ArcGaugeRenderer setGlowAlpha(float a) { this.glowAlpha = clamp01(a); return this; }
    public ArcGaugeRenderer setOutlineAlpha(float a) { this.outlineAlpha = clamp01(a); return this; }
    public ArcGaugeRenderer setStrokeWidth(float w) { this.strokeWidth = Math.max(0.5f, w); return this; }
    public ArcGaugeRenderer setFillColor(Color c) { this.fillBase = new Color(c); return this; }
    public ArcGaugeRenderer setOpacity(float o) { this.opacity = clamp01(o); return this; }

    /**
     * Values above 1 are treated as percentages: 75 becomes 0.75, while 0.75 stays 0.75. Exactly 1
     * stays 1 and means full, not 1%. Negatives clamp to 0 and anything over 100 clamps to 1.
     */
    private static float normalize(float value) {
        if (value > 1f) value = value * 0.01f;
        return MathUtils.clamp(value, 0f, 1f);
    }

    private static float clamp01(float a) { return MathUtils.clamp(a, 0f, 1f); }

    private static Color withAlpha(Color base, float a) {
        return new Color(base.r, base.g, base.b, clamp01(a));
    }

    private static Color blackWithAlpha(float a) { return new Color(0f, 0f, 0f, clamp01(a)); }

    /**
     * Maps the fraction to one of six fixed colours by percentage band, with each lower bound
     * exclusive. For example, 0.5 gives p = 50, which lands in the (30, 60] band, and 0.03 gives
     * 3, which falls through to the last colour.
     */
    private static Color statusColor(float value01) {
        float p = MathUtils.clamp(value01, 0f, 1f) * 100f;
        if (p > 92f) return new Color(0.000f, 0.737f, 0.000f, 1f);
        if (p > 60f) return new Color(0.314f, 0.631f, 0.314f, 1f);
        if (p > 30f) return new Color(0.631f, 0.631f, 0.000f, 1f);
        if (p > 8f) return new Color(0.749f, 0.039f, 0.039f, 1f);
        if (p > 3f) return new Color(0.569f, 0.059f, 0.059f, 1f);
        return new Color(0.522f, 0.047f, 0.047f, 1f);
    }

    // Draws an arc bar: outline ring, track ring and a proportional value arc
    private void drawBar(float centerX, float centerY, float r, float ringWidth, int sweepDeg, float value01,
                         float startAngleDeg, float squash, Color trackColor, Color valueColor,
                         Color strokeColor, float strokeWLocal, int arcSegs, boolean clockwise) {
        // r is the outer radius and ringWidth the thickness. w is at least 1 and rad at least w +
        // 1, so the inner radius r1 is always 1 or more.
        float v = MathUtils.clamp(value01, 0f, 1f);
        float w = Math.max(1f, ringWidth);
        float rad = Math.max(w + 1f, r);
        int arcSegmentCount = Math.max(2, arcSegs);

        float r1 = rad - w;      // inner radius
        float r2 = rad;          // outer radius

        // Stroke thickness limit
        float strokeLocal = Math.min(strokeWLocal, Math.max(0.5f, w * 0.45f));
        // In the iconSize 40 example, strokeLocal = min(2, max(0.5, 3.96)) = 2. That gives an
        // outline ring from 14.5 to 26.8 around the 16 to 24.8 track, so it shows as a border on
        // both edges.
        float outlineOuter = r2 + strokeLocal;                       // outer outline radius
        float outlineInner = Math.max(1f, r1 - strokeLocal * 0.75f); // inner outline radius

        float start = startAngleDeg;
        float sweep = sweepDeg; // arc span in degrees
        // With a 150° sweep, a start of 180 gives centerStart 105, so the left arc spans 105° to
        // 255°; a start of 0 makes the right arc span -75° to 75°.
        float centerStart = start - sweep * 0.5f; // centre the sweep on the given angle
        float full = sweep;

        // Outline (stroke) ring: draw as fan wedges using triangles
        sr.begin(ShapeRenderer.ShapeType.Filled);
        // The outline is drawn first and the track over it, so only the parts of the outline
        // outside the track stay visible; the value arc is drawn last, on top.
        sr.setColor(strokeColor);
        drawSector(sr, centerX, centerY, outlineInner, outlineOuter, centerStart, full, arcSegmentCount, squash);
        sr.end();

        // Track ring
        sr.begin(ShapeRenderer.ShapeType.Filled);
        sr.setColor(trackColor);
        drawSector(sr, centerX, centerY, r1, r2, centerStart, full, arcSegmentCount, squash);
        sr.end();

        // Value arc
        if (v > 0f) {
            // For a value of 0.4 and 64 segments, valSweep is 60° and valSegs is round(25.6) = 26.
            float valSweep = full * v;
            int valSegs = Math.max(2, Math.round(arcSegmentCount * v));
            float valStart = centerStart;
            // The right arc spans -75° to 75°, so 0.4 gives valStart 15 and fills 15° to 75°, the
            // upper part. The left arc fills from 105° onward, which is also its upper end.
            if (clockwise) {
                valStart = centerStart + (full - valSweep);
            }
            sr.begin(ShapeRenderer.ShapeType.Filled);
            sr.setColor(valueColor);
            drawSector(sr, centerX, centerY, r1, r2, valStart, valSweep, valSegs, squash);
            sr.end();
        }
    }

    /**
     * Approximates an elliptical ring sector with equal slices, angles counter-clockwise from +x,
     * and each slice is a quad split into two triangles. sr must already be in a Filled block.
     * With 150° and 64 segments each slice covers about 2.34°.
     */
    private static void drawSector(ShapeRenderer sr, float cx, float cy, float rIn, float rOut, float startDeg, float sweepDeg, int segments, float squash) {
        float step = sweepDeg / segments;
        for (int i = 0; i < segments; i++) {
            float a0 = (startDeg + i * step) * MathUtils.degreesToRadians;
            float a1 = (startDeg + (i + 1) * step) * MathUtils.degreesToRadians;
            float x0o = cx + MathUtils.cos(a0) * rOut;
            float y0o = cy + MathUtils.sin(a0) * rOut * squash;
            float x1o = cx + MathUtils.cos(a1) * rOut;
            float y1o = cy + MathUtils.sin(a1) * rOut * squash;
            float x0i = cx + MathUtils.cos(a0) * rIn;
            float y0i = cy + MathUtils.sin(a0) * rIn * squash;
            float x1i = cx + MathUtils.cos(a1) * rIn;
            float y1i = cy + MathUtils.sin(a1) * rIn * squash;
            // Two triangles per segment (outer edge to inner edge)
            sr.triangle(x0o, y0o, x1o, y1o, x0i, y0i);
            sr.triangle(x0i, y0i, x1o, y1o, x1i, y1i);
        }
    }
}

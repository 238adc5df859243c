/*
 * Builds and updates a libGDX scene2d overlay: a heads-up display with a status portrait, a
 * command button, HP, mana and experience bars with their labels, and a paged depot grid panel.
 * Actors are created once and added to the shared Stage, and later updates only swap drawables,
 * resize images or set label text. initHud must therefore run before any status update, and
 * buildDepotPanel must run before buildSlots or refreshItems. Depot paging and item transfers go
 * out through the Callbacks connection. The refreshPending flag blocks further page requests; the
 * only place here that resets it is the failure path of a request.
 */
package jtme.game.screens;

import app.Assets;
import app.Avatar;
import app.Callbacks;
import app.GameSettings;
import app.LayoutUtils;
import app.LitAnimation;
import app.TintedAnimation;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import java.util.Map;

public class GameUI {

    final GameSettings player;
    final Stage stage;
    final Callbacks connection;
    private final Image backdrop;
    private final Map<Integer, Avatar> slotItems;

    final Stack[] slotStacks = new Stack[7];
    /**
     * Holds sixteen entries, but findFreeSlot only scans the first nine, treating 0 as an empty
     * backpack position.
     */
    final int[] slotIds = new int[16];

    final Texture texture;

    /* ============================================================
       HUD
       ============================================================ */
    Image headerImage;
    private Image anchorImage;
    private Image frameImage;
    private Image healthBar;
    private Image glowImage;
    private Image borderImage;

    private Label hpLabel;
    private Label manaLabel;
    private Label xpLabel;
    private Label goldLabel;

    /**
     * These pixel sizes are read once, when the instance is created, so the Assets status bar
     * textures must already be loaded by then.
     */
    private final int healthBarWidth = Assets.statusbarHealth.getWidth();
    private final int manaBarWidth = Assets.statusbarMana.getWidth();
    private final int healthBarHeight = Assets.statusbarHealth.getHeight();
    private final int manaBarHeight = Assets.statusbarMana.getHeight();

    private final int xpBarWidth = Assets.statusbarXp.getWidth();
    private final int xpBarHeight = Assets.statusbarXp.getHeight();

    public int lastCurrentHp = 0;
    /**
     * Starts at 1 rather than 0 so the ratio in setHealth stays finite if it runs before the first
     * updateStatusBars.
     */
    public int lastMaxHp = 1;
    private int currentMana = 0;
    /**
     * Holds the maximum mana passed to updateStatusBars and is the divisor in setMana and
     * setUseGreyBar; it starts at 1 for the same reason as lastMaxHp.
     */
    private int currentPage = 1;
    /**
     * True while the grey texture is the mana bar's source; only setUseGreyBar writes it.
     */
    private boolean dirty = false;
    private Group barGroup;

    private Image frameImage2;
    private Image borderImage3;

    private static final String PROGRESS_PATH = "JTME/map/minimap_progress.dat";

    ImageButton anchorButton;
    private float buttonWidth;
    private float buttonHeight;

    ImageButton centerButton;
    private static final float ROW_HEIGHT = 27f;

    boolean busy2 = false;

    Group depotPanel2;
    private Image panelImage2;
    private Label hintLabel;
    private ImageButton closeButton3;

    private Table contentTable;
    private ScrollPane menuScroll;

    private ImageButton okButton;
    private ImageButton cancelButton;

    private NinePatchDrawable panelPatch;
    private NinePatchDrawable headerPatch;
    private Image emblemImage;

    ImageButton[] depotSlotButtons;
    private Image[] depotSlotOverlays;

    /**
     * Item id per depot slot, with 0 meaning empty; buildSlots recreates it together with
     * slotDisabled at the same length.
     */
    int[] depotItems;
    boolean[] slotDisabled;

    /**
     * While true, both page buttons ignore clicks.
     */
    boolean refreshPending = false;
    boolean depotVisible = false;

    /**
     * Current depot page index, 0 for the first; the page buttons only read it and request the
     * page before or after it.
     */
    int activeSlot = 0;
    /**
     * When positive, findEmptyDepotSlot treats every index at or beyond it as unavailable; 0 means
     * no limit.
     */
    private int enabledCount = 0;

    private TextureRegionDrawable emptyDrawable;
    Drawable idleBackground;
    private Drawable activeBackground;
    private TextureRegionDrawable hpDrawable;
    private TextureRegionDrawable backDrawable;
    private TextureRegionDrawable backActiveDrawable;
    private TextureRegionDrawable boostDrawable;
    private TextureRegionDrawable eventDrawable;

    /**
     * Immutable holder pairing a flag with a count; both fields are fixed at construction.
     */
    static class BoolIntPair {
        final boolean enabled;
        final int count;

        BoolIntPair(boolean enabled, int count) {
            this.enabled = enabled;
            this.count = count;
        }
    }

    /**
     * The order of addActor calls sets draw order on the stage: later actors draw over earlier
     * ones, so the health and mana fill images cover frameImage and each label sits above its bar.
     * headerImage goes in first, hidden and untouchable, so it can act as a press highlight
     * without taking touches from anchorButton.
     */
    private void initHud() {
        headerImage = new Image(Assets.grid_background_active);
        headerImage.setVisible(false);
        headerImage.setTouchable(Touchable.disabled);
        stage.addActor(headerImage);

        barGroup = new Group();
        barGroup.setTouchable(Touchable.disabled);
        stage.addActor(barGroup);

        // The first frame of icon 528 gives the button its starting image, and its region size
        // becomes the button size.
        TintedAnimation anim = Assets.iconLoader.get(528);
        TextureRegion region = anim.isAnimated() ? anim.getFrame(0f) : anim.getFrame(0f);
        buttonWidth = region.getRegionWidth();
        buttonHeight = region.getRegionHeight();

        TextureRegionDrawable drawable = new TextureRegionDrawable(region);
        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        // With no up or down background, only the icon is drawn in either state.
        style.up = null;
        style.down = null;
        style.imageUp = drawable;
        style.imageDown = drawable;

        anchorButton = new ImageButton(style);
        anchorButton.setSize(buttonWidth, buttonHeight);
        stage.addActor(anchorButton);
        anchorButton.addListener(new ClickListener() {
            // Cancels any running action on the highlight, shows it at 85% alpha one z step under
            // the button, then brings the button to the front so the icon stays above it.
            private void showHighlight() {
                if (headerImage == null) return;
                headerImage.clearActions();
                headerImage.getColor().a = 0.85f;
                headerImage.setVisible(true);
                // Math.max keeps the index from going negative when the button is already at index
                // 0.
                headerImage.setZIndex(Math.max(0, anchorButton.getZIndex() - 1));
                anchorButton.toFront();
            }

            private void hideHighlight() {
                if (headerImage == null) return;
                headerImage.clearActions();
                headerImage.setVisible(false);
                // Alpha goes back to 1 so the image is no longer left at the highlight's reduced
                // opacity.
                headerImage.getColor().a = 1f;
            }

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                showHighlight();
                // Passing through to ClickListener keeps its pressed tracking, which clicked
                // relies on, and its return value decides whether this listener receives the
                // matching touchUp.
                return super.touchDown(event, x, y, pointer, button);
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                hideHighlight();
                super.touchUp(event, x, y, pointer, button);
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                if (headerImage == null) return;
                // x and y are local to the button, so the highlight follows whether the pointer is
                // still over it; dragging to x = -3, for example, hides it until the pointer comes
                // back inside.
                boolean inside = x >= 0 && x <= anchorButton.getWidth() && y >= 0 && y <= anchorButton.getHeight();
                headerImage.setVisible(inside);
            }

            @Override
            public void clicked(InputEvent event, float x, float y) {
                // ClickListener calls this only when the touch is released over the button, so a
                // press that is dragged off and released sends nothing.
                connection.sendCommand(0, 14);
            }
        });

        anchorImage = new Image(new TextureRegionDrawable(new TextureRegion(Assets.background_playerstatus)));
        stage.addActor(anchorImage);

        frameImage = new Image(new TextureRegionDrawable(new TextureRegion(Assets.statusbarGrey)));
        stage.addActor(frameImage);
        // Starts hidden; the health and mana images added after it would draw over it anyway.
        frameImage.setVisible(false);

        healthBar = new Image(new TextureRegionDrawable(new TextureRegion(Assets.statusbarHealth)));
        stage.addActor(healthBar);

        glowImage = new Image(new TextureRegionDrawable(new TextureRegion(Assets.statusbarMana)));
        stage.addActor(glowImage);

        Label.LabelStyle hpStyle = new Label.LabelStyle(Assets.font, Color.WHITE);
        hpLabel = new Label("0/0", hpStyle);
        hpLabel.setAlignment(Align.center);
        stage.addActor(hpLabel);

        Label.LabelStyle manaStyle = new Label.LabelStyle(Assets.font, Color.WHITE);
        manaLabel = new Label("0/0", manaStyle);
        manaLabel.setAlignment(Align.center);
        stage.addActor(manaLabel);

        borderImage = new Image(new TextureRegionDrawable(new TextureRegion(Assets.statusbarXp)));
        stage.addActor(borderImage);

        Label.LabelStyle xpStyle = new Label.LabelStyle(Assets.font, Color.WHITE);
        xpLabel = new Label("0/0", xpStyle);
        xpLabel.setAlignment(Align.center);
        stage.addActor(xpLabel);

        Label.LabelStyle goldStyle = new Label.LabelStyle(Assets.font, Color.WHITE);
        // setLevel writes to this label, so it shows the level number, starting at 1.
        goldLabel = new Label("1", goldStyle);
        goldLabel.setAlignment(Align.left);
        stage.addActor(goldLabel);

    }

    /**
     * Applies the avatar style for the slot before checking the icon id, so the style changes even
     * when no icon is found. A non-positive id or an unknown animation leaves the current image
     * and size unchanged. Otherwise frame 0 becomes the button image, the button takes the
     * region's size, and layoutHud runs with the stage size because the button's size may have
     * changed.
     */
    public void updateButtonIcon(int slot) {
        int iconId = LayoutUtils.resolveIconId(player.getUsername(), player.getScrollOffset(), slot);

        LayoutUtils.applyAvatarStyle(slot, player);

        if (iconId <= 0) return;

        TintedAnimation anim = Assets.iconLoader.get(iconId);
        if (anim == null) return;

        TextureRegion region = anim.isAnimated()
                ? anim.getFrame(0f)
                : anim.getFrame(0f);

        TextureRegionDrawable drawable = new TextureRegionDrawable(region);
        // Reuses the existing style object, so the null up and down backgrounds stay; setStyle
        // makes the button pick up the new image.
        ImageButton.ImageButtonStyle style = anchorButton.getStyle();
        style.imageUp = drawable;
        style.imageDown = drawable;
        anchorButton.setStyle(style);

        buttonWidth = region.getRegionWidth();
        buttonHeight = region.getRegionHeight();

        anchorButton.setSize(buttonWidth, buttonHeight);

        layoutHud(stage.getWidth(), stage.getHeight());
    }

    /**
     * Stores the raw values, then shows each bar by cropping its texture from the left edge rather
     * than scaling it. For example, hp 30 of maxHp 120 on a 200-pixel bar gives ratio 0.25, a
     * 50-pixel region and a 50-pixel image. The clamp turns hp above maxHp into a full bar and
     * negative hp into zero width. Sizes change at once, with no tween, and the label, experience,
     * level text and status icons are then refreshed from the other arguments.
     */
    public void updateStatusBars(int hp, int maxHp, int mana, int maxMana, int expLevel, long expCur, long expMax, long expDelta, int greyMana, int statusFlags) {
        this.lastCurrentHp = hp;
        this.lastMaxHp = maxHp;
        this.currentMana = mana;
        this.currentPage = maxMana;

        // --- HP ---
        float hpRatio = MathUtils.clamp((float) hp / maxHp, 0f, 1f);
        int hpWidth = Math.round(Assets.statusbarHealth.getWidth() * hpRatio);
        TextureRegion hpRegion = new TextureRegion(Assets.statusbarHealth, 0, 0, hpWidth, Assets.statusbarHealth.getHeight());
        healthBar.setDrawable(new TextureRegionDrawable(hpRegion));
        healthBar.setSize(hpWidth, Assets.statusbarHealth.getHeight());

        // --- MANA ---
        float manaRatio = MathUtils.clamp((float) mana / maxMana, 0f, 1f);
        // A positive greyMana crops the grey texture instead, with the width taken from the grey
        // texture; the height always comes from the mana texture.
        int manaWidth = Math.round((greyMana > 0 ? Assets.statusbarGrey.getWidth() : Assets.statusbarMana.getWidth()) * manaRatio);
        int manaHeight = Assets.statusbarMana.getHeight();
        Texture baseMana = greyMana > 0 ? Assets.statusbarGrey : Assets.statusbarMana;
        TextureRegion manaRegion = new TextureRegion(baseMana, 0, 0, manaWidth, manaHeight);
        glowImage.setDrawable(new TextureRegionDrawable(manaRegion));
        glowImage.setSize(manaWidth, manaHeight);

        // --- Labels ---
        hpLabel.setText(hp + "/" + lastMaxHp);
        manaLabel.setText(this.currentMana + "/" + this.currentPage);
        setLevel(expLevel);
        updateExperience(expCur, expMax);
        setGold(expDelta);

        // --- Status Icons ---
        updateStatusIcons(statusFlags);
    }

    /**
     * Writes the level into goldLabel, the only label this class uses for it.
     */
    public void setLevel(int level) {
        goldLabel.setText(Integer.toString(level));
    }

    /**
     * Animates the width over 0.1 seconds against the maxHp stored by the last updateStatusBars.
     * clearActions first stops an earlier tween, so rapid updates end at the newest width instead
     * of competing.
     */
    public void setHealth(int hp) {
        float perc = MathUtils.clamp((float) hp / lastMaxHp, 0f, 1f);
        int hpWidth = Math.round(healthBarWidth * perc);

        healthBar.clearActions();
        healthBar.addAction(Actions.sizeTo(hpWidth, healthBarHeight, 0.1f));

        this.lastCurrentHp = hp;
        hpLabel.setText(hp + "/" + lastMaxHp);
    }

    /**
     * Unlike setHealth, the mana width changes at once; clearActions still stops any size action
     * that might override it. The divisor is the maxMana last given to updateStatusBars.
     */
    public void setMana(int mp) {
        this.currentMana = mp;
        float perc = MathUtils.clamp((float) mp / currentPage, 0f, 1f);
        int manaWidth = Math.round(manaBarWidth * perc);

        glowImage.clearActions();
        glowImage.setSize(manaWidth, manaBarHeight);

        manaLabel.setText(currentMana + "/" + currentPage);
    }

    /**
     * Swaps the full texture in, then resizes to the stored ratio; for example, mana 40 of 80 on a
     * 120-pixel bar gives a 60-pixel image.
     */
    public void setUseGreyBar(int flag) {
        dirty = flag > 0;
        Texture manaTexture = dirty ? Assets.statusbarGrey : Assets.statusbarMana;
        glowImage.setDrawable(new TextureRegionDrawable(new TextureRegion(manaTexture)));

        float perc = MathUtils.clamp((float) currentMana / currentPage, 0f, 1f);
        int manaWidth = Math.round(manaBarWidth * perc);
        glowImage.setSize(manaWidth, manaBarHeight);
    }

    // Binary search for the highest level whose total experience does not exceed exp.
    private static int findLevel(long exp, int max) {
        // A max below 1 is raised to 1, and exp below level 2's total returns 1. The search relies
        // on totalExpForLevel never decreasing as the level rises.
        int low = 1, high = Math.max(1, max);

        while (low < high) {
            // Rounding the midpoint up makes low = mid always advance; with low 1 and high 2, mid
            // is 2, so the loop cannot stall. The unsigned shift keeps the halving non-negative
            // even if the sum overflows int.
            int mid = (low + high + 1) >>> 1;
            if (exp >= LayoutUtils.ExpCurve.totalExpForLevel(mid)) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    /**
     * Derives the level from total experience, then fills the bar between that level's total and
     * the next threshold. The threshold is expMax when it is above the base, otherwise the next
     * level's total. For example, base 1000, next 1500 and current 1200 give 200 of 500, so 0.4 of
     * the bar width, and the label shows the 300 still needed in compact form. A span of zero or
     * less shows a full bar.
     */
    public void updateExperience(long expCur, long expMax) {
        int MAX_LEVEL = 9999;
        int current = findLevel(expCur, MAX_LEVEL);

        long baseXp = LayoutUtils.ExpCurve.totalExpForLevel(current);
        long nextXp = (expMax > baseXp) ? expMax : LayoutUtils.ExpCurve.totalExpForLevel(current + 1);

        long doneXp = Math.max(0L, expCur - baseXp);
        long xpSpan = nextXp - baseXp;
        float perc = (xpSpan <= 0) ? 1f : MathUtils.clamp((float) doneXp / xpSpan, 0f, 1f);
        int width = Math.round(xpBarWidth * perc);

        float before = borderImage.getWidth();
        borderImage.clearActions();
        // Growth tweens over 0.1 seconds, while a shrink, such as the reset after a level up,
        // snaps at once; an equal width leaves the image alone.
        if (width > before) {
            borderImage.addAction(Actions.sizeTo(width, xpBarHeight, 0.1f));
        } else if (width < before) {
            borderImage.setSize(width, xpBarHeight);
        }

        long toShow = Math.max(0L, nextXp - expCur);
        xpLabel.setText(LayoutUtils.formatCompact(toShow));
    }

    /* ============================================================
       DEPOT UI
       ============================================================ */

    private TextureRegionDrawable createColorDrawable(float r, float g, float b, float a) {
        // Draws one solid 1x1 pixel and uploads it as a texture. The Pixmap can be disposed right
        // after the Texture is built; the Texture is not disposed here and lives on with the
        // returned drawable.
        Pixmap pix = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pix.setColor(r, g, b, a);
        pix.fill();
        Texture tex = new Texture(pix);
        TextureRegionDrawable drawable = new TextureRegionDrawable(new TextureRegion(tex));
        pix.dispose();
        return drawable;
    }

    /**
     * A null texture yields one shared, fully transparent drawable, created on first need and
     * reused after that.
     */
    private TextureRegionDrawable textureDrawable(Texture tex) {
        if (tex != null) return new TextureRegionDrawable(new TextureRegion(tex));
        if (emptyDrawable == null) emptyDrawable = createColorDrawable(0f, 0f, 0f, 0f);
        return emptyDrawable;
    }

    /**
     * The same icon shows in both states; only the background switches from upDrawable to
     * overDrawable while pressed.
     */
    private ImageButton createButton(Drawable upDrawable, Drawable overDrawable, Drawable drawable) {
        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        style.up = upDrawable;
        style.down = overDrawable;
        style.imageUp = drawable;
        style.imageDown = drawable;
        return new ImageButton(style);
    }

    private Drawable pickDrawable(Drawable preferred, Drawable fallback) {
        return (preferred != null) ? preferred : fallback;
    }

    public boolean isDepotShown() {
        // Both the flag and the actor's own visibility must hold, and the panel must already be
        // built, or this returns false.
        return depotVisible && depotPanel2 != null && depotPanel2.isVisible();
    }

    /**
     * Fecha o painel de depósito e desassocia o scroll da cena.
     * Notifica o servidor para encerrar a sessão de loja (depot).
     */
    void closeDepot() {
        if (depotPanel2 != null) depotPanel2.setVisible(false);
        depotVisible = false;

        // Scroll focus is released only when the depot's scroll pane holds it, so focus held by
        // any other actor is kept.
        if (stage != null && stage.getScrollFocus() == menuScroll) {
            stage.setScrollFocus(null);
        }

        // prepareLeave runs before the leave request. A failing request is only logged, so the
        // panel stays closed locally either way.
        connection.prepareLeave();

        try {
            if (connection != null) connection.requestLeaveShop();
        } catch (Exception e) {
            Gdx.app.error("Depot", "RequestLeaveShop", e);
        }
    }

    /**
     * Retorna o primeiro slot livre no personagem (1..9) ou 0 se inexistente.
     */
    int findFreeSlot() {
        // Slot n maps to slotIds[n - 1]; if slotIds[0] to slotIds[2] are non-zero and slotIds[3]
        // is 0, the result is 4.
        for (int slot = 1; slot <= 9; slot++) {
            if (slotIds[slot - 1] == 0) return slot;
        }
        return 0;
    }

    /**
     * Retorna o primeiro índice de depósito vazio (1..N) ou 0 se inexistente.
     */
    int findEmptyDepotSlot() {
        if (depotItems == null || depotItems.length == 0) return 0;
        for (int i = 0, n = depotItems.length; i < n; i++) {
            // A slotDisabled array shorter than depotItems leaves the extra indices enabled. With
            // enabledCount 5 and indices 0 to 4 all filled, this returns 0 even when index 5 is
            // empty.
            boolean unavailable = (slotDisabled != null && i < slotDisabled.length && slotDisabled[i])
                    || (enabledCount > 0 && i >= enabledCount);
            if (unavailable) continue;
            if (depotItems[i] == 0) return i + 1;
        }
        return 0;
    }

    /**
     * Constrói o painel de depósito (grupo, fundo, botões e tabela).
     * Evita recriação quando já existe.
     */
    private void buildDepotPanel() {
        // Starts the panel hidden with zero-length slot arrays, so refreshItems does nothing and
        // findEmptyDepotSlot returns 0 until buildSlots sizes them.
        if (depotPanel2 != null) return;

        if (emptyDrawable == null) emptyDrawable = createColorDrawable(0f, 0f, 0f, 0f);

        // Missing grid textures fall back to a dark grey solid, and the pressed background falls
        // back to the idle one, so depot buttons always get some background.
        idleBackground = pickDrawable(Assets.grid_background_idle, createColorDrawable(0.18f, 0.18f, 0.18f, 0.95f));
        activeBackground = pickDrawable(Assets.grid_background_active, idleBackground);

        hpDrawable = textureDrawable(Assets.lock_idleTexture);

        TextureRegion backRegion = new TextureRegion(Assets.backTexture);
        TextureRegion backActiveRegion = new TextureRegion(Assets.backTextureActive);
        backDrawable = new TextureRegionDrawable(backRegion);
        backActiveDrawable = new TextureRegionDrawable(backActiveRegion);

        // These are separate TextureRegion objects, so flipping them horizontally mirrors only the
        // next-page images and leaves backDrawable and backActiveDrawable as they were.
        TextureRegion boostRegion = new TextureRegion(Assets.backTexture);
        TextureRegion eventRegion = new TextureRegion(Assets.backTextureActive);
        boostRegion.flip(true, false);
        eventRegion.flip(true, false);
        boostDrawable = new TextureRegionDrawable(boostRegion);
        eventDrawable = new TextureRegionDrawable(eventRegion);

        depotPanel2 = new Group();
        depotPanel2.setVisible(false);
        depotPanel2.setTouchable(Touchable.enabled);
        stage.addActor(depotPanel2);

        panelPatch = new NinePatchDrawable(Assets.panelPatch);
        headerPatch = new NinePatchDrawable(Assets.headerPatch);

        panelImage2 = new Image(panelPatch);
        depotPanel2.addActor(panelImage2);

        emblemImage = new Image(headerPatch);
        depotPanel2.addActor(emblemImage);

        /* OK: navega para depósito anterior (página anterior na lista) */
        ImageButton.ImageButtonStyle okStyle = new ImageButton.ImageButtonStyle();
        okStyle.up = idleBackground;
        okStyle.down = activeBackground;
        okStyle.imageUp = backDrawable;
        okStyle.imageDown = backActiveDrawable;
        okButton = new ImageButton(okStyle);
        okButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Clicks are ignored while the panel is hidden, while a request is pending, or on
                // page 0.
                if (!isDepotShown()) return;
                if (refreshPending) {
                    System.out.println("[DEPOT] Prev ignorado: aguardando página.");
                    return;
                }
                if (activeSlot <= 0) {
                    System.out.println("[DEPOT] Já está na primeira página.");
                    return;
                }

                int prevSw = (activeSlot - 1);

                // The flag is set before the request so a second click during it is ignored; the
                // catch clears it so a failed request does not lock both buttons.
                refreshPending = true;
                try {
                    connection.requestDepotPage(prevSw);
                } catch (Exception e) {
                    refreshPending = false;
                    Gdx.app.error("Depot", "RequestSwitchDepotPage (prev)", e);
                }
            }
        });
        depotPanel2.addActor(okButton);

        hintLabel = new Label("", new Label.LabelStyle(Assets.font, Color.WHITE));
        hintLabel.setAlignment(Align.center);
        hintLabel.setEllipsis(true);
        depotPanel2.addActor(hintLabel);

        /* CANCEL: navega para o próximo depósito (página seguinte) */
        ImageButton.ImageButtonStyle cancelStyle = new ImageButton.ImageButtonStyle();
        cancelStyle.up = idleBackground;
        cancelStyle.down = activeBackground;
        cancelStyle.imageUp = boostDrawable;
        cancelStyle.imageDown = eventDrawable;
        cancelButton = new ImageButton(cancelStyle);
        cancelButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!isDepotShown()) return;
                if (refreshPending) {
                    System.out.println("[DEPOT] Next ignorado: aguardando página.");
                    return;
                }

                // No upper bound is checked here: the request is for activeSlot + 1 whatever the
                // number of pages.
                int nextSw = (activeSlot + 1);
                refreshPending = true;
                try {
                    connection.requestDepotPage(nextSw);
                } catch (Exception e) {
                    refreshPending = false;
                    Gdx.app.error("Depot", "RequestSwitchDepotPage (next)", e);
                }
            }
        });
        depotPanel2.addActor(cancelButton);

        /* CLOSE: fecha painel e encerra sessão de loja no servidor */
        TextureRegionDrawable closeDrawable = textureDrawable(Assets.closeTexture);
        closeButton3 = createButton(emptyDrawable, emptyDrawable, closeDrawable);
        closeButton3.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                depotPanel2.setVisible(false);
                depotVisible = false;
                closeDepot();
            }
        });
        depotPanel2.addActor(closeButton3);

        contentTable = new Table();
        contentTable.top().left();
        // Zero padding and spacing make the slot cells sit flush at exactly the cell size given in
        // buildSlots.
        contentTable.defaults().pad(0f).space(0f);

        ScrollPane.ScrollPaneStyle style = new ScrollPane.ScrollPaneStyle();
        style.background = null;
        menuScroll = new ScrollPane(contentTable, style);
        menuScroll.setTouchable(Touchable.enabled);
        // Only vertical scrolling is allowed.
        menuScroll.setScrollingDisabled(true, false);
        menuScroll.setFadeScrollBars(false);
        menuScroll.setForceScroll(false, false);
        menuScroll.setFlickScroll(true);
        // A touch that moves less than 20 pixels still counts as a tap, so slot clicks register
        // inside the flick-scrolling pane.
        menuScroll.setFlickScrollTapSquareSize(20f);
        // Once a drag turns into a scroll, touch focus on the slot buttons is cancelled, so the
        // drag does not end as a click.
        menuScroll.setCancelTouchFocus(true);
        menuScroll.setOverscroll(false, false);
        depotPanel2.addActor(menuScroll);

        // Zero-length placeholders let loops over these arrays run without null checks before the
        // first buildSlots.
        depotSlotButtons = new ImageButton[0];
        depotItems = new int[0];
        depotSlotOverlays = new Image[0];
        slotDisabled = new boolean[0];
    }

    /**
     * Recria a tabela de slots com o total informado, configurando eventos de clique e layout.
     */
    private void buildSlots(int totalSlots) {
        // Every slot array is replaced, so all earlier item ids are lost and the grid shows no
        // icons until depotItems is refilled and refreshItems runs. Slots fill rows of seven, so
        // 20 slots make ceil(20 / 7) = 3 rows of 7, 7 and 6.
        contentTable.clearChildren();
        depotSlotButtons = new ImageButton[totalSlots];
        depotItems = new int[totalSlots];
        depotSlotOverlays = new Image[totalSlots];
        slotDisabled = new boolean[totalSlots];
        final int columns = 7;
        final int rows = (int) Math.ceil(totalSlots / (float) columns);

        final float cell = player.getPixelSize();

        int slot = 0;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns && slot < totalSlots; column++, slot++) {
                ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
                style.up = idleBackground;
                style.down = activeBackground;
                ImageButton button = new ImageButton(style);
                // Scaling.none draws the item icon at its own pixel size, centred in the expanded
                // image cell.
                button.getImage().setScaling(Scaling.none);
                button.getImageCell().expand().center();
                // The listener captures this copy because slot keeps changing as the loop runs.
                final int fixedSlot = slot;

                Image overlay = new Image();
                // The overlay sits above the button in the Stack but is untouchable, so clicks
                // pass through to the button.
                overlay.setTouchable(Touchable.disabled);
                overlay.setVisible(false);
                overlay.setSize(cell, cell);
                overlay.setPosition(0f, 0f);
                overlay.setScaling(Scaling.stretch);
                depotSlotOverlays[fixedSlot] = overlay;

                Stack stack = new Stack();
                stack.setTransform(false);
                stack.add(button);
                stack.add(overlay);

                button.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        // Only a left click on an enabled, filled slot takes an item. Depot slots
                        // are sent 1-based; clicking index 4 while backpack slots 1 and 2 are
                        // filled requests depot slot 5 into backpack slot 3.
                        if (slotDisabled[fixedSlot]) return;
                        if (depotItems[fixedSlot] == 0) return;
                        if (event.getButton() != Buttons.LEFT) return;

                        int freeSlot = findFreeSlot();
                        if (freeSlot == 0) {
                            connection.showMessage(Assets.translate(player.getLanguage(), "id_no_free_backpack_position_found"));
                            return;
                        }

                        try {
                            connection.requestTakeDepotItem(fixedSlot + 1, freeSlot);
                        } catch (Exception e) {
                            Gdx.app.error("Depot", "RequestTakeDepotItem", e);
                        }
                    }
                });

                depotSlotButtons[slot] = button;
                contentTable.add(stack).size(cell, cell);
            }
            contentTable.row();
        }

        // An invisible actor spanning all seven columns adds one cell of empty height below the
        // last row of slots.
        Actor bottomSpacer = new Actor();
        bottomSpacer.setVisible(false);
        bottomSpacer.setSize(1, player.getPixelSize());

        contentTable.add(bottomSpacer)
                .colspan(columns)
                .height(player.getPixelSize())
                .width(1f)
                .row();

        // Laying out now, instead of on the next frame, gives the scroll pane the new content
        // height at once. bindDragAndDrop runs only after the new buttons are in place.
        contentTable.invalidateHierarchy();
        contentTable.layout();
        menuScroll.invalidate();
        menuScroll.layout();
        bindDragAndDrop();
    }

    /**
     * Atualiza visualmente os ícones do grid a partir de depotItems.
     */
    private void refreshItems() {
        // Each button got its own style object in buildSlots, so changing one here does not affect
        // the others. An id of 0, or one the item loader does not know, clears the icon; otherwise
        // the first animation frame is shown, and setStyle makes the button redraw with it.
        for (int slot = 0; slot < depotSlotButtons.length; slot++) {
            ImageButton button = depotSlotButtons[slot];
            if (button == null) continue;

            int objectId = depotItems[slot];
            ImageButton.ImageButtonStyle style = button.getStyle();

            if (objectId != 0) {
                LitAnimation anim = Assets.itemLoader.get(objectId);
                if (anim != null) {
                    TextureRegion region = anim.getFrame(0f);
                    TextureRegionDrawable drawable = new TextureRegionDrawable(region);
                    style.imageUp = drawable;
                    style.imageDown = drawable;
                } else {
                    style.imageUp = null;
                    style.imageDown = null;
                }
            } else {
                style.imageUp = null;
                style.imageDown = null;
            }
            button.setStyle(style);
        }
    }

}

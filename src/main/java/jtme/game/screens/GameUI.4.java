/*
 * Builds and lays out the in-game HUD on a scene2d Stage: a backdrop column at the right edge with
 * seven equipment slots, a player icon, two skill buttons, a 3x3 action grid and a quest-log area,
 * plus status bars, a minimap with zoom buttons and a chat group at the bottom left. layoutHud
 * derives every actor's bounds from the stage size and player.getPixelSize(), so the actors it
 * touches must already exist when it runs. Updates arrive through setSlots, setSkillIcon,
 * startCooldown, setQuestText and updatePlayerIcon. These swap drawables in the buttons' styles
 * and attach cooldown actors to the skill buttons, which buttonEffects tracks so that each skill
 * slot has at most one. The busy flags and an input-blocking actor gate interaction while an
 * overlay is shown.
 */
package jtme.game.screens;

import app.Assets;
import app.Avatar;
import app.LayoutUtils;
import app.LitAnimation;
import app.NetworkClient;
import app.Player;
import app.TilePos;
import app.TintedAnimation;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameUI {

    final Player player;
    final Stage stage;
    private final Image backdrop;
    private final Map<Integer, Avatar> slotItems;
    /**
     * Number of equipment slots; setSlots reads their item ids from slots[9] through slots[15],
     * one for each slotStacks and slotImages entry.
     */
    private static final int MAX_SLOTS = 7;
    /**
     * layoutHud places index row*3+col in a 3x3 grid with row 0 on top, setSlots fills these
     * buttons from slots[0..8], and getSlotButton maps slot ids 1 to 9 onto them.
     */
    final ImageButton[] actionButtons = new ImageButton[9];
    /**
     * The skill buttons, addressed by slot ids 101 and 102; every skill method turns the id into
     * index 0 or 1 by subtracting 101.
     */
    final ImageButton[] actionButtons2 = new ImageButton[2];
    /**
     * getSlotButton reaches these stacks with ids 10 to 16 and returns the first ImageButton child
     * of the stack.
     */
    final Stack[] slotStacks = new Stack[7];
    private final Image[] slotImages = new Image[7];
    private ImageButton extraButton;
    // — Drawables por defecto de la barra de acción —
    private final Drawable[] defaultUpDrawables = new Drawable[9];
    /**
     * These drawables are put back on a button when its slot id is 0 or its icon fails to load;
     * the first pair of arrays matches actionButtons by index and the skill pair matches
     * actionButtons2.
     */
    private final Drawable[] defaultDownDrawables = new Drawable[9];
    private final Drawable[] defaultSkillUp = new Drawable[2];
    private final Drawable[] defaultSkillDown = new Drawable[2];
    final Texture hudTexture;
    /**
     * Holds at most one cooldown overlay per skill button; clearCooldown removes the overlay from
     * its button and nulls the entry before any new one is attached.
     */
    final Actor[] buttonEffects = new Actor[2];
    /**
     * Selection state for selectSlot: the currently highlighted button and the original up and
     * down drawables it had, which are restored when another slot is selected.
     */
    private ImageButton closeButton;
    private Drawable hoverDrawable;
    private Drawable pressedDrawable;
    private Stack chatStack;
    private ImageButton questLogButton;
    private ImageButton chatToggleButton;
    private float buttonWidth, buttonHeight;
    ImageButton anchorButton;
    private Actor inputBlocker;
    Group chatGroup;
    Group depotPanel2;

    /**
     * busy is set by setOverlayVisible and read back by isOverlayShown; busy2 is set only through
     * setPanelOpen.
     */
    boolean busy = false;
    boolean busy2 = false;
    boolean toggled = false;

    static class FlagEntry {
        final boolean flag;
        final int value;

        FlagEntry(boolean flag, int value) {
            this.flag = flag;
            this.value = value;
        }
    }

    /**
     * Shows or hides the overlay state: it always closes the context menu, chat group and depot
     * panel, and only switches the input blocker according to on.
     */
    public void setOverlayVisible(boolean on) {
        busy = on;
        hideContextMenu();
        chatGroup.setVisible(false);
        if (depotPanel2 != null) {
            depotPanel2.setVisible(false);
        }
        if (inputBlocker != null) {
            // depotPanel2 has just been hidden above, so whenever the blocker exists block ends up
            // equal to on.
            boolean block = on && (depotPanel2 == null || !depotPanel2.isVisible());
            inputBlocker.setVisible(block);
            // Bringing the blocker to the front and resizing it to the whole stage on every call
            // lets it cover all other actors, even after the stage has changed size.
            inputBlocker.toFront();
            inputBlocker.setSize(stage.getWidth(), stage.getHeight());
            inputBlocker.setPosition(0, 0);
        }
        // Clearing keyboard focus stops any text field, such as the chat input, from going on
        // receiving key events.
        stage.setKeyboardFocus(null);
    }

    public boolean isOverlayShown() {
        return busy;
    }

    public void setPanelOpen(boolean open) {
        busy2 = open;
    }

    private ScrollPane listScroll;
    private Container<ScrollPane> listContainer;
    private Image playerIcon;
    Image headerImage;

    private Label chatTitleLabel;

    /**
     * Builds the quest-log panel as a Stack, with the nine-patch button first so that it is drawn
     * underneath and the padded scroll area on top. layoutHud later sizes both children to the
     * space left above the action grid.
     */
    private void initQuestLog() {
        // Botón fondo
        ImageButton.ImageButtonStyle qStyle = new ImageButton.ImageButtonStyle();
        NinePatchDrawable questBg = new NinePatchDrawable(Assets.QuestLog);
        qStyle.up = questBg;
        qStyle.down = questBg;
        questLogButton = new ImageButton(qStyle);

        // Label con el texto del registro de misiones
        chatTitleLabel = LayoutUtils.createLabel("", Color.BLACK, true, 1);

        // ScrollPane sin barra
        ScrollPane.ScrollPaneStyle spStyle = new ScrollPane.ScrollPaneStyle();
        spStyle.background = null;
        spStyle.vScroll = null;
        spStyle.vScrollKnob = null;
        listScroll = new ScrollPane(chatTitleLabel, spStyle);
        // Horizontal scrolling is disabled and vertical scrolling stays on, so long text scrolls
        // only up and down; with no scroll bar drawables, scrolling works by dragging.
        listScroll.setScrollingDisabled(true, false);
        listScroll.setOverscroll(false, false);

        // ¡Aquí el padding en px!
        final float PAD = 4f;

        // Container que rellena todo el Stack y aplica padding
        listContainer = new Container<>(listScroll);
        // fill() stretches the scroll pane to the container size minus the 4 px padding on every
        // side.
        listContainer.pad(PAD);
        listContainer.fill();  // rellena tanto ancho como alto

        // Any click inside the text area sends connection.sendAction(0, 18); the listener sits on
        // the container, so clicks on its padding count too.
        listContainer.addListener(new com.badlogic.gdx.scenes.scene2d.utils.ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                connection.sendAction(0, 18);
            }
        });

        // Stack que solapa fondo y texto
        chatStack = new Stack();
        // Adding chatStack to the stage here means layoutHud can only set its bounds after
        // initQuestLog has run.
        chatStack.add(questLogButton);
        chatStack.add(listContainer);
        stage.addActor(chatStack);
    }

    /**
     * Null becomes an empty string, so the label is always reset. The font is picked from the text
     * itself by Assets.fontFor, and the label style is replaced only when that font differs from
     * the current one.
     */
    public void setQuestText(String questLog) {
        if (questLog == null) {
            questLog = "";
        }

        BitmapFont correctFont = Assets.fontFor(questLog);

        if (chatTitleLabel != null) {
            Label.LabelStyle currentStyle = chatTitleLabel.getStyle();
            if (currentStyle == null || currentStyle.font != correctFont) {
                // A new LabelStyle is built instead of changing the label's current style object
                // in place; the colour is forced to black in both branches.
                Label.LabelStyle newStyle = currentStyle != null
                        ? new Label.LabelStyle(currentStyle)
                        : new Label.LabelStyle(correctFont, Color.BLACK);
                newStyle.font = correctFont;
                if (newStyle.fontColor == null) {
                    newStyle.fontColor = new Color(Color.BLACK);
                } else {
                    newStyle.fontColor.set(Color.BLACK);
                }
                chatTitleLabel.setStyle(newStyle);
            }
            chatTitleLabel.setText(questLog);
            // The label and the scroll pane are invalidated and laid out before scrolling, so the
            // scroll range reflects the new text height; scroll percent 0 then shows the top of
            // the text.
            chatTitleLabel.invalidateHierarchy();
        }
        if (listScroll != null) {
            listScroll.invalidateHierarchy();
            listScroll.layout();
            listScroll.setScrollPercentY(0);
        }
    }

    private Image anchorImage;
    private Image frameImage;
    private Image healthBar;
    private Image glowImage;
    private Image borderImage;
    private Label hpLabel, manaLabel, xpLabel, goldLabel;
    /**
     * These sizes are read from the Assets textures when GameUI is constructed, so those textures
     * must already be loaded; the labels are later given these sizes so that their text sits over
     * the bars.
     */
    private final int manaBarWidth = Assets.statusbarMana.getWidth();
    private final int manaBarHeight = Assets.statusbarMana.getHeight();

    private final int xpBarWidth = Assets.statusbarXp.getWidth();
    private final int xpBarHeight = Assets.statusbarXp.getHeight();
    private Image bottomFrame;
    private Image secondaryFrame;

    private Group minimapGroup;
    private Image minimapImage;
    private Image borderImage3;
    private Label monsterNameLabel;
    private final float monsterBarHeight = Assets.statusbarMonster.getHeight();
    private Image compassImage, cornerImage;
    private final Map<TilePos, Integer> knownTiles = new HashMap<>();

    private Container<Image> minimapContainer;
    private ImageButton zoomInButton, zoomOutButton;
    private Image anchorImage2;
    ImageButton chatTabButton, guildTabButton, centerButton;
    private ScrollPane chatScroll;
    TextField chatInput;
    Container<Label> channelHeader;
    Stack chatStack2;
    private Container<Label> chatHeaderContainer;
    /**
     * layoutHud lines up the visible containers in a row under the profile image, 27 px wide with
     * 2 px gaps; hidden ones are skipped and leave no hole.
     */
    public final List<Container<Image>> statusIconContainers = new ArrayList<>();

    /**
     * Recomputes the whole HUD from stage width sw and height sh in bottom-up stage coordinates,
     * with px (player.getPixelSize()) as the cell size for slots and buttons. Later blocks depend
     * on positions set by earlier ones, such as the backdrop before the slots and minimapContainer
     * before the quest area, so the order of steps matters.
     */
    private void layoutHud(float sw, float sh) {
        final int PADDING = 10;
        int px = player.getPixelSize();

        int cols = 3;
        int rows = 3;
        // anchorButton en la esquina superior izquierda
        anchorButton.setSize(buttonWidth, buttonHeight);
        // Y grows upward, so the top-left corner with a 10 px margin is sh - 10 - height.
        anchorButton.setPosition(PADDING, sh - PADDING - buttonHeight);

        // El perfil sigue justo después
        anchorImage.setPosition(anchorButton.getX() + buttonWidth + 5, sh - PADDING - anchorImage.getHeight());

        if (headerImage != null) {
            float bw = player.getPixelSize();
            float bh = bw;
            // Centres a px-sized square on anchorButton and then moves it 2 px down; for example,
            // with px 40 and a 32 px button, it starts 4 px left of the button and 6 px below it.
            float centeredX = anchorButton.getX() - (bw - anchorButton.getWidth()) / 2f;
            float centeredY = anchorButton.getY() - (bh - anchorButton.getHeight()) / 2f;
            centeredY -= 2f;
            headerImage.setSize(bw, bh);
            headerImage.setPosition(Math.round(centeredX), Math.round(centeredY));
            // One z-index below the button so that it draws behind it; Math.max keeps the index
            // from going negative when the button is at index 0.
            headerImage.setZIndex(Math.max(0, anchorButton.getZIndex() - 1));
        }

        layoutMiniBars();

        // The health, mana and XP rows sit 30 px right of the profile image at 45, 25 and 5 px
        // above its bottom, and each label takes its bar's size so its text is drawn over the bar.
        frameImage.setSize(Assets.statusbarGrey.getWidth(), Assets.statusbarGrey.getHeight());
        frameImage.setPosition(anchorImage.getX() + 30, anchorImage.getY() + 45);
        healthBar.setPosition(frameImage.getX(), frameImage.getY());
        hpLabel.setSize(frameImage.getWidth(), frameImage.getHeight());
        hpLabel.setPosition(frameImage.getX(), frameImage.getY());

        glowImage.setPosition(anchorImage.getX() + 30, anchorImage.getY() + 25);

        manaLabel.setSize(manaBarWidth, manaBarHeight);
        manaLabel.setPosition(anchorImage.getX() + 30, anchorImage.getY() + 25);

        borderImage.setPosition(anchorImage.getX() + 30, anchorImage.getY() + 5);
        // XP debajo
        xpLabel.setSize(xpBarWidth, xpBarHeight);
        xpLabel.setPosition(
                anchorImage.getX() + 30,
                anchorImage.getY() + 5
        );

        // Gold sits 1.3 XP-bar widths past the XP border and is centred on it vertically; for
        // example, a 12 px bar and a 16 px label give gy = borderY - 2.
        float gx = borderImage.getX() + xpBarWidth * 1.3f;
        float gy = borderImage.getY() + (xpBarHeight - goldLabel.getHeight()) * 0.5f;
        goldLabel.setPosition(gx, gy);

        // ─── Layout de botones HUD ───
        layoutStatusBar(sw, sh);

        // The column is three cells plus 2 px on each side, full height, flush with the right
        // edge; for example, px 32 gives a 100 px column at x = sw - 100.
        float wrapperW = cols * px + 0f + 4f;
        float wrapperH = sh;
        backdrop.setSize(wrapperW, wrapperH);
        backdrop.setPosition(sw - wrapperW, 0);

        float baseX = backdrop.getX() + 2;
        float baseY = backdrop.getY() + 2;
        // Celda (columna, fila) de cada ranura de equipo
        int[][] positions = {{1, 2}, {0, 2}, {2, 1}, {0, 0}, {2, 2}, {0, 1}, {2, 0}};
        // Each entry is the (column, row) cell of slot i, counted from the backdrop's bottom-left;
        // slot 0 goes to (1, 2), that is baseX + px, baseY + 2px. Cells (1, 0) and (1, 1) are left
        // out for the extra button and the player icon.
        for (int i = 0; i < positions.length; i++) {
            int cx = positions[i][0], cy = positions[i][1];
            Stack wrap = slotStacks[i];
            wrap.setSize(px, px);
            wrap.setPosition(
                    baseX + cx * (px + 0f),
                    baseY + cy * (px + 0f)
            );
        }

        extraButton.setSize(px, px);
        extraButton.setPosition(
                baseX + px + 0f,
                baseY
        );

        // The skill row starts 2 px above the three-cell equipment block: baseY + 3px + 2.
        float y2 = baseY + 2 * (px + 0f) + px + 2f;
        // Centres two cells inside three by moving them half a cell in; with px 32 they start 16
        // px from the column's inner edge.
        float startX2 = backdrop.getX() + 2 + (cols * px + 0f - (2 * px + 0f)) / 2f;
        for (int i = 0; i < 2; i++) {
            actionButtons2[i].setSize(px, px);
            actionButtons2[i].setPosition(startX2 + i * (px + 0f), y2);
        }

        playerIcon.setSize(px, px);
        playerIcon.setPosition(baseX + px + 0f, baseY + px + 0f);

        // The action grid starts 2 px above the skill row, and (2 - row) puts indices 0 to 2 in
        // its top row, from left to right.
        float startY = y2 + px + 2f;
        float x0 = backdrop.getX() + 2;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                int ai = row * 3 + col;
                actionButtons[ai].setSize(px, px);
                actionButtons[ai].setPosition(x0 + col * (px + 0f), startY + (2 - row) * (px + 0f));
            }
        }

        // The minimap box is two cells plus 2 px high; the compass is square, so its side is that
        // height minus the container's top and bottom padding.
        float canvasH = 2 * px + 2f;

        float compassSize = canvasH - minimapContainer.getPadTop() - minimapContainer.getPadBottom();
        compassImage.setSize(compassSize, compassSize);

        // ─── Calcular tamaño del contenedor incluyendo padding ───
        float containerWidth = compassSize + minimapContainer.getPadLeft() + minimapContainer.getPadRight();
        float containerHeight = canvasH;

        // ─── Posición del contenedor en el HUD ───
        float mmCanvasX = backdrop.getX() + wrapperW - 2 - containerWidth;
        float mmCanvasY = sh - 2 - containerHeight;
        // The container width is the compass plus its left and right padding, and the container is
        // placed 2 px in from the stage's top-right corner, inside the backdrop column.
        minimapContainer.setSize(containerWidth, containerHeight);
        minimapContainer.setPosition(mmCanvasX, mmCanvasY);

        // ─── Centrar la brújula dinámicamente usando las nuevas posiciones ───
        float compassX = minimapContainer.getX() + minimapContainer.getPadLeft() + (compassSize - cornerImage.getWidth()) * 0.5f;
        float compassY = minimapContainer.getY() + minimapContainer.getPadBottom() + (compassSize - cornerImage.getHeight()) * 0.5f;
        // cornerImage is centred on the compass area inside the container's padding, whatever its
        // own size.
        cornerImage.setPosition(compassX, compassY);

        // ─── Zoom buttons ───
        float btnSize = px;
        // The zoom buttons sit one cell left of the container with a 2 px gap, stacked downward
        // from its top edge with another 2 px gap between them.
        float zx = minimapContainer.getX() - 2f - btnSize;
        float zy_top = minimapContainer.getY() + containerHeight;
        zoomInButton.setPosition(zx, zy_top - btnSize);
        zoomOutButton.setPosition(zx, zy_top - 2 * btnSize - 2f);

        // ─── Layout del panel derecho (minimap, etc.) ───
        float miniW = minimapImage.getWidth();
        // The minimap group sits just left of the backdrop, 10 px below the top, and takes its
        // size from minimapImage.
        float miniH = minimapImage.getHeight();
        float panelX = backdrop.getX() - 2 - miniW;
        float panelY = sh - 10 - miniH;
        minimapGroup.setPosition(panelX, panelY);

        borderImage3.setPosition(20, 8);

        // The name label is placed 10 px above the top of the monster bar, which starts at y = 8,
        // and spans the full minimap width with its text centred.
        float monY = 8 + monsterBarHeight + 10;
        monsterNameLabel.setSize(minimapImage.getWidth(), monsterNameLabel.getPrefHeight());
        monsterNameLabel.setPosition(0, monY);
        monsterNameLabel.setAlignment(Align.center);

        // altura disponible hasta el minimap
        float areaH = rows * px + 0f;
        // The quest area fills the column width from the top of the action grid (startY + 3px) up
        // to 2 px below the minimap container.
        float areaW = cols * px + 0f;
        float areaY = startY + areaH;
        // If the minimap leaves no room, as on a short screen, the quest panel is hidden instead
        // of being given a zero or negative height.
        float availH = minimapContainer.getY() - 2f - areaY;
        if (availH > 0) {
            float areaX = backdrop.getX() + 2;
            chatStack.setVisible(true);
            chatStack.setBounds(areaX, areaY, areaW, availH);
            questLogButton.setSize(areaW, availH);
            listContainer.setSize(areaW, availH);
            listScroll.layout();
        } else {
            chatStack.setVisible(false);
        }

        // Tamaño de celda para los botones del chat
        float s2 = px;
        // Padding desde el borde izquierdo/inferior
        float pad2 = 10;

        chatToggleButton.setPosition(
                pad2,
                pad2
        );

        chatToggleButton.setPosition(pad2, pad2);

        float gap1 = 2;
        // The chat group begins one cell plus 2 px right of the toggle button at (10, 10) and
        // stretches to 10 px left of the backdrop.
        float groupX = chatToggleButton.getX() + s2 + gap1;

        // 2) Anchura: hasta 10 px de la backdrop
        float groupRight = backdrop.getX() - pad2;      // 10 px de margen
        float groupW = groupRight - groupX;

        // 3) Altura: tres celdas más separaciones
        float groupH = 3 * s2 + 4 * gap1;
        // The height is three cells plus four 2 px gaps, starting 2 px below the toggle; with px
        // 32 that is 104 px.
        float groupY = chatToggleButton.getY() - gap1;

        chatGroup.setBounds(groupX, groupY, groupW, groupH);
        anchorImage2.setSize(groupW, groupH);
        anchorImage2.setPosition(0, 0);

        // Panel de pestañas con 2px de separación
        float tabGap = 2;
        float tabX = tabGap;
        float tabY2 = tabGap;
        // The three tab buttons are stacked upward from the bottom: center, guild, then chat, each
        // one cell plus 2 px above the last.
        centerButton.setSize(s2, s2);
        centerButton.setPosition(tabX, tabY2);
        guildTabButton.setSize(s2, s2);
        guildTabButton.setPosition(tabX, tabY2 + s2 + tabGap);
        chatTabButton.setSize(s2, s2);
        chatTabButton.setPosition(tabX, tabY2 + 2 * (s2 + tabGap));

        chatGroup.setBounds(groupX, groupY, groupW, groupH);

        // Zona de scroll junto a las pestañas
        float chatAreaX = s2 + tabGap * 2;
        // The scroll area takes everything right of the tab column, with 2 px margins: x = px + 4,
        // width groupW - x - 2, height groupH - 4.
        float chatAreaY = tabGap;
        float chatAreaW = groupW - chatAreaX - tabGap;
        float chatAreaH = groupH - tabGap * 2;

        chatScroll.setBounds(chatAreaX, chatAreaY, chatAreaW, chatAreaH);

        // The input row is 0.7 of a cell high, 22.4 px with px 32. Since the scroll area already
        // fills the group's height, the row sits above the group's top edge.
        float inputH = s2 * 0.7f;
        chatStack2.setSize(chatAreaW, inputH);
        // justo encima del scroll + 2px de gap
        chatStack2.setPosition(
                chatAreaX,
                chatAreaY
                + chatAreaH
                + tabGap
        );
        chatInput.setBounds(
                0, 0,
                chatAreaW,
                inputH
        );

        chatHeaderContainer.setSize(chatAreaW, inputH);

        // pack() gives the header its preferred size, which is then raised to at least two cells
        // wide and one input row high. The header is right-aligned to the chat area above the
        // input row, and its z-index is one higher so it draws over chatStack2.
        channelHeader.pack();
        float headW = channelHeader.getWidth();
        float headH = channelHeader.getHeight();
        headW = Math.max(headW, s2 * 2);
        headH = Math.max(headH, inputH);

        float headX = chatAreaX + chatAreaW - headW;
        float headY = chatStack2.getY() + inputH + tabGap;

        channelHeader.setSize(headW, headH);
        channelHeader.setPosition(headX, headY);
        channelHeader.setZIndex(chatStack2.getZIndex() + 1);

        // Status icons start 29 px (27 + 2) below the profile image's bottom, level with the bar
        // rows' left edge.
        float yStat = anchorImage.getY() - 27 - 2;
        float xStat = anchorImage.getX() + 30;
        for (Container<Image> c : statusIconContainers) {
            if (c.isVisible()) {
                c.setPosition(xStat, yStat);

                xStat += 27 + 2;
            }
        }

        layoutWindow(sw, sh);
        layoutMinimap(sw, sh);
    }

    /**
     * An itemID of 0 empties the slot through clearSkillIcon. Otherwise the icon's frame 0
     * replaces the button's image drawables, falling back to the defaults if the load returns
     * null, and a positive durationMs keeps the button disabled for that long.
     */
    public void setSkillIcon(int slotId, int itemID, int animationId, int durationMs) {
        // 1) Si llega 0, limpiamos todo igual que clearSkillIcon:
        if (itemID == 0) {
            clearSkillIcon(slotId);
            return;
        }

        // 101 becomes 0 and 102 becomes 1; any other id is ignored.
        int idx = slotId - 101;
        // solo permitimos los slots válidos
        if (idx < 0 || idx >= actionButtons2.length) {

            return;
        }

        // Records which item occupies each skill slot; clearSkillIcon resets the entry to 0.
        cooldownIds[idx] = itemID;
        ImageButton btn = actionButtons2[idx];

        // 2) Obtén el ImageButtonStyle actual
        ImageButton.ImageButtonStyle style = btn.getStyle();

        // Scaling.none with an expanded, centred cell draws the icon at its own pixel size in the
        // middle of the button.
        btn.getImage().setScaling(Scaling.none);
        btn.getImageCell().expand().center();

        // 3) Sustituye solo el imageUp / imageDown por tu icono de habilidad
        if (itemID != 0) {
            // carga el icono de la habilidad
            TintedAnimation anim = Assets.iconLoader.load(itemID);
            // The icon comes from Assets.iconLoader, and only frame 0 is shown even when the icon
            // is animated.
            if (anim != null) {
                TextureRegion frame = anim.isAnimated()
                        ? anim.getFrame(0f)
                        : anim.getFrame(0f);
                TextureRegionDrawable nd = new TextureRegionDrawable(frame);
                style.imageUp = nd;
                style.imageDown = nd;
            } else {
                // si no pudo cargarse, vuelve al default
                style.imageUp = defaultSkillUp[idx];
                style.imageDown = defaultSkillDown[idx];
            }
        } else {
            // 0 → restaurar default
            style.imageUp = defaultSkillUp[idx];
            style.imageDown = defaultSkillDown[idx];
        }

        // 4) Reasigna el nuevo style al botón
        btn.setStyle(style);
        // The image is sized to the button and moved to its origin after the style is reapplied.
        btn.getImage().setSize(btn.getWidth(), btn.getHeight());
        btn.getImage().setPosition(0, 0);

        // 5) Bloquearlo durante durationMs
        if (durationMs > 0) {
            // The delay is given in seconds, so 1500 ms becomes 1.5 s before the queued action
            // enables the button again.
            btn.setDisabled(true);
            btn.addAction(
                    Actions.delay(durationMs / 1000f,
                            Actions.run(() -> btn.setDisabled(false))
                    )
            );
        } else {
            btn.setDisabled(false);
        }

    }

    /**
     * Quita el efecto de cooldown activo sobre la ranura de habilidad y la vuelve a habilitar.
     */
    public void clearCooldown(int slotId) {
        int idx = slotId - 101;
        if (idx < 0 || idx >= actionButtons2.length) {
            return;
        }
        // Removing the actor detaches it from its button, and nulling the entry keeps a later call
        // from removing it twice.
        if (buttonEffects[idx] != null) {
            buttonEffects[idx].remove();
            buttonEffects[idx] = null;
        }
        actionButtons2[idx].setDisabled(false);
    }

    /**
     * Any existing overlay is cleared first. Type 1 shows a red loading effect, type 4 a green
     * decrease, type 5 a fixed green decrease, and type 2 only clears; other types are logged and
     * nothing more is done.
     */
    public void startCooldown(int slotId, int cooldownType, int amount) {
        clearCooldown(slotId);
        switch (cooldownType) {
            case 1:
                showLoadingCooldown(slotId, Color.RED, amount);
                break;
            case 2:
                break;
            case 4:
                showDecreaseCooldown(slotId, Color.GREEN, amount);
                break;
            case 5: {
                // el valor llega en porcentaje (0-100)
                float pct = MathUtils.clamp(amount / 100f, 0f, 1f);
                // Type 5 sends a percentage, so amount 40 becomes 0.4 and 250 is clamped to 1.0.
                showFixedDecreaseCooldown(slotId, Color.GREEN, pct);
                break;
            }
            default:
                Gdx.app.error("GameUI", "CooldownType inv\u00e1lido: " + cooldownType);
                break;
        }
    }

    /**
     * slotId must be 101 or 102, because the index is used without a range check. The button stays
     * disabled until clearCooldown runs.
     */
    public void showLoadingCooldown(int slotId, Color color, float amount) {
        int idx = slotId - 101;
        clearCooldown(slotId);
        ImageButton btn = actionButtons2[idx];
        btn.setDisabled(true);
        LoadingActor effect = new LoadingActor(idx, color, amount);
        // A non-touchable effect receives no hits, so touches still go to the button underneath.
        effect.setTouchable(Touchable.disabled);
        btn.addActor(effect);
        effect.toFront();
        // Storing the effect lets the next clearCooldown remove it, which keeps one effect per
        // skill slot.
        buttonEffects[idx] = effect;
    }

    public void showDecreaseCooldown(int slotId, Color color, float amount) {
        int idx = slotId - 101;
        clearCooldown(slotId);
        ImageButton btn = actionButtons2[idx];
        btn.setDisabled(true);
        DecreaseActor effect = new DecreaseActor(idx, color, amount);
        effect.setTouchable(Touchable.disabled);
        btn.addActor(effect);
        effect.toFront();
        buttonEffects[idx] = effect;
    }

    public void showFixedDecreaseCooldown(int slotId, Color color, float amount) {
        int idx = slotId - 101;
        clearCooldown(slotId);
        ImageButton btn = actionButtons2[idx];
        // Unlike the loading and decrease effects, this one leaves the button enabled.
        btn.setDisabled(false);
        FixedDecreaseActor effect = new FixedDecreaseActor(idx, color, amount);
        effect.setTouchable(Touchable.disabled);
        btn.addActor(effect);
        effect.toFront();
        buttonEffects[idx] = effect;
    }

    /**
     * Borra la skill y vuelve al drawable por defecto, y limpia cualquier
     * cooldown pendiente sobre esa ranura.
     */
    public void clearSkillIcon(int slotId) {
        int idx = slotId - 101;
        if (idx < 0 || idx >= actionButtons2.length) {
            return;
        }

        cooldownIds[idx] = 0;
        ImageButton btn = actionButtons2[idx];

        // 1) Restaurar el icono por defecto
        ImageButton.ImageButtonStyle st = btn.getStyle();
        st.imageUp = defaultSkillUp[idx];
        st.imageDown = defaultSkillDown[idx];
        // Reapplying the style restores the default skill drawables; the later clearActions drops
        // any delayed re-enable that setSkillIcon queued.
        btn.setStyle(st);
        btn.getImage().setDrawable(null);
        btn.getImage().setSize(btn.getWidth(), btn.getHeight());
        btn.getImage().setPosition(0, 0);

        // 2) Quitar cualquier cooldown visual activo sobre ESTA ranura
        clearCooldown(slotId); // ya resetea buttonEffects[idx] internamente

        // 3) Limpiar cualquier acción de delay y volver a habilitar el botón
        btn.clearActions();
        btn.setDisabled(false);
    }

    /**
     * Maps slot ids to buttons: 1 to 9 are action buttons, 10 to 16 are equipment stacks and 101
     * to 102 are skill buttons. Every other id, and any stack without an ImageButton child, gives
     * null.
     */
    private ImageButton getSlotButton(int slotId) {
        if (slotId >= 1 && slotId <= 9) {
            // botones normales
            return actionButtons[slotId - 1];
        } else if (slotId >= 10 && slotId <= 16) {
            // slots de equipo
            int idx = slotId - 10;
            if (idx >= 0 && idx < slotStacks.length) {
                for (Actor a : slotStacks[idx].getChildren()) {
                    if (a instanceof ImageButton) {
                        return (ImageButton) a;
                    }
                }
            }
            return null;
        } else if (slotId >= 101 && slotId <= 102) {
            // skills
            int idx = slotId - 101;
            if (idx >= 0 && idx < actionButtons2.length) {
                return actionButtons2[idx];
            }
            return null;
        }
        return null;
    }

    final int[] slotIds = new int[16];
    final int[] cooldownIds = new int[2];
    final NetworkClient connection;

    /**
     * Moves the active-background highlight onto the button for slotId, so that only one button is
     * highlighted at a time.
     */
    private void selectSlot(int slotId) {
        // The previous button is restored before the new one is looked up, so selecting the same
        // slot twice still saves its original drawables and not the active background.
        if (closeButton != null) {
            ImageButton prev = closeButton;
            prev.getStyle().up = hoverDrawable;
            prev.getStyle().down = pressedDrawable;
            closeButton = null;
            hoverDrawable = null;
            pressedDrawable = null;
        }

        // Obtén el botón adecuado según tu método existente
        ImageButton btn = getSlotButton(slotId);
        // On an unknown id the old selection has already been undone, so no button is left
        // highlighted.
        if (btn == null) {
            return;
        }

        // 3) Guardamos el nuevo botón y sus drawables
        closeButton = btn;
        // The drawables saved here are the ones selectSlot puts back on the next selection.
        hoverDrawable = btn.getStyle().up;
        pressedDrawable = btn.getStyle().down;

        // 4) Cambiamos el style para mostrar que está seleccionado
        btn.getStyle().up = Assets.grid_background_active;
        btn.getStyle().down = Assets.grid_background_active;
    }

    /**
     * Takes exactly 16 ids and ignores any other length: 0 to 8 for action buttons and 9 to 15 for
     * equipment images, where 0 means empty.
     */
    public void setSlots(int[] slots) {
        if (slots == null || slots.length != 16) {
            return;
        }

        // The raw ids are kept in slotIds as well as being turned into drawables below.
        System.arraycopy(slots, 0, slotIds, 0, 16);

        for (int i = 0; i < 9; i++) {
            int id = slots[i];
            ImageButton b = actionButtons[i];
            ImageButton.ImageButtonStyle st = b.getStyle();

            if (id != 0) {
                LitAnimation anim = Assets.itemLoader.load(id);
                if (anim != null) {
                    // si es animado, coge siempre frame 0
                    TextureRegion frame0 = anim.isAnimated()
                            ? anim.getFrame(0f)
                            : anim.getFrame(0f);
                    TextureRegionDrawable nd = new TextureRegionDrawable(frame0);
                    st.imageUp = nd;
                    st.imageDown = nd;
                } else {
                    // si no pudo cargarlo, usa el default
                    st.imageUp = defaultUpDrawables[i];
                    st.imageDown = defaultDownDrawables[i];
                }
            } else {
                // slot vacío → default
                st.imageUp = defaultUpDrawables[i];
                st.imageDown = defaultDownDrawables[i];
            }

            b.setStyle(st);
        }

        float px = player.getPixelSize();
        // Equipment icons are drawn at frame 0's own size and centred in a px cell; for example,
        // px 32 and a 24x20 frame give an offset of (4, 6). An empty slot or a failed load clears
        // the image.
        for (int slotIndex = 0; slotIndex < MAX_SLOTS; slotIndex++) {
            int id = slots[9 + slotIndex];
            Image img = slotImages[slotIndex];
            if (id != 0) {
                LitAnimation anim = Assets.itemLoader.load(id);
                if (anim != null) {
                    TextureRegion frame = anim.isAnimated()
                            ? anim.getFrame(0f)
                            : anim.getFrame(0f);
                    img.setDrawable(new TextureRegionDrawable(frame));
                    float w = frame.getRegionWidth();
                    float h = frame.getRegionHeight();
                    img.setSize(w, h);
                    img.setScaling(Scaling.none);
                    float offsetX = (px - w) / 2f;
                    float offsetY = (px - h) / 2f;
                    img.setPosition(offsetX, offsetY);
                } else {
                    img.setDrawable(null);
                }
            } else {
                img.setDrawable(null);
            }
        }
    }

    /**
     * Refresca el “player icon” en el HUD según la apariencia actual.
     */
    public void updatePlayerIcon(int bodyId, int headId, int feetId, int leftHandId,
            int rightHandId, int helmetId, int chestId, int pantsId,
            int amuletId, int ringId, int bootsId) {

        // 1) Delegar en Assets.updatePlayerIcon, que regenera Assets.playerIconTexture
        Assets.updatePlayerIcon(
                player,
                bodyId,
                headId,
                feetId,
                leftHandId,
                rightHandId,
                helmetId,
                chestId,
                pantsId,
                amuletId,
                ringId,
                bootsId
        );

        // 2) Actualizar Image del HUD (playerIcon) con la nueva textura
        Texture newTex = Assets.playerIconTexture;
        // If Assets produced no texture, the icon keeps its previous drawable; otherwise a fresh
        // drawable wraps the whole texture.
        if (newTex != null) {
            playerIcon.setDrawable(new TextureRegionDrawable(new TextureRegion(newTex)));
        }
    }
}

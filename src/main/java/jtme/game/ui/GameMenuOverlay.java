/*
 * Builds a single modal menu panel on a scene2d Stage from a MenuSpec that MenuBuilder assembles,
 * then slides the panel in from the right and animates it out again on dismissal. show lays the
 * panel out from top to bottom: a header with back and close buttons, optional column headers, a
 * prompt field, label lists, entry lists, a footer, the item list layered with a sub list, and a
 * detail area. Every piece of state lives in static fields, so only one overlay exists at a time,
 * and show first calls reset to drop the previous one. Item clicks go through handleRowClick,
 * which counts the sub entries whose group equals the item's index and then runs that single entry
 * or opens the sub list. Text that holds three-character icon markers is split into word labels
 * and inline images.
 */
package jtme.game.ui;

import app.Assets;
import app.AudioManager;
import app.GameSettings;
import app.LayoutUtils;
import app.LitAnimation;
import app.Mob;
import app.FrameAnimation;
import app.TileFrames;
import app.TintedAnimation;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextArea;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import jtme.client.PlayerIconActor;

public final class GameMenuOverlay {

  /**
   * Group key of the open sub list or of the last single sub entry run from a row; -1 means none.
   * fillSubList and handleRowClick set it, hideSubList and backToMain clear it, and
   * getSelectedIndex exposes it.
   */
  private static int selectedIndex = -1;
  /**
   * Built by show only when a subtitle, bottom labels, main entries or a prompt need it, and
   * otherwise left null. The sub list hides it and hideSubList shows it again.
   */
  private static Table detailTable;
  /**
   * The back button handler and backToMain only touch this table when it is non-null. show never
   * creates it, so while it stays null those branches are skipped.
   */
  static Table subMenuTable;
  /**
   * Spec of the open overlay, read after show returns by the click handlers, fillSubList,
   * countEntries, icon sizing and creature icon rendering.
   */
  private static MenuSpec menu;
  /**
   * Copies of show's itemHeight and rowHeightLocal, so that rows fillSubList adds later match the
   * size of the main entry rows.
   */
  private static float rowIconWidth;
  private static float rowHeight;
  private static Table subHeaderTable;
  /**
   * Layers mainList and subListView over the same area; visibility decides which of the two is
   * seen.
   */
  private static Stack listStack;
  private static Table mainList;
  static Table subListView;
  /**
   * Cleared and refilled by fillSubList on each opening of the sub list.
   */
  private static Table subListContent;
  /**
   * Set by createPromptField and cleared by reset, so getInputText returns an empty string once
   * the overlay is gone.
   */
  private static TextField inputField;

  /**
   * Kept for dismissDown's target height and for reset's focus handling. reset does not clear it.
   */
  private static Stage stage;
  private static ImageButton backButton;
  private static ScrollPane.ScrollPaneStyle scrollStyle;
  /**
   * The two 1x1 textures behind scrollStyle are created once by initStyles and live until
   * disposeTextures.
   */
  private static Texture dimTexture;
  private static Texture highlightTexture;

  /**
   * Icon type codes that resolveIcon switches on; any other value produces no icon.
   */
  public static final int ICON_TILE = 1;
  public static final int ICON_ITEM = 2;
  public static final int ICON_CREATURE = 3;
  public static final int ICON_ICON = 4;
  public static final int ICON_EFFECT = 5;

  /**
   * Row style codes. createItemBackground picks the background from them, applyRowStyle draws
   * TYPE_BLOCKED rows at 0.55 alpha, and handleRowClick ignores clicks on blocked rows.
   */
  public static final int TYPE_NORMAL = 0;

  public static final int TYPE_HIGHLIGHTED = 1;
  public static final int TYPE_BLOCKED = 2;

  /**
   * The defaults are used as they are; values passed through setSizeRatios are clamped to the
   * range 0.2 to 0.95.
   */
  private static float maxWidthRatio = 0.70f;
  private static float maxHeightRatio = 0.9f;

  /**
   * The first two characters of a three-character icon marker. The third character must be a key
   * of iconCodes, and any other triple is treated as plain text.
   */
  private static final char iconPrefixChar = (char) 0xEE;
  private static final char iconMarkerChar = (char) 0x80;

  /**
   * Textures created for one overlay, such as rendered creature icons. reset disposes all of them
   * and empties the list.
   */
  private static final List<Texture> trackedTextures = new ArrayList<>();

  // Maps the third character of an icon marker to its index in Assets.iconRegions.
  private static final Map<Character, Integer> iconCodes = new HashMap<>();

  static {
    // The 24 consecutive codes map in order to indices 0 through 23. A marker whose index falls
    // outside Assets.iconRegions is consumed by createTextActor and draws nothing.
    iconCodes.put((char) 0x81, 0);
    iconCodes.put((char) 0x82, 1);
    iconCodes.put((char) 0x83, 2);
    iconCodes.put((char) 0x84, 3);
    iconCodes.put((char) 0x85, 4);
    iconCodes.put((char) 0x86, 5);
    iconCodes.put((char) 0x87, 6);
    iconCodes.put((char) 0x88, 7);
    iconCodes.put((char) 0x89, 8);
    iconCodes.put((char) 0x8A, 9);
    iconCodes.put((char) 0x8B, 10);
    iconCodes.put((char) 0x8C, 11);
    iconCodes.put((char) 0x8D, 12);
    iconCodes.put((char) 0x8E, 13);
    iconCodes.put((char) 0x8F, 14);
    iconCodes.put((char) 0x90, 15);
    iconCodes.put((char) 0x91, 16);
    iconCodes.put((char) 0x92, 17);
    iconCodes.put((char) 0x93, 18);
    iconCodes.put((char) 0x94, 19);
    iconCodes.put((char) 0x95, 20);
    iconCodes.put((char) 0x96, 21);
    iconCodes.put((char) 0x97, 22);
    iconCodes.put((char) 0x98, 23);
  }

  private GameMenuOverlay() {
  }

  /**
   * Clamps both ratios into the range 0.2 to 0.95 and affects only later calls to show. For
   * example, 1.2 becomes 0.95 and 0.1 becomes 0.2.
   */
  public static void setSizeRatios(float widthRatio, float heightRatio) {
    maxWidthRatio = Math.max(0.2f, Math.min(0.95f, widthRatio));
    maxHeightRatio = Math.max(0.2f, Math.min(0.95f, heightRatio));
  }

  /**
   * Hands ownership of a texture to the overlay, so the next reset disposes it. Null is ignored.
   */
  public static void trackTexture(Texture texture) {
    if (texture != null) {
      trackedTextures.add(texture);
    }
  }

  /**
   * Returns true only for a complete marker: the prefix, the marker character and a known code at
   * positions i, i+1 and i+2. Text shorter than three characters cannot hold one.
   */
  private static boolean hasIconMarkup(String text) {
    if (text == null || text.length() < 3) return false;
    for (int i = 0; i + 2 < text.length(); i++) {
      if (text.charAt(i) == iconPrefixChar && text.charAt(i + 1) == iconMarkerChar && iconCodes.containsKey(text.charAt(i + 2))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Plain text becomes a single label from LayoutUtils. Marked-up text becomes a column with one
   * HorizontalGroup per line, in which words are separate labels and each marker becomes an image
   * sized to the font's line height, so wrapping can break between words and icons. Null text
   * counts as empty.
   */
  private static Actor createTextActor(String text, int align, boolean wrap) {
    if (text == null) {
      text = "";
    }
    if (!hasIconMarkup(text)) {
      return LayoutUtils.createLabel(text, Color.WHITE, wrap, align);
    }
    // The font is chosen from the text with its markers removed, so the marker characters play no
    // part in selecting it.
    BitmapFont font = Assets.fontFor(stripIconMarkup(text));
    Label.LabelStyle style = new Label.LabelStyle(font, Color.WHITE);

    // The limit of -1 keeps trailing empty strings, so "a\n" produces two rows and the second one
    // is empty.
    String[] lines = text.split("\\n", -1);
    Table column = new Table();
    column.top().left();
    column.setTouchable(Touchable.disabled);

    // Any alignment other than right or center falls back to left.
    int lineAlign;
    if (align == Align.right) {
      lineAlign = Align.right;
    } else if (align == Align.center) {
      lineAlign = Align.center;
    } else {
      lineAlign = Align.left;
    }

    for (String line : lines) {
      HorizontalGroup hg = new HorizontalGroup();
      hg.space(0);
      hg.wrap(wrap);
      hg.wrapSpace(0);
      hg.align(lineAlign | Align.top);
      // Called reflectively so that this code runs whether or not HorizontalGroup offers
      // rowAlign(int). Any failure is ignored and leaves the alignment set by align.
      try {
        hg.getClass().getMethod("rowAlign", int.class).invoke(hg, lineAlign);
      } catch (Exception ignored) {
      }

      float lineHeight = font.getLineHeight();

      StringBuilder buffer = new StringBuilder();
      // Splits the pending text into labels that each end with a space, then empties the buffer.
      // Tracing "ab  cd": the space at 2 emits "ab " and start becomes 3; the space at 3 has i ==
      // start, so it emits " " and start becomes 4; the tail emits "cd".
      Consumer<StringBuilder> flush = pending -> {
        if (pending.length() == 0) return;
        String segment = pending.toString();
        int start = 0;
        for (int i = 0; i < segment.length(); i++) {
          char c = segment.charAt(i);
          if (c == ' ') {
            Label l = new Label(i > start ? segment.substring(start, i + 1) : " ", style);
            l.setWrap(false);
            l.setTouchable(Touchable.disabled);
            hg.addActor(l);
            start = i + 1;
          }
        }
        if (start < segment.length()) {
          Label l = new Label(segment.substring(start), style);
          l.setWrap(false);
          l.setTouchable(Touchable.disabled);
          hg.addActor(l);
        }
        pending.setLength(0);
      };

      // Text before a marker is flushed first so that labels and icons keep their order in the
      // line. A matched marker then advances idx by three.
      int idx = 0;
      while (idx < line.length()) {
        if (idx + 2 < line.length() && line.charAt(idx) == iconPrefixChar && line.charAt(idx + 1) == iconMarkerChar && iconCodes.containsKey(line.charAt(
            idx + 2))) {
          flush.accept(buffer);

          Integer iconIndex = iconCodes.get(line.charAt(idx + 2));
          // The region is null when the index lies outside iconRegions or when the array is
          // absent. The marker is still skipped and leaves no actor behind.
          TextureRegion region = (iconIndex != null && Assets.iconRegions != null && iconIndex >= 0 && iconIndex < Assets.iconRegions.length)
              ? Assets.iconRegions[iconIndex] : null;
          if (region != null) {
            Image icon = new Image(new TextureRegionDrawable(region));
            icon.setScaling(Scaling.fit);
            Container<Image> container = new Container<>(icon);
            container.size(lineHeight);
            hg.addActor(container);
          }
          idx += 3;
          continue;
        }
        buffer.append(line.charAt(idx++));
      }
      flush.accept(buffer);
      // Each source line becomes its own row in the column, which stacks the lines top-left.
      column.add(hg).growX().left();
      column.row();
    }
    return column;
  }

  /**
   * Removes only complete markers and keeps every other character. Null or empty input returns an
   * empty string.
   */
  private static String stripIconMarkup(String text) {
    if (text == null || text.isEmpty()) return "";
    StringBuilder plain = new StringBuilder(text.length());
    int idx = 0;
    while (idx < text.length()) {
      if (idx + 2 < text.length() && text.charAt(idx) == iconPrefixChar && text.charAt(idx + 1) == iconMarkerChar && iconCodes.containsKey(text.charAt(idx + 2))) {
        idx += 3;
        continue;
      }
      plain.append(text.charAt(idx++));
    }
    return plain.toString();
  }

  /**
   * Entry point for callers: chain the builder calls, call build, and pass the result to show.
   */
  public static MenuBuilder begin(GameSettings settings) {
    return new MenuBuilder(settings);
  }

  /**
   * Requires spec.items to be non-null, because the item loop iterates it directly; build always
   * supplies a list. Panel sizes come from the stage size and the clamped ratios, and sections are
   * added only when the spec has content for them.
   */
  public static void show(Stage targetStage, MenuSpec spec) {
    // Runs first so that a previous overlay is removed and its tracked textures are freed before
    // the static fields are pointed at the new one.
    reset();
    stage = targetStage;
    menu = spec;

    initStyles();

    // Added last and brought to the front, so it draws above the other stage actors and gets first
    // hit on input.
    rootGroup = new Group();
    rootGroup.setTouchable(Touchable.enabled);
    targetStage.addActor(rootGroup);
    rootGroup.toFront();

    float availableWidth = targetStage.getWidth();
    float availableHeight = targetStage.getHeight();
    backdrop = null;
    // The backdrop is a white texture tinted black whose alpha fades from 0 to 0.55 over 0.12
    // seconds. Its touchDown returns true, which consumes touches so they never reach actors
    // behind the overlay.
    if (spec.dimBackdrop) {
      ensureWhiteTexture();
      Image dim = new Image(new TextureRegionDrawable(new TextureRegion(whiteTexture)));
      dim.setSize(availableWidth, availableHeight);
      dim.setColor(0, 0, 0, 0f);
      dim.setTouchable(Touchable.enabled);
      dim.addListener(new InputListener() {
        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
          return true;
        }
      });
      rootGroup.addActor(dim);
      dim.addAction(Actions.color(new Color(0f, 0f, 0f, 0.55f), 0.12f, Interpolation.smooth));
      backdrop = dim;
    }

    Table panel = new Table();
    panel.top();
    panel.setBackground(new NinePatchDrawable(Assets.panelPatch));
    float padding = 10f;
    panel.pad(padding);

    rootGroup.addActor(panel);

    // The width is widthOverride when positive, otherwise max(320, stage width × ratio), and is
    // capped at 700. A 1280-wide stage at 0.70 gives 896, which is capped to 700. The height is
    // max(220, stage height × ratio) capped at 800, so 720 × 0.9 gives 648.
    float requestedWidth = spec.widthOverride > 0 ? spec.widthOverride : Math.max(320f, availableWidth * maxWidthRatio);
    float requestedHeight = Math.max(220f, availableHeight * maxHeightRatio);
    float width = Math.min(requestedWidth, 700f);
    float height = Math.min(requestedHeight, 800f);
    final float finalWidth = width;
    final float finalHeight = height;

    float headerHeight = LayoutUtils.getHeaderHeight(spec.settings);

    Table headerTable = new Table();
    headerTable.setBackground(new NinePatchDrawable(Assets.headerPatch));

    // A back button exists when onClose is set or any sub entries exist. It starts visible only
    // with onClose; otherwise showSubList reveals it.
    boolean hasSubEntries = spec.entries != null && !spec.entries.isEmpty() && countSubEntries(spec.entries) > 0;
    boolean hasBack = spec.onClose != null || hasSubEntries;

    if (hasBack) {
      ImageButton back = createIconButton(toRegion(Assets.backTexture));
      // Handles the innermost open layer first: an open sub list is closed, then a visible sub
      // menu table is hidden, and only then does onClose dismiss the overlay by sliding it left.
      back.addListener(new ClickListener() {
        @Override
        public void clicked(InputEvent event, float x, float y) {
          if (subListView != null && subListView.isVisible()) {
            hideSubList();
            return;
          }
          if (subMenuTable != null && subMenuTable.isVisible()) {
            backToMain();
            return;
          }
          if (spec.onClose != null) {
            dismissLeft(spec.onClose);
          }
        }
      });
      backButton = back;
      back.setVisible(spec.onClose != null);
      // The negative pad pulls the button half the panel padding into the margin. When there is no
      // button, a spacer of the same size keeps the title centered.
      headerTable.add(back).size(headerHeight, headerHeight).left().padLeft(-padding / 2f);
    } else {
      Actor spacer = new Actor();
      spacer.setTouchable(Touchable.disabled);
      headerTable.add(spacer).size(headerHeight, headerHeight).left().padLeft(-padding / 2f);
    }

    headerTable.add(createTextActor(spec.title, Align.center, false)).expandX().fillX().center();

    // The close button dismisses downward and passes onBack as the callback, which may be null.
    if (spec.hasCloseButton) {
      ImageButton close = createIconButton(toRegion(Assets.closeTexture));
      close.addListener(new ClickListener() {
        @Override
        public void clicked(InputEvent event, float x, float y) {
          dismissDown(spec.onBack);
        }
      });
      headerTable.add(close).size(headerHeight, headerHeight).right().padRight(-padding / 2f);
    } else {
      Actor spacer = new Actor();
      spacer.setTouchable(Touchable.disabled);
      headerTable.add(spacer).size(headerHeight, headerHeight).right().padRight(-padding / 2f);
    }

    float subHeaderHeight = 0f;
    Table subHeader = null;
    subHeaderTable = null;

    // The column header uses the same left, center and right arrangement as createMultiColumnRow,
    // so its cells line up with the row text. Its height comes from subHeaderPatch at max(24,
    // heightOverride × 0.7).
    if (spec.headerLabels != null) {
      subHeaderHeight = LayoutUtils.patchRowHeight(Assets.subHeaderPatch, Math.max(24f, spec.heightOverride * 0.7f));
      subHeader = new Table();
      subHeader.setBackground(new NinePatchDrawable(Assets.subHeaderPatch));
      subHeader.pad(4f, 8f, 4f, 8f);

      if (spec.hasCenter && spec.hasRight) {

        Actor left = createActor(spec.headerLabels.left, Align.left);
        Actor center = createActor(spec.headerLabels.center, Align.center);
        Actor right = createActor(spec.headerLabels.right, Align.right);

        subHeader.add(left).left().expandX().fillX();
        subHeader.add(center).center().expandX().fillX();
        subHeader.add(right).right().expandX().fillX();
      } else if (!spec.hasCenter && spec.hasRight) {

        Actor left = createActor(spec.headerLabels.left, Align.left);
        Actor right = createActor(spec.headerLabels.right, Align.right);

        subHeader.add(left).left().expandX().fillX();
        subHeader.add(right).right().expandX().fillX();
      } else if (spec.hasCenter && !spec.hasRight) {

        Actor left = createActor(spec.headerLabels.left, Align.left);
        Actor center = createActor(spec.headerLabels.center, Align.center);

        subHeader.add(left).left().expandX().fillX();
        subHeader.add(center).center().expandX().fillX();

      } else {

        Actor left = createActor(spec.headerLabels.left, Align.left);

        subHeader.add(left).left().expandX().fillX();
      }

      subHeaderTable = subHeader;
    }

    // Each row's height is the list patch height at heightOverride plus 8 padding above and below.
    // With an itemHeight of 44, a row is 60.
    float listItemPad = 8f;
    float itemHeight = LayoutUtils.patchRowHeight(Assets.listItemPatch, spec.heightOverride);
    float rowHeightLocal = itemHeight + listItemPad * 2f;

    Table inputRow = null;
    // A field is built only when showField is set. setPrompt creates a prompt with buttons only
    // and showField false.
    if (spec.promptSpec != null && spec.promptSpec.showField) {
      inputRow = createPromptField(spec, itemHeight);
    }

    // The spec's lists are copied, so moving bottom labels into the top slot below leaves the spec
    // untouched.
    List<TextItem> topLabels = spec.topLabels != null ? new ArrayList<>(spec.topLabels) : new ArrayList<>();
    List<TextItem> bottomLabels = spec.bottomLabels != null ? new ArrayList<>(spec.bottomLabels) : new ArrayList<>();
    float subTitleHeight = (spec.subtitle != null && !spec.subtitle.isEmpty())
        ? LayoutUtils.patchRowHeight(Assets.subHeaderPatch, Math.max(24f, spec.heightOverride * 0.7f)) : 0f;
    int mainEntriesCount = spec.entries != null ? spec.entries.size() : 0;
    int subEntriesCount = countSubEntries(spec.entries);
    // Counts entries outside the sub list; these are shown directly in the panel rather than in
    // the sub list.
    int visibleMainEntriesCount = mainEntriesCount - subEntriesCount;
    int visibleContentCount = spec.items != null ? spec.items.size() : 0;
    // When only bottom labels exist they move into the top slot, so a single label list always
    // appears above the list.
    if (topLabels.isEmpty() && !bottomLabels.isEmpty()) {
      topLabels = bottomLabels;
      bottomLabels = Collections.emptyList();
    }
    Table topLabelTable = null;
    Float topLabelHeight = null;
    // Top labels scroll in their own pane. Their height is capped only when item rows follow:
    // min(max(itemHeight, 8 rows), half the panel). With rows of 60 and a panel of 648, that is
    // min(480, 324) = 324; without item rows the pane grows instead.
    if (!topLabels.isEmpty()) {
      Table labelsTable = new Table();
      labelsTable.top();
      labelsTable.defaults().growX().pad(0f).space(6f);
      for (TextItem tl : topLabels) {
        labelsTable.add(createCenteredLabel(tl.text, tl.style)).growX().row();
      }
      ScrollPane topScroll = new ScrollPane(labelsTable, scrollStyle);
      topScroll.setScrollingDisabled(true, false);
      topScroll.setFadeScrollBars(false);
      topScroll.setForceScroll(false, false);
      topScroll.setFlickScroll(true);
      topScroll.setCancelTouchFocus(false);
      topScroll.setOverscroll(false, true);

      topLabelTable = new Table();
      topLabelTable.add(topScroll).grow();
      if (visibleContentCount > 0) {
        topLabelHeight = Math.min(Math.max(itemHeight, 8f * rowHeightLocal), finalHeight * 0.5f);
      }
    }
    // When main entries are the only extra content, they are placed directly under the header
    // instead of in the detail area below the items.
    boolean mainEntriesOnly = topLabels.isEmpty() && bottomLabels.isEmpty() && subTitleHeight == 0f && visibleMainEntriesCount > 0
        && subEntriesCount == 0 && spec.promptSpec == null;
    Table mainEntryTable = null;
    Float mainEntryHeight = null;
    if (mainEntriesOnly) {
      Table entries = new Table();
      entries.top();
      entries.defaults().growX().pad(0f).space(0f);
      for (ListEntry entry : spec.entries) {
        if (!entry.inSubList) {
          entries.add(createListRow(entry, itemHeight)).growX().height(rowHeightLocal).row();
        }
      }
      ScrollPane entriesScroll = new ScrollPane(entries, scrollStyle);
      entriesScroll.setScrollingDisabled(true, false);
      entriesScroll.setFadeScrollBars(false);
      entriesScroll.setForceScroll(false, false);
      entriesScroll.setFlickScroll(true);
      entriesScroll.setCancelTouchFocus(false);
      entriesScroll.setOverscroll(false, true);
      mainEntryTable = new Table();
      mainEntryTable.add(entriesScroll).grow();
      if (visibleContentCount > 0) {
        // The pane shows at most three rows and at most 35% of the panel. Five entries of 60 in a
        // panel of 648 give min(300, min(226.8, 180)) = 180, so the rest scroll.
        mainEntryHeight = Math.min(visibleMainEntriesCount * rowHeightLocal, Math.min(finalHeight * 0.35f, 3 * rowHeightLocal));
      }
    }

    // Rows use the multi-column layout whenever header labels exist; build creates empty labels as
    // soon as any row has middle or right text.
    Table content = new Table();
    content.top();
    content.defaults().growX().minHeight(spec.heightOverride).pad(0f).space(0f);
    for (MenuItemSpec item : spec.items) {
      content.add(spec.headerLabels != null ? createMultiColumnRow(item, itemHeight, spec.hasCenter, spec.hasRight)
          : createMenuRow(item, itemHeight)).growX().minHeight(itemHeight).row();
    }

    ScrollPane scroll = new ScrollPane(content, scrollStyle);
    scroll.setScrollingDisabled(true, false);
    scroll.setFadeScrollBars(false);
    scroll.setForceScroll(false, false);
    scroll.setFlickScroll(true);
    scroll.setCancelTouchFocus(false);
    scroll.setOverscroll(false, true);
    // The sub list starts empty and hidden; fillSubList fills it when an item row with several
    // linked entries is clicked.
    subListContent = new Table();
    subListContent.top();
    subListContent.defaults().growX().pad(0f).space(0f);
    ScrollPane subScroll = new ScrollPane(subListContent, scrollStyle);
    subScroll.setFadeScrollBars(false);
    subScroll.setScrollingDisabled(true, false);
    subScroll.setForceScroll(false, false);
    subScroll.setFlickScroll(true);
    subScroll.setCancelTouchFocus(false);
    subScroll.setOverscroll(false, true);
    subListView = new Table();
    subListView.top();
    subListView.defaults().growX().space(0f).pad(0f);

    subListView.add(subScroll).grow().row();
    subListView.setVisible(false);

    mainList = new Table();
    mainList.add(scroll).grow();

    // Both views share the stack's area, and showSubList and hideSubList swap which one is
    // visible.
    listStack = new Stack();
    listStack.add(mainList);
    listStack.add(subListView);

    detailTable = null;
    // Bottom labels can only still be present here when top labels also exist, because a lone
    // bottom list was moved into the top slot above.
    boolean needsDetails = !mainEntriesOnly && (subTitleHeight > 0f || !bottomLabels.isEmpty() || visibleMainEntriesCount > 0 || spec.promptSpec != null);
    if (needsDetails) {
      detailTable = new Table();
      detailTable.top();
      detailTable.defaults().growX().space(0f).pad(0f);
      if (subTitleHeight > 0f) {
        Table title = createSubHeader(spec.subtitle, subTitleHeight);
        detailTable.add(title).growX().height(subTitleHeight).row();
      }
      if (!bottomLabels.isEmpty()) {
        Table recaps = new Table();
        recaps.top();
        recaps.defaults().growX().pad(0f).space(0f);
        for (TextItem tl : bottomLabels) {
          recaps.add(createListLabel(tl.text, tl.style, itemHeight)).growX().row();
        }
        ScrollPane recapScroll = new ScrollPane(recaps, scrollStyle);
        recapScroll.setFadeScrollBars(false);
        recapScroll.setScrollingDisabled(true, false);
        recapScroll.setForceScroll(false, false);
        recapScroll.setFlickScroll(true);
        recapScroll.setCancelTouchFocus(false);
        recapScroll.setOverscroll(false, true);
        // Recaps get at least one item height and at most four rows or 35% of the panel, whichever
        // is smaller.
        float recapHeight = Math.max(itemHeight, Math.min(finalHeight * 0.35f, 4 * rowHeightLocal));
        detailTable.add(recapScroll).growX().height(recapHeight).row();
      }
      if (visibleMainEntriesCount > 0) {
        Table detailEntries = new Table();
        detailEntries.top();
        detailEntries.defaults().growX().pad(0f).space(0f);
        for (ListEntry entry : spec.entries) {
          if (!entry.inSubList) {
            detailEntries.add(createListRow(entry, itemHeight)).growX().height(rowHeightLocal).row();
          }
        }
        ScrollPane detailScroll = new ScrollPane(detailEntries, scrollStyle);
        detailScroll.setScrollingDisabled(true, false);
        detailScroll.setFadeScrollBars(false);
        detailScroll.setForceScroll(false, false);
        detailScroll.setFlickScroll(true);
        detailScroll.setCancelTouchFocus(false);
        detailScroll.setOverscroll(false, true);
        // Uses the same three-row, 35% cap as the entries-only layout.
        float detailScrollHeight = Math.min(visibleMainEntriesCount * rowHeightLocal, Math.min(finalHeight * 0.35f, 3 * rowHeightLocal));
        detailTable.add(detailScroll).growX().height(detailScrollHeight).row();
      }
      if (spec.promptSpec != null) {
        Table promptButtons = createPromptButtons(spec.promptSpec, itemHeight);
        detailTable.add(promptButtons).growX().row();
      }
    }

    mainPanel = panel;

    // Sections are stacked in this order: header, column header, prompt field, top labels, main
    // entries, footer, item list, then the detail area.
    panel.add(headerTable).growX().height(headerHeight).row();
    if (subHeader != null) {
      panel.add(subHeader).growX().height(subHeaderHeight).row();
    }
    if (inputRow != null) {

      // A multiline area receives a fixed 40% of the panel height; single-line fields use their
      // preferred height.
      if (spec.promptSpec.multiline && !spec.promptSpec.password) {
        panel.add(inputRow).growX().height(finalHeight * 0.4f).row();
      } else {
        panel.add(inputRow).growX().row();
      }
    }
    if (topLabelTable != null) {
      if (topLabelHeight != null) {
        panel.add(topLabelTable).growX().height(topLabelHeight).row();
      } else {
        panel.add(topLabelTable).grow().row();
      }
    }
    if (mainEntryTable != null) {
      if (mainEntryHeight != null) {
        panel.add(mainEntryTable).growX().height(mainEntryHeight).row();
      } else {
        panel.add(mainEntryTable).grow().row();
      }
    }

    if (spec.footerText != null && !spec.footerText.isEmpty()) {
      Table footer = createFramedText(spec.footerText, spec.footerStyle);
      panel.add(footer).grow().row();
    }
    // Sub lists open only from item rows, so the stack is added only when items exist.
    if (visibleContentCount > 0) {
      panel.add(listStack).grow().row();
    }
    if (detailTable != null) {
      panel.add(detailTable).growX().row();
    }
    // Stored for fillSubList, which runs after show has returned.
    rowIconWidth = itemHeight;
    rowHeight = rowHeightLocal;

    // Packing first yields the preferred size used below by the fit-to-content case.
    panel.pack();
    float prefWidth = panel.getPrefWidth();
    float prefHeight = panel.getPrefHeight();
    // A panel holding only prompt buttons or only a footer shrinks to its preferred size, kept at
    // no less than 320×180 and no more than the computed maximum. A preferred width of 250 becomes
    // 320.
    boolean onlyPrompt = spec.promptSpec != null && !spec.promptSpec.showField && topLabels.isEmpty() && bottomLabels.isEmpty() && subTitleHeight == 0f
        && visibleMainEntriesCount == 0 && visibleContentCount == 0;
    boolean onlyFooter = spec.footerText != null && !spec.footerText.isEmpty() && topLabels.isEmpty() && bottomLabels.isEmpty() && visibleContentCount == 0
        && visibleMainEntriesCount == 0;
    boolean shouldFitContent = onlyPrompt || onlyFooter;
    final float MIN_FIT_WIDTH = 320f;
    final float MIN_FIT_HEIGHT = 180f;
    float finalPanelWidth = shouldFitContent ? Math.min(finalWidth, Math.max(MIN_FIT_WIDTH, prefWidth)) : finalWidth;
    float finalPanelHeight = shouldFitContent ? Math.min(finalHeight, Math.max(MIN_FIT_HEIGHT, prefHeight)) : finalHeight;
    panel.setSize(finalPanelWidth, finalPanelHeight);
    // Lays the children out at the final size before the slide-in, so the first frames are drawn
    // already laid out.
    panel.invalidateHierarchy();
    panel.validate();

    // The panel starts with its left edge at the stage's right edge and moves to the centered
    // position over 0.18 seconds.
    final float targetX = (availableWidth - finalPanelWidth) * 0.5f;
    final float targetY = (availableHeight - finalPanelHeight) * 0.5f;
    panel.setPosition(availableWidth, targetY);

    AudioManager.playSfx(1);

    panel.addAction(Actions.moveTo(targetX, targetY, 0.18f, Interpolation.smooth));

    mainPanel = panel;

    // Cleared so that the dismiss methods accept calls for this overlay.
    closing = false;

    // The prompt field gets focus so that typing goes to it; otherwise rootGroup takes focus so
    // its capture listener receives Escape and Back.
    if (spec.promptSpec != null && inputField != null) {
      targetStage.setKeyboardFocus(inputField);
    } else {
      targetStage.setKeyboardFocus(rootGroup);
    }

    // Mouse wheel input scrolls the item list even when the item list is not shown.
    targetStage.setScrollFocus(scroll);

    final boolean hasCancel = spec.promptSpec != null && spec.promptSpec.cancelText != null;
    // With onBack set, Escape or Back dismisses downward with it. Otherwise, when a cancel button
    // exists, the key runs onCancel and dismisses. In any other case the key is consumed and
    // nothing happens.
    bindBackKey(targetStage, rootGroup, () -> {
      if (spec.onBack != null) {
        dismissDown(spec.onBack);
        return;
      }
      if (hasCancel) {
        if (spec.promptSpec.onCancel != null) {
          spec.promptSpec.onCancel.run();
        }
        dismissDown(null);
      }
    });
  }

  /**
   * A non-null rootGroup means an overlay is present, including during its closing animation;
   * isOpen reports exactly this.
   */
  private static Group rootGroup;
  private static Texture whiteTexture;
  private static Actor backdrop;
  private static Table mainPanel;
  /**
   * Set by the first dismiss call so that repeated back, close or Enter presses during the
   * animation are ignored.
   */
  private static boolean closing;

  /**
   * Does nothing when no overlay exists or one is already closing. It moves the panel's bottom
   * edge to the stage height, which in scene2d's y-up coordinates places the panel above the
   * visible area.
   */
  public static void dismissDown(Runnable afterClose) {
    if (rootGroup == null || closing) {
      return;
    }
    closing = true;

    AudioManager.playSfx(2);
    // Falls back to the window height when no stage was recorded.
    float screenHeight = stage != null ? stage.getHeight() : Gdx.graphics.getHeight();

    if (mainPanel != null) {
      mainPanel.addAction(Actions.moveTo(mainPanel.getX(), screenHeight, 0.2f, Interpolation.smooth));
    }
    fadeOutAndRun(afterClose);
  }

  /**
   * Same guards as dismissDown, but moves the panel to x = -width so it ends fully off the left
   * edge.
   */
  public static void dismissLeft(Runnable afterClose) {
    if (rootGroup == null || closing) {
      return;
    }
    closing = true;

    AudioManager.playSfx(2);

    if (mainPanel != null) {
      mainPanel.addAction(Actions.moveTo(-mainPanel.getWidth(), mainPanel.getY(), 0.2f, Interpolation.smooth));
    }
    fadeOutAndRun(afterClose);
  }

  /**
   * Clearing actions and detaching rootGroup stops pending animations and the queued close
   * callback, because actors outside the stage no longer act. Fields such as menu and the list
   * tables keep their values until the next show overwrites them.
   */
  public static void reset() {
    if (backdrop != null) {
      backdrop.clearActions();
    }
    if (mainPanel != null) {
      mainPanel.clearActions();
    }
    if (rootGroup != null) {
      rootGroup.remove();
    }
    backButton = null;
    rootGroup = null;
    mainPanel = null;
    backdrop = null;
    inputField = null;
    closing = false;

    // Each disposal sits in its own try, so a failure on one texture still lets the others be
    // freed.
    if (!trackedTextures.isEmpty()) {
      for (Texture texture : trackedTextures) {
        try {
          if (texture != null) {
            texture.dispose();
          }
        } catch (Throwable ignored) {
        }
      }
      trackedTextures.clear();
    }

    // Focus goes back to the stage root so that keys and scrolling stop reaching the detached
    // overlay.
    if (stage != null) {
      stage.setKeyboardFocus(stage.getRoot());
      stage.setScrollFocus(null);
    }
  }

  public static void close() {
    dismissDown(null);
  }

  /**
   * Frees the shared textures and nulls scrollStyle, so the next initStyles rebuilds them. Call it
   * only when no overlay is showing, since an open one draws with these textures.
   */
  public static void disposeTextures() {
    if (whiteTexture != null) {
      whiteTexture.dispose();
      whiteTexture = null;
    }
    if (dimTexture != null) {
      dimTexture.dispose();
      dimTexture = null;
    }
    if (highlightTexture != null) {
      highlightTexture.dispose();
      highlightTexture = null;
    }
    scrollStyle = null;
  }

  /**
   * The inner box carries the row style background with wrapped, centered text. The outer table
   * centers the box and lets it grow horizontally.
   */
  private static Table createFramedText(String text, int rowStyle) {
    float padX = 12f;
    float padY = 10f;
    Table box = new Table();
    applyRowStyle(box, rowStyle, false);
    box.pad(padY, padX, padY, padX);
    Actor content = createTextActor(text != null ? text : "", Align.center, true);
    box.add(content).expand().fill().center();

    Table wrap = new Table();
    wrap.add(box).expand().center().growX();
    return wrap;
  }

  /**
   * Each button gets its own style. The pressed look falls back to the idle patch when no active
   * patch is loaded, and hover looks the same as idle.
   */
  private static TextButton createButton(String label, Runnable onClick) {
    TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
    style.font = Assets.font;
    style.up = new NinePatchDrawable(Assets.button_default_idle);
    style.down = new NinePatchDrawable(Assets.button_default_active != null ? Assets.button_default_active : Assets.button_default_idle);
    style.over = style.up;

    TextButton btn = new TextButton(label != null ? label : "", style);
    btn.pad(6f, 14f, 6f, 14f);
    btn.getLabel().setAlignment(Align.center);
    btn.getLabel().setWrap(false);
    btn.addListener(new ClickListener() {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        if (onClick != null) {
          onClick.run();
        }
      }
    });
    return btn;
  }

  /**
   * When there is no cancel text, an empty cell of the same width takes the cancel slot and a
   * filler cell expands between the two slots, so the confirm button stays at the right. Both
   * buttons run their callback before dismissDown(null). The height is max(0.8 × itemHeight, 38).
   */
  private static Table createPromptButtons(PromptSpec promptSpec, float itemHeight) {
    Table buttons = new Table();
    buttons.pad(8f, 10f, 8f, 10f);
    float h = Math.max(itemHeight * 0.8f, 38f);
    float minW = 100f;
    float gap = 10f;

    if (promptSpec.cancelText != null) {
      buttons.add(createButton(promptSpec.cancelText, () -> {
        if (promptSpec.onCancel != null) {
          promptSpec.onCancel.run();
        }
        dismissDown(null);
      })).left().height(h).minWidth(minW).padRight(gap);
    } else {
      buttons.add().left().height(h).minWidth(minW).padRight(gap);
    }
    buttons.add().expandX().fillX().height(h);
    buttons.add(createButton(promptSpec.confirmText != null ? promptSpec.confirmText : "Ok", () -> {
      if (promptSpec.onConfirm != null) {
        promptSpec.onConfirm.run();
      }
      dismissDown(null);
    })).right().height(h).minWidth(minW);
    return buttons;
  }

  /**
   * Builds a styled row with the title on the left and the field filling the rest, and stores the
   * field in inputField.
   */
  private static Table createPromptField(MenuSpec spec, float itemHeight) {
    float padX = 8f;
    float padY = 6f;

    Table row = new Table();
    applyRowStyle(row, TYPE_NORMAL, false);
    row.pad(padY, padX, padY, padX);

    String title = spec.promptSpec.title != null ? spec.promptSpec.title : "";
    Label titleLabel = new Label(title, new Label.LabelStyle(Assets.font, Color.WHITE));
    titleLabel.setAlignment(Align.left);
    titleLabel.setTouchable(Touchable.disabled);

    TextField.TextFieldStyle fieldStyle = new TextField.TextFieldStyle();
    fieldStyle.font = Assets.font;
    fieldStyle.fontColor = Color.WHITE;
    fieldStyle.background = new NinePatchDrawable(Assets.listItemPatch);

    // Without a loaded cursor drawable, the plain white region from toRegion(null) is used.
    fieldStyle.cursor = Assets.textfieldCursor != null ? Assets.textfieldCursor : new TextureRegionDrawable(toRegion(null));
    fieldStyle.selection = fieldStyle.background;

    // A password prompt always gets a single-line TextField, even when multiline was requested.
    boolean multiline = spec.promptSpec.multiline && !spec.promptSpec.password;
    TextField field = multiline ? new TextArea(spec.promptSpec.inputText != null ? spec.promptSpec.inputText : "", fieldStyle)
        : new TextField(spec.promptSpec.inputText != null ? spec.promptSpec.inputText : "", fieldStyle);
    field.setPasswordMode(spec.promptSpec.password);
    field.setPasswordCharacter('*');
    // A maxLength of zero or less leaves the length unlimited.
    if (spec.promptSpec.maxLength > 0) {
      field.setMaxLength(spec.promptSpec.maxLength);
    }

    // Single-line fields confirm on Enter. Multiline areas need Control plus Enter, so a plain
    // Enter still inserts a newline.
    if (!multiline) {
      field.addListener(new InputListener() {
        @Override
        public boolean keyDown(InputEvent event, int keycode) {
          if ((keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER)) {
            if (spec.promptSpec.onConfirm != null) {
              spec.promptSpec.onConfirm.run();
            }
            dismissDown(null);
            return true;
          }
          return false;
        }
      });
    } else {
      field.addListener(new InputListener() {
        @Override
        public boolean keyDown(InputEvent event, int keycode) {
          boolean ctrl = Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT);
          if (ctrl && (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER)) {
            if (spec.promptSpec.onConfirm != null) {
              spec.promptSpec.onConfirm.run();
            }
            dismissDown(null);
            return true;
          }
          return false;
        }
      });
      if (field instanceof TextArea) {
        ((TextArea) field).setPrefRows(6f);
      }
    }
    // The confirm handlers run onConfirm before dismissDown, while this field is still stored, so
    // callbacks can read it through getInputText.
    inputField = field;
    row.add(titleLabel).left().padRight(6f);
    row.add(field).grow().minHeight(itemHeight * 0.9f);
    row.pack();
    return row;
  }

  /**
   * Returns the current field text, or an empty string when there is no prompt field or the
   * overlay has been reset.
   */
  public static String getInputText() {
    return inputField != null ? inputField.getText() : "";
  }

  /**
   * Wrapped text aligned to the left, styled by the row style code. Touch is disabled, so the row
   * reacts to neither clicks nor presses.
   */
  private static Table createCenteredLabel(String text, int style) {
    float padX = 8f;
    float padY = 8f;
    Table row = new Table();
    applyRowStyle(row, style, false);
    row.setTouchable(Touchable.disabled);
    row.pad(padY, padX, padY, padX);

    Actor actor = createTextActor(text != null ? text : "", Align.left, true);
    row.add(actor).growX().left().top();
    return row;
  }

  /**
   * Like createCenteredLabel, but packed so that the row has its preferred size when the recap
   * pane measures it.
   */
  private static Table createListLabel(String text, int style, float iconSize) {
    float padX = 8f;
    float padY = 8f;
    Table row = new Table();
    applyRowStyle(row, style, false);
    row.setTouchable(Touchable.disabled);
    row.pad(padY, padX, padY, padX);

    Actor actor = createTextActor(text != null ? text : "", Align.left, true);
    row.add(actor).expandX().fillX().left().top();
    row.pack();
    return row;
  }

  /**
   * A highlighted row uses its active patch when pressed and available, otherwise the highlighted
   * patch. Other styles use the active patch only when pressed. Every missing patch, and any
   * exception, ends in the base list patch.
   */
  private static NinePatchDrawable createItemBackground(int rowStyle, boolean active) {
    try {
      if (rowStyle == TYPE_HIGHLIGHTED) {
        if (active && Assets.listItemhighlightedActivePatch != null) {
          return new NinePatchDrawable(Assets.listItemhighlightedActivePatch);
        }
        if (Assets.listItemhighlightedPatch != null) {
          return new NinePatchDrawable(Assets.listItemhighlightedPatch);
        }
      } else {
        if (active && Assets.listItemActivePatch != null) {
          return new NinePatchDrawable(Assets.listItemActivePatch);
        }
      }
    } catch (Throwable ignored) {
    }

    return new NinePatchDrawable(Assets.listItemPatch);
  }

  /**
   * Sets the alpha on every call, so a blocked row toggled between pressed and released states
   * keeps its 0.55 dimming.
   */
  static void applyRowStyle(Table row, int rowStyle, boolean active) {
    row.setBackground(createItemBackground(rowStyle, active));
    if (rowStyle == TYPE_BLOCKED) {
      row.setColor(1f, 1f, 1f, 0.55f);
    } else {
      row.setColor(1f, 1f, 1f, 1f);
    }
  }

  /**
   * Fills the list before showing it, and hides the column header and detail area while it is
   * open. The back button is revealed here only when onClose is null, because with onClose it is
   * already visible.
   */
  private static void showSubList(int group) {
    fillSubList(group);
    if (mainList != null) {
      mainList.setVisible(false);
    }
    if (subListView != null) {
      subListView.setVisible(true);
    }
    if (subHeaderTable != null) {
      subHeaderTable.setVisible(false);
    }
    if (detailTable != null) {
      detailTable.setVisible(false);
    }

    if (backButton != null && menu != null) {

      if (menu.onClose == null) {
        backButton.setVisible(true);
      }
    }

    if (mainPanel != null) {
      mainPanel.invalidateHierarchy();
    }
  }

  /**
   * Reverses showSubList and clears selectedIndex. The back button is hidden again only when
   * onClose is null; with onClose it stays visible and keeps dismissing.
   */
  static void hideSubList() {
    if (mainList != null) {
      mainList.setVisible(true);
    }
    if (subListView != null) {
      subListView.setVisible(false);
    }
    if (subHeaderTable != null) {
      subHeaderTable.setVisible(true);
    }
    if (detailTable != null) {
      detailTable.setVisible(true);
    }
    selectedIndex = -1;

    if (backButton != null && menu != null) {
      if (menu.onClose == null) {
        backButton.setVisible(false);
      }
    }
    if (mainPanel != null) {
      mainPanel.invalidateHierarchy();
    }
  }

  /**
   * In a dismissible menu every sub entry is listed whatever its group; otherwise only entries
   * whose group matches the clicked row's index are listed. Rows use the sizes stored by show.
   */
  private static void fillSubList(int group) {
    if (subListContent == null || menu == null) {
      return;
    }
    selectedIndex = group;
    subListContent.clearChildren();

    if (menu.dismissible) {
      for (ListEntry entry : menu.entries) {
        if (entry.inSubList) {
          Table row = createListRow(entry, rowIconWidth);
          subListContent.add(row).growX().height(rowHeight).row();
        }
      }
    } else {
      for (ListEntry entry : menu.entries) {
        if (entry.inSubList && entry.group == group) {
          Table row = createListRow(entry, rowIconWidth);
          subListContent.add(row).growX().height(rowHeight).row();
        }
      }
    }
    subListContent.invalidateHierarchy();
  }

  /**
   * Uses the same dismissible rule as fillSubList, so the count handleRowClick acts on matches the
   * rows the sub list would show. For sub entries in groups 1, 1 and 2, group 1 counts 2, or 3
   * when the menu is dismissible.
   */
  private static int countEntries(List<ListEntry> entries, int group) {
    if (entries == null) {
      return 0;
    }
    if (menu != null && menu.dismissible) {
      int c = 0;
      for (ListEntry entry : entries) {
        if (entry.inSubList) {
          c++;
        }
      }
      return c;
    } else {
      int c = 0;
      for (ListEntry entry : entries) {
        if (entry.inSubList && entry.group == group) {
          c++;
        }
      }
      return c;
    }
  }

  /**
   * Returns the only matching sub entry, or null when there are none or more than one; a second
   * match returns null at once.
   */
  private static ListEntry findSingleEntry(List<ListEntry> entries, int group) {
    if (entries == null) {
      return null;
    }
    if (menu != null && menu.dismissible) {
      return findSingleSubEntry(entries);
    } else {
      ListEntry match = null;
      for (ListEntry entry : entries) {
        if (entry.inSubList && entry.group == group) {
          if (match != null) {
            return null;
          }
          match = entry;
        }
      }
      return match;
    }
  }

  /**
   * Counts sub entries across all groups; show uses the count to decide on the back button and the
   * entries-only layout.
   */
  private static int countSubEntries(List<ListEntry> entries) {
    if (entries == null) {
      return 0;
    }
    int count = 0;
    for (ListEntry entry : entries) {
      if (entry.inSubList) {
        count++;
      }
    }
    return count;
  }

  private static ListEntry findSingleSubEntry(List<ListEntry> entries) {
    if (entries == null) {
      return null;
    }
    ListEntry match = null;
    for (ListEntry entry : entries) {
      if (entry.inSubList) {
        if (match != null) {
          return null;
        }
        match = entry;
      }
    }
    return match;
  }

  /**
   * Shows the detail area again and hides the sub menu table when present, clearing selectedIndex.
   */
  static void backToMain() {
    selectedIndex = -1;
    if (detailTable != null) {
      detailTable.setVisible(true);
    }
    if (subMenuTable != null) {
      subMenuTable.setVisible(false);
    }
  }

  public static int getSelectedIndex() {
    return selectedIndex;
  }

  /**
   * A centered, unwrapped title on the sub-header patch; show also fixes its cell height.
   */
  private static Table createSubHeader(String text, float height) {
    Table row = new Table();
    row.setBackground(new NinePatchDrawable(Assets.subHeaderPatch));
    row.pad(4f, 8f, 4f, 8f);

    row.add(createTextActor(text == null ? "" : text, Align.center, false)).expandX().fillX().center();
    row.setHeight(height);
    return row;
  }

  /**
   * A main or sub entry row with centered, wrapped text. A click runs onClick and then dismisses
   * when closeOnClick is set. The drag threshold is max(10, iconSize / 4), so 44 gives 11.
   */
  private static Table createListRow(ListEntry entry, float iconSize) {
    float padX = 8f;
    float padY = 8f;
    Table row = new Table();
    applyRowStyle(row, TYPE_NORMAL, false);
    row.setTouchable(Touchable.enabled);
    row.pad(padY, padX, padY, padX);

    Actor labelActor = createTextActor(entry.label != null ? entry.label : "", Align.center, true);
    row.add(labelActor).expandX().fillX().center().minHeight(iconSize);
    float threshold = Math.max(10f, iconSize * 0.25f);
    Runnable action = () -> {
      if (entry.onClick != null) {
        entry.onClick.run();
      }
      if (entry.closeOnClick) {
        dismissDown(null);
      }
    };
    row.addListener(new PressClickListener(action, row, TYPE_NORMAL, threshold));
    row.pack();
    return row;
  }

  /**
   * Fades the backdrop to zero alpha over the same 0.2 seconds as the panel slide, then queues the
   * callback on rootGroup.
   */
  private static void fadeOutAndRun(Runnable afterClose) {
    float duration = 0.2f;

    if (backdrop != null) {
      Color col = backdrop.getColor();
      backdrop.addAction(Actions.color(new Color(col.r, col.g, col.b, 0f), duration, Interpolation.smooth));
    }

    if (rootGroup != null) {
      // The callback waits until the fade has finished. reset runs in finally, so the overlay is
      // removed and its tracked textures are freed even when afterClose throws. When afterClose
      // shows another overlay, show has reset this one already, and the new one stays.
      final Group closingGroup = rootGroup;
      rootGroup.addAction(Actions.sequence(Actions.delay(duration), Actions.run(() -> {
        try {
          if (afterClose != null) {
            afterClose.run();
          }
        } finally {
          if (rootGroup == closingGroup) {
            reset();
          }
        }
      })));
    }
  }

  /**
   * Created lazily and shared by the backdrop, fallback cursors and empty icon regions. The pixmap
   * is disposed once its pixels have been uploaded to the texture.
   */
  private static void ensureWhiteTexture() {
    if (whiteTexture != null) {
      return;
    }
    Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
    pixmap.setColor(Color.WHITE);
    pixmap.fill();
    whiteTexture = new Texture(pixmap);
    pixmap.dispose();
  }

  /**
   * A null texture yields a region of the shared white texture instead of null, so callers always
   * get something drawable.
   */
  static TextureRegion toRegion(Texture texture) {
    if (texture != null) {
      return new TextureRegion(texture);
    }
    ensureWhiteTexture();
    return new TextureRegion(whiteTexture);
  }

  /**
   * Uses the same image for the up and down states. The image is fitted inside a cell padded by 6.
   */
  private static ImageButton createIconButton(TextureRegion region) {
    ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
    style.imageUp = new TextureRegionDrawable(region);
    style.imageDown = style.imageUp;
    ImageButton button = new ImageButton(style);
    button.getImage().setScaling(Scaling.fit);
    button.getImageCell().pad(6f);
    return button;
  }

  /**
   * Keeps the low 24 bits and maps zero to white. 0xFF112233 becomes 0x112233, and 0 becomes
   * 0xFFFFFF.
   */
  private static int toOpaqueColor(int raw) {
    int rgb = raw & 0xFFFFFF;
    return rgb == 0 ? 0xFFFFFF : rgb;
  }

  /**
   * Renders a player-style figure once into a texture and tracks that texture so reset frees it.
   * It returns null for looks accepted by isMobLook, when all part values are zero, when rendering
   * gives no texture, or after logging any exception.
   */
  private static Image createCreatureIcon(CreatureIconSpec spec) {
    if (spec == null) {
      return null;
    }
    try {

      // Look types accepted by LayoutUtils.isMobLook get no creature icon.
      if (LayoutUtils.isMobLook(spec.lookType)) {
        return null;
      }

      // A spec whose four part values are all zero produces no icon.
      boolean hasAny = spec.hair != 0 || spec.skin != 0 || spec.body != 0 || spec.misc != 0;
      if (!hasAny) {

        return null;
      }
      int hairRgb = toOpaqueColor(spec.hairColor);
      int skinRgb = toOpaqueColor(spec.skinColor);
      int bodyOneRgb = toOpaqueColor(spec.bodyColorOne);
      int bodyTwoRgb = toOpaqueColor(spec.bodyColorTwo);
      int miscRgb = toOpaqueColor(spec.miscColor);

      // Falls back to null settings when no menu is recorded.
      PlayerIconActor actor = new PlayerIconActor(menu != null ? menu.settings : null);
      actor.setAppearance(spec.subOutfitFlag, spec.lookType, spec.hair, spec.skin, spec.body, spec.misc, hairRgb, skinRgb, bodyOneRgb, bodyTwoRgb, miscRgb);

      Texture tex = actor.renderToTexture();
      if (tex == null) {

        return null;
      }

      trackTexture(tex);
      TextureRegion region = new TextureRegion(tex);
      Image img = new Image(new TextureRegionDrawable(region));
      img.setScaling(Scaling.none);
      img.setTouchable(Touchable.disabled);
      return img;
    } catch (Throwable t) {
      com.badlogic.gdx.Gdx.app.error("GameMenuOverlay", "Falha ao renderizar CreatureIconSpec", t);
      return null;
    }
  }

  /**
   * A static icon wins. Otherwise the first pass builds an animated image by type and id, and the
   * second pass builds a still image from frame 0 when the first pass found nothing or threw. The
   * second pass has no creature case, so a creature lookup that throws ends with no icon.
   */
  private static Image resolveIcon(Integer iconType, Integer iconId, TextureRegion staticIcon) {
    if (staticIcon != null) {
      return new Image(new TextureRegionDrawable(staticIcon));
    }
    if (iconType == null || iconId == null) {
      return null;
    }

    try {

      switch (iconType) {
      case ICON_TILE:

        TileFrames tile = Assets.tileLoader != null ? Assets.tileLoader.getTile(iconId) : null;
        if (tile != null) {
          // The method reference supplies frames by elapsed time, and frame 0 is drawn until the
          // first act.
          return new AnimatedRegionImage(tile::getRegion, tile.getRegion(0f));
        }
        break;
      case ICON_ITEM:
        LitAnimation item = Assets.itemLoader != null ? Assets.itemLoader.getItem(iconId) : null;
        if (item != null) {
          return new AnimatedRegionImage(item::getFrame, item.getFrame(0f));
        }
        break;
      case ICON_CREATURE:

        if (Assets.mobLoader == null || iconId == null) {
          return null;
        }
        Mob mob = Assets.mobLoader.getMob(iconId);
        if (mob == null) {

          return null;
        }
        // Creature icons stay still, showing the first frame firstFrame can find.
        TextureRegion frame = firstFrame(mob);
        if (frame == null) {

          return null;
        }
        return new Image(new TextureRegionDrawable(frame));
      case ICON_ICON:
        TintedAnimation tinted = Assets.iconLoader != null ? Assets.iconLoader.getIcon(iconId) : null;
        if (tinted != null) {
          return new AnimatedRegionImage(tinted::getFrame, tinted.getFrame(0f));
        }
        break;
      case ICON_EFFECT:

        FrameAnimation effect = Assets.effectLoader != null ? Assets.effectLoader.getEffect(iconId) : null;
        if (effect == null) {
          // When the full id finds no effect, the low byte is tried instead: 0x1234 retries as
          // 0x34.
          int lowByteId = (iconId & 0xFF);
          effect = Assets.effectLoader != null ? Assets.effectLoader.getEffect(lowByteId) : null;
        }
        if (effect != null) {

          return new AnimatedRegionImage(effect::getFrame, effect.getFrame(0f));
        }
        break;
      default:

        break;
      }
    } catch (Exception e) {
      com.badlogic.gdx.Gdx.app.error("GameMenuOverlay", "resolveIcon animado falhou para type=" + iconType + " id=" + iconId, e);
    }

    try {
      TextureRegion region = null;
      switch (iconType) {
      case ICON_TILE:

        TileFrames tile = Assets.tileLoader != null ? Assets.tileLoader.getTile(iconId) : null;
        region = tile != null ? tile.getRegion(0f) : null;
        break;
      case ICON_ITEM:

        LitAnimation item = Assets.itemLoader != null ? Assets.itemLoader.getItem(iconId) : null;
        region = item != null ? item.getFrame(0f) : null;
        break;
      case ICON_ICON:

        TintedAnimation tinted = Assets.iconLoader != null ? Assets.iconLoader.getIcon(iconId) : null;
        region = tinted != null ? tinted.getFrame(0f) : null;
        break;
      case ICON_EFFECT:
        FrameAnimation effect = Assets.effectLoader != null ? Assets.effectLoader.getEffect(iconId) : null;
        if (effect == null) {
          int lowByteId = (iconId & 0xFF);
          effect = Assets.effectLoader != null ? Assets.effectLoader.getEffect(lowByteId) : null;
        }
        region = effect != null ? effect.getFrame(0f) : null;
        break;
      }
      return region != null ? new Image(new TextureRegionDrawable(region)) : null;
    } catch (Exception e) {
      com.badlogic.gdx.Gdx.app.error("GameMenuOverlay", "resolveIcon fallback falhou para type=" + iconType + " id=" + iconId, e);
      return null;
    }
  }

  private static TextureRegion firstFrame(Mob mob) {
    // Frame kinds tried in order until one yields a region.
    int[] preferred = new int[] { Mob.IDLE, Mob.FRONT, Mob.BACK, Mob.LEFT, Mob.RIGHT, Mob.MOVE_FRONT, Mob.MOVE_BACK, Mob.MOVE_LEFT, Mob.MOVE_RIGHT,
        Mob.ATTACK_FRONT, Mob.ATTACK_BACK, Mob.ATTACK_LEFT, Mob.ATTACK_RIGHT };
    // Returns the first non-null frame at time 0.
    for (int action : preferred) {
      TextureRegion region = mob.getFrame(action, 0f);
      if (region != null) {
        return region;
      }
    }

    return mob.getFrame(Mob.IDLE, 0f);
  }

  /**
   * Header cells never wrap, and a null label counts as empty.
   */
  private static Actor createActor(String text, int align) {
    return createTextActor(text == null ? "" : text, align, false);
  }

  /**
   * The icon comes from the creature spec if present, otherwise from resolveIcon. The icon cell is
   * at least the layout's cell size, and the row's minimum height grows to fit it. The text wraps
   * and takes the remaining width.
   */
  private static Table createMenuRow(MenuItemSpec item, float iconSize) {
    float padX = 8f;
    float padY = 8f;
    Table row = new Table();
    applyRowStyle(row, item.rowStyle, false);
    row.setTouchable(Touchable.enabled);
    row.pad(padY, padX, padY, padX);

    Image icon = item.creatureIcon != null ? createCreatureIcon(item.creatureIcon) : resolveIcon(item.iconType, item.iconId, item.icon);
    boolean hasIcon = icon != null;
    float iconCellSize = resolveIconSize(iconSize);
    float minHeight = hasIcon ? Math.max(iconSize, iconCellSize) : iconSize;
    if (hasIcon) {
      addIconCell(row, icon, iconCellSize);
    }
    row.add(createTextActor(item.text != null ? item.text : "", Align.left, true)).expandX().fillX().left().minHeight(minHeight).padRight(8f);
    // Clicks go through handleRowClick, which applies the blocked and sub-entry rules.
    row.addListener(new PressClickListener(() -> handleRowClick(item), row, item.rowStyle, Math.max(10f, iconSize * 0.25f)));
    row.pack();
    return row;
  }

  // Blocked rows ignore clicks; rows with linked sub entries run the single entry or open the sub list.
  private static void handleRowClick(MenuItemSpec item) {
    // Blocked rows still show pressed feedback from PressClickListener, but nothing runs.
    if (item.rowStyle == TYPE_BLOCKED) {
      return;
    }
    // The item's index is the group key. With no linked entries the row's own onClick runs, and it
    // closes only when onClick exists and closeOnClick is set. One entry runs directly without
    // opening a list, and two or more open the sub list.
    int count = countEntries(menu != null ? menu.entries : null, item.index);
    if (count <= 0) {
      if (item.onClick != null) {
        item.onClick.run();
        if (item.closeOnClick) {
          dismissDown(null);
        }
      }
      return;
    }
    if (count == 1) {
      ListEntry entry = findSingleEntry(menu.entries, item.index);
      selectedIndex = item.index;
      if (entry != null && entry.onClick != null) {
        entry.onClick.run();
      }
      if (entry != null && entry.closeOnClick) {
        dismissDown(null);
      }
      return;
    }
    showSubList(item.index);
  }

  /**
   * The icon cell is never smaller than the row height or the cell size LayoutUtils reports for
   * the settings.
   */
  private static float resolveIconSize(float iconSize) {
    return Math.max(iconSize, LayoutUtils.getCellSize(menu != null ? menu.settings : null));
  }

  /**
   * The icon keeps its native size, centered in a fixed square, and the cell is anchored to the
   * top left so that tall wrapped text does not move it.
   */
  private static void addIconCell(Table row, Image icon, float size) {
    icon.setScaling(Scaling.none);
    icon.setTouchable(Touchable.disabled);
    Container<Image> container = new Container<>(icon);
    container.size(size, size);
    container.align(Align.center);
    row.add(container).size(size, size).padRight(10f).top().left();
  }

  /**
   * Columns follow the header's left, center and right layout so their cells line up with it. Only
   * the left text wraps. The columns table ignores touches, so presses land on the row's listener.
   */
  private static Table createMultiColumnRow(MenuItemSpec item, float iconSize, boolean hasCenter, boolean hasRight) {
    float padX = 8f;
    float padY = 8f;
    Table row = new Table();
    applyRowStyle(row, item.rowStyle, false);
    row.setTouchable(Touchable.enabled);
    row.pad(padY, padX, padY, padX);

    Image icon = item.creatureIcon != null ? createCreatureIcon(item.creatureIcon) : resolveIcon(item.iconType, item.iconId, item.icon);
    boolean hasIcon = icon != null;
    float iconCellSize = resolveIconSize(iconSize);
    float minHeight = hasIcon ? Math.max(iconSize, iconCellSize) : iconSize;
    if (hasIcon) {
      addIconCell(row, icon, iconCellSize);
    }

    Table columns = new Table();
    columns.setTouchable(Touchable.disabled);
    Actor left = createTextActor(item.text != null ? item.text : "", Align.left, true);
    Actor center = hasCenter ? createTextActor(item.middleText != null ? item.middleText : "", Align.center, false) : null;
    Actor right = hasRight ? createTextActor(item.rightText != null ? item.rightText : "", Align.right, false) : null;
    if (hasCenter && hasRight) {
      columns.add(left).left().expandX().fillX();
      columns.add(center).center().expandX().fillX();
      columns.add(right).right().expandX().fillX();
    } else if (!hasCenter && hasRight) {
      columns.add(left).left().expandX().fillX();
      columns.add(right).right().expandX().fillX();
    } else if (hasCenter && !hasRight) {
      columns.add(left).left().expandX().fillX();
      columns.add(center).center().expandX().fillX();
    } else {
      columns.add(left).left().expandX().fillX();
    }
    row.add(columns).expand().fill().minHeight(minHeight);
    row.addListener(new PressClickListener(() -> handleRowClick(item), row, item.rowStyle, Math.max(10f, iconSize * 0.25f)));
    row.pack();
    return row;
  }

  /**
   * Column header texts. hasCenter and hasRight treat null and empty the same way, and build
   * relies on them.
   */
  public static final class HeaderLabels {
    final String left;
    final String center;
    final String right;

    HeaderLabels(String left, String center, String right) {
      this.left = left;
      this.center = center;
      this.right = right;
    }

    boolean hasCenter() {
      return center != null && !center.isEmpty();
    }

    boolean hasRight() {
      return right != null && !right.isEmpty();
    }
  }

  /**
   * Mutable appearance values passed to PlayerIconActor. Color ints are normalized by
   * toOpaqueColor, so zero means white.
   */
  public static final class CreatureIconSpec {
    public int subOutfitFlag;
    public int lookType;
    public int hair;
    public int skin;
    public int body;
    public int misc;

    public int hairColor;
    public int skinColor;
    public int bodyColorOne;
    public int bodyColorTwo;
    public int miscColor;

    public CreatureIconSpec(int subOutfitFlag, int lookType, int hair, int skin, int body, int misc, int hairColor, int skinColor, int bodyColorOne,
        int bodyColorTwo, int miscColor) {
      this.subOutfitFlag = subOutfitFlag;
      this.lookType = lookType;
      this.hair = hair;
      this.skin = skin;
      this.body = body;
      this.misc = misc;
      this.hairColor = hairColor;
      this.skinColor = skinColor;
      this.bodyColorOne = bodyColorOne;
      this.bodyColorTwo = bodyColorTwo;
      this.miscColor = miscColor;
    }
  }

  /**
   * inSubList decides whether an entry appears in the sub list or in the panel's main entry list.
   * For sub entries, group ties the entry to the item row whose index matches.
   */
  public static final class ListEntry {
    final int group;
    final String label;
    final Runnable onClick;
    final boolean closeOnClick;
    final boolean inSubList;

    ListEntry(int group, String label, boolean inSubList, Runnable onClick, boolean closeOnClick) {
      this.group = group;
      this.label = label;
      this.inSubList = inSubList;
      this.onClick = onClick;
      this.closeOnClick = closeOnClick;
    }
  }

  /**
   * A label's text together with a row style code used for its background and alpha.
   */
  public static final class TextItem {
    final String text;
    final int style;

    TextItem(String text, int style) {
      this.text = text;
      this.style = style;
    }

  }

  /**
   * An empty confirm text becomes "Ok". An empty cancel text becomes null, which means no cancel
   * button and no Escape cancel. The shortest constructor makes a single-line prompt without
   * cancel, and showField defaults to true.
   */
  public static final class PromptSpec {
    final String title;
    final int inputKind;
    final int maxLength;
    final boolean password;
    final boolean multiline;
    final String inputText;
    final Runnable onConfirm;
    final String confirmText;
    final String cancelText;
    final Runnable onCancel;
    final boolean showField;

    PromptSpec(String title, int inputKind, int maxLength, boolean password, boolean multiline, String inputText, Runnable onConfirm, String confirmText,
        String cancelText, Runnable onCancel) {
      this(title, inputKind, maxLength, password, multiline, inputText, onConfirm, confirmText, cancelText, onCancel, true);
    }

    PromptSpec(String title, int inputKind, int maxLength, boolean password, boolean multiline, String inputText, Runnable onConfirm, String confirmText,
        String cancelText, Runnable onCancel, boolean showField) {
      this.title = title;
      this.inputKind = inputKind;
      this.maxLength = maxLength;
      this.password = password;
      this.multiline = multiline;
      this.inputText = inputText;
      this.onConfirm = onConfirm;
      this.confirmText = confirmText != null && !confirmText.isEmpty() ? confirmText : "Ok";
      this.cancelText = cancelText != null && !cancelText.isEmpty() ? cancelText : null;
      this.onCancel = onCancel;
      this.showField = showField;
    }

    PromptSpec(String title, int inputKind,
        int maxLength, boolean password, String inputText, Runnable onConfirm) {
      this(title, inputKind, maxLength, password, false, inputText, onConfirm, "Ok", null, null);
    }
  }

  /**
   * index is the group key that links sub entries to the row. Each constructor sets only one of
   * the icon sources, static region, type and id, or creature spec, and leaves the others null.
   */
  public static final class MenuItemSpec {
    final int index;
    final int rowStyle;
    final String text;
    final String middleText;
    final String rightText;
    final Runnable onClick;
    final boolean closeOnClick;

    final TextureRegion icon;

    final Integer iconType;
    final Integer iconId;

    final CreatureIconSpec creatureIcon;

    MenuItemSpec(int index, int rowStyle, String text, Runnable onClick, TextureRegion icon, boolean closeOnClick) {
      this.index = index;
      this.rowStyle = rowStyle;
      this.text = text;
      this.middleText = null;
      this.rightText = null;
      this.onClick = onClick;
      this.closeOnClick = closeOnClick;
      this.icon = icon;
      this.iconType = null;
      this.iconId = null;
      this.creatureIcon = null;
    }

    MenuItemSpec(int index, int rowStyle, String text, Runnable onClick, int iconType, int iconId, boolean closeOnClick) {
      this.index = index;
      this.rowStyle = rowStyle;
      this.text = text;
      this.middleText = null;
      this.rightText = null;
      this.onClick = onClick;
      this.closeOnClick = closeOnClick;
      this.icon = null;
      this.iconType = iconType;
      this.iconId = iconId;
      this.creatureIcon = null;
    }

    MenuItemSpec(int index, int rowStyle, String text, Runnable onClick, CreatureIconSpec creatureIcon, boolean closeOnClick) {
      this.index = index;
      this.rowStyle = rowStyle;
      this.text = text;
      this.middleText = null;
      this.rightText = null;
      this.onClick = onClick;
      this.closeOnClick = closeOnClick;
      this.icon = null;
      this.iconType = null;
      this.iconId = null;
      this.creatureIcon = creatureIcon;
    }

    MenuItemSpec(int index, int rowStyle, String text, String middleText, String rightText, Runnable onClick, TextureRegion icon, boolean closeOnClick) {
      this.index = index;
      this.rowStyle = rowStyle;
      this.text = text;
      this.middleText = middleText;
      this.rightText = rightText;
      this.onClick = onClick;
      this.closeOnClick = closeOnClick;
      this.icon = icon;
      this.iconType = null;
      this.iconId = null;
      this.creatureIcon = null;
    }

    MenuItemSpec(int index, int rowStyle, String text, String middleText, String rightText, Runnable onClick, int iconType, int iconId,
        boolean closeOnClick) {
      this.index = index;
      this.rowStyle = rowStyle;
      this.text = text;
      this.middleText = middleText;
      this.rightText = rightText;
      this.onClick = onClick;
      this.closeOnClick = closeOnClick;
      this.icon = null;
      this.iconType = iconType;
      this.iconId = iconId;
      this.creatureIcon = null;
    }

    MenuItemSpec(int index, int rowStyle, String text, String middleText, String rightText, Runnable onClick, CreatureIconSpec creatureIcon,
        boolean closeOnClick) {
      this.index = index;
      this.rowStyle = rowStyle;
      this.text = text;
      this.middleText = middleText;
      this.rightText = rightText;
      this.onClick = onClick;
      this.closeOnClick = closeOnClick;
      this.icon = null;
      this.iconType = null;
      this.iconId = null;
      this.creatureIcon = creatureIcon;
    }

  }

  /**
   * True from show until reset, including during the closing animation.
   */
  public static boolean isOpen() {
    return rootGroup != null;
  }

  /**
   * The capture listener sees Escape and Back before the focused child, such as a text field, and
   * consumes them even when onBack is null. show makes a new rootGroup each time, so each overlay
   * holds one such listener.
   */
  public static void bindBackKey(Stage targetStage, Actor target, Runnable onBack) {
    if (targetStage == null || target == null) {
      return;
    }
    // Moves keyboard focus to target, unless an actor inside it, such as a prompt's field, holds it.
    Actor focus = targetStage.getKeyboardFocus();
    if (focus == null || !focus.isDescendantOf(target)) {
      targetStage.setKeyboardFocus(target);
    }
    target.addCaptureListener(new InputListener() {
      @Override
      public boolean keyDown(InputEvent event, int keycode) {
        if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
          if (onBack != null) {
            onBack.run();
          }
          return true;
        }
        return false;
      }
    });
  }

  /**
   * Runs only while scrollStyle is null. It builds a 30% black track and a 50% white knob, each at
   * least 10 wide, and only vertical scroll parts are styled.
   */
  private static void initStyles() {
    if (scrollStyle != null) {
      return;
    }
    Pixmap dim = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
    dim.setColor(0, 0, 0, 0.30f);
    dim.fill();
    dimTexture = new Texture(dim);
    dim.dispose();

    Pixmap hl = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
    hl.setColor(1, 1, 1, 0.5f);
    hl.fill();
    highlightTexture = new Texture(hl);
    hl.dispose();

    scrollStyle = new ScrollPane.ScrollPaneStyle();
    scrollStyle.vScroll = new TextureRegionDrawable(new TextureRegion(dimTexture));
    scrollStyle.vScrollKnob = new TextureRegionDrawable(new TextureRegion(highlightTexture));
    scrollStyle.vScroll.setMinWidth(10f);
    scrollStyle.vScrollKnob.setMinWidth(10f);
  }

  /**
   * The lists are the builder's own objects, so rows added to the builder after build also appear
   * in this spec.
   */
  public static final class MenuSpec {
    final GameSettings settings;
    final String title;
    final HeaderLabels headerLabels;
    final boolean hasCenter;
    final boolean hasRight;
    final String subtitle;
    final List<ListEntry> entries;
    final List<MenuItemSpec> items;
    final float widthOverride;
    final float heightOverride;
    final boolean dimBackdrop;
    final Runnable onClose;
    final boolean dismissible;
    final PromptSpec promptSpec;
    final List<TextItem> topLabels;
    final List<TextItem> bottomLabels;
    final String footerText;
    final int footerStyle;
    final boolean hasCloseButton;
    final Runnable onBack;

    MenuSpec(GameSettings settings, String title, HeaderLabels labels, boolean hasCenter, boolean hasRight, String subtitle, List<ListEntry> entries,
        List<MenuItemSpec> items, float widthOverride, float heightOverride, boolean dimBackdrop, Runnable onClose, boolean dismissible,
        PromptSpec promptSpec, List<TextItem> topLabels, List<TextItem> bottomLabels, String footerText, int footerStyle, boolean hasCloseButton,
        Runnable onBack) {
      this.settings = settings;
      this.title = title;
      this.headerLabels = labels;
      this.hasCenter = hasCenter;
      this.hasRight = hasRight;
      this.subtitle = subtitle;
      this.entries = entries;
      this.items = items;
      this.widthOverride = widthOverride;
      this.heightOverride = heightOverride;
      this.dimBackdrop = dimBackdrop;
      this.onClose = onClose;
      this.dismissible = dismissible;
      this.promptSpec = promptSpec;
      this.topLabels = topLabels;
      this.bottomLabels = bottomLabels;
      this.footerText = footerText;
      this.footerStyle = footerStyle;
      this.hasCloseButton = hasCloseButton;
      this.onBack = onBack;
    }
  }

  /**
   * Defaults: the title "Menu", a dimmed backdrop, a close button, and no dismissible sub list.
   * addRow variants close the overlay after their click, while addRowKeepOpen variants leave it
   * open.
   */
  public static final class MenuBuilder {
    private final GameSettings settings;
    private String title = "Menu";
    private HeaderLabels headerLabels;

    private boolean dismissible = false;

    private final List<MenuItemSpec> items = new ArrayList<>();
    private final List<ListEntry> entries = new ArrayList<>();
    private String subtitle;
    private Float widthOverride;
    private Float heightOverride;

    private boolean dimBackdrop = true;
    private Runnable onClose;

    private final List<TextItem> bottomLabels = new ArrayList<>();

    private PromptSpec promptSpec;

    private final List<TextItem> topLabels = new ArrayList<>();

    private String footerText;
    private int footerStyle = TYPE_NORMAL;

    private boolean hasCloseButton = true;
    private Runnable onBack;

    public MenuBuilder setDismissible(boolean dismissible) {
      this.dismissible = dismissible;
      return this;
    }

    public MenuBuilder addBottomLabel(String text, int style) {
      this.bottomLabels.add(new TextItem(text, style));
      return this;
    }

    MenuBuilder(GameSettings settings) {
      this.settings = settings;
    }

    public MenuBuilder setTitle(String title) {
      this.title = title;
      return this;
    }

    public MenuBuilder addTopLabel(String text, int style) {
      this.topLabels.add(new TextItem(text, style));
      return this;
    }

    public MenuBuilder setOnBack(Runnable onBack) {
      this.onBack = onBack;
      return this;
    }

    public MenuBuilder setHasCloseButton(boolean hasCloseButton) {
      this.hasCloseButton = hasCloseButton;
      return this;
    }

    /**
     * Only turns off the close button.
     */
    public MenuBuilder useDefaults() {
      return setHasCloseButton(false);
    }

    public MenuBuilder setFooterText(String text) {
      this.footerText = text;
      this.footerStyle = TYPE_NORMAL;
      return this;
    }

    public MenuBuilder setStyledFooterText(String text, int rowStyle) {
      this.footerText = text;
      this.footerStyle = rowStyle;
      return this;
    }

    /**
     * Creates a buttons-only prompt: the field is hidden, and the empty texts fall back to "Ok"
     * and no cancel button.
     */
    public MenuBuilder setPrompt(String confirmText, String cancelText, Runnable onConfirm, Runnable onCancel) {
      this.promptSpec = new PromptSpec("", 0, 0, false, false, "", onConfirm, confirmText, cancelText, onCancel, false);
      return this;
    }

    public MenuBuilder setHeaderLabels(String left, String center, String right) {
      this.headerLabels = new HeaderLabels(left, center, right);
      return this;
    }

    public MenuBuilder addRow(int index, int rowStyle, String text, String middleText, String rightText, TextureRegion icon, Runnable onClick) {
      items.add(new MenuItemSpec(index, rowStyle, text, middleText, rightText, onClick, icon, true));
      return this;
    }

    public MenuBuilder addRowKeepOpen(int index, int rowStyle, String text, String middleText, String rightText, TextureRegion icon, Runnable onClick) {
      items.add(new MenuItemSpec(index, rowStyle, text, middleText, rightText, onClick, icon, false));
      return this;
    }

    public MenuBuilder addRow(int index, int rowStyle, String text, Runnable onClick) {

      items.add(new MenuItemSpec(index, rowStyle, text, onClick, (TextureRegion) null, true));
      return this;
    }

    public MenuBuilder addRow(int index, int rowStyle, String text, TextureRegion icon, Runnable onClick) {
      items.add(new MenuItemSpec(index, rowStyle, text, onClick, icon, true));
      return this;
    }

    public MenuBuilder addRow(int index, int rowStyle, String text, int iconType, int iconId, Runnable onClick) {
      items.add(new MenuItemSpec(index, rowStyle, text, onClick, iconType, iconId, true));
      return this;
    }

    public MenuBuilder addRowKeepOpen(int index, int rowStyle, String text, Runnable onClick) {
      items.add(new MenuItemSpec(index, rowStyle, text, onClick, (TextureRegion) null, false));
      return this;
    }

    public MenuBuilder addRowKeepOpen(int index, int rowStyle, String text, int iconType, int iconId, Runnable onClick) {
      items.add(new MenuItemSpec(index, rowStyle, text, onClick, iconType, iconId, false));
      return this;
    }

    public MenuBuilder addRow(int index, int rowStyle, String text, String middleText, String rightText, Runnable onClick) {
      items.add(new MenuItemSpec(index, rowStyle, text, middleText, rightText, onClick, (TextureRegion) null, true));
      return this;
    }

    public MenuBuilder addRow(int index, int rowStyle, String text, String middleText, String rightText, int iconType, int iconId, Runnable onClick) {
      items.add(new MenuItemSpec(index, rowStyle, text, middleText, rightText, onClick, iconType, iconId, true));
      return this;
    }

    public MenuBuilder addRowKeepOpen(int index, int rowStyle, String text, String middleText, String rightText, Runnable onClick) {
      items.add(new MenuItemSpec(index, rowStyle, text, middleText, rightText, onClick, (TextureRegion) null, false));
      return this;
    }

    public MenuBuilder addRowKeepOpen(int index, int rowStyle, String text, String middleText, String rightText, int iconType, int iconId,
        Runnable onClick) {
      items.add(new MenuItemSpec(index, rowStyle, text, middleText, rightText, onClick, iconType, iconId, false));
      return this;
    }

    public MenuBuilder addRow(int index, int rowStyle, String text, CreatureIconSpec creatureIcon, Runnable onClick) {
      items.add(new MenuItemSpec(index, rowStyle, text, onClick, creatureIcon, true));
      return this;
    }

    public MenuBuilder addRowKeepOpen(int index, int rowStyle, String text, CreatureIconSpec creatureIcon, Runnable onClick) {
      items.add(new MenuItemSpec(index, rowStyle, text, onClick, creatureIcon, false));
      return this;
    }

    public MenuBuilder addRow(int index, int rowStyle, String text, String middleText, String rightText, CreatureIconSpec creatureIcon, Runnable onClick) {
      items.add(new MenuItemSpec(index, rowStyle, text, middleText, rightText, onClick, creatureIcon, true));
      return this;
    }

    public MenuBuilder addRowKeepOpen(int index, int rowStyle, String text, String middleText, String rightText, CreatureIconSpec creatureIcon,
        Runnable onClick) {
      items.add(new MenuItemSpec(index, rowStyle, text, middleText, rightText, onClick, creatureIcon, false));
      return this;
    }

    public MenuBuilder addMainEntry(int group, String label, Runnable onClick) {
      entries.add(new ListEntry(group, label, false, onClick, true));
      return this;
    }

    public MenuBuilder addMainEntryKeepOpen(int group, String label, Runnable onClick) {
      entries.add(new ListEntry(group, label, false, onClick, false));
      return this;
    }

    public MenuBuilder addSubEntry(int group, String label, Runnable onClick) {
      entries.add(new ListEntry(group, label, true, onClick, true));
      return this;
    }

    public MenuBuilder addSubEntryKeepOpen(int group, String label, Runnable onClick) {
      entries.add(new ListEntry(group, label, true, onClick, false));
      return this;
    }

    public MenuBuilder setSubtitle(String subtitle) {
      this.subtitle = subtitle;
      return this;
    }

    public MenuBuilder setOnClose(Runnable onClose) {
      this.onClose = onClose;
      return this;
    }

    public MenuBuilder setPromptInput(String title, int kind, int maxLength,
        boolean password, boolean multiline, String initialText, Runnable onConfirm) {
      this.promptSpec = new PromptSpec(title, kind, maxLength, password, multiline, initialText, onConfirm, "Ok", null, null);
      return this;
    }

    public MenuBuilder setPromptInput(String title, int kind, int maxLength,
        boolean password, boolean multiline, String initialText, Runnable onConfirm, String confirmText, String cancelText, Runnable onCancel) {
      this.promptSpec = new PromptSpec(title, kind, maxLength, password, multiline, initialText, onConfirm, confirmText, cancelText, onCancel);
      return this;
    }

    // Fluent names used by the game screens for the setters above.
    public MenuBuilder title(String title) { return setTitle(title); }
    public MenuBuilder message(String text, int style) { return addBottomLabel(text, style); }
    public MenuBuilder text(String text, int style) { return addBottomLabel(text, style); }
    public MenuBuilder item(int index, int rowStyle, String text, int iconType, int iconId, Runnable onClick) { return addRow(index, rowStyle, text, iconType, iconId, onClick); }
    public MenuBuilder footerItem(int index, int rowStyle, String text, int iconType, int iconId, Runnable onClick) { return addRowKeepOpen(index, rowStyle, text, iconType, iconId, onClick); }
    /**
     * modal(true) makes the menu non-dismissible, which restricts each sub list to the clicked
     * row's group.
     */
    public MenuBuilder modal(boolean modal) { return setDismissible(!modal); }
    public MenuBuilder buttons(String confirmText, String cancelText, Runnable onConfirm, Runnable onCancel) { return setPrompt(confirmText, cancelText, onConfirm, onCancel); }
    public MenuBuilder button(String confirmText, String cancelText, Runnable onConfirm, Runnable onCancel) { return setPrompt(confirmText, cancelText, onConfirm, onCancel); }
    public MenuBuilder divider() { return this; }
    public MenuBuilder actions() { return this; }

    /**
     * settings must be non-null. The row height defaults to max(1.5 × pixelSize, 44), so a pixel
     * size of 32 gives 48 and 20 gives 44. A width of 0 lets show size the panel. Whenever any row
     * has middle or right text, empty header labels are created so that show takes the
     * multi-column path.
     */
    public MenuSpec build() {
      float pixelSize = settings.getPixelSize();
      float width = widthOverride != null ? widthOverride : 0f;
      float height = heightOverride != null ? heightOverride : Math.max(1.5f * pixelSize, 44f);

      boolean hasCenter = false;
      boolean hasRight = false;
      for (MenuItemSpec item : items) {
        if (item.middleText != null && !item.middleText.isEmpty()) {
          hasCenter = true;
        }
        if (item.rightText != null && !item.rightText.isEmpty()) {
          hasRight = true;
        }
        // The scan stops early once both extra columns have been found.
        if (hasCenter && hasRight) {
          break;
        }
      }

      boolean hasCenterFinal = (headerLabels != null && headerLabels.hasCenter()) || hasCenter;
      boolean hasRightFinal = (headerLabels != null && headerLabels.hasRight()) || hasRight;

      HeaderLabels labelsFinal = headerLabels;
      if (labelsFinal == null && (hasCenterFinal || hasRightFinal)) {
        labelsFinal = new HeaderLabels("", "", "");
      }

      return new MenuSpec(settings, title, labelsFinal, hasCenterFinal, hasRightFinal, subtitle, entries, items, width, height, dimBackdrop, onClose,
          dismissible, promptSpec, topLabels, bottomLabels, footerText, footerStyle, hasCloseButton, onBack);
    }
  }

  /**
   * Shows the pressed background on touch down. Once the pointer moves more than the threshold
   * from the down point, measured in stage coordinates that stay fixed while the pane scrolls the
   * row, the row reverts and the click is suppressed. With a threshold of 11, a 12-pixel drag
   * cancels the click.
   */
  static class PressClickListener extends ClickListener {
    private final Runnable action;
    private final Table row;
    private final int rowStyle;
    private final float dragThreshold;
    private float downX;
    private float downY;
    private boolean dragged;

    PressClickListener(Runnable action, Table row, int rowStyle, float dragThreshold) {
      this.action = action;
      this.row = row;
      this.rowStyle = rowStyle;
      this.dragThreshold = dragThreshold;
    }

    @Override
    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
      dragged = false;
      downX = event.getStageX();
      downY = event.getStageY();
      applyRowStyle(row, rowStyle, true);
      // The superclass returns true for a valid press, so later drag and up events reach this
      // listener.
      return super.touchDown(event, x, y, pointer, button);
    }

    @Override
    public void touchDragged(InputEvent event, float x, float y, int pointer) {
      float dx = Math.abs(event.getStageX() - downX);
      float dy = Math.abs(event.getStageY() - downY);
      if (!dragged && (dx > dragThreshold || dy > dragThreshold)) {
        dragged = true;
        applyRowStyle(row, rowStyle, false);
      }
      super.touchDragged(event, x, y, pointer);
    }

    @Override
    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
      // Restores the normal background on every release, whether or not the press became a click.
      applyRowStyle(row, rowStyle, false);
      super.touchUp(event, x, y, pointer, button);
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
      if (dragged) {
        return;
      }
      if (action != null) {
        action.run();
      }
    }
  }

  /**
   * Adds each frame's delta to the elapsed time and asks the provider for the frame at that time.
   * The drawable's region is swapped only when the provider returns a different non-null object. A
   * null initial frame falls back to the white region.
   */
  static class AnimatedRegionImage extends Image {
    private final RegionProvider provider;
    private final TextureRegionDrawable drawable;
    private TextureRegion currentRegion;
    private float elapsed = 0f;

    AnimatedRegionImage(RegionProvider provider, TextureRegion initial) {
      this.provider = provider;
      TextureRegion first = initial != null ? initial : new TextureRegion(toRegion(null));
      this.drawable = new TextureRegionDrawable(first);
      setDrawable(this.drawable);
      setScaling(Scaling.none);
      setTouchable(Touchable.disabled);
      currentRegion = first;
    }

    @Override
    public void act(float delta) {
      super.act(delta);
      if (provider == null) {
        return;
      }
      elapsed += delta;
      TextureRegion frame = provider.get(elapsed);
      if (frame != null && frame != currentRegion) {
        drawable.setRegion(frame);
        currentRegion = frame;
      }
    }
  }

  /**
   * Maps seconds since the image was created to a frame. Method references such as tile::getRegion
   * satisfy it.
   */
  interface RegionProvider {
    TextureRegion get(float time);
  }
}

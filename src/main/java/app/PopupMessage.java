package app;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.run;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

/**
 * Shows one transient message at a time. All state is static, so there is a single popup per class
 * across every stage.
 */
public class PopupMessage {

    private static Group overlay; // stage overlay root
    /**
     * Null when nothing is shown. Only showPopup sets it, and it is cleared when a popup finishes
     * or is replaced.
     */
    public static Actor currentPopup;

    // transition duration for fading in and out
    public static final float FADE_DURATION = 0.35f;

    /**
     * Seconds the popup stays fully shown between fades, so one popup lives 0.35 + 3.0 + 0.35 =
     * 3.7 seconds.
     */
    public static final float VISIBLE_TIME = 3.0f;

    /**
     * Keeps one overlay group per class. Moving to a different stage drops the old overlay
     * together with anything still in it.
     */
    private static void attachOverlay(Stage stage) {
        if (overlay == null || overlay.getStage() != stage) {
            if (overlay != null) {
                overlay.remove();
            }
            overlay = new Group();
            overlay.setName("PopupMessageOverlay");
            // The group stays at the origin, so popup positions are stage coordinates and no
            // transform is needed.
            overlay.setTransform(false);
            // Disabled touch makes the overlay and its popups ignore input, so they never block
            // clicks on actors below.
            overlay.setTouchable(Touchable.disabled);
            stage.addActor(overlay);
        }
        // keep overlay above any other actors created after
        overlay.toFront();
        // The explicit index places the overlay last among the root's children, which draw last.
        overlay.setZIndex(stage.getRoot().getChildren().size - 1);
    }


    /**
     * The message must not be null, since layoutText parses it without a check. A call made while
     * a popup is shown does not stack; the old popup fades out first.
     */
    public static void showPopup(Stage stage, String message) {
        // If a popup from another stage is still present, remove it before continuing
        if (currentPopup != null && currentPopup.getStage() != stage) {
            // getStage() is also null once the popup has been removed, so a detached popup is
            // dropped here too.
            currentPopup.remove();
            currentPopup = null;
        }

        // Clearing actions stops both the old timer and its keep-on-top loop. A further call
        // during this fade clears and restarts it, so only the latest message is shown afterwards.
        if (currentPopup != null) {
            // fade out the shown popup, then show the new message
            currentPopup.clearActions();
            String finalMessage = message;
            Stage finalStage = stage;
            currentPopup.addAction(sequence(
                    fadeOut(FADE_DURATION),
                    run(() -> {
                        currentPopup.remove();
                        currentPopup = null;
                        // Re-enters with currentPopup null, so this call goes on to build the new
                        // popup.
                        showPopup(finalStage, finalMessage);
                    })
            ));
            return;
        }

        // ensure overlay is attached correctly for this stage
        attachOverlay(stage);

        // max width allowed for text inside the popup (30% of viewport)
        float maxTextWidth = stage.getViewport().getWorldWidth() * 0.3f;

        // pick the font from the text with icon placeholders stripped
        String plainText = stripIconCodes(message);
        // The font is chosen from the text without placeholders, so the icon code characters do
        // not affect the choice.
        Label.LabelStyle style = new Label.LabelStyle(Assets.fontFor(plainText), Color.WHITE);
        // Rows wrap at 30% of the world width; for example, a width of 1280 gives 384 units.
        Table textTable = layoutText(message, style, maxTextWidth);
        // Packing gives the text table its preferred size before it is placed in the backdrop.
        textTable.pack();
        textTable.align(Align.center);


        // create popup background table with the nine-patch backdrop and add text
        final Table popupBg = new Table();

        NinePatchDrawable backdrop = new NinePatchDrawable();
        backdrop.setPatch(Assets.grid_backdrop_smallbox);
        popupBg.setBackground(backdrop);

        popupBg.defaults().center();
        popupBg.setClip(true); // ensure clipping is enabled
        // The padding is applied both to the table and to the cell, so the text sits 4 units from
        // the backdrop edge on every side.
        float padding = 2f;
        popupBg.pad(padding);
        popupBg.add(textTable).pad(padding).center().row();
        // This must run before positioning, because the placement below uses the packed width and
        // height.
        popupBg.pack();

        // centered horizontally with a 64 unit left offset, at 40% of the free height
        float sw = stage.getViewport().getWorldWidth();
        float sh = stage.getViewport().getWorldHeight();
        // Example: a 1280 x 720 world and a 200 x 80 popup give x = 640 - 64 - 100 = 476.
        float popupX = (sw / 2f) - 64f - popupBg.getWidth() / 2f;
        // With y pointing up, 0.4 of the spare height puts the box below centre; the example above
        // gives y = (720 - 80) * 0.4 = 256.
        float popupY = (sh - popupBg.getHeight()) * 0.4f;
        popupBg.setPosition(popupX, popupY);

        // Starts transparent so the first frame does not flash the full popup before fadeIn runs.
        popupBg.getColor().a = 0f;
        // Add to overlay and ensure overlay is on top
        overlay.addActor(popupBg);
        overlay.toFront();
        popupBg.toFront();
        // Same last-index rule as the overlay, applied within the overlay's own children.
        popupBg.setZIndex(overlay.getChildren().size - 1);
        currentPopup = popupBg;

        // animation: fade in, wait, fade out, then remove; meanwhile keep the popup on top
        popupBg.addAction(parallel(
                sequence(
                        fadeIn(FADE_DURATION),
                        delay(VISIBLE_TIME),
                        fadeOut(FADE_DURATION),
                        run(() -> {
                            popupBg.remove();
                            // Clears the shared field only if it still points here, so a newer
                            // popup is not forgotten.
                            if (currentPopup == popupBg) {
                                currentPopup = null;
                            }
                        })
                ),
                Actions.forever(run(() -> {
                    // Runs every frame while the popup acts, so actors added to the stage later
                    // never cover it. The parallel never ends by itself; the removal at the end of
                    // the sequence stops it.
                    if (overlay != null && overlay.getStage() != null) {
                        overlay.toFront();
                        overlay.setZIndex(overlay.getStage().getRoot().getChildren().size - 1);
                    }
                    if (popupBg.getParent() != null) {
                        popupBg.toFront();
                        popupBg.setZIndex(popupBg.getParent().getChildren().size - 1);
                    }
                }))
        ));
    }

    /**
     * A parsed piece of a message: text, an icon or a line break
     **/
    static class PopupSegment {
        /**
         * TEXT carries text and ICON carries iconIndex; the unused field is null or -1.
         */
        enum SegmentType {TEXT, ICON, NEWLINE}

        final SegmentType type;
        final String text;
        final int iconIndex;

        PopupSegment(SegmentType type, String text, int iconIndex) {
            this.type = type;
            this.text = text;
            this.iconIndex = iconIndex;
        }

        static PopupSegment textSegment(String t) {
            return new PopupSegment(SegmentType.TEXT, t, -1);
        }

        static PopupSegment iconSegment(int idx) {
            return new PopupSegment(SegmentType.ICON, null, idx);
        }

        static PopupSegment newlineSegment() {
            return new PopupSegment(SegmentType.NEWLINE, null, -1);
        }
    }

    // splits a message into text, icon and newline segments
    private static List<PopupSegment> parseSegments(String message) {
        // A placeholder is three chars: iconPrefix, iconMarker, then a key of iconCodes. An
        // incomplete or unknown one stays as plain text. Empty input gives an empty list.
        List<PopupSegment> out = new ArrayList<>();
        StringBuilder textBuffer = new StringBuilder();

        int i = 0;
        while (i < message.length()) {
            char c = message.charAt(i);
            // First check for newline - it takes priority over icon placeholders
            if (c == '\n') {
                // Every newline commits a row, so consecutive newlines produce rows with no
                // content.
                if (textBuffer.length() > 0) {
                    out.add(PopupSegment.textSegment(textBuffer.toString()));
                    textBuffer.setLength(0);
                }
                // add an explicit newline marker so layout can force a row break
                out.add(PopupSegment.newlineSegment());
                i += 1;
                continue;
            }

            // pattern: iconPrefix + iconMarker + iconCode
            if (i + 2 < message.length()
                    && message.charAt(i) == iconPrefix
                    && message.charAt(i + 1) == iconMarker
                    && iconCodes.containsKey(message.charAt(i + 2))) {

                // flush any pending text
                if (textBuffer.length() > 0) {
                    out.add(PopupSegment.textSegment(textBuffer.toString()));
                    textBuffer.setLength(0);
                }

                char code = message.charAt(i + 2);
                // The index is 0 to 23; layoutText uses it to index Assets.iconRegions.
                int idx = iconCodes.get(code);
                out.add(PopupSegment.iconSegment(idx));
                i += 3; // consumed 3 chars
                continue;
            }
            // default: regular char
            textBuffer.append(c);
            i++;
        }

        // Pending text after the last newline or icon becomes the final segment.
        if (textBuffer.length() > 0) out.add(PopupSegment.textSegment(textBuffer.toString()));
        return out;
    }


    // helper to attach a row to the output table and mark the row ended
    private static void addRow(Table out, Table row) {
        out.add(row).center().row();
    }

    /**
     * Builds one inner table per visual row. A row breaks only when it already has content, so a
     * single item wider than the limit is still placed.
     */
    private static Table layoutText(String message, Label.LabelStyle baseStyle, float maxTextWidthLimit) {
        Table out = new Table();
        out.top().center();
        out.defaults().center();

        float maxTextWidth = maxTextWidthLimit;
        // Icons are square and as tall as a text line.
        float iconPx = baseStyle.font.getLineHeight();
        GlyphLayout gl = new GlyphLayout();

        // start the first row
        Table currentRow = new Table().center();
        currentRow.defaults().center();
        float currentWidth = 0f;

        java.util.List<PopupSegment> segs = parseSegments(message);

        for (PopupSegment seg : segs) {
            // explicit newline: commit current row and start a new one
            if (seg.type == PopupSegment.SegmentType.NEWLINE) {
                // Empty rows are committed too, a line high, so blank lines are kept.
                if (!currentRow.hasChildren()) currentRow.add().height(iconPx);
                addRow(out, currentRow);
                // start a fresh row (reset width)
                currentRow = new Table().center();
                currentRow.defaults().center();
                currentWidth = 0f;
                // nothing else to do for newline
                continue;
            }

            if (seg.type == PopupSegment.SegmentType.ICON) {
                // treat icon like a word of iconPx width
                float wordWidth = iconPx;
                if (currentWidth > 0f && currentWidth + wordWidth > maxTextWidth) {
                    addRow(out, currentRow);
                    currentRow = new Table().center();
                    currentRow.defaults().center();
                    currentWidth = 0f;
                }

                // Assets.iconRegions must hold at least 24 entries, because the largest index in
                // iconCodes is 23.
                TextureRegion iconReg = Assets.iconRegions[seg.iconIndex];
                // use nearest filtering so scaled icons stay sharp
                if (iconReg != null && iconReg.getTexture() != null) {
                    // This changes the filter and wrap of the shared texture, which affects every
                    // other drawing of it.
                    iconReg.getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                  iconReg.getTexture().setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
                }
                Image icon = new Image(new TextureRegionDrawable(iconReg));
                icon.setScaling(Scaling.fit);
                currentRow.add(icon).size(iconPx).padLeft(2).padRight(2).center();
                // The 4 matches the padLeft and padRight of 2 each.
                currentWidth += wordWidth + 4f; // include spacing to avoid tight wrap
                continue;
            }


            // TEXT segment: split into words (preserve spaces by splitting on whitespace lookarounds)
            String text = seg.text;
            // Splitting both before and after each whitespace char keeps spaces as separate
            // tokens: "ab  cd" gives "ab", " ", " ", "cd". Spaces count toward width and can begin
            // a wrapped row.
            String[] tokens = text.split("(?<=\\s)|(?=\\s)");
            for (String token : tokens) {
                if (token.isEmpty()) continue;
                gl.setText(baseStyle.font, token);
                float tokenW = gl.width;
                // if token wider than maxTextWidth, break it by chars such that each chunk fits
                if (tokenW > maxTextWidth) {
                    // flush current row if not empty
                    if (currentRow.getChildren().size > 0) {
                        addRow(out, currentRow);
                        currentRow = new Table().center();
                        currentRow.defaults().center();
                        currentWidth = 0f;
                    }
                    // break token into smaller pieces that fit into column
                    // add chars until width exceeds limit, break there
                    StringBuilder chunk = new StringBuilder();
                    // Grows the chunk one char at a time. When it exceeds the limit, the chars
                    // before the last one become a full row and the last char starts the next
                    // chunk.
                    for (int i = 0; i < token.length(); i++) {
                        chunk.append(token.charAt(i));
                        gl.setText(baseStyle.font, chunk);
                        if (gl.width > maxTextWidth) {
                            // the chunk exceeds the wrap width: move its last character to the next chunk
                            if(chunk.length()>1) {
                                char lastChar = chunk.charAt(chunk.length()-1);
                                chunk.setLength(chunk.length() - 1);
                                // create label for the chunk that fits
                                Label l = new Label(chunk.toString(), baseStyle);
                                l.setWrap(false);
                                l.setAlignment(Align.center);
                                currentRow.add(l).center();
                                addRow(out, currentRow);
                                currentRow = new Table().center();
                                currentRow.defaults().center();
                                currentWidth = 0f;
                                chunk.setLength(0);
                                chunk.append(lastChar);
                            }else {
                                // standard break
                                Label l = new Label(chunk.toString(), baseStyle);
                                l.setWrap(false);
                                l.setAlignment(Align.center);
                                currentRow.add(l).center();
                                addRow(out, currentRow);
                                currentRow = new Table().center();
                                currentRow.defaults().center();
                                currentWidth = 0f;
                                chunk.setLength(0);
                            }
                        }
                    }
                    // append leftover chunk
                    if(chunk.length()>0){
                        Label l = new Label(chunk.toString(), baseStyle);
                        l.setWrap(false);
                        l.setAlignment(Align.center);
                        currentRow.add(l).center();
                        // set measured width for leftover
                        gl.setText(baseStyle.font, chunk);
                        // The leftover stays in the open row with its real width, so later tokens
                        // can join it.
                        currentWidth = gl.width;
                    }
                } else {
                    // token fits inside a line -- if it doesn't fit in currentRow, commit and start a new row
                    if (currentWidth > 0 && currentWidth + tokenW > maxTextWidth) {
                        addRow(out, currentRow);
                        currentRow = new Table().center();
                        currentRow.defaults().center();
                        currentWidth = 0f;
                    }
                    Label l = new Label(token, baseStyle);
                    l.setWrap(false);
                    l.setAlignment(Align.center);
                    currentRow.add(l).center();
                    currentWidth += tokenW;
                }
            }
        }

        // final row
        if (currentRow.getChildren().size > 0) {
            addRow(out, currentRow);
        }

        return out;
    }

    // strips the icon placeholders so the font can be chosen from the plain text
    private static String stripIconCodes(String msg) {
        // Null or empty input gives an empty string.
        if (msg == null || msg.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(msg.length());
        int i = 0;
        while (i < msg.length()) {
            // Uses the same match rule as parseSegments; the two must change together.
            if (i + 2 < msg.length()
                    && msg.charAt(i) == iconPrefix
                    && msg.charAt(i + 1) == iconMarker
                    && iconCodes.containsKey(msg.charAt(i + 2))) {
                // skip the 3 chars of the placeholder
                i += 3;
                continue;
            }
            sb.append(msg.charAt(i));
            i++;
        }
        return sb.toString();
    }

    // chars signaling that an icon goes here as opposed to text
    private static final char iconPrefix = '\u00ee';
    private static final char iconMarker = '\u0080';
    // maps the placeholder code to an index in the icon region array
    private static final Map<Character, Integer> iconCodes = new HashMap<>();
    static {
        // Codes run consecutively and map to indices 0 to 23 in order.
        iconCodes.put('\u0081', 0);
        iconCodes.put('\u0082', 1);
        iconCodes.put('\u0083', 2);
        iconCodes.put('\u0084', 3);
        iconCodes.put('\u0085', 4);
        iconCodes.put('\u0086', 5);
        iconCodes.put('\u0087', 6);
        iconCodes.put('\u0088', 7);
        iconCodes.put('\u0089', 8);
        iconCodes.put('\u008A', 9);
        iconCodes.put('\u008B', 10);
        iconCodes.put('\u008C', 11);
        iconCodes.put('\u008D', 12);
        iconCodes.put('\u008E', 13);
        iconCodes.put('\u008F', 14);
        iconCodes.put('\u0090', 15);
        iconCodes.put('\u0091', 16);
        iconCodes.put('\u0092', 17);
        iconCodes.put('\u0093', 18);
        iconCodes.put('\u0094', 19);
        iconCodes.put('\u0095', 20);
        iconCodes.put('\u0096', 21);
        iconCodes.put('\u0097', 22);
        iconCodes.put('\u0098', 23);
    }
}

/*
 * Draws the in-game HUD overlays: progress bars over two action buttons and a stack of countdown
 * mini-bars under an anchor button. Each button effect reads its button through a shared index
 * into actionButtons2 and, when it finishes, re-enables that button and clears the matching
 * buttonEffects slot. TimedMiniBar instances live in barsByName, in the order kept by barNames.
 * layoutMiniBars reads that order and stacks the bars inside barGroup. Every rectangle is the one
 * shared texture, stretched and tinted with the batch color. A mini-bar counts itself down in act
 * and calls removeBar with its own key once it runs out.
 */
package jtme.game.screens;

import app.Assets;
import app.Avatar;
import app.SlotItem;
import app.TilePos;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GameUI {
    final Avatar player;

    /**
     * Button slots are addressed by index 0 or 1, the same index used in buttonEffects and passed
     * to the effect actors.
     */
    final ImageButton[] actionButtons2 = new ImageButton[2];
    final Texture texture;
    /**
     * Holds the running effect actor for each button slot; LoadingActor and DecreaseActor set
     * their slot back to null when they finish.
     */
    final Actor[] buttonEffects = new Actor[2];
    final private Map<TilePos, Integer> indexByKey;
    final private Map<Integer, SlotItem> slotItems;

    private Group barGroup;
    /**
     * Maps a bar's key to its actor; layoutMiniBars skips any name in barNames that has no entry
     * here.
     */
    private final HashMap<String, TimedMiniBar> barsByName = new HashMap<>();
    /**
     * Holds the stacking order: index 0 is drawn at the top of the stack and the last index at the
     * bottom.
     */
    private final ArrayList<String> barNames = new ArrayList<>();

    /**
     * Reference point for the mini-bar stack; while it is null, layoutMiniBars does nothing.
     */
    ImageButton anchorButton;

    /**
     * Sizes and positions barGroup and every listed bar. It must run again after bars are added or
     * removed, or after the anchor button moves, because positions are computed once here and not
     * tracked.
     */
    private void layoutMiniBars() {
        // Nothing can be placed until both the group and the anchor exist, so the call is a no-op
        // before setup.
        if (barGroup == null || anchorButton == null) return;
        // With no bars, the group is hidden and shrunk to zero so it neither draws nor takes
        // space.
        if (barNames.isEmpty()) {
            barGroup.setVisible(false);
            barGroup.setSize(0f, 0f);
            return;
        }
        barGroup.setVisible(true);

        // Nếu bất kỳ bar nào có icon => cả nhóm dịch phải 1 ô để thẳng hàng
        boolean anyIcon = false;
        // One bar with an icon is enough to reserve the icon column for every row, so all bar
        // fills start at the same x.
        for (int i = 0; i < barNames.size(); i++) {
            TimedMiniBar b = barsByName.get(barNames.get(i));
            if (b != null && b.hasIcon()) { anyIcon = true; break; }
        }

        final float iconSize = 20f;
        final float iconGap  = 1f;

        // Độ dày 1 dòng bar: nếu có icon thì cho cao bằng icon, còn không thì 10
        final float rowH = anyIcon ? Math.max(10f, iconSize) : 10f;
        final float spacing = 1f;

        // Bar width follows the player's value but is never below 8.
        float barW = Math.max(8f, player.getBarWidth());
        float w = barW + (anyIcon ? (iconSize + iconGap) : 0f);
        // Example: 3 bars with an icon give h = 3*20 + 2*1 = 62, and w = barW + 21.
        float h = barNames.size() * rowH + (barNames.size() - 1) * spacing;

        float px = anchorButton.getX();
        // The stack's top edge sits 50 below the anchor's y, so the group grows downward as bars
        // are added.
        float py = anchorButton.getY() - 50f - h;

        // The position is rounded to whole pixels to keep the 1-pixel lines sharp.
        barGroup.setPosition(Math.round(px), Math.round(py));
        barGroup.setSize(w, h);

        for (int i = 0; i < barNames.size(); i++) {
            String name = barNames.get(i);
            TimedMiniBar b = barsByName.get(name);
            if (b != null) {
                // Nếu nhóm có icon thì bar phải dịch ngay cho thẳng hàng
                b.setIconLayout(anyIcon, iconSize, iconGap);
                b.setSize(w, rowH);
                // Rows are counted from the bottom. With 3 icon rows, i=0 lands at y=42, i=1 at 21
                // and i=2 at 0, so the first name appears on top.
                b.setPosition(0f, (barNames.size() - 1 - i) * (rowH + spacing));
            }
        }

        // Đặt nhóm bar nổi trên anchorButton
        try { barGroup.setZIndex(anchorButton.getZIndex() + 2); } catch (Exception ignored) { }
    }
        /**
         * Picks icon number which from Assets.othersIcon and falls back to no icon when the array
         * is missing or which is out of range; the bar itself is built by showBar.
         */
        public void showFloatingText(String text, float x, float y, Color color,int which) {
    	showBar(text, x, y, color, (Assets.othersIcon != null && which >= 0 && which < Assets.othersIcon.length) ? Assets.othersIcon[which] : null);
    }        	
 

    
    enum ChatChannel {
		LOCAL,
		PRIVATE,
		GUILD
	}

    /**
     * A bar that fills from empty to full over duration seconds along the bottom of a button; it
     * ends by removing itself and re-enabling its button.
     */
    class LoadingActor extends Actor {
        final int index;
        final float duration;
        float elapsed = 0f;
        final com.badlogic.gdx.graphics.Color fillColor;
        final Color borderColor = new Color(0.5f, 0.5f, 0.5f, 1f); 
        final float padding = 2f;
        float barHeight;
        
        public LoadingActor(int index, com.badlogic.gdx.graphics.Color color, float duration) {
            this.index = index;
            this.fillColor = color;
            this.duration = duration;
            // The button at index must already exist and be sized, since the bar's size is taken
            // from it here and not updated later.
            ImageButton btn = actionButtons2[index];
            float btnWidth = btn.getWidth();
            float btnHeight = btn.getHeight();
            // The height is 8% of the button, capped at 6: a 50-high button gives 4, a 100-high
            // one gives 6.
            barHeight = Math.min(6f, btnHeight * 0.08f);
            this.setSize(btnWidth - padding * 2, barHeight);
            this.setPosition(padding, padding);
        }

        @Override
        public void act(float delta) {
            super.act(delta);
            // delta is the frame time in seconds, so elapsed and duration share that unit.
            elapsed += delta;
            // Clamping elapsed to duration keeps the fill at exactly full on the last frame, and
            // the button is re-enabled in the same step.
            if (elapsed >= duration) {
                elapsed = duration;
                this.remove();
                actionButtons2[index].setDisabled(false);
                buttonEffects[index] = null;
            }
        }

        @Override
        public void draw(com.badlogic.gdx.graphics.g2d.Batch batch, float parentAlpha) {
            float x = this.getX();
            float y = this.getY();
            float w = this.getWidth();
            float h = this.getHeight();
            float borderW = 1f;
            
            batch.setColor(Color.BLACK);
            batch.draw(texture, x - borderW, y - borderW, w + borderW * 2,borderW);
            batch.draw(texture, x - borderW, y + h, w + borderW * 2,borderW);
            batch.draw(texture, x - borderW, y, borderW,h);
            batch.draw(texture, x + w, y, borderW, h);
            
            batch.setColor(borderColor.r, borderColor.g, borderColor.b, borderColor.a * parentAlpha);
            batch.draw(texture, x, y, w, h);
            
            // Example: w=46, elapsed 0.5 of duration 2 fills 11.5 pixels from the left.
            float currentWidth = w * (elapsed / duration);
            
            batch.setColor(fillColor.r, fillColor.g, fillColor.b, parentAlpha);
            batch.draw(texture, x, y, currentWidth, h);

            batch.setColor(Color.WHITE);
        }
    }

    /**
     * Same layout and finish behaviour as LoadingActor, but it starts full and drains to empty
     * over duration.
     */
    class DecreaseActor extends Actor {
        final int index;
        final float duration;
        float elapsed = 0f;
        final Color fillColor;
        final Color borderColor = new Color(0.5f, 0.5f, 0.5f, 1f);
        final float padding = 2f;
        float barHeight;

        public DecreaseActor(int index, com.badlogic.gdx.graphics.Color color, float duration) {
            this.index = index;
            this.fillColor = color;
            this.duration = duration;
            ImageButton btn = actionButtons2[index];
            float btnWidth = btn.getWidth();
            float btnHeight = btn.getHeight();
            barHeight = Math.min(6f, btnHeight * 0.08f);
            this.setSize(btnWidth - padding * 2f, barHeight);
            this.setPosition(padding, padding);
        }

        @Override
        public void act(float delta) {
            super.act(delta);
            elapsed += delta;
            if (elapsed >= duration) {
                elapsed = duration;
                this.remove();
                actionButtons2[index].setDisabled(false);
                buttonEffects[index] = null;
            }
        }

        @Override
        public void draw(com.badlogic.gdx.graphics.g2d.Batch batch, float parentAlpha) {
            float x = this.getX();
            float y = this.getY();
            float w = this.getWidth();
            float h = this.getHeight();
            float borderW = 1f;
            batch.setColor(Color.BLACK);
            batch.draw(texture, x - borderW, y - borderW, w + borderW * 2f,borderW);
            batch.draw(texture, x - borderW, y + h, w + borderW * 2f,borderW);
            batch.draw(texture, x - borderW, y, borderW,h);
            batch.draw(texture, x + w, y, borderW, h);
            batch.setColor(borderColor.r, borderColor.g, borderColor.b, borderColor.a * parentAlpha);
            batch.draw(texture, x, y, w, h);
            // The fill is the remaining fraction: at elapsed 0.5 of 2 it still covers 75% of w.
            float currentWidth = w * (1f - (elapsed / duration));
            batch.setColor(fillColor.r, fillColor.g, fillColor.b, parentAlpha);
            batch.draw(texture, x, y, currentWidth, h);
            batch.setColor(Color.WHITE);
        }
    }
    
    /**
     * A static bar showing a fixed fraction on a button. It has no act override, so it neither
     * ends nor re-enables the button by itself.
     */
    class FixedDecreaseActor extends Actor {
        final Color fillColor;
        final Color borderColor = new Color(0.5f, 0.5f, 0.5f, 1f);
        final float padding = 2f;
        float barHeight;
        /**
         * The fill width is w * fraction with no clamping, so the caller is expected to pass a
         * value from 0 to 1.
         */
        final float fraction;

        public FixedDecreaseActor(int index, Color color, float fraction) {
            this.fillColor = color;
            this.fraction = fraction;
            ImageButton btn = actionButtons2[index];
            float btnWidth = btn.getWidth();
            float btnHeight = btn.getHeight();
            barHeight = Math.min(6f, btnHeight * 0.08f);
            this.setSize(btnWidth - padding * 2f, barHeight);
            this.setPosition(padding, padding);
        }
        
        @Override
        public void draw(com.badlogic.gdx.graphics.g2d.Batch batch, float parentAlpha) {
            float x = this.getX();
            float y = this.getY();
            float w = this.getWidth();
            float h = this.getHeight();
            float borderW = 1f;
            batch.setColor(Color.BLACK);
            batch.draw(texture, x - borderW, y - borderW, w + borderW * 2f,borderW);
            batch.draw(texture, x - borderW, y + h, w + borderW * 2f,borderW);
            batch.draw(texture, x - borderW, y, borderW,h);
            batch.draw(texture, x + w, y, borderW, h);
            batch.setColor(borderColor.r, borderColor.g, borderColor.b, borderColor.a * parentAlpha);
            batch.draw(texture, x, y, w, h);
            float currentWidth = w * fraction;
            batch.setColor(fillColor.r, fillColor.g, fillColor.b, parentAlpha);
            batch.draw(texture, x, y, currentWidth, h);
            batch.setColor(Color.WHITE);
        }
    }

    private Image glowImage;

    private Image frameImage2;

    private Image bottomFrame;

    private Image cornerImage;

    private Image anchorImage2;

    /**
     * A countdown bar whose value drops by one per second of frame time. When the value reaches
     * zero it calls removeBar with its key; it is laid out by layoutMiniBars.
     */
    static final class TimedMiniBar extends Actor {
        private final String barKey;
        private final GameUI gameUi;

        /**
         * maxValue and value are set by reset; the fill ratio is value / maxValue.
         */
        private float maxValue = 1f;
        private float value = 1f;

        private final Color fillColor = new Color(1f, 1f, 1f, 1f);
        private final Color shadowColor = new Color(0f, 0f, 0f, 0.55f);
        private final Color highlightColor = new Color(1f, 1f, 1f, 0.25f);

        /**
         * Set on expiry so removeBar is called only once, even if the actor is still acted on
         * later frames.
         */
        private boolean expired = false;

        private TextureRegion iconRegion = null;
        private boolean offsetEnabled = false;
        private float iconSize = 0f;
        private float iconGap = 0f;

        boolean hasIcon() { return iconRegion != null; }

        /**
         * Called from layoutMiniBars. enabled shifts the bar right by iconSize + gap even when
         * this bar has no icon, which keeps the row aligned with bars that do.
         */
        void setIconLayout(boolean enabled, float iconSize, float gap) {
            this.offsetEnabled = enabled;
            this.iconSize = iconSize;
            this.iconGap = gap;
        }

        TimedMiniBar(String barKey, GameUI gameUi) {
            this.barKey = barKey;
            this.gameUi = gameUi;
            setTouchable(Touchable.disabled);
        }

        /**
         * Re-arms a bar for reuse. A null fillColor keeps the previous color, and a null icon
         * removes the icon.
         */
        void reset(float maxValue, float value, Color fillColor, TextureRegion iconRegion) {
            // The lower bound keeps maxValue positive so value / maxValue in draw never divides by
            // zero. Example: reset(5, 8, ...) gives maxValue 5 and value 5, and reset(5, -1, ...)
            // gives value 0.001.
            this.maxValue = Math.max(0.001f, maxValue);
            this.value = Math.min(Math.max(0.001f, value), this.maxValue);
            if (fillColor != null) this.fillColor.set(fillColor);
            this.iconRegion = iconRegion;
            this.expired = false;
        }

        @Override
        public void act(float delta) {
            super.act(delta);
            // Once expired, the countdown stops, so value is never decremented further.
            if (expired) return;
            value -= delta;
            if (value <= 0f) {
                expired = true;
                // Removal is left to GameUI using barKey, which has to match the key this bar is
                // stored under in barsByName.
                gameUi.removeBar(barKey);
            }
        }

        @Override
        public void draw(Batch batch, float parentAlpha) {
            // Safety: nếu texture chưa init xong thì không vẽ gì
            if (gameUi.texture == null) return;

            float x = getX();
            float y = getY();
            float w = getWidth();
            float h = getHeight();

            // The ratio is clamped to 0..1, so a value that went below zero on the final frame
            // draws as empty, not as a negative width.
            float ratio = Math.max(0f, Math.min(1f, value / maxValue));

            com.badlogic.gdx.graphics.Color old = batch.getColor();

            // The offset comes from setIconLayout, not from this bar's own icon, so a bar without
            // an icon still leaves the column empty.
            float left = offsetEnabled ? (iconSize + iconGap) : 0f;

            // The icon is drawn at the actor's left edge and centred vertically in the row.
            if (iconRegion != null) {
                float iconY = y + (h - iconSize) / 2f;
                batch.setColor(1f, 1f, 1f, 1f * parentAlpha);
                batch.draw(iconRegion, x, iconY, iconSize, iconSize);
            }

            float barX = x + left;
            float barW = Math.max(1f, w - left);

            // The bar is always 10 high and centred in the row: in a 20-high row, barY = y + 5.
            float barH = 10f;
            float barY = y + (h - barH) / 2f;

            batch.setColor(shadowColor.r, shadowColor.g, shadowColor.b, shadowColor.a * parentAlpha);
            batch.draw(gameUi.texture, barX, barY, barW, barH);

            batch.setColor(highlightColor.r, highlightColor.g, highlightColor.b, highlightColor.a * parentAlpha);
            batch.draw(gameUi.texture, barX, barY, barW, 1f);
            batch.draw(gameUi.texture, barX, barY + barH - 1f, barW, 1f);

            // The fill is inset by 1 pixel on each side, so a 10-high bar has an 8-high fill
            // between the two highlight lines.
            float innerX = barX + 1f;
            float innerY = barY + 1f;
            float innerW = Math.max(0f, barW - 2f);
            float innerH = Math.max(1f, barH - 2f);

            batch.setColor(fillColor.r, fillColor.g, fillColor.b, fillColor.a * parentAlpha);
            // Example: innerW 60 at ratio 0.25 draws a 15-pixel fill.
            batch.draw(gameUi.texture, innerX, innerY, innerW * ratio, innerH);

            batch.setColor(old);
        }
    }



    /**
     * An immutable pair of a flag and a count, set once in the constructor.
     */
    static class BoolIntPair {
        final boolean enabled;
        final int count;

        BoolIntPair(boolean enabled, int count) {
            this.enabled = enabled;
            this.count = count;
        }
    }

        
    
}

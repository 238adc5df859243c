/*
 * Keeps the animation state of one character and draws its current frame at the camera position
 * each time render is called. The outfit, state and timing setters (setOutfit, setBaseState,
 * startAction/endAction, playOneShot, setAnimDurationMs) only change fields. render first advances
 * the timers with dt, then picks the frame time and the layers from those fields. baseAnim is the
 * animation to rest on and currentAnim is the one actually drawn; the action and one-shot flags
 * decide which wins and when setBaseState and playOneShot are ignored. render also stores the
 * label position that drawChat reads, so a chat drawn before any render is placed at 0, 0.
 */
package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws either a mob look (when LayoutUtils.isMobLook accepts playerLookType) or body, skin and hair
 * outfit layers. The sub-outfit, its light and the icon go on top. The chat bubble is drawn
 * separately.
 */
public class PlayerRenderer {

    /**
     * Supplies getPixelSize, which scales the origin shift, the light and icon placement and the
     * whole chat layout.
     */
    public final GameSettings settings;

    /**
     * playerLookType picks mob or outfit drawing through LayoutUtils.isMobLook;
     * playerSubOutfitFlag goes through LayoutUtils.toPairIndex, where -1 means no sub-outfit is
     * drawn.
     */
    public int playerLookType, playerSubOutfitFlag;
    /**
     * Zero marks a layer as absent, and it is skipped both when drawing and when looking up
     * durations; playerMiscId is consulted only by getOneShotDuration and is never drawn.
     */
    public int playerHairId, playerSkinId, playerBodyId, playerMiscId;
    /**
     * Colors are packed as 0xRRGGBB; render unpacks skin, hair and the two body colors by
     * colorKind, while playerMiscColor is not read here.
     */
    public int playerHairColor, playerSkinColor, playerBodyColorOne, playerBodyColorTwo, playerMiscColor;

    /**
     * Rewritten on every render as the drawing origin and returned by the getters.
     */
    private float originX, originY;
    /**
     * baseAnim is what the character returns to; currentAnim is what render draws, and the two
     * differ while an action or one-shot runs.
     */
    private int   baseAnim, currentAnim;
    /**
     * While either flag is set, setBaseState and playOneShot return without changing anything.
     */
    private boolean actionActive, oneShotActive;
    /**
     * oneShotTime advances with raw dt, while animTime is scaled by animSpeed.
     */
    private float   oneShotDuration, oneShotTime, animTime;

    private boolean visible = true;
    /**
     * Multiplied by the pixel size to shift the origin left of the camera x.
     */
    private int     offsetFactor = 2;

    private String chatText  = null;
    private float  chatTimer = 0f;
    /**
     * 1 gives white text, 2 cyan, and any other value yellow.
     */
    private int    chatColor = 0;

    // Última posição do label (para reposicionar o chat quando chamado fora do render)
    private float labelX, labelY;

    /**
     * Seconds a chat line stays before updateTimers clears it.
     */
    private static final float CHAT_DURATION = 8f;

    /**
     * Null or empty means the bubble shows only the message, with no name line.
     */
    private String chatName = null;

    /**
     * -1 means no action is running; otherwise it holds the loop animation startAction chose,
     * which updateAnimSpeed times.
     */
    private int lastActionAnim = -1;
    /**
     * Fallback animation id for unknown base states and unknown one-shot types.
     */
    private static final int DEFAULT_STATE = 1;

    /**
     * Target length of one action loop in milliseconds; updateAnimSpeed turns it into a playback
     * rate.
     */
    private int   animDurationMs = 600;
    /**
     * Multiplier on dt for animTime; endAction resets it to 1.
     */
    private float animSpeed      = 1f;

    private boolean showIcon      = false;
    /**
     * Icon id requested from Assets.iconLoader.
     */
    private static final int ICON_ID = 593;

    /**
     * Cached by setShowIcon; while it stays null, drawIcon asks the loader again on every frame.
     */
    private TintedAnimation icon = null;

    /**
     * Turning the icon on loads and caches it once; turning it off keeps the cached animation.
     */
    public void setShowIcon(boolean show) {
        showIcon = show;
        if (show && icon == null)
            icon = Assets.iconLoader.getIcon(ICON_ID);
    }

    /**
     * Gives the loop animation for an action type, matching mapActionAnim applied to the baseAnim
     * that startAction sets: type 0 gives base 2 and anim 6, and an unknown type gives base 3 and
     * anim 7.
     */
    private int mapActionTypeAnim(int actionType) {
        switch (actionType) {
            case 0:  return 6;
            case 1:  return 9;
            case 2:  return 7;
            case 3:  return 8;
            default: return 7;
        }
    }

    /**
     * Starts at base and current animation 3 with all outfit ids and colors zero, so no outfit
     * layer draws until setOutfit supplies nonzero ids.
     */
    public PlayerRenderer(GameSettings settings) {
        this.settings = settings;
        playerLookType = playerSubOutfitFlag = 0;
        playerHairId = playerSkinId = playerBodyId = playerMiscId = 0;
        playerHairColor = playerSkinColor = playerBodyColorOne = playerBodyColorTwo = playerMiscColor = 0;
        baseAnim    = 3;
        currentAnim = 3;
        oneShotActive   = false;
        oneShotDuration = 0f;
        oneShotTime     = 0f;
        animTime        = 0f;
    }

    /**
     * Only stores the values; a running action keeps the animSpeed computed for the old outfit
     * until startAction or setAnimDurationMs recomputes it.
     */
    public void setOutfit(int subOutfitFlag, int lookType,
                          int hairId, int skinId, int bodyId, int miscId,
                          int hairColor, int skinColor,
                          int bodyColorOne, int bodyColorTwo, int miscColor) {
        this.playerSubOutfitFlag = subOutfitFlag;
        this.playerLookType      = lookType;

        this.playerHairId  = hairId;
        this.playerSkinId  = skinId;
        this.playerBodyId  = bodyId;
        this.playerMiscId  = miscId;

        this.playerHairColor     = hairColor;
        this.playerSkinColor     = skinColor;
        this.playerBodyColorOne  = bodyColorOne;
        this.playerBodyColorTwo  = bodyColorTwo;
        this.playerMiscColor     = miscColor;
    }

    /**
     * Define o estado base do player.
     * 0 → anim 2, 1 → anim 5, 2 → anim 3, 3 → anim 4; outros → estado padrão.
     * Ignorado enquanto houver one-shot ou ação ativa.
     */
    public void setBaseState(int state) {
        // Returning here leaves baseAnim unchanged, so a state sent during an action is dropped
        // rather than applied when the action ends.
        if (oneShotActive || actionActive) return;
        switch (state) {
            case 0:  baseAnim = 2; break;
            case 1:  baseAnim = 5; break;
            case 2:  baseAnim = 3; break;
            case 3:  baseAnim = 4; break;
            default: baseAnim = DEFAULT_STATE; break;
        }
        if (!oneShotActive) {
            // Zeroing animTime makes every state change start at the first frame, even when the
            // same state is sent again.
            currentAnim = baseAnim;
            animTime = 0f;
        }
    }

    /**
     * Overwritten by the next startAction, by setAnimDurationMs during an action, or by endAction.
     */
    public void setAnimSpeed(float speed)  { this.animSpeed = speed; }
    public int getAnimDurationMs()         { return animDurationMs; }

    /**
     * Inicia uma ação persistente.
     * 0 → anim 6, 1 → anim 9, 2 → anim 7, 3 → anim 8
     */
    public void startAction(int actionType) {
        // Unlike setBaseState, this also runs during a one-shot: it overwrites currentAnim, and
        // when the one-shot expires updateTimers maps baseAnim to the same action loop again.
        actionActive = true;
        switch (actionType) {
            case 0: baseAnim = 2; break;
            case 1: baseAnim = 5; break;
            case 2: baseAnim = 3; break;
            case 3: baseAnim = 4; break;
            default: baseAnim = 3; break;
        }
        // Mantém o tempo da animação se a mesma ação continuar
        int actionAnim = mapActionTypeAnim(actionType);
        // Example: calling startAction(0) twice yields anim 6 both times, so the second call keeps
        // animTime and the loop does not jump back; switching to type 1 (anim 9) restarts at zero.
        boolean sameLoop = (lastActionAnim == actionAnim);
        lastActionAnim = actionAnim;
        currentAnim = actionAnim;
        if (!sameLoop) { animTime = 0f; }
        // This needs lastActionAnim already set, because updateAnimSpeed times that animation.
        updateAnimSpeed();
    }

    /**
     * Encerra a ação — volta para baseAnim.
     */
    public void endAction() {
        // Clearing lastActionAnim makes a later updateAnimSpeed fall back to
        // mapActionAnim(baseAnim); a running one-shot keeps its flag and still ends through
        // updateTimers.
        actionActive    = false;
        currentAnim     = baseAnim;
        lastActionAnim  = -1;
        animTime        = 0f;
        animSpeed       = 1f;
    }

    // Mapeia a animação base para o ID da animação de ação correspondente
    private int mapActionAnim(int anim) {
        // Maps a base animation to its action loop: 2 to 6, 3 to 7, 4 to 8, 5 to 9, and anything
        // else to 7.
        switch (anim) {
            case 2:  return 6;
            case 3:  return 7;
            case 4:  return 8;
            case 5:  return 9;
            default: return 7;
        }
    }

    /**
     * Takes the total length of animId from the mob when the look is a mob, otherwise from the
     * first of the body, skin and hair outfits that has it, with 0.4 as the fallback; misc is not
     * consulted.
     */
    private float getAnimDuration(int animId) {
        if (LayoutUtils.isMobLook(playerLookType)) {
            Mob mob = Assets.mobLoader.getMob(playerLookType);
            if (mob != null && mob.animations.containsKey(animId))
                return mob.animations.get(animId).getTotalDuration();
            return 0.4f;
        }
        if (playerBodyId != 0) {
            OutfitAnimations o = Assets.outfitLoader.getOutfit(playerBodyId);
            if (o != null && o.animations.containsKey(animId))
                return o.animations.get(animId).getTotalDuration();
        }
        if (playerSkinId != 0) {
            OutfitAnimations o = Assets.outfitLoader.getOutfit(playerSkinId);
            if (o != null && o.animations.containsKey(animId))
                return o.animations.get(animId).getTotalDuration();
        }
        if (playerHairId != 0) {
            OutfitAnimations o = Assets.outfitLoader.getOutfit(playerHairId);
            if (o != null && o.animations.containsKey(animId))
                return o.animations.get(animId).getTotalDuration();
        }
        return 0.4f;
    }

    private void updateAnimSpeed() {
        float targetDur = animDurationMs / 1000f;
        // Usa a animação da ação ativa, senão a derivada do estado base
        int targetAnim = (lastActionAnim != -1) ? lastActionAnim : mapActionAnim(baseAnim);
        float animDur = getAnimDuration(targetAnim);
        // A zero or negative target or length gives no usable ratio, so normal speed 1 is used
        // instead.
        if (targetDur <= 0 || animDur <= 0) { animSpeed = 1f; return; }
        // With totalLoops fixed at 1, desired equals targetDur.
        int totalLoops  = 1;
        float desired   = targetDur / totalLoops;
        // Example: 600 ms and a loop totalling 1.2 give 1.2 / 0.6 = 2, so the whole loop plays in
        // 0.6 seconds of dt; a 0.1 loop gives about 0.17.
        animSpeed = animDur / desired;
        // The clamp keeps playback between a quarter of and five times normal speed, so the 0.17
        // above becomes 0.25.
        animSpeed = MathUtils.clamp(animSpeed, 0.25f, 5f);
    }

    /**
     * Outside an action the new duration is only stored, and it takes effect at the next
     * startAction.
     */
    public void setAnimDurationMs(int ms) {
        this.animDurationMs = ms;
        if (actionActive) updateAnimSpeed();
    }

    /**
     * Toca uma animação one-shot (IDs 10 a 13); outros valores usam o estado padrão.
     * Ignorado enquanto houver one-shot ou ação ativa.
     */
    public void playOneShot(int actionType) {

        // A one-shot cannot interrupt an action or another one-shot; the call is dropped, not
        // queued.
        if (oneShotActive || actionActive) return;
        int anim;
        switch (actionType) {
            case 10:  anim = 10; break;
            case 13:  anim = 13; break;
            case 11:  anim = 11; break;
            case 12:  anim = 12; break;
            // An unknown type still starts a one-shot playing DEFAULT_STATE for that animation's
            // length, but render times it with animTime because only ids 10 to 13 use oneShotTime.
            default: anim = DEFAULT_STATE;
        }
        currentAnim     = anim;
        oneShotActive   = true;
        oneShotTime     = 0f;
        animTime        = 0f;
        // The length is fixed now from the current look; updateTimers ends the one-shot when
        // oneShotTime reaches it.
        oneShotDuration = getOneShotDuration(anim);
    }

    /**
     * Same lookup order as getAnimDuration, with misc tried after hair, and 0.4 when no layer has
     * the animation.
     */
    private float getOneShotDuration(int animId) {
        if (LayoutUtils.isMobLook(playerLookType)) {
            Mob mob = Assets.mobLoader.getMob(playerLookType);
            if (mob != null) {
                Mob.Animation2 a = mob.animations.get(animId);
                if (a != null) return a.getTotalDuration();
            }
            return 0.4f;
        }
        OutfitAnimations o = null;

        if (playerBodyId != 0)
            o = Assets.outfitLoader.getOutfit(playerBodyId);
        if (o != null && o.animations.containsKey(animId))
            return o.animations.get(animId).getTotalDuration();

        if (playerSkinId != 0)
            o = Assets.outfitLoader.getOutfit(playerSkinId);
        if (o != null && o.animations.containsKey(animId))
            return o.animations.get(animId).getTotalDuration();

        if (playerHairId != 0)
            o = Assets.outfitLoader.getOutfit(playerHairId);
        if (o != null && o.animations.containsKey(animId))
            return o.animations.get(animId).getTotalDuration();

        if (playerMiscId != 0)
            o = Assets.outfitLoader.getOutfit(playerMiscId);
        if (o != null && o.animations.containsKey(animId))
            return o.animations.get(animId).getTotalDuration();

        return 0.4f;
    }

    private void updateTimers(float dt) {
        // Only animTime uses animSpeed; the chat and one-shot timers run on real dt.
        animTime += dt * animSpeed;

        if (chatText != null) {
            chatTimer += dt;
            // The bubble disappears 8 seconds after the last setChat, which zeroes chatTimer.
            if (chatTimer >= CHAT_DURATION) { chatText = null; chatTimer = 0f; }
        }

        if (oneShotActive) {
            oneShotTime += dt;
            // Ends on the first update where the summed dt reaches the length, so it can run up to
            // one frame's dt longer.
            if (oneShotTime >= oneShotDuration) {
                oneShotActive = false;
                // Reached when startAction ran while the one-shot played; the switch repeats the
                // base-to-loop mapping of mapActionAnim.
                if (actionActive) {
                    // Com ação ativa, volta para a animação de ação correspondente
                    switch (baseAnim) {
                        case 2:  currentAnim = 6; break;
                        case 3:  currentAnim = 7; break;
                        case 4:  currentAnim = 8; break;
                        case 5:  currentAnim = 9; break;
                        default: currentAnim = baseAnim; break;
                    }
                } else {
                    currentAnim = baseAnim;
                }
                // Restarting animTime makes the animation it returns to begin at its first frame.
                animTime = 0f;
            }
        }
    }

    /**
     * One drawable piece of an outfit frame, with the layer it came from and its rank in the
     * current draw order.
     */
    static class DrawEntry {
        final TextureRegion region;
        final Vector2       offset;
        /**
         * Chooses which player color tints the piece: 1 skin, 2 hair, 3 and 4 the two body colors,
         * and anything else no tint.
         */
        final int           colorKind;
        /**
         * source is 0 for body, 1 for skin and 2 for hair, and it breaks ties between equal ranks.
         */
        final int           source, order;

        DrawEntry(TextureRegion r, Vector2 off, int mode, int colorKind, int source, int[] drawOrder) {
            this.region    = r;
            this.offset    = off;
            this.colorKind = colorKind;
            this.source    = source;
            // Rank is the position of mode in drawOrder; an unlisted mode gets length + 1, so with
            // the 8-entry arrays it ranks 9 and draws after every listed mode.
            int rank = drawOrder.length + 1;
            for (int i = 0; i < drawOrder.length; i++)
                if (drawOrder[i] == mode) { rank = i; break; }
            this.order = rank;
        }
    }

    /**
     * Lower ranks draw first, so later entries paint over earlier ones; List.sort is stable, so
     * pieces with equal rank and source keep their frame order.
     */
    private static final java.util.Comparator<DrawEntry> DRAW_ORDER = (a, b) -> {
        if (a.order != b.order) return Integer.compare(a.order, b.order);
        return Integer.compare(a.source, b.source);
    };

    /**
     * Shared by every outfit render, which clears it before refilling.
     */
    private final List<DrawEntry> drawList = new ArrayList<>(16);

    public void render(SpriteBatch batch, OrthographicCamera camera, float dt) {
        // Timers advance first, so a one-shot that ends on this call already draws the animation
        // it returns to.
        updateTimers(dt);

        boolean isOneShot = (currentAnim == 10 || currentAnim == 13 || currentAnim == 11 || currentAnim == 12);
        // oneShotTime drives only the one-shot ids 10 to 13; everything else, including a
        // DEFAULT_STATE one-shot, uses the speed-scaled animTime.
        float t = (oneShotActive && isOneShot) ? oneShotTime : animTime;
        // Example: pixel size 32 and offsetFactor 2 give base 64, so the origin sits 64 left of
        // the camera x, at the camera y.
        float base = settings.getPixelSize() * this.offsetFactor;

        float ox = camera.position.x - base, oy = camera.position.y;
        originX = ox; originY = oy;
        // Saved for drawChatText, which is called outside render.
        labelX = ox; labelY = oy;

        if (LayoutUtils.isMobLook(playerLookType)) {
            Mob mob = Assets.mobLoader.getMob(playerLookType);
            // A missing mob or frame ends the draw early, so no sub-outfit, light or icon appears
            // either.
            if (mob == null) return;

            TextureRegion frame = mob.getFrame(currentAnim, t);
            Vector2 off = mob.getOffset(currentAnim, t);
            if (frame == null) return;

            float drawX = ox + off.x;
            float drawY = oy + off.y;

            // A negative height with y raised by the region height draws the region flipped
            // vertically over the same span, drawY to drawY + height.
            batch.draw(frame,
                MathUtils.round(drawX),
                MathUtils.round(drawY + frame.getRegionHeight()),
                frame.getRegionWidth(), -frame.getRegionHeight());

            // The sub-outfit goes over the mob frame using the same frame time t.
            int sfPair = LayoutUtils.toPairIndex(playerSubOutfitFlag);
            if (sfPair != -1) {
                AnimatedFrames sf = Assets.suboutfitLoader.getSubOutfit(sfPair);
                if (sf != null) {
                    TextureRegion sfRegion = sf.getFrame(t);
                    Vector2 sfOff = sf.getOffset(t);
                    if (sfRegion != null) {
                        float sfDrawX = ox + sfOff.x;
                        float sfDrawY = oy + sfOff.y;
                        batch.draw(sfRegion,
                                MathUtils.round(sfDrawX),
                                MathUtils.round(sfDrawY + sfRegion.getRegionHeight()),
                                sfRegion.getRegionWidth(), -sfRegion.getRegionHeight());

                        if (sf.getLightId() > 0) {
                            FrameAnimation lightFrame = Assets.lightLoader.getLight(sf.getLightId());
                            if (lightFrame != null) {
                                TextureRegion lr = lightFrame.getFrame(t);
                                Vector2 lo = lightFrame.getOffset(t);
                                // Shifts the light by half a pixel size on both axes, 16 for size
                                // 32, and draws it unflipped at its own size.
                                float lx = ox + lo.x - settings.getPixelSize() / 2f;
                                float ly = oy + lo.y - settings.getPixelSize() / 2f;
                                // Flushing first draws the sprites already queued with the old
                                // blend before the light's blend applies.
                                batch.flush();
                                Gdx.gl.glEnable(GL20.GL_BLEND);
                                // SRC_ALPHA with ONE adds the tinted light onto what lies beneath
                                // instead of covering it.
                                batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
                                batch.setColor(sf.getTint());
                                batch.draw(lr, MathUtils.round(lx), MathUtils.round(ly));
                                // Resetting the color keeps the light's tint off everything drawn
                                // afterwards.
                                batch.setColor(Color.WHITE);
                                // Back to normal alpha blending for the icon and all that follows.
                                batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                                Gdx.gl.glDisable(GL20.GL_BLEND);
                            }
                        }
                    }
                }
            }
            // The icon goes last, over the mob and sub-outfit.
            drawIcon(batch, ox, oy, t);
            return;
        }

        // === Renderiza outfit com ordenação ===
        int[] drawOrder = getDrawOrder(currentAnim);
        // The draw order depends on the animation, so rank values are only comparable within this
        // frame's list.
        drawList.clear();

        // Layers are gathered in body, skin, hair order, and their pieces are tagged with source
        // 0, 1 and 2.
        if (playerBodyId != 0) {
            OutfitAnimations o = Assets.outfitLoader.getOutfit(playerBodyId);
            // A layer that lacks currentAnim contributes nothing this frame, while the other
            // layers still draw.
            if (o != null && o.hasAnimation(currentAnim)) {
                OutfitAnimations.Animation2 a = o.animations.get(currentAnim);
                TextureRegion[] frames = a.getRegions(t);
                Vector2[] offs = a.getOffsets(t);
                int[]   modes = a.getModes(t);
                // These ids become colorKind and choose which player color tints each piece.
                int[] sIds   = a.getIds(t);
                for (int i = 0; i < frames.length; i++) {
                    // offs, modes and sIds are indexed with the same i, so each must be at least
                    // as long as frames.
                    TextureRegion r = frames[i]; if (r == null) continue;
                    drawList.add(new DrawEntry(r, offs[i], modes[i], sIds[i], 0, drawOrder));
                }
            }
        }

        if (playerSkinId != 0) {
            OutfitAnimations o = Assets.outfitLoader.getOutfit(playerSkinId);
            if (o != null && o.hasAnimation(currentAnim)) {
                OutfitAnimations.Animation2 a = o.animations.get(currentAnim);
                TextureRegion[] frames = a.getRegions(t);
                Vector2[] offs = a.getOffsets(t);
                int[]   modes = a.getModes(t);
                int[] sIds   = a.getIds(t);
                for (int i = 0; i < frames.length; i++) {
                    TextureRegion r = frames[i]; if (r == null) continue;
                    drawList.add(new DrawEntry(r, offs[i], modes[i], sIds[i], 1, drawOrder));
                }
            }
        }

        if (playerHairId != 0) {
            OutfitAnimations o = Assets.outfitLoader.getOutfit(playerHairId);
            if (o != null && o.hasAnimation(currentAnim)) {
                OutfitAnimations.Animation2 a = o.animations.get(currentAnim);
                TextureRegion[] frames = a.getRegions(t);
                Vector2[] offs = a.getOffsets(t);
                int[]   modes = a.getModes(t);
                int[] sIds   = a.getIds(t);
                for (int i = 0; i < frames.length; i++) {
                    TextureRegion r = frames[i]; if (r == null) continue;
                    drawList.add(new DrawEntry(r, offs[i], modes[i], sIds[i], 2, drawOrder));
                }
            }
        }

        // NÃO renderiza miscId aqui

        drawList.sort(DRAW_ORDER);

        for (DrawEntry e : drawList) {
            switch (e.colorKind) {
                // Example: skin color 0xFF8000 becomes red 1, green 128/255 (about 0.5), blue 0,
                // with alpha always 1.
                case 1: { int c = playerSkinColor; batch.setColor(((c>>16)&0xFF)/255f, ((c>>8)&0xFF)/255f, (c&0xFF)/255f, 1f); break; }
                case 2: { int c = playerHairColor; batch.setColor(((c>>16)&0xFF)/255f, ((c>>8)&0xFF)/255f, (c&0xFF)/255f, 1f); break; }
                case 3: { int c = playerBodyColorOne; batch.setColor(((c>>16)&0xFF)/255f, ((c>>8)&0xFF)/255f, (c&0xFF)/255f, 1f); break; }
                case 4: { int c = playerBodyColorTwo; batch.setColor(((c>>16)&0xFF)/255f, ((c>>8)&0xFF)/255f, (c&0xFF)/255f, 1f); break; }
                default: batch.setColor(Color.WHITE); break;
            }

            float drawX = ox + e.offset.x;
            float drawY = oy + e.offset.y;

            batch.draw(e.region,
                    MathUtils.round(drawX),
                    MathUtils.round(drawY + e.region.getRegionHeight()),
                    e.region.getRegionWidth(), -e.region.getRegionHeight());
        }
        // Resetting stops the last piece's tint from reaching the sub-outfit.
        batch.setColor(Color.WHITE);

        // The sub-outfit, light and icon follow the same steps as in the mob branch, now drawn
        // over the sorted layers.
        int sfPair = LayoutUtils.toPairIndex(playerSubOutfitFlag);
        if (sfPair != -1) {
            AnimatedFrames sf = Assets.suboutfitLoader.getSubOutfit(sfPair);
            if (sf != null) {
                TextureRegion sfRegion = sf.getFrame(t);
                Vector2 sfOff = sf.getOffset(t);
                if (sfRegion != null) {
                    float sfDrawX = ox + sfOff.x;
                    float sfDrawY = oy + sfOff.y;
                    batch.draw(sfRegion,
                            MathUtils.round(sfDrawX),
                            MathUtils.round(sfDrawY + sfRegion.getRegionHeight()),
                            sfRegion.getRegionWidth(), -sfRegion.getRegionHeight());

                    if (sf.getLightId() > 0) {
                        FrameAnimation lightFrame = Assets.lightLoader.getLight(sf.getLightId());
                        if (lightFrame != null) {
                            TextureRegion lr = lightFrame.getFrame(t);
                            Vector2 lo = lightFrame.getOffset(t);
                            float lx = ox + lo.x - settings.getPixelSize() / 2f;
                            float ly = oy + lo.y - settings.getPixelSize() / 2f;
                            batch.flush();
                            Gdx.gl.glEnable(GL20.GL_BLEND);
                            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
                            batch.setColor(sf.getTint());
                            batch.draw(lr, MathUtils.round(lx), MathUtils.round(ly));
                            batch.setColor(Color.WHITE);
                            // Back to normal alpha blending for the icon and all that follows.
                            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                            Gdx.gl.glDisable(GL20.GL_BLEND);
                        }
                    }
                }
            }
        }

        drawIcon(batch, ox, oy, t);
    }

    private void drawIcon(SpriteBatch batch, float ox, float oy, float t) {
        if (!showIcon) return;
        // Falls back to a loader lookup on every frame when setShowIcon has not cached the icon.
        TintedAnimation iconAnim = icon != null ? icon : Assets.iconLoader.getIcon(ICON_ID);
        if (iconAnim == null) return;
        TextureRegion region = iconAnim.getFrame(t);
        if (region == null) return;
        Vector2 off = iconAnim.getOffset(t);

        // Only the y offset is used; x puts the icon's right edge one pixel size right of ox, so a
        // 20-wide icon at size 32 starts 12 right of ox.
        float drawX = ox + settings.getPixelSize() - region.getRegionWidth();
        float drawY = oy + off.y;

        batch.draw(region,
                MathUtils.round(drawX),
                MathUtils.round(drawY + region.getRegionHeight()),
                region.getRegionWidth(), -region.getRegionHeight());
    }

    /**
     * Draws nothing once updateTimers has cleared chatText; the position comes from the last
     * render.
     */
    public void drawChat(SpriteBatch batch, GameSettings gS) {
        if (chatText != null)
            drawChatText(batch, gS, chatText);
    }

    // Ordem de desenho das camadas conforme a animação atual
    public int[] getDrawOrder(int currentAnim) {
        // Poses 5, 9 and 13 put mode 4 first and 5 last; poses 4, 8, 12, 2 and 6 swap these two;
        // every other id starts with 3 and ends with 4 and 5. A new array is built on each call.
        if (currentAnim == 5 || currentAnim == 9 || currentAnim == 13)
            return new int[] {4, 3, 0, 6, 8, 9, 2, 5};
        if (currentAnim == 4 || currentAnim == 8 || currentAnim == 12 || currentAnim == 2 || currentAnim == 6)
            return new int[] {5, 3, 0, 6, 8, 9, 2, 4};
        return new int[] {3, 0, 6, 8, 9, 2, 4, 5};
    }

    /**
     * Resets the timer so each new line gets the full 8 seconds; the name and color are kept for
     * drawChatText.
     */
    public void setChat(String name, String text, int color) {
        this.chatName   = name;
        this.chatText   = text;
        this.chatColor  = color;
        this.chatTimer  = 0f;
    }

    public void drawChatText(SpriteBatch batch, GameSettings gS, String text) {
        // Null or empty text draws nothing, name included.
        if (text == null || text.isEmpty()) return;

        String name = chatName != null ? chatName : "";
        String fullName = name.isEmpty() ? "" : name + ":";
        // The font is picked from the combined name and text string, and both lines are drawn with
        // it.
        BitmapFont font = Assets.fontFor(fullName.isEmpty() ? text : fullName + " " + text);
        com.badlogic.gdx.graphics.Color tc = switch (chatColor) {
            case 1  -> com.badlogic.gdx.graphics.Color.WHITE;
            case 2  -> com.badlogic.gdx.graphics.Color.CYAN;
            default -> com.badlogic.gdx.graphics.Color.YELLOW;
        };

        float tileSize  = gS.getPixelSize();
        float wrapWidth = tileSize * 5f;
        float originalLH = font.getData().lineHeight;
        font.getData().setLineHeight(originalLH * 1.0f);
        com.badlogic.gdx.graphics.g2d.GlyphLayout layout = new com.badlogic.gdx.graphics.g2d.GlyphLayout();
        // This layout is used only for its height, which sets how far textY sits from msgY.
        layout.setText(font, text, tc, wrapWidth, com.badlogic.gdx.utils.Align.center, true);
        font.getData().setLineHeight(originalLH);

        // Example: tile 32 and labelY 100 give labelBottomY 132 and msgY 132 - 38.4 = 93.6; a
        // layout 40 high puts textY at 133.6, and the name sits one line height beyond that.
        float labelBottomY = labelY + tileSize;
        float msgY         = labelBottomY - (tileSize * 1.2f);
        float textY        = msgY + layout.height;
        float nameY        = textY + font.getLineHeight();

        // Centers the five-tile wrap box on the middle of the tile: labelX 0 and tile 32 give 16 -
        // 80 = -64.
        float centeredX = Math.round(labelX + tileSize / 2f - wrapWidth / 2f);
        float pivotY = Math.round(msgY);

        // Flushing first draws queued sprites before the blend state changes.
        batch.flush();
        Gdx.gl.glEnable(GL20.GL_BLEND);
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        // A copy, so the camera projection can be restored afterwards while the mirrored matrix is
        // built on a second copy.
        com.badlogic.gdx.math.Matrix4 saved = batch.getProjectionMatrix().cpy();
        com.badlogic.gdx.math.Matrix4 customProj = saved.cpy();
        // Mirrors y about pivotY so the font's glyphs come out upright in this camera's
        // orientation.
        customProj.translate(centeredX, pivotY, 0);
        customProj.scale(1, -1, 1);
        customProj.translate(-centeredX, -pivotY, 0);
        batch.setProjectionMatrix(customProj);

        // Chat message — centered block (multi-line)
        font.setColor(com.badlogic.gdx.graphics.Color.BLACK);
        // Four black copies shifted one unit left, right, down and up form an outline, and the
        // colored text is drawn over them.
        font.draw(batch, text, centeredX - 1, textY,     wrapWidth, com.badlogic.gdx.utils.Align.center, true);
        font.draw(batch, text, centeredX + 1, textY,     wrapWidth, com.badlogic.gdx.utils.Align.center, true);
        font.draw(batch, text, centeredX,     textY - 1, wrapWidth, com.badlogic.gdx.utils.Align.center, true);
        font.draw(batch, text, centeredX,     textY + 1, wrapWidth, com.badlogic.gdx.utils.Align.center, true);
        font.setColor(tc);
        font.draw(batch, text, centeredX, textY, wrapWidth, com.badlogic.gdx.utils.Align.center, true);

        // Player name — single line on wrapWidth (mesmo centro)
        if (!fullName.isEmpty()) {
            // The name gets the same outline but no wrapping, so a long name stays on one line.
            font.setColor(com.badlogic.gdx.graphics.Color.BLACK);
            font.draw(batch, fullName, centeredX - 1, nameY, wrapWidth, com.badlogic.gdx.utils.Align.center, false);
            font.draw(batch, fullName, centeredX + 1, nameY, wrapWidth, com.badlogic.gdx.utils.Align.center, false);
            font.draw(batch, fullName, centeredX,     nameY - 1, wrapWidth, com.badlogic.gdx.utils.Align.center, false);
            font.draw(batch, fullName, centeredX,     nameY + 1, wrapWidth, com.badlogic.gdx.utils.Align.center, false);
            font.setColor(tc);
            font.draw(batch, fullName, centeredX, nameY, wrapWidth, com.badlogic.gdx.utils.Align.center, false);
        }

        // Later draws with this batch use the camera projection again, and the font starts from
        // white.
        batch.setProjectionMatrix(saved);
        Gdx.gl.glDisable(GL20.GL_BLEND);
        font.setColor(com.badlogic.gdx.graphics.Color.WHITE);
    }

    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isVisible()              { return visible; }
    /**
     * Origin from the last render: camera x minus the offset, and camera y.
     */
    public float getOriginX()               { return originX; }
    public float getOriginY()               { return originY; }

}

/*
 * Defines the callbacks through which NetworkClient's reader thread hands on decoded game-server
 * packets, one method per packet kind or sub-case, so each call arrives on that reader thread
 * rather than the render thread. An implementation is registered with NetworkClient.setMapListener
 * after connect returns, because connect clears that field. The interface also extends
 * PackCallback, PositionListener and GameEventListener and gives their methods empty defaults, so
 * an implementation only has to write the game-server events.
 */
package app;

import java.util.Map;

/**
 * Eventos do game server que o GameScreen trata (mapa, criaturas, status, slots, chat).
 * Os métodos de PackCallback, PositionListener e GameEventListener que o GameScreen não usa têm corpo vazio.
 */
public interface MapListener extends PackCallback, PositionListener, GameEventListener {
    /**
     * Called for packet 0x50: sub is one byte, look and the four part ids are u16, and the five
     * colors are i32 each.
     */
    void onPlayerOutfit(int sub, int look, int hair, int skin, int body, int misc, int hairColor, int skinColor, int bodyColorOne, int bodyColorTwo, int miscColor);
    void onRespawnRequested();
    /**
     * Packet 0x51 chooses between this method and onPlayerBaseState: mode 0 calls this one, and
     * any other mode calls onPlayerBaseState with the same u16 id.
     */
    void onPlayerOneShotAnim(int id);
    void onPlayerBaseState(int id);
    /**
     * pos is the view-grid index, not world coordinates; uid and tag are i32 and the five colors
     * are i32, in the order packet 0x40 carries them.
     */
    void onCreatureAdded(int uid, int pos, int look, String name, int type, int mob,
                         int sub, int hair, int skin, int body, int misc,
                         int hairColor, int skinColor, int bodyColorOne, int bodyColorTwo, int miscColor, int stack, int tag);
    /**
     * The stack's own coordinates are 0,0 on the current floor, so the index is the only position
     * given.
     */
    void onTileUpdated(int index, TileStack tile);
    void onCreatureRemoved(int id);
    void onCreatureHealthChanged(int id, int pct);
    /**
     * direction is the raw u8 from packet 0x42 narrowed to a byte, so values above 127 arrive
     * negative.
     */
    void onCreatureMoved(int uid, int pos, byte direction);
    void onCreatureStepStart(int uid, int moveType);
    void onCreatureLookDir(int id, int dir);
    void onCreatureSpeed(int uid, int duration);
    void onCreatureSpeech(int uid, String text);
    void onGuildMessage(String nome, String text);
    void onPrivateMessage(String nome, String text);
    void onLocalMessage(String text);
    void onStatusFlags(int flags);
    /**
     * Packet 0x47 chooses among the three bar callbacks by its kind byte: 1 calls the single bar,
     * 2 the double bar, and any other value the triple bar, whose mark is read as u16.
     */
    void onCreatureDoubleBar(int uid, int health, int mana);
    void onCreatureSingleBar(int uid, int health);
    void onCreatureTripleBar(int uid, int hp, int food, int mark);
    void onCreatureOutfit(int uid, int sub, int mob, int hair, int skin, int body, int misc, int hairColor, int skinColor, int bodyColorOne, int bodyColorTwo, int miscColor);
    void onEffect(int index, int effectId);
    /**
     * Packet 0x33 calls this for a nonzero item id; an id of 0 calls onGroundItemRemoved instead.
     */
    void onGroundItemAdded(int index, int id);
    void onGroundItemRemoved(int index);
    void onFloatingText(int index, int color, String text);
    /**
     * Keys are absolute world positions, computed from each tile's grid index around the player's
     * position.
     */
    void onMapReceived(Map<TilePos, TileStack> incomingTiles);
    void onStatusUpdate(int hp, int maxHp, int mana, int maxMana, int lvl, long expCur, long expMax, long expDelta, int cooldown, int status);
    /**
     * Packet 0x54 chooses among these single-value setters and onStatusFlags by its kind byte, 1
     * through 7; other kinds are dropped.
     */
    void onHealthChanged(int hp);
    void onManaChanged(int mana);
    void onMonsterHealth(int id, int pct);
    void onGoldChanged(int gold);
    void onPlatinumChanged(int pp);
    void onLevelChanged(int lvl);
    void onExperienceChanged(long expCur, long expMax);
    void onBoost(int type, int amount, int total);
    void onManaCooldown(int cooldown);
    void onQuestText(String text);
    /**
     * The array length comes from a u8, so at most 255 slots arrive.
     */
    void onSlotsReceived(int[] items);
    void onSlotCleared(int slot);
    void onSlotItem(int slot, int itemId);
    void onSkillIcon(int slot, int icon, int animationId, int durationMs);
    void onSkillCooldown(int slot, int type, int amount);

    /**
     * NetworkClient keeps separate PackCallback, PositionListener and GameEventListener fields, so
     * these empty bodies only take effect when the implementing object is also registered there.
     */
    @Override default void onPackIndex(int[] packIds) {}
    @Override default void onPacketCount(int count) {}
    @Override default void onProgress(int current, int total) {}
    @Override default void onError(String message) {}
    @Override default void setRect(int x, int y, int w, int h) {}
    @Override default void setPoint(int x, int y, int z) {}
    @Override default void reportFrame(int stageId, int x, int y, int z, int flags, long timeA, long timeB, long timeC, int extra1, int extra2) {}
    @Override default void onStageEntered(int stageId) {}
    @Override default void onStageLeft(int stageId) {}
    @Override default void onScoreChanged(int score) {}
    @Override default void onTimeSync(long gameTime, long nextMoveTime) {}
    @Override default void onLifeChanged(int life) {}
    @Override default void onItemUsed(int itemId) {}
    @Override default void onAchievementUnlocked(int achievementId) {}
    @Override default void onResult(int kind, int resultId, int score) {}
    @Override default void onSelect(int kind, int selectedOption) {}
    @Override default void onMessage(String text, String title) {}
    @Override default void onLabelChanged(String labelId, String value) {}
    @Override default void onNotice(String text) {}
    @Override default void onPageOpened(int pageId) {}
}

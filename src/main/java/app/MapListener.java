package app;

import java.util.Map;

/**
 * Eventos do game server que o GameScreen trata (mapa, criaturas, status, slots, chat).
 * Os métodos de PackCallback, PositionListener e GameEventListener que o GameScreen não usa têm corpo vazio.
 */
public interface MapListener extends PackCallback, PositionListener, GameEventListener {
    void onPlayerOutfit(int c1, int c2, int c3, int c4, int c5, int b2, int b3, int b4, int b5, int b6, int b7);
    void onRespawnRequested();
    void onBuffGranted(int id);
    void onBuffLost(int id);
    void onCreatureAdded(int uid, int pos, int look, String name, int arg1, int arg2,
                         int c1, int c2, int c3, int c4, int c5,
                         int b1, int b2, int b3, int b4, int b5, int b6, int b7);
    void onTileUpdated(int index, TileStack tile);
    void onCreatureRemoved(int id);
    void onCreatureHealthChanged(int id, int pct);
    void onCreatureMoved(int uid, int pos, byte direction);
    void onCreatureStepStart(int uid, int moveType);
    void onCreatureLookDir(int id, int dir);
    void onCreatureSpeed(int uid, int duration);
    void onCreatureSpeech(int uid, String text);
    void onGuildMessage(String nome, String text);
    void onPrivateMessage(String nome, String text);
    void onLocalMessage(String text);
    void onStatusFlags(int flags);
    void onCreatureDoubleBar(int uid, int barColor, int level);
    void onCreatureSingleBar(int uid, int state);
    void onCreatureTripleBar(int uid, int p1, int p2, int p3);
    void onCreatureOutfit(int uid, int outfitType, int c1, int c2, int c3, int c4, int c5, int b1, int b2, int b3, int b4, int b5);
    void onEffect(int index, int effectId);
    void onGroundItemAdded(int index, int id);
    void onGroundItemRemoved(int index);
    void onFloatingText(int index, int color, String text);
    void onMapReceived(Map<TilePos, TileStack> incomingTiles);
    void onStatusUpdate(int hp, int maxHp, int mana, int maxMana, int lvl, long exp, long gx, long gy, int cooldown, int status);
    void onHealthChanged(int hp);
    void onManaChanged(int mana);
    void onMonsterHealth(int id, int pct);
    void onGoldChanged(int gold);
    void onPlatinumChanged(int pp);
    void onLevelChanged(int lvl);
    void onExperienceChanged(long skill, long minSkill);
    void onBoost(int type, int amount, int total);
    void onManaCooldown(int cooldown);
    void onQuestText(String text);
    void onSlotsReceived(int[] items);
    void onSlotCleared(int slot);
    void onSlotItem(int slot, int itemId);
    void onSkillIcon(int spellId, int icon, int percent, int isSecond);
    void onSkillCooldown(int spellId, int coolTime, int isSecond);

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

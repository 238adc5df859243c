/*
 * Declares the callbacks through which game events are delivered: per-frame reports, stage entry
 * and exit, score, time sync, life, items, achievements, results, selections, messages, labels,
 * notices, pages and player animation. Implementers must provide all of these except the counter
 * and range callbacks.
 */
package app;

public interface GameEventListener {
    void reportFrame(int stageId, int x, int y, int z, int flags, long timeA, long timeB, long timeC, int extra1, int extra2);

    void onStageEntered(int stageId);

    void onStageLeft(int stageId);

    void onScoreChanged(int score);

    void onTimeSync(long gameTime, long nextMoveTime);

    void onLifeChanged(int life);

    void onItemUsed(int itemId);

    void onAchievementUnlocked(int achievementId);

    void onResult(int kind, int resultId, int score);

    void onSelect(int kind, int selectedOption);

    void onMessage(String text, String title);

    void onLabelChanged(String labelId, String value);

    void onNotice(String text);

    void onPageOpened(int pageId);

    void onPlayerAnimDuration(int pageId);

    /**
     * These three have empty default bodies, so an implementer may ignore counter and range
     * events.
     */
    default void onCounterAdded(int counterId, int value, int index) {
    }

    default void onCounterSet(int counterId, int value) {
    }

    default void onRangeChanged(int kind, int max, int min, int chance) {
    }
}

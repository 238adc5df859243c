/*
 * Routes sound-effect and music calls to one shared SfxManager and one shared MusicManager, which
 * loadFrom loads together and dispose releases together. Every play, stop, reset and update call
 * returns silently while initialized is false, so nothing sounds before loadFrom or after dispose;
 * the volume setters work at any time. playSfx adds per-id throttling: a repeat of the same id
 * within throttleMillis of its last accepted play is dropped, except for the ids in
 * unthrottledIds. Music fades only advance when updateMusic is called with the frame delta.
 */
package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Fachada global de audio.
 * <p>
 * Responsabilidades:
 * <ul>
 *   <li>Inicializa {@link SfxManager} (soundfx.xml) e {@link MusicManager} (music.xml);</li>
 *   <li>Expor API estática (playSfx / stopLoop / playMusic);</li>
 *   <li>Controlar throttle (debouncing);</li>
 *   <li>Fornecer controle de volume dos efeitos e da música.</li>
 * </ul>
 */
public final class AudioManager {

    /**
     * Created once for the life of the class; loadFrom and dispose reload and release these same
     * objects rather than replacing them.
     */
    private static final SfxManager sfxManager = new SfxManager();
    private static final MusicManager musicManager = new MusicManager();

    /**
     * True only between loadFrom and dispose; every playback entry point checks it first.
     */
    private static boolean initialized = false;

    // Throttle
    private static boolean throttleEnabled = true;
    /**
     * Minimum gap in milliseconds between two accepted plays of one throttled id;
     * setThrottleMillis keeps it at zero or above, and zero turns the check off in playSfx.
     */
    private static long throttleMillis = 1500;

    /** Sons da UI que NUNCA são throttled (devem sempre tocar). */
    private static final Set<Integer> unthrottledIds = new HashSet<>();
    static {
        unthrottledIds.add(UiSounds.DIALOG_IN);
        unthrottledIds.add(UiSounds.DIALOG_OUT);
        unthrottledIds.add(UiSounds.BUTTON);
        unthrottledIds.add(UiSounds.TOGGLE);
    }

    /**
     * Time from TimeUtils.millis of the last accepted play for each throttled id. It is cleared on
     * load, dispose and when throttling is turned off, so an old timestamp never blocks the first
     * play after those.
     */
    private static final Map<Integer, Long> lastPlayed = new HashMap<>();

    private AudioManager() {
    }

    /**
     * A missing directory is only logged; both managers return with an empty configuration when
     * their XML file is absent, and initialized still becomes true. baseDir is joined directly to
     * the file names, so it needs a trailing separator.
     */
    public static void loadFrom(String baseDir) {
        if (!Gdx.files.absolute(baseDir).exists()) {
            Gdx.app.log("Audio", "BaseDir não existe: " + baseDir);
        }
        sfxManager.load(baseDir, "soundfx.xml");
        musicManager.load(baseDir, "music.xml");
        initialized = true;
        lastPlayed.clear();
    }

    public static void dispose() {
        sfxManager.dispose();
        musicManager.dispose();
        initialized = false;
        lastPlayed.clear();
    }

    public static void setSfxVolume(float volume) { sfxManager.setMasterVolume(volume); }

    public static void setMusicVolume(float volume) { musicManager.setMasterVolume(volume); }

    public static void setThrottleEnabled(boolean enabled) {
        throttleEnabled = enabled;
        // Forgetting timestamps here means re-enabling starts with no id held back.
        if (!enabled) lastPlayed.clear();
    }

    public static boolean isThrottleEnabled() { return throttleEnabled; }

    public static void setThrottleMillis(long millis) {
        throttleMillis = Math.max(0, millis);
    }

    public static long getThrottleMillis() { return throttleMillis; }

    public static boolean isUnthrottled(int soundId) { return unthrottledIds.contains(soundId); }

    /**
     * With throttleMillis 1500, a play at t=1000 is accepted and stored; a call at t=2000 (gap
     * 1000) is dropped without touching the stored time; a call at t=2600 (gap 1600) plays and
     * stores 2600.
     */
    public static void playSfx(int id) {
        if (!initialized) return;

        // Unthrottled ids skip the check and are never written to lastPlayed.
        if (unthrottledIds.contains(id)) {
            sfxManager.play(id);
            return;
        }

        if (throttleEnabled && throttleMillis > 0) {
            long now = TimeUtils.millis();
            Long last = lastPlayed.get(id);
            if (last != null && (now - last) < throttleMillis) {
                return;
            }
            lastPlayed.put(id, now);
        }
        sfxManager.play(id);
    }

    /** Para o loop de um som. */
    public static void stopLoop(int id) {
        if (!initialized) return;
        sfxManager.stopLoop(id);
    }

    /** Para todos os loops. */
    public static void stopAllSfx() {
        if (!initialized) return;
        sfxManager.stopAllLoops();
    }

    public static void playMusic(int id) {
        if (!initialized) return;
        musicManager.playMusic(id);
    }

    public static void stopMusic() {
        if (!initialized) return;
        musicManager.stopMusic();
    }

    public static void resetMusic() {
        if (!initialized) return;
        musicManager.reset();
    }

    /**
     * Fades and crossfades are advanced only here, so the music freezes at its current level if
     * this stops being called each frame.
     */
    public static void updateMusic(float delta) {
        if (!initialized) return;
        musicManager.update(delta);
    }
}

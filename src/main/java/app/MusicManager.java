/*
 * Plays one background track at a time from music.xml settings and moves between tracks with
 * time-based volume ramps. load maps each setting id to a file base name, volume range, fade-in
 * length and looping flag. playMusic starts a fade-in when nothing is playing, a crossfade when a
 * track is already playing, or a fade-out for an unknown id. update then advances the
 * PlaybackState machine by the frame delta. The heard volume is the track's picked volume times
 * masterVolume times the ramp factor, each clamped to 0..1.
 */
package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class MusicManager {

    /**
     * Fade length in seconds used for stops, unknown ids, and settings whose fadeInDuration is not
     * positive.
     */
    private static final float DEFAULT_FADE = 0.45f;

    /**
     * Keyed by setting id; rebuilt by load and emptied by dispose.
     */
    private final Map<Integer, MusicSetting> settings = new HashMap<>();
    private final Random random = new Random();

    private float masterVolume = 1.0f;

    /**
     * currentVolume is this track's own picked level, before the master and ramp factors are
     * applied.
     */
    private Music currentMusic;
    private float currentVolume = 1.0f;

    /**
     * Incoming track during a crossfade, with its own picked level in nextVolume.
     */
    private Music nextMusic;
    private float nextVolume = 1.0f;

    private PlaybackState state = PlaybackState.IDLE;
    /**
     * fadeDuration and fadeRemaining serve both FADING_IN and FADING_OUT, while a crossfade uses
     * its own pair; all are in seconds, the same unit as update's delta.
     */
    private float fadeDuration = 0f;
    private float fadeRemaining = 0f;
    private float crossfadeDuration = 0f;
    private float crossfadeRemaining = 0f;

    /**
     * Prefix joined directly to file names, so it must end with a separator.
     */
    String baseDir;

    void setMasterVolume(float volume) {
        this.masterVolume = clamp01(volume);
        // Re-applied at once so a track that is playing, even mid-fade, takes the new master level
        // without waiting for update.
        applyVolumes();
    }

    void load(String baseDir, String configFile) {
        this.baseDir = baseDir;
        settings.clear();

        FileHandle file = Gdx.files.absolute(baseDir + configFile);
        if (!file.exists()) return;

        try {
            String xmlText = file.readString("UTF-8");
            // A leading byte order mark is removed so the parsed text starts at the XML itself.
            if (!xmlText.isEmpty() && xmlText.charAt(0) == '\uFEFF') {
                xmlText = xmlText.substring(1);
            }
            XmlReader reader = new XmlReader();
            XmlReader.Element root = reader.parse(xmlText);

            // A setting without an id, without a sound element or with an empty file is skipped. A
            // non-numeric id throws, and the catch ends the whole parse, keeping the settings
            // stored so far.
            for (XmlReader.Element setting : root.getChildrenByName("setting")) {
                String idStr = setting.getAttribute("id", null);
                if (idStr == null) continue;
                int id = Integer.parseInt(idStr);

                XmlReader.Element soundElem = findSoundElement(setting);
                if (soundElem == null) continue;

                String filePath = soundElem.getAttribute("file", null);
                if (filePath == null || filePath.isEmpty()) continue;

                String volumeStr = soundElem.getAttribute("volume", "100");
                // For example, volume "40-80" gives a range of 0.4 to 0.8, from which each play
                // picks a level.
                VolumeRange volRange = parseVolumeRange(volumeStr, 100f);

                float fadeIn = soundElem.getFloatAttribute("fadeInDuration", 0f);

                // Only repetitions="infinite" makes a track loop; any other value plays it once.
                boolean loop = "infinite".equalsIgnoreCase(soundElem.getAttribute("repetitions", ""));

                settings.put(id, new MusicSetting(id, filePath, volRange, fadeIn, loop));
            }
        } catch (Exception e) {
            Gdx.app.error("MusicManager", "Falha parseando " + file.path(), e);
        }
    }

    void playMusic(int id) {
        MusicSetting setting = settings.get(id);
        // An id with no setting fades the current track out instead of doing nothing.
        if (setting == null) {
            startFadeOut(DEFAULT_FADE);
            return;
        }

        FileHandle music = findMusicFile(baseDir, setting.file);
        // When no file exists for the setting, playback is left as it was.
        if (music == null) {
            Gdx.app.error("MusicManager", "Arquivo de música não encontrado: " + setting.file);
            return;
        }

        // A fadeInDuration of 0 in the XML becomes 0.45 s here.
        float fade = orDefaultFade(setting.fadeIn);
        if (currentMusic == null) {
            startMusic(music, setting, fade);
        } else {
            startCrossfade(music, setting, fade);
        }
    }

    void update(float delta) {
        // A zero or negative delta leaves every ramp where it is.
        if (delta <= 0f) return;

        switch (state) {
            case FADING_IN:
                if (currentMusic == null) { state = PlaybackState.IDLE; break; }
                fadeRemaining -= delta;
                if (fadeRemaining <= 0f) {
                    fadeRemaining = 0f;
                    state = PlaybackState.PLAYING;
                    applyVolume(currentMusic, currentVolume, 1f);
                } else {
                    // With fadeDuration 2 and fadeRemaining 1.5 after half a second, t = 0.25, so
                    // the track plays at a quarter of its level.
                    float t = 1f - (fadeRemaining / minFade(fadeDuration));
                    applyVolume(currentMusic, currentVolume, t);
                }
                break;

            case FADING_OUT:
                if (currentMusic == null) { state = PlaybackState.IDLE; break; }
                fadeRemaining -= delta;
                // At the end of a fade-out the track is released and the state returns to IDLE.
                if (fadeRemaining <= 0f) {
                    fadeRemaining = 0f;
                    stopAndDispose(currentMusic);
                    currentMusic = null;
                    state = PlaybackState.IDLE;
                } else {
                    float t = fadeRemaining / minFade(fadeDuration);
                    applyVolume(currentMusic, currentVolume, t);
                }
                break;

            case CROSSFADE:
                // If either track is gone, the crossfade is abandoned: any next track is released
                // and the current one, if present, goes back to full level.
                if (currentMusic == null || nextMusic == null) {
                    stopAndDispose(nextMusic);
                    nextMusic = null;
                    state = (currentMusic == null) ? PlaybackState.IDLE : PlaybackState.PLAYING;
                    applyVolumes();
                    break;
                }
                crossfadeRemaining -= delta;
                // At the end the old track is released and the incoming one is promoted with its
                // picked level.
                if (crossfadeRemaining <= 0f) {
                    crossfadeRemaining = 0f;
                    stopAndDispose(currentMusic);
                    currentMusic = nextMusic;
                    currentVolume = nextVolume;
                    nextMusic = null;
                    state = PlaybackState.PLAYING;
                    applyVolume(currentMusic, currentVolume, 1f);
                } else {
                    // Linear crossfade: halfway through, each track is at 0.5 of its own level.
                    float t = 1f - (crossfadeRemaining / minFade(crossfadeDuration));
                    applyVolume(currentMusic, currentVolume, 1f - t);
                    applyVolume(nextMusic, nextVolume, t);
                }
                break;

            default:
                break;
        }
    }

    void stopMusic() {
        startFadeOut(DEFAULT_FADE);
        // nextMusic is released here as well because startFadeOut returns early, without touching
        // it, when there is no current track.
        if (nextMusic != null) {
            stopAndDispose(nextMusic);
            nextMusic = null;
        }
    }

    /**
     * Stops at once with no fade and keeps the loaded settings; dispose below also empties
     * settings, so playMusic afterwards can only fade out.
     */
    void reset() {
        stopAndDispose(currentMusic);
        stopAndDispose(nextMusic);
        currentMusic = null;
        nextMusic = null;
        state = PlaybackState.IDLE;
        fadeDuration = fadeRemaining = crossfadeDuration = crossfadeRemaining = 0f;
    }

    void dispose() {
        stopAndDispose(currentMusic);
        stopAndDispose(nextMusic);
        currentMusic = null;
        nextMusic = null;
        state = PlaybackState.IDLE;
        settings.clear();
        fadeDuration = fadeRemaining = crossfadeDuration = crossfadeRemaining = 0f;
    }

    /**
     * Holds file paths, and base-name keys from loadTrack, that failed to load, so createMusic
     * logs each path only once; nothing in this class removes entries.
     */
    private final Set<String> failedPaths = new HashSet<>();

    /**
     * Tries the configured file first, then the same base name as .mp3, .wav and .ogg, skipping
     * whichever equals the preferred file. For example, a base.ogg that is not Vorbis falls back
     * to base.mp3 if that file exists. Returns null when none decode.
     */
    private Music loadTrack(FileHandle preferred, String baseName) {
        // tenta arquivo configurado
        Music m = createMusic(preferred);
        if (m != null) return m;

        // tenta alternativas preservando o diretório exato
        String base = baseDir + baseName;
        FileHandle hOgg = Gdx.files.absolute(base + ".ogg");
        FileHandle hMp3 = Gdx.files.absolute(base + ".mp3");
        FileHandle hWav = Gdx.files.absolute(base + ".wav");

        // tenta mp3
        if (hMp3.exists() && (preferred == null || !hMp3.path().equals(preferred.path()))) {
            m = createMusic(hMp3);
            if (m != null) return m;
        }
        // tenta wav
        if (hWav.exists() && (preferred == null || !hWav.path().equals(preferred.path()))) {
            m = createMusic(hWav);
            if (m != null) return m;
        }
        // tenta ogg
        if (hOgg.exists() && (preferred == null || !hOgg.path().equals(preferred.path()))) {
            m = createMusic(hOgg);
            if (m != null) return m;
        }

        // This key only records the failed base name; it is not a real path.
        String key = base + ".[ogg|mp3|wav]";
        failedPaths.add(key);
        return null;
    }

    /**
     * Detecta o caso ogg-non-Vorbis pela cadeia de mensagens de erro (nao so pelo topo).
     */
    private static boolean isVorbisError(Throwable t) {
        // Walks the whole cause chain and matches messages case-insensitively, because the Vorbis
        // wording may sit in a nested cause.
        for (Throwable c = t; c != null; c = c.getCause()) {
            String msg = c.getMessage();
            if (msg == null) continue;
            String lower = msg.toLowerCase();
            if (lower.contains("does not contain vorbis") || lower.contains("vorbis audio data")) {
                return true;
            }
        }
        return false;
    }

    /** Cria Music se o arquivo existir; retorna null em caso de falha. */
    private Music createMusic(FileHandle file) {
        if (file == null || !file.exists()) return null;
        try {
            return Gdx.audio.newMusic(file);
        } catch (GdxRuntimeException e) {
            // Only .ogg files are checked for the Vorbis case; other failures get the full error
            // log with a stack trace.
            boolean vorbisError = file.extension().equalsIgnoreCase("ogg") && isVorbisError(e);
            // Loga no maximo uma vez por arquivo.
            if (failedPaths.add(file.path())) {
                if (vorbisError) {
                    Gdx.app.log("MusicManager",
                            "OGG não-Vorbis (não suportado pelo libGDX): " + file.path()
                                    + " — forneça .mp3/.wav com o mesmo fileBase ou converta para OGG Vorbis.");
                } else {
                    Gdx.app.error("MusicManager", "Falha criando Music para: " + file.path() + " size=" + file.length(), e);
                }
            }
            return null;
        } catch (Throwable t) {
            if (failedPaths.add(file.path())) {
                Gdx.app.error("MusicManager", "Falha inesperada criando Music para: " + file.path() + " size=" + file.length(), t);
            }
            return null;
        }
    }

    /**
     * The track starts at volume 0 and play is called at once; update then raises it. If no file
     * decodes, the state becomes IDLE and currentMusic stays null.
     */
    private void startMusic(FileHandle file, MusicSetting setting, float fade) {
        try {
            currentMusic = loadTrack(file, setting.file);
            if (currentMusic == null) {
                state = PlaybackState.IDLE;
                return;
            }
            currentMusic.setLooping(setting.loop);
            currentVolume = clamp01(setting.volume.pickVolume(random));
            state = PlaybackState.FADING_IN;
            // The floor of 0.01 s means a near-zero fade still spans at least one update.
            fadeDuration = Math.max(0.01f, fade);
            fadeRemaining = fadeDuration;
            currentMusic.setVolume(0f);
            currentMusic.play();
        } catch (Throwable t) {
            Gdx.app.error("MusicManager", "Falha tocando musica: " + file.path() + " size=" + file.length(), t);
            stopAndDispose(currentMusic);
            currentMusic = null;
            state = PlaybackState.IDLE;
        }
    }

    /**
     * A second crossfade started mid-crossfade releases the earlier incoming track. If the new
     * track fails to load, the current one keeps playing in PLAYING state at full level.
     */
    private void startCrossfade(FileHandle file, MusicSetting setting, float fade) {
        if (nextMusic != null) {
            stopAndDispose(nextMusic);
            nextMusic = null;
        }
        try {
            nextMusic = loadTrack(file, setting.file);
            if (nextMusic == null) {
                state = PlaybackState.PLAYING;
                applyVolumes();
                return;
            }
            nextMusic.setLooping(setting.loop);
            nextVolume = clamp01(setting.volume.pickVolume(random));
            // Crossfades last at least 0.05 s.
            crossfadeDuration = Math.max(0.05f, fade);
            crossfadeRemaining = crossfadeDuration;
            state = PlaybackState.CROSSFADE;
            // The current track is set to full level at the start of the crossfade, including when
            // a fade-in was still in progress.
            applyVolume(currentMusic, currentVolume, 1f);
            nextMusic.setVolume(0f);
            nextMusic.play();
        } catch (Throwable t) {
            Gdx.app.error("MusicManager", "Falha iniciando crossfade: " + file.path() + " size=" + file.length(), t);
            stopAndDispose(nextMusic);
            nextMusic = null;
            state = PlaybackState.PLAYING;
            applyVolumes();
        }
    }

    private void startFadeOut(float fade) {
        if (currentMusic == null) {
            state = PlaybackState.IDLE;
            return;
        }
        if (nextMusic != null) {
            stopAndDispose(nextMusic);
            nextMusic = null;
        }
        // A fade-in or fade-out in progress goes down from the level it has reached, not from full.
        float level = state == PlaybackState.FADING_IN ? 1f - fadeRemaining / minFade(fadeDuration)
                : state == PlaybackState.FADING_OUT ? fadeRemaining / minFade(fadeDuration) : 1f;
        state = PlaybackState.FADING_OUT;
        fadeDuration = Math.max(0.05f, fade);
        // For example, a fade-in of 2 s with 1.5 s left gives level 0.25; a 0.45 s fade-out then
        // starts with 0.1125 s remaining, so the first factor is 0.1125 / 0.45 = 0.25 and it falls
        // from there.
        fadeRemaining = fadeDuration * level;
    }

    /**
     * Recomputes each track's factor from the state timers; used after a master volume change and
     * after a state change that skips update.
     */
    private void applyVolumes() {
        if (state == PlaybackState.CROSSFADE && currentMusic != null && nextMusic != null) {
            float t = 1f - (crossfadeRemaining / minFade(crossfadeDuration));
            applyVolume(currentMusic, currentVolume, 1f - t);
            applyVolume(nextMusic, nextVolume, t);
            return;
        }
        if (currentMusic != null) {
            if (state == PlaybackState.FADING_IN) {
                float t = 1f - (fadeRemaining / minFade(fadeDuration));
                applyVolume(currentMusic, currentVolume, t);
            } else if (state == PlaybackState.FADING_OUT) {
                float t = fadeRemaining / minFade(fadeDuration);
                applyVolume(currentMusic, currentVolume, t);
            } else {
                applyVolume(currentMusic, currentVolume, 1f);
            }
        }
    }

    private void applyVolume(Music music, float baseVolume, float factor) {
        if (music == null) return;
        // For example, a track level of 0.8, a master of 0.5 and a ramp of 0.25 give 0.1.
        float volume = clamp01(baseVolume) * clamp01(masterVolume) * clamp01(factor);
        music.setVolume(volume);
    }

    private float orDefaultFade(float v) {
        return v > 0f ? v : DEFAULT_FADE;
    }

    /**
     * Keeps divisors above zero, since durations are 0 after reset or dispose.
     */
    private static float minFade(float v) {
        return v <= 0.0001f ? 0.0001f : v;
    }

    /**
     * stop and dispose are guarded separately, so a failing stop still lets dispose run.
     */
    private void stopAndDispose(Music music) {
        if (music == null) return;
        try {
            music.stop();
        } catch (Exception ignored) {
        }
        try {
            music.dispose();
        } catch (Exception ignored) {
        }
    }

    /**
     * Depth-first search returning the first element named sound, which may be the setting itself.
     */
    private XmlReader.Element findSoundElement(XmlReader.Element setting) {
        if ("sound".equals(setting.getName())) return setting;
        for (int i = 0; i < setting.getChildCount(); i++) {
            XmlReader.Element child = setting.getChild(i);
            XmlReader.Element found = findSoundElement(child);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Order is ogg, mp3, wav, and the first file that exists wins whether or not it decodes;
     * loadTrack handles the decode fallback.
     */
    private FileHandle findMusicFile(String baseDir, String fileBase) {
        FileHandle h = Gdx.files.absolute(baseDir + fileBase + ".ogg");
        if (h.exists()) return h;
        h = Gdx.files.absolute(baseDir + fileBase + ".mp3");
        if (h.exists()) return h;
        h = Gdx.files.absolute(baseDir + fileBase + ".wav");
        if (h.exists()) return h;
        return null;
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(v, 1f);
    }

    /**
     * "80-40" gives 0.4 to 0.8 because the ends are ordered, "150" clamps to 1, and unparsable
     * text falls back to defaultVal / 100 without clamping. Because dash must be past index 0,
     * "-20" is read as one number and clamps to 0.
     */
    private static VolumeRange parseVolumeRange(String volumeStr, float defaultVal) {
        if (volumeStr == null || volumeStr.trim().isEmpty()) {
            float v = defaultVal / 100f;
            return new VolumeRange(v, v);
        }
        String s = volumeStr.trim();
        int dash = s.indexOf('-');
        try {
            if (dash > 0) {
                float minF = Float.parseFloat(s.substring(0, dash).trim()) / 100f;
                float maxF = Float.parseFloat(s.substring(dash + 1).trim()) / 100f;

                float min = Math.min(minF, maxF);
                float max = Math.max(minF, maxF);
                return new VolumeRange(clamp01(min), clamp01(max));
            } else {
                float v = clamp01(Float.parseFloat(s) / 100f);
                return new VolumeRange(v, v);
            }
        } catch (Exception e) {
            float v = defaultVal / 100f;
            return new VolumeRange(v, v);
        }
    }

    enum PlaybackState {
        IDLE, FADING_IN, PLAYING, CROSSFADE, FADING_OUT
    }

    static final class MusicSetting {
        final int id;
        final String file;
        final VolumeRange volume;
        final float fadeIn;
        final boolean loop;

        MusicSetting(int id, String file, VolumeRange volume, float fadeIn, boolean loop) {
            this.id = id;
            this.file = file;
            this.volume = volume;
            this.fadeIn = fadeIn;
            this.loop = loop;
        }
    }

    static final class VolumeRange {
        final float min;
        final float max;

        VolumeRange(float min, float max) {
            this.min = min;
            this.max = max;
        }

        /**
         * Picks uniformly from min up to, but not including, max.
         */
        float pickVolume(Random rnd) {
            if (min == max) return min;
            return min + (rnd.nextFloat() * (max - min));
        }
    }
}

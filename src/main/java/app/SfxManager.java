/*
 * Loads soundfx.xml into groups of weighted sound entries keyed by id, and each play call picks
 * one entry and plays it at a random level from its range. Each Sound is loaded once per file base
 * name and shared by every entry that names it. A looping entry is tracked per id, so only one
 * loop per id runs at a time. dispose stops all loops and releases every cached Sound.
 */
package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.XmlReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

final class SfxManager {

    /**
     * Only groups with at least one successfully loaded entry are stored.
     */
    private final Map<Integer, SoundGroup> soundGroups = new HashMap<>();

    /**
     * Keyed by file base name and cleared only by dispose, so a later load reuses any Sound
     * already cached under the same base name.
     */
    private final Map<String, Sound> loadedSounds = new HashMap<>();

    /**
     * One loop handle per group id, so a new loop for the same id replaces the old one.
     */
    private final Map<Integer, ActiveLoop> activeLoops = new HashMap<>();

    private final Random random = new Random();

    private float masterVolume = 1.0f;

    void setMasterVolume(float volume) {
        this.masterVolume = clamp01(volume);
    }

    /**
     * Only channel elements inside a client child of each setting are read. A non-numeric id
     * throws and the catch ends the parse, keeping groups stored so far.
     */
    void load(String baseDir, String configFile) {
        soundGroups.clear();

        FileHandle file = Gdx.files.absolute(baseDir + configFile);
        if (!file.exists()) return;

        try {
            XmlReader reader = new XmlReader();
            XmlReader.Element root = reader.parse(file);

            for (XmlReader.Element setting : root.getChildrenByName("setting")) {
                String idStr = setting.getAttribute("id", null);
                if (idStr == null) continue;
                int id = Integer.parseInt(idStr);

                SoundGroup group = new SoundGroup(id);

                // Procura por <client>
                for (int i = 0; i < setting.getChildCount(); i++) {
                    XmlReader.Element child = setting.getChild(i);
                    if ("client".equals(child.getName())) {
                        for (XmlReader.Element channel : child.getChildrenByName("channel")) {
                            loadChannel(group, baseDir, channel);
                        }
                    }
                }

                if (!group.entries.isEmpty()) {
                    soundGroups.put(id, group);
                }
            }
        } catch (Exception e) {
            Gdx.app.error("SfxManager", "Falha parseando " + file.path(), e);
        }
    }

    /**
     * Sounds placed directly in the channel and those inside randomize go into the same weighted
     * pool, so both are picked the same way here.
     */
    private void loadChannel(SoundGroup group, String baseDir, XmlReader.Element channel) {
        for (XmlReader.Element sound : channel.getChildrenByName("sound")) {
            SoundEntry entry = parseSound(baseDir, sound);
            if (entry != null) group.addEntry(entry);
        }

        XmlReader.Element randomize = channel.getChildByName("randomize");
        if (randomize != null) {
            for (XmlReader.Element sound : randomize.getChildrenByName("sound")) {
                SoundEntry entry = parseSound(baseDir, sound);
                if (entry != null) group.addEntry(entry);
            }
        }
    }

    private SoundEntry parseSound(String baseDir, XmlReader.Element soundElem) {
        String file = soundElem.getAttribute("file", null);
        if (file == null || file.isEmpty()) return null;

        String volumeStr = soundElem.getAttribute("volume", "100");
        VolumeRange volRange = parseVolumeRange(volumeStr, 100f);

        boolean loop = "infinite".equalsIgnoreCase(soundElem.getAttribute("repetitions", ""));

        // probability is a relative weight, not a percentage; weights 1 and 3 give 25% and 75%.
        int prob = soundElem.getIntAttribute("probability", 100);

        Sound sound = loadSound(baseDir, file);
        if (sound == null) return null;

        return new SoundEntry(sound, volRange, loop, prob);
    }

    /**
     * If newSound throws, the exception reaches load's catch and ends the parse.
     */
    private Sound loadSound(String baseDir, String fileBase) {
        Sound cached = loadedSounds.get(fileBase);
        if (cached != null) return cached;

        FileHandle soundFile = findSoundFile(baseDir, fileBase);
        if (soundFile == null) {
            Gdx.app.error("SfxManager", "Arquivo de som não encontrado para: " + fileBase);
            return null;
        }

        Sound sound = Gdx.audio.newSound(soundFile);
        loadedSounds.put(fileBase, sound);
        return sound;
    }

    /**
     * Order is wav, ogg, mp3, unlike the music lookup.
     */
    private FileHandle findSoundFile(String baseDir, String fileBase) {
        FileHandle h = Gdx.files.absolute(baseDir + fileBase + ".wav");
        if (h.exists()) return h;
        h = Gdx.files.absolute(baseDir + fileBase + ".ogg");
        if (h.exists()) return h;
        h = Gdx.files.absolute(baseDir + fileBase + ".mp3");
        if (h.exists()) return h;
        return null;
    }

    /**
     * Returns -1 for an unknown id; otherwise the handle from libGDX. With a master volume of 0.5
     * and a picked level of 0.6, the sound plays at 0.3.
     */
    long play(int id) {
        SoundGroup group = soundGroups.get(id);
        if (group == null) return -1L;

        SoundEntry entry = group.pickEntry(random);
        if (entry == null) return -1L;

        float vol = clamp01(masterVolume * entry.volume.pickVolume(random));

        if (entry.loop) {
            // The previous loop for this id is stopped first, so loops never stack.
            stopLoop(id);
            long loopId = entry.sound.loop(vol);
            activeLoops.put(id, new ActiveLoop(entry.sound, loopId));
            return loopId;
        } else {
            return entry.sound.play(vol);
        }
    }

    void stopLoop(int id) {
        ActiveLoop loop = activeLoops.remove(id);
        if (loop != null) {
            loop.sound.stop(loop.loopId);
        }
    }

    void stopAllLoops() {
        // Iterates over a copy of the keys because stopLoop removes from the map.
        for (Integer id : new ArrayList<>(activeLoops.keySet())) {
            stopLoop(id);
        }
    }

    void dispose() {
        // After dispose, soundGroups is empty, so play returns -1 until load runs again.
        stopAllLoops();
        for (Sound sound : loadedSounds.values()) {
            try {
                sound.dispose();
            } catch (Exception ignored) {
            }
        }
        loadedSounds.clear();
        soundGroups.clear();
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(v, 1f);
    }

    /**
     * Same parsing as MusicManager: "80-40" gives 0.4 to 0.8, and unparsable text gives defaultVal
     * / 100.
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

    static final class SoundEntry {
        final Sound sound;
        final VolumeRange volume;
        final boolean loop;
        final int weight;

        SoundEntry(Sound sound, VolumeRange volume, boolean loop, int weight) {
            this.sound = sound;
            this.volume = volume;
            this.loop = loop;
            // A negative probability counts as weight 0.
            this.weight = Math.max(0, weight);
        }
    }

    static final class SoundGroup {
        final int id;
        final ArrayList<SoundEntry> entries = new ArrayList<>();
        int totalWeight;

        SoundGroup(int id) {
            this.id = id;
        }

        void addEntry(SoundEntry entry) {
            entries.add(entry);
            totalWeight += entry.weight;
        }

        /**
         * A single entry is returned even at weight 0; if all weights are 0, the pick is uniform.
         * With weights 30 and 70, roll runs from 1 to 100: 1 to 30 picks the first entry and 31 to
         * 100 the second.
         */
        SoundEntry pickEntry(Random rnd) {
            if (entries.isEmpty()) return null;
            if (entries.size() == 1) return entries.get(0);

            int total = totalWeight;
            if (total <= 0) return entries.get(rnd.nextInt(entries.size()));

            int roll = rnd.nextInt(total) + 1;
            int acc = 0;
            for (SoundEntry e : entries) {
                acc += e.weight;
                if (roll <= acc) return e;
            }
            return entries.get(entries.size() - 1);
        }
    }

    static final class VolumeRange {
        final float min;
        final float max;

        VolumeRange(float min, float max) {
            this.min = min;
            this.max = max;
        }

        float pickVolume(Random rnd) {
            if (min == max) return min;
            return min + (rnd.nextFloat() * (max - min));
        }
    }

    static final class ActiveLoop {
        final Sound sound;
        final long loopId;

        ActiveLoop(Sound sound, long loopId) {
            this.sound = sound;
            this.loopId = loopId;
        }
    }
}

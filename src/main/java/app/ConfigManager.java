/*
 * Persists game settings as an XML document, XOR-masked and Base64-encoded, in a LibGDX
 * Preferences namespace, and restores them into a GameSettings object. load reads that cache. If
 * the cache is empty, load copies the plain XML file at the legacy local path into the cache, or
 * serializes the current settings when neither exists. It then parses each element, using the
 * current value as the default. The setter-style methods change GameSettings and call save, which
 * rebuilds the whole document in writeSettingsCache and stores it through storeCache. The same
 * namespace also holds the last news and last error id and text, so every method shares state only
 * through that one Preferences store.
 */
package app;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;

public class ConfigManager {

    private static final boolean ENABLED = true;
    private static final boolean VERBOSE = true;

    /** Namespace de preferências local do LibGDX. */
    private static final String PREFS_NAME      = "JTME_SETTINGS_CACHE";
    /** Chave onde guardamos o XML (criptografado). */
    private static final String CACHE_KEY       = "settings_xml";
    /** “Segredo” local para o XOR — evita texto puro no cache. */
    private static final String LOCAL_SECRET    = "JtmeLocalCacheKey";
    /** Caminho legado do arquivo no armazenamento local (compatibilidade). */
    private static final String LEGACY_PATH     = "JTME/settings.xml";

    // ==================== News ====================
    // Infra para “novidade mais recente” (mensagem do dia)
    private static final String KEY_LAST_NEWS_ID   = "last_news_id";
    private static final String KEY_LAST_NEWS_TEXT = "last_news_text";

    /**
     * Returns 0 when no news id has been stored yet.
     */
    public static int getLastNewsId() { return getPrefs().getInteger(KEY_LAST_NEWS_ID, 0); }

    public static String getLastNewsText() { return getPrefs().getString(KEY_LAST_NEWS_TEXT, ""); }

    /** Guarda a última novidade (id/texto) no Preferences e também na cache do settings. */
    public static void setLastNews(GameSettings s, int id, String text) {
        Preferences p = getPrefs();
        // Negative ids are clamped to 0, and a null text keeps the previously stored text, so the
        // stored id and text can come from different calls.
        p.putInteger(KEY_LAST_NEWS_ID, Math.max(0, id));
        if (text != null) p.putString(KEY_LAST_NEWS_TEXT, text);
        // flush is what makes the put values persist.
        p.flush();

        // Também grava o id como última mensagem do dia e salva o settings
        if (s != null && id > 0) {
            s.setLastMotdNumber(id);
            save(s);
        }
    }

    public static boolean isNewerNews(int incomingId) {
        // Non-positive ids are never new; id 2 always is; any other id must be strictly greater
        // than the stored one, e.g. with 5 stored, 5 gives false and 6 gives true.
        if (incomingId <= 0) return false;

        // exceção: o id 2 é sempre tratado como novo
        switch (incomingId) {
            case 2:
                return true;

            default:
                // demais ids comparam com o último salvo
                return incomingId > getLastNewsId();
        }
    }

    // ==================== Error ====================
    private static final String KEY_LAST_ERROR_ID   = "last_error_id";
    private static final String KEY_LAST_ERROR_TEXT = "last_error_text";

    public static int getLastErrorId() { return getPrefs().getInteger(KEY_LAST_ERROR_ID, 0); }

    public static String getLastErrorText() { return getPrefs().getString(KEY_LAST_ERROR_TEXT, ""); }

    public static void setLastError(int id, String text) {
        Preferences p = getPrefs();
        // Same clamping and null-text rule as setLastNews, but nothing is written into
        // GameSettings.
        p.putInteger(KEY_LAST_ERROR_ID, Math.max(0, id));
        if (text != null) p.putString(KEY_LAST_ERROR_TEXT, text);
        p.flush();
    }

    public static boolean isNewerError(int incomingId) {
        // Unlike isNewerNews, a non-positive id counts as newer here; otherwise, with 3 stored, 4
        // gives true and 3 gives false.
        if (incomingId <= 0) return true;
        if (incomingId == 2) return true;
        return incomingId > getLastErrorId();
    }

    // ==================== API pública ====================

    /**
     * Carrega a configuração no {@link GameSettings} (cache criptografado ou arquivo legado;
     * se não houver nada, grava a configuração atual no cache).
     */
    public static void load(GameSettings settings) {
        try {
            // readCache returns null both when the key is absent and after a failed decode has
            // cleared it, so both cases take the migration path below.
            String xml = readCache();

            if (xml == null || xml.isEmpty()) {
                // tenta migrar do arquivo legado, se existir
                String legacy = readLegacyFile();
                // Legacy content is copied into the cache as is and parsed from the same string;
                // the file on disk is not modified.
                if (legacy != null && !legacy.isEmpty()) {
                    storeCache(legacy);
                    xml = legacy;
                } else {
                    // nada no cache nem no legado → cria “padrão”
                    FileHandle fh = Gdx.files.local(LEGACY_PATH);
                    // Serializes the in-memory settings into the cache, then reads them back so
                    // they parse the same way as any stored cache.
                    writeSettingsCache(fh, settings);
                    // tenta reler o cache
                    xml = readCache();
                }
            }

            // Reached when even the freshly written cache cannot be read back, for example after
            // writeSettingsCache hit an IOException; settings keep their current values.
            if (xml == null || xml.isEmpty()) {
                Gdx.app.error("ConfigManager", "Conteúdo de config vazio.");
                return;
            }

            XmlReader.Element root = new XmlReader().parse(xml);
            root.getAttribute("version", null); // ignorado

            // Every element is read with the current setting as its default, so a missing element
            // leaves that field unchanged.
            settings.setLastMotdNumber(root.getInt("lastMessageOfTheDayNumber", settings.getLastMotdNumber()));
            settings.setLanguage(root.get("language", settings.getLanguage()));

            // parseBoolean yields false for any text other than a case-insensitive "true", so a
            // malformed value turns the option off rather than keeping it.
            settings.setCircularBar(Boolean.parseBoolean(
                root.get("circleBarsEnabled", Boolean.toString(settings.isCircularBar()))));
            settings.setQuestIndicator(Boolean.parseBoolean(
                root.get("questIndicatorEnabled", Boolean.toString(settings.isQuestIndicator()))));
            settings.setShowCreatureLevels(Boolean.parseBoolean(
                root.get("showCreatureLevels", Boolean.toString(settings.isShowCreatureLevels()))));

            // resolução
            String res = root.get("gameResolution", settings.getWindowWidth() + "x" + settings.getWindowHeight());
            // Expects "WIDTHxHEIGHT", e.g. "1280x720" gives 1280 and 720; "1280x720x1" splits into
            // three parts and any non-numeric part throws, and both keep the current size.
            String[] parts = res.split("x");
            if (parts.length == 2) {
                try {
                    int w = Integer.parseInt(parts[0].trim());
                    int h = Integer.parseInt(parts[1].trim());
                    settings.setWindowWidth(w);
                    settings.setWindowHeight(h);
                } catch (NumberFormatException ignored) { /* mantém atuais */ }
            }

            // "soundSfx" e "soundMusic" usam o valor de "sound" como padrão;
            // se algum deles faltar no XML, o settings é regravado.
            float legacyMusicVolume = root.getFloat("sound", settings.getMusicVolume());
            // Both default to the "sound" value, which itself defaults to the current music
            // volume; an XML holding only sound 0.5 sets all three volumes to 0.5.
            float sfxVolume = root.getFloat("soundSfx", legacyMusicVolume);
            float ambientVolume = root.getFloat("soundMusic", legacyMusicVolume);
            settings.setMusicVolume(legacyMusicVolume);
            settings.setSfxVolume(sfxVolume);
            settings.setAmbientVolume(ambientVolume);
            if (root.getChildByName("soundSfx") == null
                    || root.getChildByName("soundMusic") == null) {
                save(settings);
            }
            settings.setPixelSize(root.getInt("res", settings.getPixelSize()));

            // recalcula grid com a resolução atual
            settings.setGridDimensions(settings.getWindowWidth(), settings.getWindowHeight(), 3);
            // Clearing first makes the list mirror the XML; without a savedCharacters element it
            // ends up empty.
            settings.clearCharacters();

            XmlReader.Element sc = root.getChildByName("savedCharacters");
            if (sc != null) {
                // Missing attributes become "" or 0.
                for (XmlReader.Element c : sc.getChildrenByName("character")) {
                    settings.addCharacter(new SavedCharacter(
                            c.getAttribute("version", ""),
                            c.getAttribute("name", ""),
                            c.getAttribute("password", ""),
                            c.getIntAttribute("worldNr", 0),
                            c.getIntAttribute("levelNr", 0),
                            c.getAttribute("lastLogin", ""),
                            c.getAttribute("vocation", ""),
                            c.getAttribute("gender", ""),
                            c.getAttribute("savePassword", "")
                    ));
                }
            }

        } catch (Exception e) {
            // Any parse failure is logged, leaving settings with whatever fields were applied
            // before the exception.
            Gdx.app.error("ConfigManager", "Erro ao ler settings (cache/arquivo)", e);
        }
    }

    /** Salva a configuração no cache criptografado (mantendo arquivo existente). */
    public static void save(GameSettings settings) {
        // Each save rewrites every field from the current GameSettings, not only the one that
        // changed.
        FileHandle fh = Gdx.files.local(LEGACY_PATH);
        writeSettingsCache(fh, settings);
    }

    private static void writeSettingsCache(FileHandle fh, GameSettings s) {
        StringWriter sw = new StringWriter();
        XmlWriter xml = new XmlWriter(sw);
        try {
            // Written straight to the StringWriter before the root element opens, so the
            // declaration precedes it.
            sw.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            // load reads this attribute but does not use its value.
            xml.element("settings").attribute("version", "1.6");

            xml.element("lastMessageOfTheDayNumber").text(Integer.toString(s.getLastMotdNumber())).pop();
            xml.element("language").text(s.getLanguage()).pop();

            xml.element("circleBarsEnabled").text(Boolean.toString(s.isCircularBar())).pop();
            xml.element("questIndicatorEnabled").text(Boolean.toString(s.isQuestIndicator())).pop();
            xml.element("showCreatureLevels").text(Boolean.toString(s.isShowCreatureLevels())).pop();

            xml.element("gameResolution").text(s.getWindowWidth() + "x" + s.getWindowHeight()).pop();
            // "sound" holds the music volume, which load also uses as the default for the two
            // elements below.
            xml.element("sound").text(Float.toString(s.getMusicVolume())).pop();
            xml.element("soundSfx").text(Float.toString(s.getSfxVolume())).pop();
            xml.element("soundMusic").text(Float.toString(s.getAmbientVolume())).pop();
            xml.element("res").text(Integer.toString(s.getPixelSize())).pop();

            xml.element("savedCharacters");
            // Each character becomes an empty element whose attributes are the ones load reads
            // back.
            for (SavedCharacter c : s.getCharacters()) {
                xml.element("character")
                        .attribute("version", c.version)
                        .attribute("name", c.name)
                        .attribute("password", c.password)
                        .attribute("worldNr", Integer.toString(c.worldNr))
                        .attribute("levelNr", Integer.toString(c.levelNr))
                        .attribute("lastLogin", c.lastLogin)
                        .attribute("vocation", c.vocation)
                        .attribute("gender", c.gender)
                        .attribute("savePassword", c.savePassword)
                        .pop();
            }
            // Pops close savedCharacters and then the root, the reverse of the order they were
            // opened.
            xml.pop(); // savedCharacters
            xml.pop(); // settings
            xml.close();

            String xmlText = sw.toString();
            // Only a fully built document reaches the cache; an IOException leaves the previous
            // cache untouched.
            storeCache(xmlText);
        } catch (IOException e) {
            Gdx.app.error("ConfigManager", "Erro ao criar settings (cache/arquivo)", e);
        }
    }

    /** Salva o volume dos efeitos. */
    public static void saveSfxVolume(GameSettings s, float volume) {
        // Each call persists the whole settings at once.
        s.setSfxVolume(volume);
        save(s);
    }

    /** Salva o volume do som ambiente (campo "soundMusic"). */
    public static void saveMusicVolume(GameSettings s, float volume) {
        // Stored under "soundMusic"; the "sound" element keeps the current music volume.
        s.setAmbientVolume(volume);
        save(s);
    }

    // ==================== Cache (Preferences + XOR/Base64) ====================

    private static Preferences getPrefs() {
        // News, error and settings cache keys all live in this one namespace.
        return Gdx.app.getPreferences(PREFS_NAME);
    }

    /** Codifica (XOR) com {@link #LOCAL_SECRET} e grava em Base64 no Preferences. */
    private static void storeCache(String xmlPlain) {
        // The masked bytes are stored as Base64 text so they fit in a string preference.
        String enc = encodeCache(xmlPlain);
        getPrefs().putString(CACHE_KEY, enc);
        getPrefs().flush();
    }

    /** Lê do Preferences, decodifica; se corromper, limpa e retorna {@code null}. */
    private static String readCache() {
        String enc = getPrefs().getString(CACHE_KEY, null);
        // A missing key means no cache yet; load then tries the legacy file.
        if (enc == null) {
            return null;
        }
        return decodeCache(enc);
    }

    /** Lê o arquivo legado (se existir) sem alterar o disco. */
    private static String readLegacyFile() {
        try {
            FileHandle fh = Gdx.files.local(LEGACY_PATH);
            if (fh.exists()) {
                // Read as UTF-8, the same charset used when masking and unmasking.
                return fh.readString("UTF-8");
            }
        } catch (Exception e) {
            Gdx.app.error("ConfigManager", "Falha ao ler arquivo legado.", e);
        }
        // null covers both a missing file and a failed read.
        return null;
    }

    /** Criptografia simples (XOR) + Base64. */
    static String encodeCache(String plain) {
        byte[] data = plain.getBytes(StandardCharsets.UTF_8);
        byte[] key  = LOCAL_SECRET.getBytes(StandardCharsets.UTF_8);
        byte[] out  = new byte[data.length];
        // Byte i is XORed with key byte i % key.length, so the key repeats across the data: with a
        // key of length k, byte k reuses key byte 0.
        for (int i = 0; i < data.length; i++) out[i] = (byte) (data[i] ^ key[i % key.length]);
        return Base64.getEncoder().encodeToString(out);
    }

    /** Reverte {@link #encodeCache(String)}; em erro limpa o cache e retorna {@code null}. */
    private static String decodeCache(String enc) {
        try {
            byte[] data = Base64.getDecoder().decode(enc);
            byte[] key  = LOCAL_SECRET.getBytes(StandardCharsets.UTF_8);
            byte[] out  = new byte[data.length];
            // Applying the same XOR again restores the original bytes, so decoding an encoded
            // string returns the original text.
            for (int i = 0; i < data.length; i++) out[i] = (byte) (data[i] ^ key[i % key.length]);
            return new String(out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Gdx.app.error("ConfigManager", "Falha ao decodificar cache; limpando…", e);
            // cache corrompido → limpa
            getPrefs().remove(CACHE_KEY);
            getPrefs().flush();
            return null;
        }
    }

    // ==================== Personagens salvos ====================

    /** Procura um personagem salvo por nome+mundo; retorna índice ou {@code -1}. */
    private static int indexOfCharacter(GameSettings s, String charName, int worldNr) {
        List<SavedCharacter> list = s.getCharacters();
        for (int i = 0; i < list.size(); i++) {
            SavedCharacter sc = list.get(i);
            // The name matches case-insensitively, the world number must be equal, and null
            // entries are skipped.
            if (sc != null && sc.name.equalsIgnoreCase(charName) && sc.worldNr == worldNr) return i;
        }
        return -1;
    }

    /** Insere/substitui um personagem salvo na posição ou ao final da lista. */
    private static void putCharacter(GameSettings s, int index, SavedCharacter sc) {
        List<SavedCharacter> list = s.getCharacters();
        // Any out-of-range index, including -1 from indexOfCharacter, appends instead of
        // replacing.
        if (index >= 0 && index < list.size()) {
            list.set(index, sc);
        } else {
            list.add(sc);
        }
    }

    /**
     * Salva/atualiza um personagem com defaults seguros, preservando dados antigos,
     * e persiste o {@link GameSettings} no cache.
     */
    public static void saveCharacter(GameSettings s,
                                     String charName, int worldNr, String vocation, String gender, String lastLoginIso) {
        // idx is -1 for a new character, which later makes putCharacter append.
        int idx = indexOfCharacter(s, charName, worldNr);

        String version  = "1.6";
        String password = "";
        int    levelNr  = 0;
        String savePasswordFlag = "false";
        String vocOld = "", genOld = "", lastOld = "";

        if (idx >= 0) {
            SavedCharacter old = s.getCharacters().get(idx);
            if (old != null) {
                // For an existing entry, version, password, save flag and level are carried over;
                // this method cannot change them.
                version  = old.version != null && !old.version.isEmpty() ? old.version : version;
                password = old.password != null ? old.password : "";
                savePasswordFlag = old.savePassword != null ? old.savePassword : "false";
                levelNr  = old.levelNr;
                vocOld   = old.vocation != null ? old.vocation : "";
                genOld   = old.gender   != null ? old.gender   : "";
                lastOld  = old.lastLogin!= null ? old.lastLogin: "";
            }
        }

        // A null vocation or gender keeps the stored value, while an empty string replaces it.
        String vocation2 = vocation != null ? vocation : vocOld;
        String gender2   = gender   != null ? gender   : genOld;
        // Last login falls back from the given value to the stored one, then to the current local
        // time formatted as "yyyy-MM-dd HH:mm".
        String lastLogin = (lastLoginIso != null && !lastLoginIso.isEmpty())
                ? lastLoginIso
                : (!lastOld.isEmpty()
                ? lastOld
                : LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));

        // The name passed in replaces the stored one, so a name differing only in case is updated
        // in place.
        SavedCharacter sc = new SavedCharacter(
                version, charName, password, worldNr, levelNr, lastLogin, vocation2, gender2, savePasswordFlag
        );
        putCharacter(s, idx, sc);
        save(s);
    }

    // ==================== Setters utilitários ====================

    public static void setLanguage(GameSettings s, String language) {
        // A null language still triggers a save.
        if (language != null) s.setLanguage(language);
        save(s);
    }

    public static void setResolution(GameSettings s, int width, int height) {
        // Non-positive values are ignored per axis, e.g. (0, 720) changes only the height.
        if (width  > 0) s.setWindowWidth(width);
        if (height > 0) s.setWindowHeight(height);
        save(s);
    }

    public static void setRenderMode(GameSettings s, int mode) {
        // The mode is stored as the pixel size, written out as the "res" element.
        s.setPixelSize(mode);
        save(s);
    }

    public static void saveUiScale(GameSettings s, float scale) {
        s.setMusicVolumeLegacy(scale);
        save(s);
    }

    public static void setLastMessageOfTheDay(GameSettings s, int id) {
        s.setLastMotdNumber(id);
        save(s);
    }

    /** Atualiza vários campos de uma vez com persistência única. */
    public static void saveSettings(GameSettings s,
                                    String language,
                                    Integer windowWidth,
                                    Integer windowHeight,
                                    Float uiScale,
                                    Integer renderMode) {
        // Null arguments leave their fields unchanged, and one save runs at the end instead of one
        // per setter.
        if (language != null) s.setLanguage(language);
        if (windowWidth != null && windowWidth > 0) s.setWindowWidth(windowWidth);
        if (windowHeight != null && windowHeight > 0) s.setWindowHeight(windowHeight);
        if (uiScale != null) s.setMusicVolumeLegacy(uiScale);
        if (renderMode != null) s.setPixelSize(renderMode);
        save(s);
    }

    /**
     * Aplica a resolução da janela guardada no {@link GameSettings}.
     * Não faz nada fora do desktop (ex.: Android/Web).
     */
    public static void applyResolution(GameSettings s) {
        try {
            // Returns early when no application exists or on non-desktop backends.
            if (Gdx.app == null) return;
            if (Gdx.app.getType() != Application.ApplicationType.Desktop) return;
            Gdx.graphics.setWindowedMode(s.getWindowWidth(), s.getWindowHeight());
        } catch (Throwable t) {
            Gdx.app.error("ConfigManager", "Falha ao aplicar resolução", t);
        }
    }

    // ==================== Tipo interno ====================

    /** Personagem salvo no settings. */
    public static class SavedCharacter {
        /**
         * Fields are final, so saveCharacter replaces the whole entry rather than editing it.
         */
        public final String version;
        public final String name;
        public final String password;
        public final int worldNr;
        public final int levelNr;
        public final String lastLogin;
        public final String vocation;
        public final String gender;
        /**
         * Kept as a string flag, defaulting to "false" in saveCharacter.
         */
        public final String savePassword;

        public SavedCharacter(String version, String name, String password,
                              int worldNr, int levelNr, String lastLogin,
                              String vocation, String gender, String savePassword) {
            this.version  = version;
            this.name     = name;
            this.password = password;
            this.worldNr  = worldNr;
            this.levelNr  = levelNr;
            this.lastLogin= lastLogin;
            this.vocation = vocation;
            this.gender   = gender;
            this.savePassword = savePassword;
        }
    }
}

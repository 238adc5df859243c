/*
 * Holds the client's settings in memory: video, audio, language, server addresses, login identity,
 * saved characters, recent servers, HUD toggles and the player's tile position. Most members are
 * plain getters and setters. The setters for showFps, clientId, appKey, titleFontSize, language,
 * window size and last MOTD number, plus addCharacter, clearCharacters and resetDefaults, pass the
 * whole object to ConfigManager.save right away; the rest change memory only. Volume setters clamp
 * to 0..1, setPosition keeps the previous position, and setGridDimensions derives the local grid
 * size from a resolution and the tile size.
 */
package app;

import com.badlogic.gdx.math.MathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * GameSettings — configurações do cliente.
 */
public class GameSettings {
    // Video
    private boolean showFps = false;
    /**
     * MainGame applies these at start and CrashScreen sizes its stage from them; resetDefaults
     * restores 640x360.
     */
    private int windowWidth = 640, windowHeight = 360;
    // Idioma
    private String language = "en";
    // Conexão / cliente
    /** Indica se o jogo roda em modo web. */
    public boolean IS_WEB_CLIENT = true;
    /** Indica se o usuário está criando conta. */
    public boolean creating_account = false;
    private int clientVersion = 10;
    private int titleFontSize = 22;
    private String clientId = "jtme_client";
    private String appKey = "YOUR_APP_KEY";
    // Áudio (0..1)
    private float musicVolume = 0.35f;
    /**
     * Like musicVolume, these stay within 0..1 because their setters clamp; resetDefaults puts all
     * three back to 0.35.
     */
    private float sfxVolume = 0.35f;
    private float ambientVolume = 0.35f;
    // Número da última mensagem do dia vista
    private int lastMotdNumber = 0;
    // Personagens salvos
    private final List<ConfigManager.SavedCharacter> characters = new ArrayList<>();
    // Mundo / Conexão
    private String serverHost = "203.0.113.10";
    /**
     * Game server address, separate from serverHost and serverPort; gameServerWorld records which
     * world it belongs to.
     */
    private String gameServerHost = "localhost";
    private int serverPort = 9191;
    private int gameServerPort = 9191;
    private int connectTimeout = 600;

    // Render / Mundo
    private int pixelSize = 37;
    private boolean pathEnabled = true;
    // Posições do player
    private int currentX, currentY, currentZ;
    /**
     * Written only by setPosition and clearPosition; setPosition copies the current values here
     * before overwriting them.
     */
    private int previousX, previousY, previousZ;
    private int vocationId, genderId;
    // Grade local
    private int gridColumns = 30;
    private int gridRows = 30;

    // UI / Jogo
    private int bodyFontSize = 14;
    private int dictionaryType = 40;

    // Identidade / Login
    private String displayName = "jtme_client";
    private String username = "";
    private String password = "";
    // Mundo do personagem que entra
    private int worldNr = 0;
    // Mundo cujo game server o login server indicou por último (gameServerHost/gameServerPort)
    private int gameServerWorld = 200;
    // Servidores recentes
    private final List<String> recentServers = new ArrayList<>();
    // HUD: barras circulares e indicador de quest
    private boolean circleBarsEnabled = true;
    private boolean questIndicatorEnabled = true;
    // Níveis das criaturas; largura das mini-barras
    private boolean showCreatureLevels = false;
    private int barWidth = 60;

    // ---- Getters & Setters ----
    public boolean isCircularBar() { return circleBarsEnabled; }
    public void setCircularBar(boolean v) { this.circleBarsEnabled = v; }
    public boolean isQuestIndicator() { return questIndicatorEnabled; }
    public void setQuestIndicator(boolean v) { this.questIndicatorEnabled = v; }
    public boolean isShowCreatureLevels() { return showCreatureLevels; }
    public void setShowCreatureLevels(boolean v) { this.showCreatureLevels = v; }
    public boolean isPathEnabled() { return pathEnabled; }
    public void setPathEnabled(boolean v) { this.pathEnabled = v; }
    public int getVocationId() { return vocationId; }
    public void setVocationId(int vocationId) { this.vocationId = vocationId; }
    public int getGenderId() { return genderId; }
    public void setGenderId(int genderId) { this.genderId = genderId; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public int getBodyFontSize() { return bodyFontSize; }
    public void setBodyFontSize(int bodyFontSize) { this.bodyFontSize = bodyFontSize; }
    public int getGridColumns() { return gridColumns; }
    public void setGridColumns(int gridColumns) { this.gridColumns = gridColumns; }
    public int getGridRows() { return gridRows; }
    public void setGridRows(int gridRows) { this.gridRows = gridRows; }
    public int getGameServerWorld() { return gameServerWorld; }
    public void setGameServerWorld(int gameServerWorld) { this.gameServerWorld = gameServerWorld; }
    public int getWorldNr() { return worldNr; }
    public void setWorldNr(int worldNr) { this.worldNr = worldNr; }

    public int getConnectTimeout() { return connectTimeout; }
    public void setConnectTimeout(int connectTimeout) { this.connectTimeout = connectTimeout; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public int getDictionaryType() { return dictionaryType; }
    public void setDictionaryType(int dictionaryType) { this.dictionaryType = dictionaryType; }
    public int getPixelSize() { return pixelSize; }
    public void setPixelSize(int pixelSize) { this.pixelSize = pixelSize; }
    public String getServerHost() { return serverHost; }
    public void setServerHost(String serverHost) { this.serverHost = serverHost; }
    public String getGameServerHost() { return gameServerHost; }
    public void setGameServerHost(String gameServerHost) { this.gameServerHost = gameServerHost; }
    public int getServerPort() { return serverPort; }
    public void setServerPort(int serverPort) { this.serverPort = serverPort; }
    public int getGameServerPort() { return gameServerPort; }
    public void setGameServerPort(int gameServerPort) { this.gameServerPort = gameServerPort; }

    /** Define o volume de música (limitado a 0..1). */
    public void setMusicVolume(float v){ this.musicVolume = MathUtils.clamp(v, 0f, 1f); }

    public float getMusicVolume() { return musicVolume; }
    /**
     * Both legacy accessors use the same musicVolume field; the setter clamps by going through
     * setMusicVolume.
     */
    @Deprecated public float getMusicVolumeLegacy(){ return musicVolume; }
    @Deprecated public void setMusicVolumeLegacy(float v){ setMusicVolume(v); }

    public float getSfxVolume() { return sfxVolume; }
    /**
     * Clamps like setMusicVolume: 1.4 is stored as 1.0 and -0.2 as 0.0.
     */
    public void setSfxVolume(float v) { this.sfxVolume = MathUtils.clamp(v, 0f, 1f); }

    public float getAmbientVolume() { return ambientVolume; }
    public void setAmbientVolume(float v) { this.ambientVolume = MathUtils.clamp(v, 0f, 1f); }

    public boolean isShowFps() { return showFps; }
    /**
     * This and the other saving setters hand the whole object to ConfigManager.save on every call.
     */
    public void setShowFps(boolean v) { this.showFps = v; ConfigManager.save(this); }
    public String getClientId() { return clientId; }
    public void setClientId(String v) { this.clientId = v; ConfigManager.save(this); }
    public String getAppKey() { return appKey; }
    public void setAppKey(String v) { this.appKey = v; ConfigManager.save(this); }
    public int getTitleFontSize() { return titleFontSize; }
    public void setTitleFontSize(int v) { this.titleFontSize = v; ConfigManager.save(this); }
    public int getClientVersion() { return clientVersion; }
    public void setClientVersion(int v) { this.clientVersion = v; }
    public boolean isCreatingAccount() { return creating_account; }
    public void setCreatingAccount(boolean v) { this.creating_account = v; }
    public boolean isWebClient() { return IS_WEB_CLIENT; }
    public void setWebClient(boolean v) { this.IS_WEB_CLIENT = v; }
    public String getLanguage() { return language; }
    public void setLanguage(String v) { this.language = v; ConfigManager.save(this); }
    /**
     * Replaces the contents of the existing list; a null argument leaves it empty. The elements
     * are copied in, so later changes to the caller's list do not show up here. Nothing is saved.
     */
    public void setRecentServers(List<String> servers){
        recentServers.clear();
        if (servers != null) recentServers.addAll(servers);
    }
    /**
     * Returns a copy, so changes go back through setRecentServers.
     */
    public List<String> getRecentServers(){ return new ArrayList<>(recentServers); }
    /**
     * Empty string when the list is empty; otherwise element 0 of the last list passed to
     * setRecentServers.
     */
    public String getFirstRecentServer(){ return recentServers.isEmpty() ? "" : recentServers.get(0); }
    public int getWindowWidth() { return windowWidth; }
    /**
     * Setting width and height one after another saves twice.
     */
    public void setWindowWidth(int v) { this.windowWidth = v; ConfigManager.save(this); }
    public int getWindowHeight() { return windowHeight; }
    public void setWindowHeight(int v) { this.windowHeight = v; ConfigManager.save(this); }
    public int getLastMotdNumber() { return lastMotdNumber; }
    public void setLastMotdNumber(int v) { this.lastMotdNumber = v; ConfigManager.save(this); }
    /**
     * Returns the live list. Edits made through it skip the save that addCharacter and
     * clearCharacters perform.
     */
    public List<ConfigManager.SavedCharacter> getCharacters() { return characters; }
    /**
     * No duplicate check: adding the same character twice stores it twice, and every add saves.
     */
    public void addCharacter(ConfigManager.SavedCharacter character) { characters.add(character); ConfigManager.save(this); }
    public void clearCharacters() { characters.clear(); ConfigManager.save(this); }

    // ---- Second names some screens use for the fields above ----
    public String getLanguageCode() { return getLanguage(); }
    /**
     * Sprite size and pixel size are the same field.
     */
    public int getSpriteSize() { return getPixelSize(); }
    public void setSpriteSize(int v) { setPixelSize(v); }
    /**
     * Forwards to setGridDimensions; windowWidth and windowHeight are not changed.
     */
    public void applyResolution(int w, int h, int extras) { setGridDimensions(w, h, extras); }
    /** Width of the HUD count-down mini-bars. */
    public int getBarWidth() { return barWidth; }

    // ---- API de posição ----
    public int getCurrentX() { return currentX; }
    public int getCurrentY() { return currentY; }
    public int getCurrentZ() { return currentZ; }
    public int getPreviousX() { return previousX; }
    public int getPreviousY() { return previousY; }
    public int getPreviousZ() { return previousZ; }
    /**
     * Builds a new TilePos from the current coordinates on every call.
     */
    public TilePos getPosition() { return new TilePos(getCurrentX(), getCurrentY(), getCurrentZ()); }

    /** Atualiza a posição atual; guarda a anterior. */
    public void setPosition(int x, int y, int z) {
        // previous has to be copied before current is overwritten; swapping the two statements
        // would make previous equal the new position.
        this.previousX = this.currentX; this.previousY = this.currentY; this.previousZ = this.currentZ;
        this.currentX = x; this.currentY = y; this.currentZ = z;
    }

    /** Zera a posição (anterior e atual). */
    public void clearPosition() { this.previousX = 0; this.previousY = 0; this.previousZ = 0;
        this.currentX = 0; this.currentY = 0; this.currentZ = 0; }

    /** Sem efeito. */
    public void refresh() {
    }

    /** Restaura valores padrão e persiste. */
    public void resetDefaults() {
        // Resets only video, language, pixel size, MOTD number, characters and volumes; servers,
        // login, grid, HUD toggles, font sizes and position keep their values.
        this.showFps = false; this.windowWidth = 640; this.windowHeight = 360; this.language = "en";
        this.pixelSize = 37; this.lastMotdNumber = 0;
        this.characters.clear();
        this.musicVolume = 0.35f; this.sfxVolume = 0.35f; this.ambientVolume = 0.35f;
        // A single save at the end, because the fields above are assigned directly instead of
        // through the saving setters.
        ConfigManager.save(this);
    }

    // ---- Helpers de grade/layout ----
    /**
     * Calcula colunas/linhas da grade local tomando como base a resolução (w,h)
     * e o tamanho do tile em pixels (pixelSize). Extras adicionam margem fora da viewport.
     * Ex.: colunas = ceil(w/p) + 2*extras, linhas = ceil(h/p) + 2*extras, arredondados para ímpar.
     */
    public void setGridDimensions(int w, int h, int extras) {
        // Keeps the division below from using zero when pixelSize is 0 or negative.
        int px = Math.max(1, getPixelSize());
        // Float division followed by ceil counts a partly visible tile as a whole column.
        int cols = (int)Math.ceil(w / (float)px);
        int rows = (int)Math.ceil(h / (float)px);
        cols += 2 * extras;
        rows += 2 * extras;
        // Even counts are bumped to the next odd number, so the grid always has a centre cell.
        // Example at 640x360, size 37, extras 1: columns ceil(17.3)=18, plus 2 = 20, made 21; rows
        // ceil(9.73)=10, plus 2 = 12, made 13.
        if ((cols & 1) == 0) cols++;
        if ((rows & 1) == 0) rows++;
        // Uses the plain setters, so the new grid size is not saved here.
        this.setGridColumns(cols);
        this.setGridRows(rows);
    }

}

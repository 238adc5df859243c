/*
 * Loads, holds and releases the client's shared resources: UI textures, nine-patches, quest icon
 * animations, fonts, translation tables, the dictionary, audio and the game-data loaders, all
 * exposed as public static fields. Startup needs queueTextures first, which queues every pack1
 * image on one AssetManager and blocks until all are loaded. setupTextures comes next: it fetches
 * those images, builds regions, patches and animations, generates fonts, and loads translations,
 * audio and the dictionary. reload later builds whole asset groups from local storage and records
 * which groups are done; clearLocalCache deletes downloaded data and forgets that record. Text
 * display goes through translate, fontFor and setLabelText; dispose frees fonts, generators, the
 * player icon and everything the manager holds.
 */
package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.XmlReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jtme.assets.TiledNinePatchDrawable;
import jtme.client.PlayerIconActor;

public class Assets {
	/**
	 * Resolves every path the manager loads. Names accepted by isLocalPath open as absolute files.
	 * Other names try the packaged internal file first, then an absolute file of the same name.
	 * When neither exists, the internal handle is returned, so the load fails against that handle.
	 */
	private static final AssetManager assetManager = new AssetManager(new FileHandleResolver() {
		@Override
		public FileHandle resolve(String fileName) {
			// Permite tanto caminhos absolutos/locais quanto internos
			if (isLocalPath(fileName)) {
				return Gdx.files.absolute(fileName);
			}

			FileHandle internal = Gdx.files.internal(fileName);
			if (internal.exists()) {
				return internal;
			}

			FileHandle absolute = Gdx.files.absolute(fileName);
			return absolute.exists() ? absolute : internal;
		}
	});
	/**
	 * The Texture and NinePatch fields below stay null until setupTextures fills them. The
	 * textures come from assetManager.get, so the manager owns them, and they are freed when
	 * dispose disposes the manager.
	 */
	public static Texture menuBackground;
	public static Texture backTexture;
	public static Texture backTextureActive;
	public static Texture closeTexture;
	public static Texture closeTextureActive;
	public static Texture lock_idleTexture;
	public static Texture lock_activeTexture;
	public static NinePatch panelPatch;
	public static NinePatch QuestLog;
	public static NinePatch headerPatch;
	public static NinePatch headerPaymentsPatch;
	public static NinePatch subHeaderPatch;
	public static NinePatch listItemPatch;
	public static NinePatch listItemActivePatch;
	public static NinePatch listItemhighlightedPatch;
	public static NinePatch listItemhighlightedActivePatch;
	public static NinePatch conversation_backdrop;
	public static NinePatch button_default_idle;
	public static NinePatch button_default_active;

	public static FreeTypeFontGenerator genRegular;
	public static BitmapFont font;

	public static FreeTypeFontGenerator genItalic;
	public static BitmapFont fontItalic;

	public static Texture background_playerstatus;
	public static Texture backdrop_monsterstatus;
	public static Texture statusbarGrey;
	public static Texture statusbarHealth;
	public static Texture statusbarMana;
	public static Texture statusbarMonster;
	public static Texture statusbarXp;
	public static NinePatch statusbarGreyPatch;
	public static NinePatch statusbarHealthPatch;
	public static NinePatch statusbarManaPatch;
	public static NinePatch statusbarMonsterPatch;
	public static NinePatch statusbarXpPatch;
	public static Texture checkboxActiveTex;
	public static Texture checkboxIdleTex;
	public static Texture button_delete;
	public static Texture button_delete_active;
	public static Texture settings_idle;
	public static Texture settings_active;
	public static NinePatch grid_backdrop_smallbox;
	public static NinePatch backdrop_button_contextmenu_idle;
	public static NinePatch grid_statusbar_loading;
	public static NinePatch grid_statusbar_loading_backdrop;
	public static NinePatch grid_textfield_usertext_Idle;
	public static NinePatch target_white;
	public static NinePatch target_red;
	public static NinePatch target_cyan;
	public static NinePatch grid_textfield_usertext_Active;
	/**
	 * Built in setupTextures as TiledNinePatchDrawable over textures switched to Repeat wrap.
	 */
	public static Drawable backdrop_interface;
	public static Drawable grid_background_idle;
	public static Drawable grid_background_active;
	public static NinePatch grid_vocation_background_idle;
	public static NinePatch grid_vocation_background_active;
	/**
	 * Sheet cut into four 118x118 portraits placed side by side along the top row, at x = 0, 118,
	 * 236 and 354, covering its first 472 pixels.
	 */
	public static Texture characterSpritesheet;
	public static TextureRegion warriorMaleRegion;
	public static TextureRegion warriorFemaleRegion;
	public static TextureRegion wizardMaleRegion;
	public static TextureRegion wizardFemaleRegion;
	public static Texture unknownCharacterTex;

	/**
	 * Maps a language code to a table of translation id to text. loadTranslations rebuilds it and
	 * translate reads it. After a load, every code in languageCodes has a map here, possibly
	 * empty.
	 */
	public static final Map<String, Map<String, String>> translations = new HashMap<>();
	/**
	 * loadTranslations walks these codes and skips "en", because English is read first as the
	 * fallback source for the others.
	 */
	private static final String[] languageCodes = {"en", "de", "ms", "pt"};
	public static Texture flagEn, flagDe, flagMs, flagPt;
	/**
	 * Game-data loaders created by reload for the GRAPHICS group. A field is assigned only after
	 * its constructor returns, so a throwing constructor leaves the field null or at its earlier
	 * instance. A throwing load call leaves the new, partly loaded instance in place.
	 */
	public static TileLoader tileLoader;
	public static ItemLoader itemLoader;
	public static EffectLoader effectLoader;
	public static IconLoader iconLoader;
	public static SubOutfitLoader suboutfitLoader;
	public static OutfitLoader outfitLoader;
	public static MobLoader mobLoader;
	public static LightLoader lightLoader;
	/**
	 * Set by loadDictionary; left unchanged when the file is missing or cannot be read.
	 */
	public static LeafTable dictionary;
	public static NinePatch backdrop_chat;
	public static NinePatch goldplatinum_status;
	public static Texture SkillAttack_active;
	public static Texture SkillAttack_idle;
	public static Texture SkillDefense_active;
	public static Texture SkillDefense_idle;
	public static Texture Amulet_active;
	public static Texture Amulet_idle;
	public static Texture Armor_active;
	public static Texture Armor_idle;
	public static Texture Equipped_active;
	public static Texture Equipped_idle;
	public static Texture Helmet_active;
	public static Texture Helmet_idle;
	public static Texture Legs_active;
	public static Texture Legs_idle;
	public static Texture Ring_active;
	public static Texture Ring_idle;
	public static Texture Shield_active;
	public static Texture Shield_idle;
	public static Texture Inventory_active;
	public static Texture Inventory_idle;
	public static Texture ShowChat_idle;
	public static Texture ShowChat_active;
	public static Texture playerIconTexture;
	public static Texture menu_active;
	public static Texture menu_idle;
	public static Texture marketplace_active;
	public static Texture marketplace_idle;
	public static Texture iconAttack;
	public static Texture iconTalk;
	public static Texture iconGo;
	public static Texture iconDrop;
	public static Texture iconLook;
	public static Texture iconUse;
	public static Texture iconTake;
	public static Texture iconTrianglemarker;
	public static Drawable textfieldCursor;
	public static Texture chat_local_active;
	public static Texture chat_local_idle;
	public static Texture chat_guild_active;
	public static Texture chat_guild_idle;
	public static Texture chat_private_active;
	public static Texture chat_private_idle;
	public static Texture button_okchat_active;
	public static Texture button_okchat_idle;
	public static Texture passwordhide_idle;
	public static Texture passwordhide_active;
	public static Texture passwordshow_idle;
	public static Texture passwordshow_active;
	public static Texture randomize_idle, randomize_active;
	/**
	 * Both icon sheets are cut into 23-pixel squares, 15 per row over 2 rows, giving 30 regions. A
	 * sheet smaller than 345x46 pixels makes the cutting loops index past the split array.
	 */
	private static final int ICON_SIZE = 23;
	private static final int ICONS_PER_ROW = 15;
	private static final int ICON_ROWS = 2;
	/**
	 * Stored row-major: row r, column c sits at index r * 15 + c, so row 1, column 2 is index 17.
	 * Each region is inset slightly inward by setupTextures.
	 */
	public static TextureRegion[] iconRegions;
	public static TextureRegion[] othersIcon;
	public static Texture gotoIndicator;
	public static TextureRegion gotoIndicatorRegion;
	public static Texture gotoWalkIndicatorTex;
	public static TextureRegion gotoWalkIndicatorRegion;
	/**
	 * Records the groups reload has already processed; reload skips any group found here. In this
	 * class it is emptied only by clearLocalCache.
	 */
	private static final Set<AssetGroup> loadedGroups = new HashSet<>();

	// Estados do ícone de quest do NPC
	public static final int NPC_ICON_NONE = 0;
	/**
	 * These values are the keys given to addAnimation in setupTextures (1, 2 and 3).
	 */
	public static final int NPC_ICON_CAN_TAKE = 1;
	public static final int NPC_ICON_DONE = 2;
	public static final int NPC_ICON_INCOMPLETE = 3;

	/**
	 * Maps a quest-icon state to its looping animation. addAnimation fills it during setupTextures
	 * and getIconFrame reads it.
	 */
	private static final IntMap<Animation<TextureRegion>> animations = new IntMap<>();

	/**
	 * Returns the frame to draw for a quest-icon state at stateTime seconds. Returns null for
	 * NONE, for negative states and for any state with no animation. With 4 frames of 0.15 s,
	 * stateTime 0.7 gives index 4 (0.7 / 0.15 = 4.67), which looping wraps to frame 0.
	 */
	public static TextureRegion getIconFrame(int state, float stateTime) {
		if (state <= NPC_ICON_NONE) return null;
		Animation<TextureRegion> animation = animations.get(state);
		if (animation == null) return null;
		return animation.getKeyFrame(stateTime, true);
	}

	/**
	 * Builds a looping animation from the first frameCount cells of the texture's top row and
	 * stores it under key, replacing any earlier one. The sheet must be at least frameCount *
	 * frameWidth wide, or split[0][i] goes out of bounds; 4 frames of 32 px need 128 px. With
	 * vertical set, each region is flipped on its y axis in place.
	 */
	private static void addAnimation(int key, Texture texture, int frameWidth, int frameHeight, int frameCount, float frameDuration, boolean vertical) {
		TextureRegion[][] split = TextureRegion.split(texture, frameWidth, frameHeight);
		TextureRegion[] frames = new TextureRegion[frameCount];
		for (int i = 0; i < frameCount; i++) {
			frames[i] = split[0][i];
			if (vertical) {
				frames[i].flip(false, true);
			} // inverte verticalmente
		}
		Animation<TextureRegion> anim = new Animation<>(frameDuration, frames);
		anim.setPlayMode(Animation.PlayMode.LOOP);
		animations.put(key, anim);
	}

	//Fontes
	public static FreeTypeFontGenerator genDefault, genThai, genLao;
	/**
	 * These fonts are generated incrementally (see generateFont), so they keep drawing glyphs from
	 * their generators. The generators must outlive the fonts, which is why dispose frees the
	 * fonts first.
	 */
	public static BitmapFont fontDefault, fontThai, fontLao;
	public static BitmapFont fontDefaultItalic, fontThaiItalic, fontLaoItalic;

	/**
	 * True for a Windows drive path such as C:\pack or D:/pack, or for anything starting with "/".
	 * False for null and for relative names such as pack1/a.png.
	 */
	static boolean isLocalPath(String fileName) {
		// Aceita caminhos absolutos locais
		if (fileName == null) {
			return false;
		}
		// Windows: C:\ ou D:/...; Unix: /
		return fileName.matches("^[A-Za-z]:[\\\\/].*") || fileName.startsWith("/");
	}

	/**
	 * Units of work for reload. GRAPHICS, DICTIONARY, LANGUAGE and SOUND have cases in its switch;
	 * UI has none and is only marked as loaded.
	 */
	public enum AssetGroup {
		GRAPHICS,
		UI,
		DICTIONARY,
		LANGUAGE,
		SOUND
	}

	/**
	 * Queues every pack1 texture on the shared manager, then blocks until all are loaded, so
	 * setupTextures can fetch them with get. Each path here must match, character for character,
	 * the one used later, because get looks assets up by name.
	 */
	public static void queueTextures(GameSettings settings) {
		//NPC sprites icons quests
		assetManager.load("pack1/npc_can_take_quest_icon.png", Texture.class);
		assetManager.load("pack1/npc_done_quest_icon.png", Texture.class);
		assetManager.load("pack1/npc_incomplete_quest_icon.png", Texture.class);

		// Carregar o ícones tile
		assetManager.load("pack1/icons_symbols.png", Texture.class);
		assetManager.load("pack1/statussymbolsicons_125.png", Texture.class);

		assetManager.load("pack1/goto_indicator.png", Texture.class);
		assetManager.load("pack1/goto_walk_indicator.png", Texture.class);

		// Carregar as imagens
		assetManager.load("pack1/background_playerstatus_125.png", Texture.class);
		assetManager.load("pack1/backdrop_monsterstatus_125.png", Texture.class);
		assetManager.load("pack1/statusbar_grey_125.png", Texture.class);
		assetManager.load("pack1/statusbar_health_125.png", Texture.class);
		assetManager.load("pack1/statusbar_mana_125.png", Texture.class);
		assetManager.load("pack1/statusbar_monster_125.png", Texture.class);
		assetManager.load("pack1/statusbar_xp_125.png", Texture.class);

		assetManager.load("pack1/target_white.png", Texture.class);
		assetManager.load("pack1/target_red.png", Texture.class);
		assetManager.load("pack1/target_cyan.png", Texture.class);

		assetManager.load("pack1/tile_button_ShowChat_idle_175.png", Texture.class);
		assetManager.load("pack1/tile_button_ShowChat_active_175.png", Texture.class);
		assetManager.load("pack1/goldplatinum_status.png", Texture.class);
		assetManager.load("pack1/backdrop_chat.png", Texture.class);
		assetManager.load("pack1/grid_background_idle.png", Texture.class);
		assetManager.load("pack1/grid_background_active.png", Texture.class);
		assetManager.load("pack1/9grid_backdrop_mainmenu.png", Texture.class);
		assetManager.load("pack1/backdrop_header.png", Texture.class);
		assetManager.load("pack1/backdrop_paymentheader.png", Texture.class);
		assetManager.load("pack1/backdrop_header-listbox.png", Texture.class);
		assetManager.load("pack1/textfield_listitem_idle.png", Texture.class);
		assetManager.load("pack1/textfield_listitem_active.png", Texture.class);
		assetManager.load("pack1/textfield_listitem_highlighted_idle.png", Texture.class);
		assetManager.load("pack1/textfield_listitem_highlighted_active.png", Texture.class);
		assetManager.load("pack1/conversation_backdrop.png", Texture.class);
		assetManager.load("pack1/button_back_idle_125.png", Texture.class);
		assetManager.load("pack1/button_back_active_125.png", Texture.class);

		assetManager.load("pack1/tile_button_close_idle_175.png", Texture.class);
		assetManager.load("pack1/tile_button_close_active_175.png", Texture.class);
		assetManager.load("pack1/backdrop_menuscreen_125.png", Texture.class);
		assetManager.load("pack1/9grid_checkbox_active_125.png", Texture.class);
		assetManager.load("pack1/9grid_checkbox_idle_125.png", Texture.class);
		assetManager.load("pack1/button_default_idle.png", Texture.class);
		assetManager.load("pack1/button_default_active.png", Texture.class);
		assetManager.load("pack1/button_delete_idle_125.png", Texture.class);
		assetManager.load("pack1/button_delete_active_125.png", Texture.class);
		assetManager.load("pack1/lock_idleTexture.png", Texture.class);
		assetManager.load("pack1/lock_activeTexture.png", Texture.class);
		assetManager.load("pack1/Settings_idle_125.png", Texture.class);
		assetManager.load("pack1/Settings_active_125.png", Texture.class);
		assetManager.load("pack1/9grid_backdrop_smallbox.png", Texture.class);
		assetManager.load("pack1/textfield_usertext_Idle.png", Texture.class);
		assetManager.load("pack1/textfield_usertext_Active.png", Texture.class);
		assetManager.load("pack1/statusbar_loading.png", Texture.class);
		assetManager.load("pack1/statusbar_loading_backdrop.png", Texture.class);
		assetManager.load("pack1/9grid_vocation_background_idle.png", Texture.class);
		assetManager.load("pack1/QuestLog.png", Texture.class);
		assetManager.load("pack1/backdrop_button_contextmenu_idle.png", Texture.class);
		assetManager.load("pack1/backdrop_button_contextmenu_active.png", Texture.class);
		assetManager.load("pack1/9grid_vocation_background_active.png", Texture.class);
		assetManager.load("pack1/tile_button_contextmenu_attack_175.png", Texture.class);
		assetManager.load("pack1/tile_button_contextmenu_talk_175.png", Texture.class);
		assetManager.load("pack1/tile_button_contextmenu_go_175.png", Texture.class);
		assetManager.load("pack1/tile_button_contextmenu_drop_175.png", Texture.class);
		assetManager.load("pack1/tile_button_contextmenu_lookmagnifier_175.png", Texture.class);
		assetManager.load("pack1/tile_button_contextmenu_useequip_175.png", Texture.class);
		assetManager.load("pack1/tile_button_contextmenu_take_175.png", Texture.class);
		assetManager.load("pack1/indicator_contextmenu_trianglemarker_125.png", Texture.class);
		assetManager.load("pack1/backdrop_sprites_125.png", Texture.class);
		assetManager.load("pack1/backdrop_interface.png", Texture.class);
		assetManager.load("pack1/Mainmenu_CharacterAdd_125.png", Texture.class);
		assetManager.load("pack1/tile_button_SkillAttack_active_175.png", Texture.class);
		assetManager.load("pack1/tile_button_SkillAttack_idle_175.png", Texture.class);
		assetManager.load("pack1/tile_button_SkillDefense_active_175.png", Texture.class);
		assetManager.load("pack1/tile_button_SkillDefense_idle_175.png", Texture.class);
		assetManager.load("pack1/tile_button_amulet_active_175.png", Texture.class);
		assetManager.load("pack1/tile_button_amulet_idle_175.png", Texture.class);
		assetManager.load("pack1/tile_button_armor_active_175.png", Texture.class);
		assetManager.load("pack1/tile_button_armor_idle_175.png", Texture.class);
		assetManager.load("pack1/tile_button_equipped_active_175.png", Texture.class);
		assetManager.load("pack1/tile_button_equipped_idle_175.png", Texture.class);
		assetManager.load("pack1/tile_button_helmet_active_175.png", Texture.class);
		assetManager.load("pack1/tile_button_helmet_idle_175.png", Texture.class);
		assetManager.load("pack1/tile_button_legs_active_175.png", Texture.class);
		assetManager.load("pack1/tile_button_legs_idle_175.png", Texture.class);
		assetManager.load("pack1/tile_button_ring_active_175.png", Texture.class);
		assetManager.load("pack1/tile_button_ring_idle_175.png", Texture.class);
		assetManager.load("pack1/tile_button_shield_active_175.png", Texture.class);
		assetManager.load("pack1/tile_button_shield_idle_175.png", Texture.class);
		assetManager.load("pack1/tile_button_inventory_active_175.png", Texture.class);
		assetManager.load("pack1/tile_button_inventory_idle_175.png", Texture.class);
		assetManager.load("pack1/tile_button_menu_active_175.png", Texture.class);
		assetManager.load("pack1/tile_button_menu_idle_175.png", Texture.class);
		assetManager.load("pack1/button_marketplace_active.png", Texture.class);
		assetManager.load("pack1/button_marketplace_idle.png", Texture.class);
		assetManager.load("pack1/button_passwordhide_idle_150.png", Texture.class);
		assetManager.load("pack1/button_passwordhide_active_150.png", Texture.class);
		assetManager.load("pack1/button_passwordshow_idle_150.png", Texture.class);
		assetManager.load("pack1/button_passwordshow_active_150.png", Texture.class);
		assetManager.load("pack1/button_randomize_idle_150.png", Texture.class);
		assetManager.load("pack1/button_randomize_active_150.png", Texture.class);
		assetManager.load("pack1/tile_button_chat-global_active_175.png", Texture.class);
		assetManager.load("pack1/tile_button_chat-global_idle_175.png", Texture.class);
		assetManager.load("pack1/tile_button_chat-guild_active_175.png", Texture.class);
		assetManager.load("pack1/tile_button_chat-guild_idle_175.png", Texture.class);
		assetManager.load("pack1/tile_button_chat-private_active_175.png", Texture.class);
		assetManager.load("pack1/tile_button_chat-private_idle_175.png", Texture.class);
		assetManager.load("pack1/button_okchat_active_125.png", Texture.class);
		assetManager.load("pack1/button_okchat_idle_125.png", Texture.class);
		assetManager.load("pack1/Flags_eng_125.png", Texture.class);
		assetManager.load("pack1/Flags_ger_125.png", Texture.class);
		assetManager.load("pack1/Flags_ms_125.png", Texture.class);
		assetManager.load("pack1/Flags_pt_125.png", Texture.class);
		// The calling thread waits here for every queued file. A file that fails to load makes
		// this call throw rather than leaving a gap.
		assetManager.finishLoading();

	}

	// Só é chamado depois que todos os assets foram carregados
	public static void setupTextures(GameSettings settings) {
		// Must run first: the text cursor built near the end of this method takes its height from
		// font, which initFonts sets.
		initFonts();

		Texture canTakeSheet = loadTexture("pack1/npc_can_take_quest_icon.png");
		// Set after loadTexture, which always applies Linear; reversing the order would leave this
		// sheet smoothed. The manager hands out one shared Texture per path, so these settings
		// affect every user of it.
		canTakeSheet.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
		canTakeSheet.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
		// 32x32 frames, 4 per sheet, 0.15 s each, so one cycle lasts 0.6 s. Storing it under the
		// state constant lets getIconFrame find it.
		addAnimation(NPC_ICON_CAN_TAKE, canTakeSheet, 32, 32, 4, 0.15f, true);

		Texture doneSheet = loadTexture("pack1/npc_done_quest_icon.png");
		doneSheet.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
		doneSheet.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
		addAnimation(NPC_ICON_DONE, doneSheet, 32, 32, 4, 0.15f, true);

		Texture incompleteSheet = loadTexture("pack1/npc_incomplete_quest_icon.png");
		incompleteSheet.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
		incompleteSheet.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
		addAnimation(NPC_ICON_INCOMPLETE, incompleteSheet, 32, 32, 4, 0.15f, true);

		Texture iconSheet = loadTexture("pack1/icons_symbols.png");
		iconSheet.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
		iconSheet.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);

		// Cells are ICON_SIZE square and start at the top-left; split drops any pixels past the
		// last full cell on the right or bottom.
		TextureRegion[][] tmpIcon = TextureRegion.split(iconSheet, ICON_SIZE, ICON_SIZE);

		// Aloca o vetor final (30 ícones: 15 colunas x 2 linhas)
		iconRegions = new TextureRegion[ICONS_PER_ROW * ICON_ROWS];

		int index = 0;
		for (int i = 0; i < ICON_ROWS; i++) {
			for (int j = 0; j < ICONS_PER_ROW; j++) {
				TextureRegion r = tmpIcon[i][j];

				// Shrink mínimo (0,05 texel) — evita misturar com pixels vizinhos
				float padU = 0.05f / r.getTexture().getWidth();
				float padV = 0.05f / r.getTexture().getHeight();

				// Each edge moves 0.05 texel inward so that sampling at a cell border does not
				// pick up the neighbouring icon. For a sheet 345 pixels wide, padU = 0.05 / 345 ≈
				// 0.000145. The first cell's U range then goes from 0 to about 0.0667 before the
				// inset, and from about 0.000145 to 0.0665 after it.
				r.setU(r.getU() + padU);
				r.setV(r.getV() + padV);
				r.setU2(r.getU2() - padU);
				r.setV2(r.getV2() - padV);

				iconRegions[index++] = r;
			}
		}

		// Second sheet, cut into othersIcon with the same 23-pixel grid and the same inset; it
		// needs at least the same 15 x 2 cells.
		Texture othersIconSheet = loadTexture("pack1/statussymbolsicons_125.png");
		othersIconSheet.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
		othersIconSheet.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);

		TextureRegion[][] tmpIconOthers = TextureRegion.split(othersIconSheet, ICON_SIZE, ICON_SIZE);

		// Aloca o vetor final
		othersIcon = new TextureRegion[ICONS_PER_ROW * ICON_ROWS];

		index = 0;
		for (int i = 0; i < ICON_ROWS; i++) {
			for (int j = 0; j < ICONS_PER_ROW; j++) {
				TextureRegion r = tmpIconOthers[i][j];

				// Shrink mínimo (0,05 texel) — evita misturar com pixels vizinhos
				float padU = 0.05f / r.getTexture().getWidth();
				float padV = 0.05f / r.getTexture().getHeight();

				r.setU(r.getU() + padU);
				r.setV(r.getV() + padV);
				r.setU2(r.getU2() - padU);
				r.setV2(r.getV2() - padV);

				othersIcon[index++] = r;
			}
		}


		// Plain textures keep the Linear filter that loadTexture applies.
		background_playerstatus = loadTexture("pack1/background_playerstatus_125.png");
		backdrop_monsterstatus = loadTexture("pack1/backdrop_monsterstatus_125.png");
		statusbarGrey = loadTexture("pack1/statusbar_grey_125.png");
		statusbarHealth = loadTexture("pack1/statusbar_health_125.png");
		statusbarMana = loadTexture("pack1/statusbar_mana_125.png");
		statusbarMonster = loadTexture("pack1/statusbar_monster_125.png");
		statusbarXp = loadTexture("pack1/statusbar_xp_125.png");

		gotoIndicator = loadTexture("pack1/goto_indicator.png");
		gotoIndicator.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		// Region covering the whole indicator texture.
		gotoIndicatorRegion = new TextureRegion(gotoIndicator);

		gotoWalkIndicatorTex = loadTexture("pack1/goto_walk_indicator.png");
		gotoWalkIndicatorTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		gotoWalkIndicatorRegion = new TextureRegion(gotoWalkIndicatorTex);

		// Caps of 2 pixels on the left and right and none on top or bottom, so drawing wider
		// stretches only the middle columns. These patches use the status textures fetched above,
		// so those assignments must come first.
		statusbarGreyPatch = new NinePatch(statusbarGrey, 2, 2, 0, 0);
		statusbarHealthPatch = new NinePatch(statusbarHealth, 2, 2, 0, 0);
		statusbarManaPatch = new NinePatch(statusbarMana, 2, 2, 0, 0);
		statusbarMonsterPatch = new NinePatch(statusbarMonster, 2, 2, 0, 0);
		statusbarXpPatch = new NinePatch(statusbarXp, 2, 2, 0, 0);

		backdrop_chat = loadPatch("pack1/backdrop_chat.png", 8, 8, 8, 8);
		goldplatinum_status = loadPatch("pack1/goldplatinum_status.png", 8, 8, 8, 8);

		SkillAttack_active = loadTexture("pack1/tile_button_SkillAttack_active_175.png");
		SkillAttack_idle = loadTexture("pack1/tile_button_SkillAttack_idle_175.png");
		SkillDefense_active = loadTexture("pack1/tile_button_SkillDefense_active_175.png");
		SkillDefense_idle = loadTexture("pack1/tile_button_SkillDefense_idle_175.png");
		ShowChat_idle = loadTexture("pack1/tile_button_ShowChat_idle_175.png");
		ShowChat_active = loadTexture("pack1/tile_button_ShowChat_active_175.png");

		Amulet_active = loadTexture("pack1/tile_button_amulet_active_175.png");
		Amulet_idle = loadTexture("pack1/tile_button_amulet_idle_175.png");
		Armor_active = loadTexture("pack1/tile_button_armor_active_175.png");
		Armor_idle = loadTexture("pack1/tile_button_armor_idle_175.png");
		Equipped_active = loadTexture("pack1/tile_button_equipped_active_175.png");
		Equipped_idle = loadTexture("pack1/tile_button_equipped_idle_175.png");
		Helmet_active = loadTexture("pack1/tile_button_helmet_active_175.png");
		Helmet_idle = loadTexture("pack1/tile_button_helmet_idle_175.png");
		Legs_active = loadTexture("pack1/tile_button_legs_active_175.png");
		Legs_idle = loadTexture("pack1/tile_button_legs_idle_175.png");
		Ring_active = loadTexture("pack1/tile_button_ring_active_175.png");
		Ring_idle = loadTexture("pack1/tile_button_ring_idle_175.png");
		Shield_active = loadTexture("pack1/tile_button_shield_active_175.png");
		Shield_idle = loadTexture("pack1/tile_button_shield_idle_175.png");

		Inventory_active = loadTexture("pack1/tile_button_inventory_active_175.png");
		Inventory_idle = loadTexture("pack1/tile_button_inventory_idle_175.png");
		menu_active = loadTexture("pack1/tile_button_menu_active_175.png");
		menu_idle = loadTexture("pack1/tile_button_menu_idle_175.png");

		marketplace_active = loadTexture("pack1/button_marketplace_active.png");
		marketplace_idle = loadTexture("pack1/button_marketplace_idle.png");

		iconAttack = loadTexture("pack1/tile_button_contextmenu_attack_175.png");
		iconTalk = loadTexture("pack1/tile_button_contextmenu_talk_175.png");
		iconGo = loadTexture("pack1/tile_button_contextmenu_go_175.png");
		iconDrop = loadTexture("pack1/tile_button_contextmenu_drop_175.png");
		iconLook = loadTexture("pack1/tile_button_contextmenu_lookmagnifier_175.png");
		iconUse = loadTexture("pack1/tile_button_contextmenu_useequip_175.png");
		iconTake = loadTexture("pack1/tile_button_contextmenu_take_175.png");
		iconTrianglemarker = loadTexture("pack1/indicator_contextmenu_trianglemarker_125.png");

		chat_local_active = loadTexture("pack1/tile_button_chat-global_active_175.png");
		chat_local_idle = loadTexture("pack1/tile_button_chat-global_idle_175.png");
		chat_guild_active = loadTexture("pack1/tile_button_chat-guild_active_175.png");
		chat_guild_idle = loadTexture("pack1/tile_button_chat-guild_idle_175.png");
		chat_private_active = loadTexture("pack1/tile_button_chat-private_active_175.png");
		chat_private_idle = loadTexture("pack1/tile_button_chat-private_idle_175.png");

		button_okchat_active = loadTexture("pack1/button_okchat_active_125.png");
		button_okchat_idle = loadTexture("pack1/button_okchat_idle_125.png");

		passwordhide_idle = loadTexture("pack1/button_passwordhide_idle_150.png");
		passwordhide_active = loadTexture("pack1/button_passwordhide_active_150.png");
		passwordshow_idle = loadTexture("pack1/button_passwordshow_idle_150.png");
		passwordshow_active = loadTexture("pack1/button_passwordshow_active_150.png");

		randomize_idle = loadTexture("pack1/button_randomize_idle_150.png");
		randomize_active = loadTexture("pack1/button_randomize_active_150.png");

		// Backdrops

		Texture gridBackdropidle = loadTexture("pack1/grid_background_idle.png");
		// Repeat wrap makes texture coordinates beyond 0..1 tile the image. It is set before the
		// texture is passed to TiledNinePatchDrawable, which gets 5-pixel borders here.
		gridBackdropidle.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
		grid_background_idle = new TiledNinePatchDrawable(gridBackdropidle, 5, 5, 5, 5);

		Texture gridBackdropactive = loadTexture("pack1/grid_background_active.png");
		gridBackdropactive.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
		grid_background_active = new TiledNinePatchDrawable(gridBackdropactive, 5, 5, 5, 5);

		Texture gridinterface = loadTexture("pack1/backdrop_interface.png");
		gridinterface.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
		backdrop_interface = new TiledNinePatchDrawable(gridinterface, 8, 8, 8, 8);


		menuBackground = loadTexture("pack1/backdrop_menuscreen_125.png");
		// loadPatch takes caps as left, right, top, bottom; headerPatch, for example, keeps
		// 32-pixel side caps and 16-pixel top and bottom caps. Each image must be larger than its
		// combined caps in each direction for the middle part to have any size.
		QuestLog = loadPatch("pack1/QuestLog.png", 16, 16, 16, 16);
		panelPatch = loadPatch("pack1/9grid_backdrop_mainmenu.png", 16, 16, 16, 16);
		headerPatch = loadPatch("pack1/backdrop_header.png", 32, 32, 16, 16);
		headerPaymentsPatch = loadPatch("pack1/backdrop_paymentheader.png", 32, 16, 20, 16);
		subHeaderPatch = loadPatch("pack1/backdrop_header-listbox.png", 16, 16, 8, 8);
		listItemPatch = loadPatch("pack1/textfield_listitem_idle.png", 16, 16, 8, 8);
		conversation_backdrop = loadPatch("pack1/conversation_backdrop.png", 8, 8, 8, 8);
		listItemActivePatch = loadPatch("pack1/textfield_listitem_active.png", 16, 16, 8, 8);
		listItemhighlightedPatch = loadPatch("pack1/textfield_listitem_highlighted_idle.png", 16, 16, 8, 8);
		listItemhighlightedActivePatch = loadPatch("pack1/textfield_listitem_highlighted_active.png", 16, 16, 8, 8);
		button_default_idle = loadPatch("pack1/button_default_idle.png", 16, 16, 16, 16);
		button_default_active = loadPatch("pack1/button_default_active.png", 16, 16, 16, 16);
		grid_vocation_background_idle = loadPatch("pack1/9grid_vocation_background_idle.png", 16, 16, 16, 16);
		grid_vocation_background_active = loadPatch("pack1/9grid_vocation_background_active.png", 16, 16, 16, 16);

		backTexture = loadTexture("pack1/button_back_idle_125.png");
		backTextureActive = loadTexture("pack1/button_back_active_125.png");
		closeTexture = loadTexture("pack1/tile_button_close_idle_175.png");
		closeTextureActive = loadTexture("pack1/tile_button_close_active_175.png");
		lock_idleTexture = loadTexture("pack1/lock_idleTexture.png");
		lock_activeTexture = loadTexture("pack1/lock_activeTexture.png");
		checkboxActiveTex = loadTexture("pack1/9grid_checkbox_active_125.png");
		checkboxIdleTex = loadTexture("pack1/9grid_checkbox_idle_125.png");
		button_delete = loadTexture("pack1/button_delete_idle_125.png");
		button_delete_active = loadTexture("pack1/button_delete_active_125.png");
		settings_idle = loadTexture("pack1/Settings_idle_125.png");
		settings_active = loadTexture("pack1/Settings_active_125.png");

		backdrop_button_contextmenu_idle = loadPatch("pack1/backdrop_button_contextmenu_idle.png", 8, 8, 8, 8);

		grid_backdrop_smallbox = loadPatch("pack1/9grid_backdrop_smallbox.png", 8, 8, 8, 8);

		// Caps are uneven, again in the order left, right, top, bottom. The backdrop, for example,
		// has a 1-pixel left cap and 10-pixel right, top and bottom caps.
		grid_statusbar_loading = loadPatch("pack1/statusbar_loading.png", 10, 7, 8, 10);
		grid_statusbar_loading_backdrop = loadPatch("pack1/statusbar_loading_backdrop.png", 1, 10, 10, 10);

		grid_textfield_usertext_Idle = loadPatch("pack1/textfield_usertext_Idle.png", 8, 8, 8, 8);
		grid_textfield_usertext_Active = loadPatch("pack1/textfield_usertext_Active.png", 8, 8, 8, 8);

		target_white = loadPatch("pack1/target_white.png", 8, 8, 8, 8);
		target_red = loadPatch("pack1/target_red.png", 8, 8, 8, 8);
		target_cyan = loadPatch("pack1/target_cyan.png", 8, 8, 8, 8);



		characterSpritesheet = loadTexture("pack1/backdrop_sprites_125.png");
		// Portraits are 118 pixels wide, so each x offset is index * 118: 0, 118, 236, 354.
		warriorMaleRegion = cropRegion(characterSpritesheet, 0, 0, 118, 118);
		warriorFemaleRegion = cropRegion(characterSpritesheet, 118, 0, 118, 118);
		wizardMaleRegion = cropRegion(characterSpritesheet, 236, 0, 118, 118);
		wizardFemaleRegion = cropRegion(characterSpritesheet, 354, 0, 118, 118);
		unknownCharacterTex = loadTexture("pack1/Mainmenu_CharacterAdd_125.png");


		flagEn = loadTexture("pack1/Flags_eng_125.png");
		flagDe = loadTexture("pack1/Flags_ger_125.png");
		flagMs = loadTexture("pack1/Flags_ms_125.png");
		flagPt = loadTexture("pack1/Flags_pt_125.png");

		// ==== CURSOR BRANCO ====
		int cursorHeight = Math.round(font.getLineHeight());
		// A 1-pixel-wide, solid white texture as tall as one line of the default font; a line
		// height of 18.6 rounds to 19 pixels. The Pixmap is freed once the Texture has copied its
		// pixels. This texture is created directly rather than through assetManager.
		Pixmap p = new Pixmap(1, cursorHeight, Pixmap.Format.RGBA8888);
		p.setColor(1f, 1f, 1f, 1f);
		p.fill();
		Texture cursorTex = new Texture(p);
		p.dispose();
		textfieldCursor = new TextureRegionDrawable(new TextureRegion(cursorTex));

		// Idiomas
		loadTranslations();
		// Musica
		AudioManager.loadFrom(Gdx.files.getLocalStoragePath() + "JTME/pack5/");
		// Audio comes from local storage (JTME/pack5), not from the packaged assets. None of the
		// loads in this method marks a group in loadedGroups, so a later reload of LANGUAGE,
		// DICTIONARY or SOUND runs them again.
		applySoundSettings(settings);

		// Dicionário
		loadDictionary();
	}

	/**
	 * Returns the one shared manager; the loaders built in reload receive this same instance.
	 */
	public static AssetManager getManager() {
		return assetManager;
	}

	/**
	 * Processes each requested group at most once until clearLocalCache resets loadedGroups,
	 * skipping any group already recorded. Every step has its own try, so a failing loader is
	 * logged and the rest still run. The group is recorded as loaded even when some of its steps
	 * failed.
	 */
	public static void reload(AssetGroup[] groups, GameSettings settings) {
		AssetManager m = getManager();
		FileHandle localRoot = Gdx.files.local("JTME");
		// mkdirs ensures the folder exists before its absolute path is handed to the loaders as
		// their root.
		localRoot.mkdirs();
		String root = localRoot.file().getAbsolutePath();

		for (AssetGroup g : groups) {
			if (loadedGroups.contains(g)) continue;

			switch (g) {
				// Loaders are built and run in this order, each with the shared manager and the
				// local root.
				case GRAPHICS:
					try {
						iconLoader = new IconLoader(m, root);
						iconLoader.loadAll();
					} catch (Exception ex) {
						Gdx.app.error("Assets.reload", "IconLoader falhou", ex);
					}

					try {
						effectLoader = new EffectLoader(m, root);
						effectLoader.load();
					} catch (Exception ex) {
						Gdx.app.error("Assets.reload", "EffectLoader falhou", ex);
					}

					try {
						lightLoader = new LightLoader(m, root);
						lightLoader.load();
					} catch (Exception ex) {
						Gdx.app.error("Assets.reload", "LightLoader falhou", ex);
					}

					try {
						tileLoader = new TileLoader(m, root);
						tileLoader.load();
					} catch (Exception ex) {
						Gdx.app.error("Assets.reload", "TileLoader falhou", ex);
					}

					try {
						itemLoader = new ItemLoader(m, root);
						itemLoader.loadAll();
					} catch (Exception ex) {
						Gdx.app.error("Assets.reload", "ItemLoader falhou", ex);
					}

					try {
						// Mob and outfit loaders take the current pixel size. While GRAPHICS stays
						// in loadedGroups, a later change of that setting does not rebuild them.
						mobLoader = new MobLoader(m, root, settings.getPixelSize());
						mobLoader.loadMobs();
					} catch (Exception ex) {
						Gdx.app.error("Assets.reload", "MobLoader falhou", ex);
					}

					try {
						suboutfitLoader = new SubOutfitLoader(m, root);
						suboutfitLoader.load();
					} catch (Exception ex) {
						Gdx.app.error("Assets.reload", "SubOutfitLoader falhou", ex);
					}

					try {
						outfitLoader = new OutfitLoader(m, root, settings.getPixelSize(), settings.getPixelSize());
						outfitLoader.load();
					} catch (Exception ex) {
						Gdx.app.error("Assets.reload", "OutfitLoader falhou", ex);
					}
					break;
				case DICTIONARY:
					try {
						loadDictionary();
					} catch (Exception ex) {
						Gdx.app.error("Assets.reload", "loadDictionary falhou", ex);
					}
					break;

				case LANGUAGE:
					try {
						// Cleared first, so only codes listed in languageCodes remain;
						// loadTranslations then puts a fresh map for each of them.
						translations.clear();
						loadTranslations();
					} catch (Exception ex) {
						Gdx.app.error("Assets.reload", "loadLanguage falhou", ex);
					}
					break;

				case SOUND:
					try {
						String packDir = Gdx.files.getLocalStoragePath() + "JTME/pack5/";
						// The current audio is released before loading again from the same pack5
						// folder; both volumes are then reapplied, as applySoundSettings does.
						AudioManager.dispose();
						AudioManager.loadFrom(packDir);
						AudioManager.setSfxVolume(settings.getSfxVolume());
						AudioManager.setMusicVolume(settings.getAmbientVolume());
					} catch (Exception ex) {
						Gdx.app.error("Assets.reload", "Audio reload falhou", ex);
					}
					break;
			}

			// Reached for every processed group, whether or not its steps failed, including UI,
			// which has no case above.
			loadedGroups.add(g);
		}
	}

	/**
	 * Sets the sound-effect volume and the music volume separately, taking them from the sfx and
	 * ambient settings.
	 */
	public static void applySoundSettings(GameSettings settings) {
		AudioManager.setSfxVolume(settings.getSfxVolume());
		AudioManager.setMusicVolume(settings.getAmbientVolume());
	}

	public static void playSfx(int id) {
		// Forwards the sound id unchanged to AudioManager.
		AudioManager.playSfx(id);
	}

	public static void playMusic(int assetsId) {
		AudioManager.playMusic(assetsId);
	}

	public static void stopAudio() {
		// Stops only the music; sound effects are not touched.
		AudioManager.stopMusic();
	}

	/**
	 * Renders a fresh player icon from the given appearance ids and colors into playerIconTexture,
	 * replacing the previous one. The old texture is disposed first, so nothing still pointing at
	 * it may be drawn after this call.
	 */
	public static void updatePlayerIcon(GameSettings settings, int headId, int bodyId, int legsId,
											int feetId, int addonsId, int colorHead, int colorBody,
											int colorLegs, int colorFeet, int height, int mountId) {
		// remove o icone anterior da memoria
		if (playerIconTexture != null) {
			playerIconTexture.dispose();
		}

		PlayerIconActor playerIcon = new PlayerIconActor(settings);
		playerIcon.setAppearance(headId, bodyId, legsId, feetId,
				addonsId, colorHead, colorBody, colorLegs, colorFeet, height, mountId);

		// gera o icone atualizado e armazena em playerIconTexture
		playerIconTexture = playerIcon.renderToTexture();
	}

	/**
	 * Fetches an already loaded texture by its exact queued path (get throws if it was not loaded)
	 * and switches it to Linear filtering. Callers that want Nearest must set it afterwards, as
	 * the quest and icon sheets do.
	 */
	private static Texture loadTexture(String path) {
		Texture tex = assetManager.get(path, Texture.class);
		tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		return tex;
	}

	/**
	 * Wraps a loaded texture in a NinePatch whose caps are given in pixels as left, right, top,
	 * bottom.
	 */
	private static NinePatch loadPatch(String path, int l, int r, int t, int b) {
		Texture tex = loadTexture(path);
		return new NinePatch(tex, l, r, t, b);
	}

	/**
	 * The region's y is measured from the texture's top edge, as TextureRegion measures it.
	 */
	private static TextureRegion cropRegion(Texture texture, int x, int y, int width, int height) {
		return new TextureRegion(texture, x, y, width, height);
	}

	/**
	 * Builds the translations tables from XLIFF files under pack4. English comes first, from each
	 * trans-unit's source text; every other code in languageCodes uses its target text. A missing
	 * file logs and stores an empty map, and a parse error logs and keeps what was read before it.
	 * A file without the expected file and body elements throws a NullPointerException inside the
	 * try and is handled the same way.
	 */
	private static void loadTranslations() {
		XmlReader xmlReader = new XmlReader();
		// Primeiro, carrega o arquivo base em inglês
		Map<String, String> englishTranslations = new HashMap<>();
		String englishFileName = "pack4/en/extremeclienttexts.en.xlf";
		// Opened with Gdx.files.internal directly, so these files come only from the packaged
		// assets and bypass the manager's resolver.
		FileHandle englishHandle = Gdx.files.internal(englishFileName);

		if (englishHandle.exists()) {
			try {
				XmlReader.Element rootElement = xmlReader.parse(englishHandle);
				XmlReader.Element body = rootElement.getChildByName("file").getChildByName("body");
				for (XmlReader.Element unit : body.getChildrenByName("trans-unit")) {
					String id = unit.getAttribute("id");
					XmlReader.Element source = unit.getChildByName("source");
					// A unit with no source element maps to "" rather than being left out, so
					// translate returns "" for it instead of the id.
					englishTranslations.put(id, source != null ? source.getText().trim() : "");
				}
			} catch (Exception e) {
				Gdx.app.error("Assets", "Erro ao parsear inglês em " + englishFileName, e);
			}
		} else {
			Gdx.app.log("Assets", "Arquivo base inglês não encontrado em " + englishFileName);
		}

		// Stored even when empty; in that case translate for "en" returns each id unchanged.
		translations.put("en", englishTranslations);

		// Agora carrega os outros idiomas
		for (String lang : languageCodes) {
			if (lang.equals("en")) continue; // Já carregado

			Map<String, String> langTranslations = new HashMap<>();
			String fileName = "pack4/" + lang + "/extremeclienttexts." + lang + ".xlf";
			FileHandle fileHandle = Gdx.files.internal(fileName);

			if (fileHandle.exists()) {
				try {
					XmlReader.Element rootElement = xmlReader.parse(fileHandle);
					XmlReader.Element fileElement = rootElement.getChildByName("file");
					XmlReader.Element body = fileElement.getChildByName("body");
					Array<XmlReader.Element> units = body.getChildrenByName("trans-unit");

					for (XmlReader.Element unit : units) {
						String id = unit.getAttribute("id");
						XmlReader.Element targetElement = unit.getChildByName("target");
						// English text is the fallback, and an id missing from English falls back
						// to "". For example, a German unit whose target is blank or only spaces
						// gets the English source text.
						String fallbackText = englishTranslations.getOrDefault(id, "");

						String translation;
						if (targetElement != null && targetElement.getText() != null && !targetElement.getText().trim().isEmpty()) {
							translation = targetElement.getText().trim();
						} else {
							translation = fallbackText; // fallback para inglês
						}

						langTranslations.put(id, translation);
					}
				} catch (Exception e) {
					Gdx.app.error("Assets", "Erro ao parsear traduções para '" + lang + "' em " + fileName, e);
				}
			} else {
				Gdx.app.log("Assets", "Traduções não encontradas para '" + lang + "' em " + fileName);
			}

			// Each non-English map holds only ids found in its own file. An id present only in
			// English is not copied in, so translate returns the raw id for it.
			translations.put(lang, langTranslations);
		}
	}

	/**
	 * Reads the whole dictionary file from local storage (JTME/pack3) and parses it with
	 * LeafTable. A missing file is logged and dictionary keeps its previous value. Only
	 * IOException is caught here, so other exceptions reach the caller; reload wraps this call in
	 * its own try.
	 */
	private static void loadDictionary() {
		String root = Gdx.files.getLocalStoragePath() + "JTME/pack3/";
		String dicPath = root + "dictionary040.cli";
		FileHandle handle = Gdx.files.absolute(dicPath);

		if (!handle.exists()) {
			Gdx.app.error("Assets", "Dicionário não encontrado em " + handle.path());
			return;
		}

		try {
			byte[] allBytes = handle.readBytes();
			dictionary = new LeafTable(allBytes);
		} catch (IOException e) {
			Gdx.app.error("Assets", "Erro ao carregar dicionário de " + handle.path(), e);
		}
	}

	/**
	 * Looks up id in the map for lang. If the language was never loaded or the id is absent, the
	 * id itself comes back: translate("fr", "x") gives "x", because only en, de, ms and pt are
	 * loaded.
	 */
	public static String translate(String lang, String id) {
		Map<String, String> langMap = translations.get(lang);
		if (langMap != null && langMap.containsKey(id)) {
			return langMap.get(id);
		}
		return id; // fallback (mostra o ID)
	}

	/**
	 * Frees the player icon, the three fonts, then their three generators, and finally everything
	 * the manager loaded. Fonts go before generators because incremental fonts draw glyphs from
	 * them. Each field is nulled, so a repeated call skips what it already freed.
	 */
	public static void dispose() {
		if (playerIconTexture != null) {
			playerIconTexture.dispose();
			playerIconTexture = null;
		}
		if (font != null) {
			// font is an alias of fontDefault (see initFonts), which is disposed below.
			if (font != fontDefault) font.dispose();
			font = null;
		}
		if (fontDefault != null) {
			fontDefault.dispose();
			fontDefault = null;
		}
		if (fontThai != null) {
			fontThai.dispose();
			fontThai = null;
		}
		if (fontLao != null) {
			fontLao.dispose();
			fontLao = null;
		}
		// Generators are disposed only after the fonts built from them.
		if (genDefault != null) {
			genDefault.dispose();
			genDefault = null;
		}
		if (genThai != null) {
			genThai.dispose();
			genThai = null;
		}
		if (genLao != null) {
			genLao.dispose();
			genLao = null;
		}

		// Unloads and disposes every asset obtained through the manager, which includes all
		// texture fields set by setupTextures; those fields then point at disposed textures.
		assetManager.dispose();
	}

	// fontes
	private static BitmapFont generateFont(FreeTypeFontGenerator gen, int size) {
		// Creates a font of the given pixel size from gen, with full hinting and Nearest
		// filtering. Because incremental is true, glyphs are rendered on demand as text needs
		// them, so gen stays in use for the whole life of the font.
		FreeTypeFontGenerator.FreeTypeFontParameter p = new FreeTypeFontGenerator.FreeTypeFontParameter();
		p.size = size;
		p.incremental = true;
		p.hinting = FreeTypeFontGenerator.Hinting.Full;
		p.minFilter = Texture.TextureFilter.Nearest;
		p.magFilter = Texture.TextureFilter.Nearest;
		return gen.generateFont(p);
	}

	/**
	 * Generates the default, Thai and Lao fonts at 16 pixels once; later calls only reset the font
	 * and fontItalic aliases. If any of the three is still null, all three generators and fonts
	 * are created again.
	 */
	public static void initFonts() {
		// Gera apenas uma vez; depois reaproveita
		if (fontDefault != null && fontThai != null && fontLao != null) {
			// alias para compatibilidade com código que já usa a variável 'font'
			font = fontDefault;
			fontItalic = fontDefault; // ou gere aqui se quiser fontes separadas
			return;
		}

		// Geração do gerador padrão
		genDefault = new FreeTypeFontGenerator(Gdx.files.internal("fonts/ui_default.ttf"));
		fontDefault = generateFont(genDefault, 16);
		fontDefault.getRegion().getTexture()
				.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);

		// Thai
		genThai = new FreeTypeFontGenerator(Gdx.files.internal("fonts/ui_thai.ttf"));
		fontThai = generateFont(genThai, 16);
		fontThai.getRegion().getTexture()
				.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);

		//Lao
		genLao = new FreeTypeFontGenerator(Gdx.files.internal("fonts/ui_lao.ttf"));
		fontLao = generateFont(genLao, 16);
		fontLao.getRegion().getTexture()
				.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);

		// Item Itálico (usa o mesmo default)
		font = fontDefault;
		fontItalic = fontDefault;
	}

	/**
	 * Picks a font that can draw text. It scans characters until the first one in the Thai or Lao
	 * range checked below, and that first hit decides: "Hi ສ" returns fontLao, "abc" returns
	 * fontDefault. Null or empty text, or a script whose font was never generated, falls back to
	 * fontDefault, or to font when fontDefault is null.
	 */
	public static BitmapFont fontFor(String text) {
		if (text == null || text.isEmpty()) return fontDefault != null ? fontDefault : font;

		boolean isThai = false;
		boolean isLao = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Faixa Tailandês: U+0E00  U+0E7F
			if (c >= 0x0E00 && c <= 0x0E7F) {
				isThai = true;
				break;
			}
            // Faixa Laosiano: U+0E80  U+0EFF
			if (c >= 0x0E80 && c <= 0x0EFF) {
				isLao = true;
				break;
			}
		}
		// Thai is tested before Lao, but only one flag can be true, because the scan stops at the
		// first match.
		if (isThai && fontThai != null) return fontThai;
		if (isLao && fontLao != null) return fontLao;

		return fontDefault != null ? fontDefault : font;
	}

	/**
	 * Sets label text using the font chosen by fontFor. The label's style is copied, not edited,
	 * before the font changes, so other labels sharing that LabelStyle keep their font. No copy is
	 * made when the font already matches or the label has no style; null text becomes "".
	 */
	public static void setLabelText(Label label, String text) {
		if (label == null) return;

		BitmapFont desired = fontFor(text);

		// Substitui o LabelStyle para apontar para a fonte correta
		Label.LabelStyle oldStyle = label.getStyle();
		if (oldStyle != null && oldStyle.font != desired) {
			Label.LabelStyle newStyle = new Label.LabelStyle(oldStyle);
			newStyle.font = desired;
			label.setStyle(newStyle);
		}

		label.setText(text == null ? "" : text);
	}

	/**
	 * Deletes everything in the local JTME folder except map, pack5 and settings.xml, then forgets
	 * which groups reload has processed so the next reload rebuilds them. If the folder is missing
	 * or is a file, nothing is deleted and loadedGroups is kept.
	 */
	public static void clearLocalCache() {
		String root = Gdx.files.getLocalStoragePath() + "JTME";
		FileHandle dir = Gdx.files.absolute(root);
		if (!dir.exists() || !dir.isDirectory()) return;

		for (FileHandle child : dir.list()) {
			String name = child.name();
			// Exact names only, and only among the direct children of JTME.
			if ("map".equals(name) || "pack5".equals(name) || "settings.xml".equals(name)) {
				continue;
			}
			if (child.isDirectory()) child.deleteDirectory();
			else child.delete();
		}
		loadedGroups.clear();
	}

}

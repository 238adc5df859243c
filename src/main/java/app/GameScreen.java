/*
 * Runs the in-game screen on libGDX: it keeps the client's copy of tiles, ground items, creatures
 * and tile effects, filled by network listener callbacks that mostly defer onto the render thread
 * through Gdx.app.postRunnable. Each render call reads keyboard, tap and drag input, advances the
 * one-tile camera step, draws the world in layers, then feeds the next queued step. Input handlers
 * set shared intent fields (pendingSteps, interactTile, wayFinalTile, takeRequested,
 * lookRequested), tryMove consumes one step at a time, and the idle branch of render acts on
 * arrival. Paths come from breadth-first searches over the known tile map, using direction codes
 * 100 to 103 for north, east, south and west.
 */
package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.IntSet;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import jtme.game.screens.GameUI;
import jtme.game.ui.GameMenuOverlay;

public class GameScreen extends ScreenAdapter implements PackCallback, MapListener, PositionListener, GameEventListener {


	/**
	 * Pooled draw record for one creature per frame: wx and wy are its tile position times the
	 * pixel size and serve as sort keys, id is the creature uid used as the last tie-break, and
	 * avatar is what gets rendered.
	 */
	private static final class SpriteItem {
		float wx, wy;
		int id;
		long drawKey; // timestamp usado como desempate na ordem de desenho
		Avatar avatar;
	}

	/**
	 * Per-tile tally that refreshTileState rebuilds: how many entities stand on or are stepping
	 * into the tile, whether any of them is stationary, and which stationary one has the earliest
	 * stamp, either the player (playerAnchored) or the creature in occupantId. Instances are
	 * recycled through tileStatePool.
	 */
	private static final class TileState {
		int count;
		boolean occupied;
		boolean playerAnchored;
		int occupantId;
		long minLastSeen;

		/**
		 * minLastSeen starts at Long.MAX_VALUE so the first stationary occupant's stamp always
		 * wins the strict less-than test in refreshTileState; occupantId -1 means no creature has
		 * won yet.
		 */
		void reset() {
			count = 0;
			occupied = false;
			playerAnchored = false;
			occupantId = -1;
			minLastSeen = Long.MAX_VALUE;
		}
	}

	public final MainGame game;

	private final NetworkClient gameClient;
	final GameSettings player;
	private final SpriteBatch batch;
	final OrthographicCamera camera;
	/**
	 * Start at -1 so the first updateViewportSize call always differs and pushes the stage size to
	 * gameUi.
	 */
	private int lastViewW = -1, lastViewH = -1;

	/**
	 * Set by resize to a y-up ortho of the window size in pixels, so creature icons can be drawn
	 * at the window coordinates camera.project returns.
	 */
	private final OrthographicCamera hudCamera = new OrthographicCamera();

	final GameUI gameUi;
	final Viewport worldViewport;
	final Stage stage;


	/**
	 * Set by beginDragMove and cleared by endDragMove; while true, render calls tryMove with
	 * dragDirection every time the previous step and its cooldown have ended, giving continuous
	 * walking under a held drag.
	 */
	private boolean dragActive = false;
	/**
	 * Direction code updated on every drag event past the threshold; it starts as 102, south.
	 */
	byte dragDirection = 102;
	/**
	 * Pointer that started the drag; endDragMove ignores releases from any other pointer, and -1
	 * means no drag.
	 */
	private int dragPointer = -1;
	// Tap vs drag detection (mobile friendly)
	boolean touchActive = false;
	/**
	 * Becomes true once the pointer moves past the drag threshold; touchUp then ends the drag
	 * instead of treating the release as a tap.
	 */
	boolean touchDragging = false;
	/**
	 * Screen position of the left-button press that touchDragged measures against to tell a tap
	 * from a drag.
	 */
	int touchStartX = 0, touchStartY = 0;
	/**
	 * Button recorded at press; touchUp ignores releases of other buttons.
	 */
	int touchButton = 0;

	/**
	 * Known tiles keyed by absolute position; the same map instance is handed to CollisionChecker,
	 * and every path search expands only into positions present here, so unknown tiles are never
	 * walked through.
	 */
	final Map<TilePos, TileStack> tiles = new HashMap<>();

	// Items estáticos (por posição)
	final Map<TilePos, Integer> groundItems = new HashMap<>();

	// efeitos de tile
	private final Map<TilePos, List<EffectInstance>> effectsByTile = new HashMap<>();
	// criaturas por uid; acessado por mais de uma thread
	private final Map<Integer, Avatar> creatures = new ConcurrentHashMap<>();

	/**
	 * Holds floating texts queued by onFloatingText and draws them during the world pass.
	 */
	private final FloatingTextRenderer damageTextRenderer;


	// Estado de walk
	private TilePos lastBlockedTile = null;


	/**
	 * Uid of the creature tryMove last sent a look request for; bumping into a different creature
	 * with no plan only turns and looks, while a second bump into the same one goes on to the
	 * blocking logic. -1 means none.
	 */
	private int lookTargetId = -1;
	private static final long REPATH_MS = 120L;

	/**
	 * Grid columns and rows taken from settings at construction; tilesLeft, tilesRight, tilesUp
	 * and tilesDown split them around the player to define the visible window.
	 */
	private final int viewTilesX, viewTilesY;

	private final int maxStepsAhead = 2;

	/**
	 * Horizontal shift of the camera relative to the player in tiles; resetMovement and
	 * beginTalkTo subtract it and playerTile adds it back. With -2 and 32-pixel tiles the camera
	 * sits 64 pixels east of the player's tile origin.
	 */
	private int cameraOffsetTiles = -2; // X positive moves view right

	// Sub‑pixel remainder for camera translation (keeps average speed < 1 px/frame)
	private float moveFracX = 0f, moveFracY = 0f;

	// Regras de colisão/bloqueios
	private final CollisionChecker walkRules;
	/**
	 * Draws the player and supplies the step animation duration that sets both the camera speed
	 * and the input cooldown of each step.
	 */
	private final PlayerRenderer playerView;

	// Movimento
	float elapsedTime = 0f;           // tempo acumulado (anim)
	// Debounce inputs to prevent double-tap during walk animation
	private float inputCooldown = 0f; // seconds until next input allowed
	/**
	 * Direction of the step in progress; when the step ends, render keeps walking only if the key
	 * for this same direction is still held.
	 */
	private byte moveDirection;
	private boolean moving = false;

	/**
	 * Camera position at the start of a step and where it must end; at the end the camera is
	 * snapped to the rounded end so per-frame rounding never accumulates across steps.
	 */
	private float moveStartX, moveStartY, moveEndX, moveEndY;
	/**
	 * Decreased by the larger whole-pixel camera shift each frame; the step ends when it reaches
	 * zero or below.
	 */
	private float moveRemaining = 0f; // pixels left to cover
	/**
	 * Set to tile pixels divided by the step duration, e.g. 32 pixels over 250 ms gives 128 pixels
	 * per second along one axis.
	 */
	private float moveVelX = 0f, moveVelY = 0f; // camera pixels per second

	// NPC / Shop state
	private boolean inputLocked = false; // trava teclado após abrir loja

	// Slots de atalho: guarda o itemId de cada slot
	private final int[] quickSlots = new int[16];
	/**
	 * Animation shown at each TapMarker until its age exceeds the animation duration.
	 */
	private final TintedAnimation tapEffect;
	/**
	 * Direction codes still to walk; render removes the head only after tryMove has really started
	 * that step, otherwise it drops the queue and replans.
	 */
	final Deque<Byte> pendingSteps = new ArrayDeque<>();
	final List<TapMarker> tapMarkers = new ArrayList<>();
	/**
	 * Destination of the current plan; used to replan around blockers and, when the player goes
	 * idle, to look at it or take from it.
	 */
	TilePos interactTile;

	/**
	 * When set and the player is idle with no steps left, render sends a take request for
	 * interactTile if a ground item is still there.
	 */
	boolean takeRequested = false;
	/**
	 * Set by the look button or by stopping next to an impassable destination; the idle branch of
	 * render then sends a look request for lookTile.
	 */
	boolean lookRequested = false;


	TilePos lookTile;
	/**
	 * Solid tile the player chose as destination; tryMove uses it to allow stepping into that
	 * solid tile while following a plan.
	 */
	TilePos shopTargetTile = null;
	/**
	 * Long-range goal set by onTileSelected; refreshGoalPath replans toward it in chunks and drops
	 * it when no route or no progress is found.
	 */
	TilePos wayFinalTile = null;
	// ---- Anti-"dança" / caminho estável ----
	private static final int MAX_PATH_DEPTH = 10; // horizonte de replanejamento

	/**
	 * Time of the last refreshGoalPath plan, so it replans at most once per PATH_REFRESH_MS.
	 */
	private long lastPathMs = 0;
	private static final long PATH_REFRESH_MS = 120;
	// Controle de progresso para detectar dança
	private int noProgressCount = 0;
	/**
	 * Smallest Manhattan distance to wayFinalTile seen at a replan; noProgressCount counts replans
	 * that did not improve it.
	 */
	private int bestPathDistance = Integer.MAX_VALUE;
	// Object used to synchronize access to pendingTiles
	private final Object syncLock = new Object();
	/**
	 * Latest map snapshot waiting for the render thread; together with tilesUpdateQueued it is
	 * guarded by syncLock, so a burst of maps collapses into one application of the newest.
	 */
	private Map<TilePos, TileStack> pendingTiles = null;
	private boolean tilesUpdateQueued = false;

	// Menu de contexto ao clicar com botão direito
	Group contextMenu;
	/**
	 * Stage image placed over the followed creature by updateCreatureMarker; selectCreature shows
	 * it only for type 3 targets.
	 */
	private Image creatureMarker;
	private Image tileHighlight;
	/**
	 * Set by beginTalkTo; makes isBusy true until render sees the player stopped on a tile that
	 * isPlayerTileBlocked does not report.
	 */
	private boolean npcWaiting = false;


	/**
	 * Target of a step into a solid tile; no move is sent for it, and render sends the enter-shop
	 * request once that step and its cooldown have finished.
	 */
	private TilePos shopTile = null;
	/**
	 * Open NPC dialog; while non-null, isBusy is true.
	 */
	private OutfitShop npcChat;
	/**
	 * With pendingTalkId, consumed in the idle branch of render: the talk is sent if the player is
	 * adjacent to pendingNpc.tile, otherwise a local message is shown.
	 */
	private PendingNpc pendingNpc = null;
	private int pendingTalkId = -1;
	private int creatureMarkerId = -1;

	// Direção enfileirada (permite trocar o passo sem esperar tecla ser solta)
	private Byte queuedDirection = null;
	private Table hudTable;
	private Label fpsLabel;

	// Aura: barras ao redor do player
	private int lastMaxHp = 1;
	/**
	 * lastMaxHp and lastMaxMana are kept at least 1 so the ratio divisions in the status handlers
	 * never divide by zero.
	 */
	private int lastMaxMana = 1;
	/**
	 * Target fill ratios from the status handlers, clamped to 0..1; hpBarRatio and manaBarRatio
	 * ease toward them in render.
	 */
	private float hpRatio = 1f;
	private float manaRatio = 1f;
	private float hpBarRatio = 1f;
	private float manaBarRatio = 1f;
	/**
	 * Easing rate per second: render moves the drawn ratio by clamp(6 × delta) of the remaining
	 * gap, about a tenth per frame at 60 frames per second.
	 */
	private float barLerpSpeed = 6f; // maior = mais rápido
	private boolean manaOnCooldown = false;
	/**
	 * Set once HP reaches zero; the disconnect listener then shows the death menu instead of
	 * returning to login.
	 */
	private boolean dead = false;
	/**
	 * Guards showDeathMenu so the overlay is built only once.
	 */
	private boolean deathShown = false;
	/**
	 * Last HP received; read by the disconnect listener.
	 */
	private int currentHp = 1;
	/**
	 * Stamp per creature. It orders stationary sprites and decides which occupant of a shared tile
	 * gets the icon. A step start stores the expected end time, so a creature that just moved
	 * ranks as more recent. The step and move handlers write it from the network thread, hence a
	 * concurrent map, as below.
	 */
	private final ConcurrentHashMap<Integer, Long> lastSeenMs = new ConcurrentHashMap<>();
	/**
	 * Per creature, the time its current step animation counts as finished (step duration plus 120
	 * ms); before then the creature is also treated as occupying its movingTo tile.
	 */
	private final ConcurrentHashMap<Integer, Long> movingUntilMs = new ConcurrentHashMap<>();
	/**
	 * Destination tile of a creature's step in progress, written by onCreatureStepStart and
	 * removed on confirmation, removal or expiry.
	 */
	private final ConcurrentHashMap<Integer, TilePos> movingTo = new ConcurrentHashMap<>();

	/**
	 * Time the player last became stationary after the hold period; drawSprites compares
	 * stationary creatures' stamps against it to decide draw order on a shared position.
	 */
	private long lastIdleMs = 0L;
	// Se o jogador parou recentemente, manter player "ancorado" um pouco mais
	private long walkHoldUntilMs = 0L;
	private boolean wasAnimating = false;

	/**
	 * Tile the player is stepping into; refreshTileState counts the player there instead of the
	 * stored position while a step animates.
	 */
	private TilePos nextStepTile = null;

	/**
	 * Time the player's last step ended, used as the player's stamp when refreshTileState picks
	 * the earliest occupant.
	 */
	private long lastStopMs = 0L;
	private boolean wasMoving = false;

	private static final float FPS_REFRESH_SEC = 0.25f;
	private float fpsTimer = 0f;
	private int lastFps = -1;
	/**
	 * drawSprites runs refreshTileState at most every 0.1 s instead of every frame.
	 */
	private static final float SYNC_INTERVAL_SEC = 0.10f; // 10 Hz
	private float syncTimer = 0f;

	// Listas reaproveitadas a cada frame para reduzir alocações
	private final ArrayList<SpriteItem> frontSprites = new ArrayList<>(256);
	private final ArrayList<SpriteItem> backSprites = new ArrayList<>(256);
	/**
	 * Free SpriteItem records; frontSprites and backSprites are emptied into it each frame and
	 * refilled from it, so steady frames allocate none.
	 */
	private final ArrayList<SpriteItem> spritePool = new ArrayList<>(512);
	private final Vector2 auraCenter = new Vector2();
	private final Vector2 iconPos = new Vector2();
	private final Vector3 iconScreenPos = new Vector3();
	/**
	 * One-element out parameter that locateBarMark fills with the index into Assets.othersIcon.
	 */
	private final int[] iconIndex = new int[1];
	final Vector2 touchStagePos = new Vector2();
	final Vector3 touchWorldPos = new Vector3();
	/**
	 * Rebuilt from scratch on each refresh; its TileState values go back to tileStatePool first.
	 */
	private final HashMap<TilePos, TileState> tileStates = new HashMap<>(256);
	private final ArrayList<TileState> tileStatePool = new ArrayList<>(256);
	/**
	 * Creature uids that get the icon in the current refresh.
	 */
	private final IntSet blockingIds = new IntSet(256);

	// Alvo seguido pelo player (criatura selecionada)
	private static final int TARGET_MODE_LOOK = 0;
	/**
	 * Chosen by selectCreature for type 3 creatures; when adjacent, updateTargetCreature then also
	 * sends a chat request.
	 */
	private static final int TARGET_MODE_TALK = 1;
	private int targetCreatureId = -1;
	private int targetMode = TARGET_MODE_LOOK;
	/**
	 * Position the followed creature had when its path was last planned; a replan happens only
	 * when the creature is seen elsewhere.
	 */
	private TilePos targetTile = null;
	/**
	 * Countdown that limits replans toward a followed creature to one per REPATH_DELAY_SEC while
	 * steps remain queued.
	 */
	private float pathStepTimer = 0f;
	private static final float REPATH_DELAY_SEC = 0.12f;

	// Indicador "goto"
	private TilePos gotoTile = null;
	/**
	 * Text shown in goto announcements; goto features act only when both gotoTile and this are
	 * set.
	 */
	private String gotoLabel = null;
	/**
	 * Animation drawn on gotoTile when it is on the player's floor and inside the view window.
	 */
	private final TintedAnimation walkIndicator;
	/**
	 * Set when a step touches liquid during an active goto; the next applied tile map then
	 * recomputes the distance and announces status.
	 */
	private boolean gotoPending = false;
	/**
	 * Distance at the last progress check; updateGotoProgress announces when the new distance
	 * crosses one of its thresholds from above.
	 */
	private int lastGotoDistance = Integer.MAX_VALUE;
	/**
	 * Heading of the goto arrow in degrees; render turns it toward the target by at most 360
	 * degrees per second.
	 */
	private float gotoHeading = 0f;
	/**
	 * False forces the next arrow frame to snap heading and position instead of easing.
	 */
	private boolean gotoHeadingSet = false;
	private float arrowX = 0f, arrowY = 0f;
	/**
	 * Initialised from settings; setPathEnabled changes it and invalidates the route cache.
	 */
	private boolean pathEnabled = true;
	/**
	 * True only when the goto is on the player's floor within 20 steps; otherwise render draws the
	 * arrow instead of dots.
	 */
	private boolean showPathDots = false;

	// Linha de rota: tiles do caminho até o destino, do mais próximo ao mais distante
	private final List<TilePos> pathPreview = new ArrayList<>();
	/**
	 * Positions used for the last route preview; updatePathPreview recomputes only when one
	 * differs, and Integer.MIN_VALUE guarantees a difference.
	 */
	private int lastPlayerX = Integer.MIN_VALUE, lastPlayerY = Integer.MIN_VALUE, lastPlayerZ = Integer.MIN_VALUE;
	private int lastGotoX = Integer.MIN_VALUE, lastGotoY = Integer.MIN_VALUE, lastGotoZ = Integer.MIN_VALUE;

	// ordem na tela
	private static final Comparator<SpriteItem> FRONT_ORDER = (p, q) -> {
		// Orders moving creatures by row, then column, then uid, so the order is total and stable
		// between frames; in the y-down world a larger y is drawn later and so overlaps rows above
		// it.
		int c = Float.compare(p.wy, q.wy);
		if (c != 0) return c;
		c = Float.compare(p.wx, q.wx);
		if (c != 0) return c;
		return Integer.compare(p.id, q.id);
	};
	// parado mais recente primeiro
	private static final Comparator<SpriteItem> BACK_ORDER = (p, q) -> {
		// Same row and column order, but on equal positions the larger drawKey sorts first, so the
		// creature with the older stamp is drawn later, on top; e.g. stamps 2000 and 1000 on one
		// tile draw 2000 and then 1000.
		int c = Float.compare(p.wy, q.wy);
		if (c != 0) return c;
		c = Float.compare(p.wx, q.wx);
		if (c != 0) return c;
		c = Long.compare(q.drawKey, p.drawKey);
		if (c != 0) return c;
		return Integer.compare(p.id, q.id);
	};
	/**
	 * refreshGoalPath first tries a full path when the goal is within this many Manhattan steps.
	 */
	private static final int SHORT_PATH_LIMIT = 80;                   // curtos => completo sempre
	/**
	 * Cap on queue polls in findPath and findPathLimited; once reached the search stops with what
	 * it has found so far.
	 */
	private static final int MAX_SEARCH_NODES = 5000;                 // orçamento de nós da busca
	private static final byte[] DIRECTIONS = {100, 101, 102, 103};
	/**
	 * True for the short step started by beginTalkTo; when that step ends, render releases the
	 * NPC, shop and input state instead of chaining another step.
	 */
	private boolean arriveOnly = false;

	// Vizinho por índice de direção do servidor (0=N, 1=E, 2=S, 3=O)
	private TilePos neighborTileByIndex(TilePos pos, int dirIndex) {
		// Converts the server's 0 to 3 direction index into the adjacent tile; null input gives
		// null and any other index returns the same position.
		if (pos == null) return null;
		int x = pos.x();
		int y = pos.y();
		int z = pos.z();
		switch (dirIndex) {
			case 0:
				return new TilePos(x, y - 1, z);
			case 1:
				return new TilePos(x + 1, y, z);
			case 2:
				return new TilePos(x, y + 1, z);
			case 3:
				return new TilePos(x - 1, y, z);
			default:
				return pos;
		}
	}

	public void setPathEnabled(boolean v) {
		// Disabling drops the drawn route at once; either way the cache fields below are reset so
		// updatePathPreview rebuilds on its next call.
		pathEnabled = v;
		if (!v) pathPreview.clear();
		// força recálculo na próxima updatePathPreview
		lastPlayerX = Integer.MIN_VALUE;
		lastPlayerY = Integer.MIN_VALUE;
		lastPlayerZ = Integer.MIN_VALUE;
		lastGotoX = Integer.MIN_VALUE;
		lastGotoY = Integer.MIN_VALUE;
		lastGotoZ = Integer.MIN_VALUE;
	}

	public boolean isPathEnabled() {
		return pathEnabled;
	}


	// Enqueue a NEW goal and force immediate path planning
	private void onTileSelected(TilePos tile) {
		// Entry point for tiles picked through GameUI's tile callback; tiles on another floor are
		// ignored. The old plan is dropped, both goal fields get the tile, and the progress
		// baseline is seeded with the current Manhattan distance before the first plan.
		if (tile == null) return;
		if (tile.z() != player.getCurrentZ()) return;

		tapMarkers.clear();
		pendingSteps.clear();
		takeRequested = false;
		shopTargetTile = null;

		wayFinalTile = tile;
		interactTile  = tile;

		// reset anti-dança
		noProgressCount = 0;
		bestPathDistance = manhattanDistance(player.getPosition(), wayFinalTile);

		refreshGoalPath();
	}
	/**
	 * Ignores z, so tiles on different floors can have a small distance; a null argument yields
	 * Integer.MAX_VALUE.
	 */
	private int manhattanDistance(TilePos a, TilePos b) {
		if (a == null || b == null) return Integer.MAX_VALUE;
		return Math.abs(a.x() - b.x()) + Math.abs(a.y() - b.y());
	}
	private void refreshGoalPath() {
		// Replans toward wayFinalTile from the player's stored position. A full search is used
		// only when it ends exactly on the goal, because findPath may return a path to a tile
		// beside an unreachable goal; otherwise a bounded plan of at most MAX_PATH_DEPTH steps
		// toward the best frontier tile is queued. A null start or goal leaves the queue as it is.
		TilePos start = player.getPosition();
		if (start == null || wayFinalTile == null) return;

		// throttle para não replanejar a cada frame
		long now = TimeUtils.millis();
		// When throttled the existing queue is kept untouched, so calls in consecutive frames do
		// not discard a fresh plan.
		if (now - lastPathMs < PATH_REFRESH_MS) return;
		lastPathMs = now;

		pendingSteps.clear();

		// Se estiver perto o suficiente, planeja até o fim
		int md = manhattanDistance(start, wayFinalTile);
		if (md <= SHORT_PATH_LIMIT) {
			List<Byte> full = findPath(start, wayFinalTile, true, true, true);
			if (full != null && !full.isEmpty()) {
				TilePos end = start;
				for (byte d : full) end = neighborTile(end, d);
				// Replays the directions to confirm arrival; a path that stops beside the goal
				// falls through to the bounded search instead.
				if (end != null && end.equals(wayFinalTile)) {
					pendingSteps.addAll(full);
					return;
				}
			}
		}

		// BFS limitado
		List<Byte> shortPlan = findPathLimited(start, wayFinalTile, MAX_PATH_DEPTH, true, true, true);
		// No bounded step exists either, so the goal and its plan are dropped.
		if (shortPlan == null || shortPlan.isEmpty()) {
			// sem rota até o goal
			resetPlans();
			wayFinalTile = null;
			return;
		}

		pendingSteps.addAll(shortPlan);

		// anti-dança: se não aproximar após 3 replanejamentos, abandona o destino
		int distance = manhattanDistance(start, wayFinalTile);
		// Distance is measured from where the player stands at each replan. Example: best 12, then
		// replans at 12, 13 and 12 raise the counter to 1, 2 and 3 and the goal is dropped; any
		// replan below 12 resets the counter and becomes the new best.
		if (distance >= bestPathDistance) {
			noProgressCount++;
			if (noProgressCount >= 3) {
				resetPlans();
				wayFinalTile = null;
			}
		} else {
			noProgressCount = 0;
			bestPathDistance = distance;
		}
	}

	/**
	 * Breadth-first search up to maxSteps from start; returns the steps to the goal if reached,
	 * otherwise to the discovered tile with the lowest score, which is Manhattan distance to the
	 * goal plus 1000 when the tile has at most one open exit. Example: a dead-end tile at distance
	 * 3 scores 1003 and loses to a tile at distance 5 with two exits scoring 5. Returns null when
	 * start equals goal or nothing scores better than start.
	 */
	private List<Byte> findPathLimited(
			TilePos start,
			TilePos goal,
			int maxSteps,
			boolean respectSolid,
			boolean avoidCreatures,
			boolean respectDirLock
	) {
		if (start == null || goal == null) return null;
		if (start.equals(goal)) return null;

		Map<TilePos, TilePos> from = new HashMap<>();
		Map<TilePos, Byte> fromDir = new HashMap<>();
		Map<TilePos, Integer> dist = new HashMap<>();

		Queue<TilePos> q = new ArrayDeque<>();
		from.put(start, null);
		dist.put(start, 0);
		q.add(start);

		TilePos bestNode = start;
		int bestH = manhattanDistance(start, goal);
		// The start's own score and freedom seed the comparison, so the search returns null unless
		// some tile beats standing still.
		int bestFreedom = countOpenNeighbors(start, respectSolid, avoidCreatures, respectDirLock, goal);
		// Se o start já é um corredor (freedom<=1), penaliza muito
		int bestScore = bestH + ((bestFreedom <= 1 && !start.equals(goal)) ? 1000 : 0);
		int bestDist = 0;

		int visited = 0;

		// visited counts polled nodes, bounding the work at MAX_SEARCH_NODES even on open maps.
		while (!q.isEmpty() && visited++ < MAX_SEARCH_NODES) {
			TilePos cur = q.poll();
			int cd = dist.getOrDefault(cur, 0);

			if (cur.equals(goal)) {
				bestNode = cur;
				break;
			}

			// Tiles at the depth limit were already scored when enqueued; they are only not
			// expanded further.
			if (cd >= maxSteps) continue;

			for (byte di : DIRECTIONS) {
				TilePos nb = neighborTile(cur, di);
				if (nb == null || !tiles.containsKey(nb)) continue;

				// A step is expanded only where walkRules.isPassable(cur, di) returns true. When it
				// returns false, the move is refused.
				if (!walkRules.isPassable(cur, di)) continue;
				// The goal is exempt from the liquid check, so a plan may end with a step that
				// walkRules.hasLiquidTile reports but never pass through one.
				if (respectDirLock && isDirectionLocked(cur, di) && !nb.equals(goal)) continue;

				// parede/bloqueio explícito não pode atravessar (mas permite o destino)
				if (respectSolid && isSolidTile(nb) && !nb.equals(goal)) continue;

				// evita criaturas
				if (avoidCreatures && hasCreatureAt(nb)) continue;

				// First discovery is kept, which in breadth-first order is the shortest, so from
				// and fromDir form a shortest-path tree.
				if (from.containsKey(nb)) continue;

				from.put(nb, cur);
				fromDir.put(nb, di);
				dist.put(nb, cd + 1);
				q.add(nb);

				// heurística "anti-culdesac": penaliza fundo de corredor
				int h = manhattanDistance(nb, goal);
				int nbd = cd + 1;
				int freedom = countOpenNeighbors(nb, respectSolid, avoidCreatures, respectDirLock, goal);
				// Ties on score prefer the deeper tile, then the tile with more open exits, so the
				// plan pushes as far as allowed toward open ground.
				int score = h + ((freedom <= 1 && !nb.equals(goal)) ? 1000 : 0);

				// melhor score; em empate, prefere o mais fundo (mais passos), depois o mais livre
				if (score < bestScore
						|| (score == bestScore && nbd > bestDist)
						|| (score == bestScore && nbd == bestDist && freedom > bestFreedom)) {
					bestScore = score;
					bestFreedom = freedom;
					bestDist = nbd;
					bestNode = nb;
				}
			}
		}

		// Reached only when no discovered tile scored better than the start.
		if (bestNode.equals(start)) return null;

		// Walks back pointers from bestNode to start and prepends each direction, giving steps in
		// walking order.
		List<Byte> out = new ArrayList<>();
		TilePos cur = bestNode;
		while (cur != null && !cur.equals(start)) {
			Byte dBack = fromDir.get(cur);
			if (dBack == null) break;
			out.add(0, dBack);
			cur = from.get(cur);
		}
		return out;
	}
	/**
	 * Counts the neighbours a step could move to under the same filters the search uses, including
	 * the tile it came from, so a corridor tile counts 2 and a dead end 1.
	 */
	private int countOpenNeighbors(
			TilePos t,
			boolean respectSolid,
			boolean avoidCreatures,
			boolean respectDirLock,
			TilePos goal
	) {
		int c = 0;
		for (byte di : DIRECTIONS) {
			TilePos nb = neighborTile(t, di);
			if (nb == null || !tiles.containsKey(nb)) continue;

			if (!walkRules.isPassable(t, di)) continue;
			if (respectDirLock && isDirectionLocked(t, di) && !nb.equals(goal)) continue;

			// não pode atravessar parede (exceto se o vizinho for o destino)
			if (respectSolid && isSolidTile(nb) && !nb.equals(goal)) continue;

			if (avoidCreatures && hasCreatureAt(nb)) continue;

			c++;
		}
		return c;
	}
	/**
	 * A step counts as locked when walkRules.hasLiquidTile reports liquid for it; searches skip
	 * such steps unless they enter the goal.
	 */
	private boolean isDirectionLocked(TilePos from, byte dir) {
		return walkRules.hasLiquidTile(from, dir);
	}
	/**
	 * Runs every frame from render. It shows the route only for an active goto on the player's
	 * floor within 20 Manhattan steps, and recomputes it only when the player or goto tile changed
	 * since the last call.
	 */
	private void updatePathPreview() {
		if (!pathEnabled) {
			pathPreview.clear();
			showPathDots = false;
			return;
		}

		// Requer goto válido com label definido
		if (gotoTile == null || gotoLabel == null) {
			pathPreview.clear();
			showPathDots = false;
			return;
		}

		int px = player.getCurrentX();
		int py = player.getCurrentY();
		int pz = player.getCurrentZ();
		int gx = gotoTile.x();
		int gy = gotoTile.y();
		int gz = gotoTile.z();

		int distance = gotoDistance(px, py, pz);
		// Example: player at (10,10,7) and goto at (22,18,7) gives 20 steps, so dots show; with
		// the goto at (23,18,7) the arrow is drawn instead.
		boolean canShow = pz == gz && distance <= 20;
		showPathDots = canShow;

		if (!canShow) {
			pathPreview.clear();
			return;
		}

		// Mesmo Z obrigatório para desenhar
		if (pz != gz) {
			pathPreview.clear();
			showPathDots = false;
			return;
		}

		// Unchanged endpoints keep the previous list, so the search runs only after a step or a
		// new target.
		if (px == lastPlayerX && py == lastPlayerY && pz == lastPlayerZ &&
				gx == lastGotoX && gy == lastGotoY && gz == lastGotoZ) {
			return;
		}

		lastPlayerX = px;
		lastPlayerY = py;
		lastPlayerZ = pz;
		lastGotoX = gx;
		lastGotoY = gy;
		lastGotoZ = gz;

		pathPreview.clear();
		TilePos start = new TilePos(px, py, pz);
		TilePos end = new TilePos(gx, gy, gz);

		// Ignores solid tiles but avoids blocking creatures; if the goto is unreachable, the
		// fallback path ends beside it.
		List<Byte> path = findPath(start, end, false);
		if (path == null || path.isEmpty()) return;

		// No máximo 20 tiles.
		TilePos cur = start;
		// Converts directions to tiles, nearest first, stopping after 20 entries.
		for (byte d : path) {
			cur = neighborTile(cur, d);
			pathPreview.add(cur);
			if (pathPreview.size() >= 20) break;
		}
	}



	public void setGotoTarget(TilePos target, String label) {
		// A null target or one at (0,0,0) clears the goto instead of setting it.
		if (target == null || (target.x() == 0 && target.y() == 0 && target.z() == 0)) {
			clearGoto();
			return;
		}
		gotoTile = target;
		gotoLabel = label;
		// Seeds the threshold tracker with the current distance so only later crossings are
		// announced.
		lastGotoDistance = gotoDistance(player.getCurrentX(), player.getCurrentY(), player.getCurrentZ());


		// Force recalc da rota assim que aplicar
		lastPlayerX = Integer.MIN_VALUE;
		lastPlayerY = Integer.MIN_VALUE;
		lastPlayerZ = Integer.MIN_VALUE;
		lastGotoX = Integer.MIN_VALUE;
		lastGotoY = Integer.MIN_VALUE;
		lastGotoZ = Integer.MIN_VALUE;
		pathPreview.clear();

		if (gameUi != null) {
			gameUi.setHighlight(target);
		}
	}

	public void clearGoto() {
		gotoTile = null;
		gotoLabel = null;
		lastGotoDistance = Integer.MAX_VALUE;
		// Also drops a pending liquid announcement together with the target.
		gotoPending = false;
		pathPreview.clear();
		if (gameUi != null) {
			gameUi.setHighlight(null);
		}
	}

	/**
	 * Called by tryMove with the tile being entered. Within 2 steps on the same floor it announces
	 * arrival; otherwise it announces once when the distance first drops to or below 100, 50, 30
	 * or 10. Example: last 52 and now 50 crosses 50 and announces; last 101 and now 9 matches 100
	 * first and still announces only once.
	 */
	private void updateGotoProgress(TilePos current) {
		if (gotoTile == null || gotoLabel == null) return;
		if (current == null) return;
		int cx = current.x();
		int cy = current.y();
		int cz = current.z();
		// Distância Manhattan; chegada quando no mesmo andar e a até 2 passos
		int steps = Math.abs(gotoTile.x() - cx) + Math.abs(gotoTile.y() - cy);
		if (cz == gotoTile.z() && steps <= 2) {
			announceGotoStatus();
			lastGotoDistance = 0;
			return;
		}
		int distance = gotoDistance(cx, cy, cz);
		int[] thresholds = new int[]{100, 50, 30, 10};
		for (int t : thresholds) {
			if (lastGotoDistance > t && distance <= t) {
				announceGotoStatus();
				lastGotoDistance = distance;
				return;
			}
		}
		lastGotoDistance = distance;
	}

	/**
	 * Announces goto status (arrival or distance remaining).
	 */
	public void announceGotoStatus() {
		// Recomputes from the player's stored position. Arrival sends the reached text and clears
		// the goto; otherwise it sends the label line, a floor line when floors differ (negative
		// dz means up), and a distance line showing the Manhattan distance minus one. Example:
		// player (10,10) and goto (13,14) on one floor prints 6 steps.
		if (gotoTile == null || gotoLabel == null) return;
		int px = player.getCurrentX();
		int py = player.getCurrentY();
		int pz = player.getCurrentZ();
		int gx = gotoTile.x();
		int gy = gotoTile.y();
		int gz = gotoTile.z();
		int steps = Math.abs(gx - px) + Math.abs(gy - py);
		boolean arrived = (pz == gz && steps <= 2);

		List<String> lines = new ArrayList<>();
		if (arrived) {
			lines.add(Assets.translate(player.getLanguage(), "id_target_reached"));
			String text = String.join("\n", lines);
			gameClient.sendStatusMessage(text);
			clearGotoIfArrived(steps, pz, gz);
			return;
		}

		lines.add(String.format(Assets.translate(player.getLanguage(), "id_go_to_text_s"), gotoLabel));
		if (gz != pz) {
			int dz = gz - pz;
			int absDz = Math.abs(dz);
			String dir = dz < 0
					? Assets.translate(player.getLanguage(), "id_floor_up")
					: Assets.translate(player.getLanguage(), "id_floor_down");
			lines.add(String.format(
					Assets.translate(player.getLanguage(), "id_go_number_d_levels_direction_s"),
					absDz, dir
			));
		}
		int dist = gotoDistance(px, py, pz);
		lines.add(String.format(Assets.translate(player.getLanguage(), "id_you_are_distance_d_steps_away"), dist - 1));
		String text = String.join("\n", lines);
		gameClient.sendStatusMessage(text);
		lastGotoDistance = dist;
	}

	/**
	 * Repeats the arrival test and clears the target, route and highlight as clearGoto does, but
	 * leaves gotoPending as it is.
	 */
	private void clearGotoIfArrived(int steps, int pz, int gz) {
		if (gotoTile == null) return;
		boolean arrived = (pz == gz && steps <= 2);
		if (arrived) {
			gotoTile = null;
			gotoLabel = null;
			lastGotoDistance = Integer.MAX_VALUE;
			// The path and the highlight go with the target, as in clearGoto.
			pathPreview.clear();
			if (gameUi != null) gameUi.setHighlight(null);
		}
	}

	/**
	 * Manhattan distance ignoring floors, or Integer.MAX_VALUE with no goto.
	 */
	private int gotoDistance(int px, int py, int pz) {
		if (gotoTile == null) return Integer.MAX_VALUE;
		int d = Math.abs(gotoTile.x() - px) + Math.abs(gotoTile.y() - py);
		if (d < 0) d = 0;
		return d;
	}

	/**
	 * Wraps an angle into -180..180 so the arrow turns the short way; e.g. a difference of 350
	 * becomes -10.
	 */
	private float normalizeAngle(float a) {
		while (a > 180f) a -= 360f;
		while (a < -180f) a += 360f;
		return a;
	}

	private float lerpFloat(float a, float b, float t) {
		return a + (b - a) * t;
	}

	private void refreshTileState(long now, boolean playerAnimating) {
		// Rebuilds tileStates, then decides who shows the icon: on any tile counted by two or more
		// entities with at least one stationary, the stationary one with the earliest stamp gets
		// it (the player uses lastStopMs, creatures lastSeenMs). Example: a player stopped at 1000
		// and a creature stamped 1500 on the same tile gives the player the ring; moving entities
		// add to the count but never own the icon.
		if (!playerAnimating && wasMoving) {
			lastStopMs = now;
		}
		// lastStopMs is set on the moving-to-stopped transition and seeded on the very first call,
		// so the player always has a stamp.
		if (lastStopMs == 0L) {
			lastStopMs = now;
		}
		wasMoving = playerAnimating;
		// 1) Libera estados do ciclo anterior antes de recomeçar.
		for (TileState s : tileStates.values()) {
			tileStatePool.add(s);
		}
		tileStates.clear();
		TilePos ppos = player.getPosition();
		// 1a) Marca célula do player (ou destino durante animação).
		if (ppos != null) {
			// While stepping, the player is counted on the tile being entered and cannot claim the
			// icon.
			TilePos occ = playerAnimating && nextStepTile != null ? nextStepTile : ppos;
			TileState state = tileStateAt(occ);
			state.count++;
			if (!playerAnimating) {
				state.occupied = true;
				if (lastStopMs < state.minLastSeen) {
					state.minLastSeen = lastStopMs;
					state.playerAnchored = true;
					state.occupantId = -1;
				}
			}
		}
		// 1b) Marca células das criaturas visíveis.
		for (Map.Entry<Integer, Avatar> en : creatures.entrySet()) {
			int id = en.getKey();
			Avatar a = en.getValue();
			if (a == null || !a.isVisible()) continue;
			// A creature mid-step is counted at its movingTo tile, falling back to its stored
			// position.
			boolean animating = movingUntilMs.getOrDefault(id, 0L) > now;
			TilePos occ = animating
					? movingTo.getOrDefault(id, a.getPosition())
					: a.getPosition();
			if (occ == null) continue;
			TileState state = tileStateAt(occ);
			state.count++;
			if (!animating) {
				state.occupied = true;
				// A creature with no stamp gets now, the latest possible, so stamped occupants win
				// over it.
				long lastSeen = lastSeenMs.getOrDefault(id, now);
				if (lastSeen < state.minLastSeen) {
					state.minLastSeen = lastSeen;
					state.playerAnchored = false;
					state.occupantId = id;
				}
			}
		}
		// 2) Define quais entidades recebem cadeado.
		boolean playerRing = false;
		blockingIds.clear();
		for (TileState state : tileStates.values()) {
			// Single occupants and tiles with only moving entities get no icon.
			if (state.count < 2 || !state.occupied) continue;
			if (state.playerAnchored) {
				playerRing = true;
			} else if (state.occupantId != -1) {
				blockingIds.add(state.occupantId);
			}
		}
		// 3) Aplica o ícone no player.
		playerView.setShowIcon(playerRing);
		// 4) Aplica o ícone nas criaturas selecionadas.
		for (Map.Entry<Integer, Avatar> en : creatures.entrySet()) {
			int id = en.getKey();
			Avatar a = en.getValue();
			if (a == null) continue;
			// Every creature is set, so icons from the previous refresh are cleared too.
			a.setShowIcon(blockingIds.contains(id));
		}
	}

	/**
	 * Tap feedback at a tile; startTime is elapsedTime in seconds at the tap.
	 */
	static final class TapMarker {
		final TilePos tile; final float startTime;
		TapMarker(TilePos tile, float startTime) { this.tile = tile; this.startTime = startTime; }
	}
	static final class EffectInstance {
		final FrameAnimation animation;
		final float startTime;
		EffectInstance(FrameAnimation animation, float startTime) {
			this.animation = animation;
			this.startTime = startTime;
		}
		/**
		 * Sums the frame durations on each call; render removes the effect once its age reaches
		 * this total.
		 */
		float totalDuration() {
			float d = 0f;
			for (float f : animation.durations) d += f;
			return d;
		}
	}

	static final class PendingNpc {
		final TilePos tile;

		private PendingNpc() {
			this.tile = null;
		}
	}
	void openContextMenu(TilePos tile, float sx, float sy, boolean canWalk, boolean hasItem, boolean hasTile) {
		// Rebuilds the tile highlight and a row of one-tile buttons (take, go, look, then talk for
		// a type 1 creature); sx and sy are the tile centre in stage coordinates. The menu is
		// centred on the tile, clamped to the stage width, and placed above the tile or, if that
		// overflows the top, below it.
		closeContextMenu();
		// Remove highlight anterior (se houver)
		if (tileHighlight != null) {
			tileHighlight.remove();
			tileHighlight = null;
		}
		float tileSize = player.getPixelSize();
		tileHighlight = new Image(new NinePatchDrawable(Assets.target_white));
		tileHighlight.setSize(tileSize, tileSize);
		tileHighlight.setPosition(sx - tileSize / 2f, sy - tileSize / 2f);
		stage.addActor(tileHighlight);
		tileHighlight.toBack(); // garante que fique embaixo do menu
		contextMenu = new Group();
		float iconSize = tileSize;
		// Shared button factory; the same icon drawable serves both button states.
		Function<Texture, ImageButton> create = (Texture iconTex) -> {
			ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
			style.up = new NinePatchDrawable(Assets.backdrop_button_contextmenu_idle);
			style.down = style.up;
			TextureRegionDrawable icon = new TextureRegionDrawable(new TextureRegion(iconTex));
			style.imageUp = icon;
			style.imageDown = icon;
			ImageButton b = new ImageButton(style);
			b.setSize(iconSize, iconSize);
			return b;
		};
		float x = 0f;
		if (hasItem) {
			ImageButton buttonTake = create.apply(Assets.iconTake);
			buttonTake.setPosition(x, 0);
			buttonTake.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent e, float xx, float yy) {
					// Take walks with creatures avoided; the path may stop beside the tile, and
					// the idle branch of render sends the take request once walking is over if the
					// item is still there.
					pendingSteps.clear();
					tapMarkers.clear();

					interactTile = tile;
					takeRequested = true;

					List<Byte> path = findPath(player.getPosition(), tile, true, true);
					if (path != null) pendingSteps.addAll(path);
					closeContextMenu();
				}
			});
			contextMenu.addActor(buttonTake);
			x += iconSize;
		}
		if (canWalk) {
			ImageButton buttonGo = create.apply(Assets.iconGo);
			buttonGo.setPosition(x, 0);
			buttonGo.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent e, float xx, float yy) {
					pendingSteps.clear();
					tapMarkers.clear();
					takeRequested = false;
					interactTile = tile;
					// shopTargetTile marks a solid destination. tryMove uses it to tell an intended
					// shop tile from one that merely lies on the path.
					shopTargetTile = isSolidTile(tile) ? tile : null;

					// The three-argument findPath also avoids blocking creatures.
					List<Byte> path = findPath(player.getPosition(), tile, true);
					if (path != null) pendingSteps.addAll(path);
					closeContextMenu();
				}
			});
			contextMenu.addActor(buttonGo);
			x += iconSize;
		}
		if (hasTile) {
			ImageButton buttonExamine = create.apply(Assets.iconLook);
			buttonExamine.setPosition(x, 0);
			buttonExamine.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent e, float xx, float yy) {
					// When findWalkableNear finds no candidate, the look set below stays pending
					// and is sent from the current position; when it finds one that the path does
					// not actually reach, the look is cancelled.
					clearTargetCreature();
					pendingSteps.clear();
					tapMarkers.clear();
					takeRequested = false;
					shopTargetTile = null;
					wayFinalTile = null;

					lookRequested = true;
					lookTile = tile;

					TilePos ppos = player.getPosition();
					TilePos look = findWalkableNear(ppos, tile);
					if (look != null) {
						if (!look.equals(ppos)) {
							List<Byte> path = findPath(ppos, look, true, true);
							if (path == null || !look.equals(tileAfterPath(ppos, path))) {
								// não consegue alcançar um tile andável adjacente
								lookRequested = false;
								lookTile = null;
								closeContextMenu();
								return;
							}
							interactTile = look;
							pendingSteps.clear();
							pendingSteps.addAll(path);
						} else {
							// Already in place: no steps, and interactTile is cleared so arrival
							// handling does not turn the look into something else.
							interactTile = null;
							pendingSteps.clear();
						}
						// é processado no update principal quando não está mais em animação
						lookRequested = true;
						lookTile = tile;
					}
					closeContextMenu();
				}
			});
			contextMenu.addActor(buttonExamine);
			x += iconSize;
		}
		Avatar creature = creatureAt(tile);
		// Type 1 creatures also get a talk button that opens a private chat under the creature's
		// name.
		if (creature != null && creature.getType() == 1) {
			ImageButton buttonTalk = create.apply(Assets.iconTalk);
			buttonTalk.setPosition(x, 0);
			buttonTalk.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent e, float xx, float yy) {
					closeContextMenu();

					// Abre o chat privado com o nome da criatura
					Gdx.app.postRunnable(() -> {
						gameUi.openPrivateChat(creature.getName());
					});
				}
			});
			contextMenu.addActor(buttonTalk);
			x += iconSize;
		}
		float menuWidth = x;
		float menuHeight = iconSize;
		// Posiciona o menu alinhado ao tile selecionado
		float posX = MathUtils.clamp(sx - menuWidth / 2f, 0, stage.getWidth() - menuWidth);
		float posY = sy + tileSize / 2f + 4; // pequena margem acima do tile
		// Verifica se cabe acima; senão, mostra abaixo
		if (posY + menuHeight > stage.getHeight()) {
			posY = sy - tileSize / 2f - menuHeight - 4; // pequena margem abaixo do tile
		}
		contextMenu.setPosition(posX, posY);
		// Starts transparent so the fadeIn action below has something to animate.
		contextMenu.getColor().a = 0f; // inicia transparente
		stage.addActor(contextMenu);
		contextMenu.toFront();
		// Animação de fade-in suave
		contextMenu.addAction(Actions.fadeIn(0.2f));
	}

	/**
	 * Returns start when it is already next to target; otherwise the known, non-solid neighbour of
	 * target with the shortest path that really ends there. If none qualifies and the player
	 * stands on the target, the first reachable neighbour of start is used. Returns null for
	 * different floors or when nothing qualifies.
	 */
	TilePos findWalkableNear(TilePos start, TilePos target) {
		if (start == null || target == null) return null;
		if (start.z() != target.z()) return null;
		if (isAdjacent(start, target)) return start;
		byte[] dirs = {100, 101, 102, 103}; // N, E, S, W

		TilePos best = null;
		int bestCost = Integer.MAX_VALUE;

		for (byte d : dirs) {
			TilePos cand = neighborTile(target, d);
			if (cand == null) continue;
			if (!tiles.containsKey(cand)) continue;
			if (isSolidTile(cand)) continue;
			if (cand.equals(start)) return start; // já está adjacente
			List<Byte> path = findPath(start, cand, true, true);
			if (path != null) {
				TilePos end = tileAfterPath(start, path);
				// só aceita caminho que chegue de fato ao candidato
				if (end == null || !end.equals(cand)) continue;
				int cost = path.size();
				if (cost < bestCost) {
					bestCost = cost;
					best = cand;
					if (bestCost == 0) break;
				}
			}
		}
		if (best == null && start.equals(target)) {
			for (byte d : dirs) {
				TilePos cand = neighborTile(start, d);
				if (cand == null || !tiles.containsKey(cand) || isSolidTile(cand)) continue;
				if (findPath(start, cand, true, true) != null) return cand;
			}
		}
		return best;
	}

	/**
	 * Replays direction codes from start, skipping null entries; returns null if either argument
	 * is null.
	 */
	TilePos tileAfterPath(TilePos start, List<Byte> path) {
		if (start == null || path == null) return null;
		TilePos cur = start;
		for (Byte d : path) {
			if (d == null) continue;
			cur = neighborTile(cur, d);
			if (cur == null) return null;
		}
		return cur;
	}

	/**
	 * contextMenu is nulled at once so a new menu can open while the old one fades; the old group
	 * removes itself after the 0.2 s fade.
	 */
	void closeContextMenu() {
		if (contextMenu != null) {
			Group g = contextMenu;
			contextMenu = null;
			// Animação de fade-out antes de remover do grupo
			g.addAction(Actions.sequence(
					Actions.fadeOut(0.2f),
					Actions.run(g::remove)
			));
		}
		if (tileHighlight != null) {
			tileHighlight.addAction(Actions.sequence(
					Actions.fadeOut(0.2f),
					Actions.run(() -> {
						tileHighlight.remove();
						tileHighlight = null;
					})
			));
		}
	}

	public GameScreen(MainGame game, NetworkClient client, GameSettings player) {

		// Builds the batch, camera, viewports, stage and input chain and registers this screen as
		// the client's map, pack, position and game-event listener.
		this.game = game;
		this.gameClient = client;
		this.player = player;

		this.batch = new SpriteBatch();
		this.walkRules = new CollisionChecker(tiles);
		this.viewTilesX = player.getGridColumns();
		this.viewTilesY = player.getGridRows();
		this.damageTextRenderer = new FloatingTextRenderer(Assets.font);
		this.walkIndicator = Assets.iconLoader.getIcon(594);

		this.pathEnabled = player.isPathEnabled();

		// The listener hops to the render thread; a disconnect while alive returns to the login
		// screen with an error, otherwise the death menu is shown.
		client.setDisconnectListener(() -> {
			Gdx.app.postRunnable(() -> {
				if (!dead && currentHp > 0) {
					LoginScreen loginScreen = game.getActiveScreen();
					game.setScreen(loginScreen);
					loginScreen.showError(1, Assets.translate(player.getLanguage(), "id_connection_to_game_server_lost"));
					return;
				}
				showDeathMenu();
			});
		});

		int width = player.getWindowWidth();
		int height = player.getWindowHeight();

		this.camera = new OrthographicCamera();
		// y-down projection: tile y grows toward the bottom of the screen, which is why every
		// world draw passes a negative height.
		this.camera.setToOrtho(true, width, height);

		// Scaling.none keeps one world unit per screen pixel.
		this.worldViewport = new ScalingViewport(Scaling.none, width, height, camera);
		this.worldViewport.update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), false);

		// Liga listeners do protocolo ao renderer
		client.setMapListener(this);
		client.setPackCallback(this);
		client.setPositionListener(this);
		client.setGameEventListener(this);

		// Stage (UI)
		this.stage = new Stage(new ScalingViewport(Scaling.none, width, height));

		this.creatureMarker = new Image(new NinePatchDrawable(Assets.target_white));

		float tileSize = player.getPixelSize();
		creatureMarker.setSize(tileSize, tileSize);

		creatureMarker.setVisible(false);
		stage.addActor(creatureMarker);

		// Temporary; replaced below by the multiplexer once the map input exists.
		Gdx.input.setInputProcessor(stage);

		this.tapEffect = Assets.iconLoader.getIcon(596);

		this.fpsLabel = new Label("", new Label.LabelStyle(Assets.font, Color.WHITE));
		this.fpsLabel.setVisible(player.isShowFps());
		// Display only: it sits over the HUD portrait and must not take its clicks.
		this.fpsLabel.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);

		// HUD FPS encostado no topo-esquerdo da tela (stage)
		hudTable = new Table();
		hudTable.setFillParent(true);
		hudTable.top().left().pad(6f);
		hudTable.add(fpsLabel);
		stage.addActor(hudTable);

		// Map input placed after the stage, so it only sees events the stage did not handle.
		InputAdapter mapInput = new InputAdapter() {

			@Override
			public boolean touchDown(int screenX, int screenY, int pointer, int button) {
				// Busy states swallow presses so no walk or menu starts behind a dialog.
				if (GameScreen.this.isBusy()) return true;
				gameUi.unfocusInput();

				touchStagePos.set(screenX, screenY);
				Vector2 stageCoord = stage.screenToStageCoordinates(touchStagePos);

				// Se o clique está fora da janela da stage, fecha o menu se estiver aberto
				if (stageCoord.x < 0 || stageCoord.y < 0 || stageCoord.x >= stage.getWidth() || stageCoord.y >= stage.getHeight()) {
					// Presses outside the stage area only close the menu and are consumed.
					if (contextMenu != null) closeContextMenu();
					return true; // consome o clique para não reabrir no mesmo toque
				}

				// A UI actor other than the menu under the pointer means the press is not for the
				// map.
				Actor hit = stage.hit(stageCoord.x, stageCoord.y, true);
				if (hit != null && hit != contextMenu) return false;

				// With a menu open, presses inside it go to its buttons and presses elsewhere only
				// close it.
				if (contextMenu != null) {
					float lx = stageCoord.x - contextMenu.getX();
					float ly = stageCoord.y - contextMenu.getY();
					if (contextMenu.hit(lx, ly, true) != null) return false;
					closeContextMenu();
					return true;
				}

				// Botao direito: abre menu de tile com tile da posição exata.
				if (button == Input.Buttons.RIGHT) {
					touchWorldPos.set(screenX, screenY, 0);
					Vector3 screenTouch = touchWorldPos;
					camera.unproject(screenTouch, worldViewport.getScreenX(), worldViewport.getScreenY(), worldViewport.getScreenWidth(), worldViewport.getScreenHeight());

					// World pixels are floored to tile indices so negative coordinates round the
					// right way, e.g. -5 px with 32-pixel tiles is tile -1.
					int targetX = (int) Math.floor(screenTouch.x / player.getPixelSize());
					int targetY = (int) Math.floor(screenTouch.y / player.getPixelSize());
					TilePos dest = new TilePos(targetX, targetY, player.getCurrentZ());

					// O menu so aparece se o tile for caminhavel, tiver item ou existir no mapa.
					TilePos ppos = player.getPosition();
					boolean canWalk = false;
					// A path only counts as walkable when it ends on the tile itself, not beside
					// it through the fallback.
					List<Byte> path = findPath(ppos, dest, true);
					if (path != null) {
						TilePos end = ppos;
						for (byte d : path) end = neighborTile(end, d);
						canWalk = end.equals(dest);
					}

					boolean hasItem = groundItems.containsKey(dest);
					boolean hasTile = tiles.containsKey(dest);

					// Nothing to offer for an unknown, unreachable tile without items.
					if (!canWalk && !hasItem && !hasTile) return true;

					// Posiciona o menu no centro do tile para manter alinhamento visual.
					float tileSize = player.getPixelSize();
					Vector3 screenPos = new Vector3(targetX * tileSize + tileSize / 2f, targetY * tileSize + tileSize / 2f, 0f);
					camera.project(screenPos, worldViewport.getScreenX(), worldViewport.getScreenY(), worldViewport.getScreenWidth(), worldViewport.getScreenHeight());
					// camera.project yields y-up window coordinates; flipping by the window height
					// gives the y-down screen coordinates screenToStageCoordinates expects.
					float stageY = Gdx.graphics.getHeight() - screenPos.y;
					Vector2 stagePos = stage.screenToStageCoordinates(new Vector2(screenPos.x, stageY));
					openContextMenu(dest, stagePos.x, stagePos.y, canWalk, hasItem, hasTile);
					return true;
				}

				// Toques normais: inicia tap/drag.
				if (button == Input.Buttons.LEFT) {
					// A left press only records its start; touchUp decides it was a tap, or
					// touchDragged turns it into a drag.
					touchActive = true;
					touchDragging = false;
					touchStartX = screenX;
					touchStartY = screenY;
					touchButton = button;
					return true;
				}

				// Presses with other buttons walk straight toward the pressed tile.
				touchWorldPos.set(screenX, screenY, 0);
				Vector3 screenTouch = touchWorldPos;
				camera.unproject(screenTouch, worldViewport.getScreenX(), worldViewport.getScreenY(), worldViewport.getScreenWidth(), worldViewport.getScreenHeight());

				int targetX = (int) Math.floor(screenTouch.x / player.getPixelSize());
				int targetY = (int) Math.floor(screenTouch.y / player.getPixelSize());
				TilePos target = new TilePos(targetX, targetY, player.getCurrentZ());

				Avatar hitCreature = creatureAt(target);
				if (button == Input.Buttons.LEFT && hitCreature != null) {
					selectCreature(hitCreature);
					return true;
				}

				clearTargetCreature();
				resetPlans();

				interactTile = target;
				// Taking is requested whenever the tile holds a ground item, and a solid tile
				// becomes shopTargetTile so the plan may enter it.
				takeRequested = groundItems.containsKey(target);
				shopTargetTile = isSolidTile(target) ? target : null;

				tapMarkers.add(new TapMarker(target, elapsedTime));
				List<Byte> path = findPath(player.getPosition(), target, true, true, true);
				if (path != null) pendingSteps.addAll(path);
				return true;
			}

			@Override
			public boolean touchDragged(int screenX, int screenY, int pointer) {
				if (!touchActive) return false;
				if (GameScreen.this.isBusy()) return true;

				// The threshold is the larger of 12 pixels and 35% of a tile: 12 for 32-pixel
				// tiles, 22.4 for 64-pixel tiles.
				float dragThreshold = Math.max(12f, player.getPixelSize() * 0.35f);
				int dx = screenX - touchStartX;
				int dy = screenY - touchStartY;

				if (!touchDragging) {
					if (Math.abs(dx) < dragThreshold && Math.abs(dy) < dragThreshold) return true;
					touchDragging = true;
					byte dir = directionFromDrag(dx, dy);
					beginDragMove(pointer, dir);
					return true;
				}

				// After the threshold every move retargets the direction; render picks it up at
				// the next step.
				dragDirection = directionFromDrag(dx, dy);
				return true;
			}

			@Override
			public boolean touchUp(int screenX, int screenY, int pointer, int button) {
				// Releases without a recorded left press, or of another button, are left
				// unhandled.
				if (!touchActive) return false;
				if (button != touchButton) return false;

				touchActive = false;

				// A drag release ends continuous walking and is never treated as a tap.
				if (touchDragging) {
					touchDragging = false;
					endDragMove(pointer);
					return true;
				}

				if (GameScreen.this.isBusy()) return true;

				touchWorldPos.set(screenX, screenY, 0);
				Vector3 screenTouch = touchWorldPos;
				camera.unproject(screenTouch, worldViewport.getScreenX(), worldViewport.getScreenY(), worldViewport.getScreenWidth(), worldViewport.getScreenHeight());

				int targetX = (int) Math.floor(screenTouch.x / player.getPixelSize());
				int targetY = (int) Math.floor(screenTouch.y / player.getPixelSize());
				TilePos target = new TilePos(targetX, targetY, player.getCurrentZ());

				// A tap on a tile with any visible creature selects it for following instead of
				// walking.
				Avatar hit = creatureAt(target);
				if (hit != null) {
					selectCreature(hit);
					return true;
				}

				clearTargetCreature();
				resetPlans();

				interactTile = target;
				takeRequested = groundItems.containsKey(target);
				shopTargetTile = isSolidTile(target) ? target : null;

				tapMarkers.add(new TapMarker(target, elapsedTime));
				List<Byte> path = findPath(player.getPosition(), target, true, true, true);
				if (path != null) pendingSteps.addAll(path);
				return true;
			}
		};

		// The stage gets first pick so UI widgets work; the map adapter handles the rest.
		InputMultiplexer mux = new InputMultiplexer();
		mux.addProcessor(stage);    // atores da UI primeiro
		mux.addProcessor(mapInput); // clique no mapa como fallback
		Gdx.input.setInputProcessor(mux);

		this.playerView = new PlayerRenderer(player);

		// GameUI (cria seus próprios atores no stage)
		this.gameUi = new GameUI(stage, game, client, player, groundItems, creatures, playerView);
		// Tiles picked in the UI start long-range walking through onTileSelected.
		this.gameUi.setTileCallback(this::onTileSelected);


	}

	/**
	 * Returns every record to the pool; the caller clears the list afterwards.
	 */
	private void recycleSprites(ArrayList<SpriteItem> list) {
		for (int i = 0, n = list.size(); i < n; i++) {
			spritePool.add(list.get(i));
		}
	}

	/**
	 * Takes the last pooled record or allocates one; the caller overwrites every field.
	 */
	private SpriteItem obtainSprite() {
		int last = spritePool.size();
		if (last > 0) {
			return spritePool.remove(last - 1);
		}
		return new SpriteItem();
	}

	private TileState obtainTileState() {
		int idx = tileStatePool.size();
		if (idx > 0) {
			return tileStatePool.remove(idx - 1);
		}
		return new TileState();
	}

	/**
	 * Returns the state for a position, taking it from the pool and resetting it on first use in
	 * this refresh.
	 */
	private TileState tileStateAt(TilePos pos) {
		TileState state = tileStates.get(pos);
		if (state == null) {
			state = obtainTileState();
			state.reset();
			tileStates.put(pos, state);
		}
		return state;
	}

	@Override
	public void render(float delta) {
		// Frame order matters: input and plan changes first, then the camera step and deferred
		// shop entry, the world draw passes and overlays, and only after drawing the plan
		// executor, aura and stage UI.
		elapsedTime += delta;
		inputCooldown = Math.max(0f, inputCooldown - delta);
		updatePathPreview();
		// While a text field has focus, movement and shortcut keys are ignored.
		boolean typing = stage.getKeyboardFocus() instanceof TextField;
		if (!typing && !isBusy()) {
			boolean upHeld = Gdx.input.isKeyPressed(Input.Keys.W) || Gdx.input.isKeyPressed(Input.Keys.UP);
			boolean rightHeld = Gdx.input.isKeyPressed(Input.Keys.D) || Gdx.input.isKeyPressed(Input.Keys.RIGHT);
			boolean downHeld = Gdx.input.isKeyPressed(Input.Keys.S) || Gdx.input.isKeyPressed(Input.Keys.DOWN);
			boolean leftHeld = Gdx.input.isKeyPressed(Input.Keys.A) || Gdx.input.isKeyPressed(Input.Keys.LEFT);
			boolean upTap = Gdx.input.isKeyJustPressed(Input.Keys.W) || Gdx.input.isKeyJustPressed(Input.Keys.UP);
			boolean rightTap = Gdx.input.isKeyJustPressed(Input.Keys.D) || Gdx.input.isKeyJustPressed(Input.Keys.RIGHT);
			boolean downTap = Gdx.input.isKeyJustPressed(Input.Keys.S) || Gdx.input.isKeyJustPressed(Input.Keys.DOWN);
			boolean leftTap = Gdx.input.isKeyJustPressed(Input.Keys.A) || Gdx.input.isKeyJustPressed(Input.Keys.LEFT);
			// Skill keys send requests; failures are swallowed so a send error cannot stop the
			// frame.
			if (KeyBindings.isKeyJustPressed(KeyAction.USE_SKILL_1) && !GameMenuOverlay.isOpen()) {
				try {
					gameClient.sendUseSkill(101);
				} catch (Exception ignored) {
				}
			}
			if (KeyBindings.isKeyJustPressed(KeyAction.USE_SKILL_2) && !GameMenuOverlay.isOpen()) {
				try {
					gameClient.sendUseSkill(102);
				} catch (Exception ignored) {
				}
			}
			if (KeyBindings.isKeyJustPressed(KeyAction.OPEN_QUESTS) && !GameMenuOverlay.isOpen()) {
				gameClient.sendOpenPanel(0, 18);
			}
			if (KeyBindings.isKeyJustPressed(KeyAction.OPEN_CHARACTER_INFO) && !GameMenuOverlay.isOpen()) {
				gameClient.sendOpenPanel(0, 14);
			}
			if (KeyBindings.isKeyJustPressed(KeyAction.OPEN_MINIMAP) && !GameMenuOverlay.isOpen()) {
				gameUi.toggleMapPanel();
			}
			if (KeyBindings.isKeyJustPressed(KeyAction.CHAT) && !GameMenuOverlay.isOpen()) {
				if (!gameUi.isChatShown()) {
					gameUi.showChat();
				}
				gameUi.focusInput();
			}
			if (!GameMenuOverlay.isOpen()) {
				if (KeyBindings.isKeyJustPressed(KeyAction.USE_INV_1)) gameUi.useSlot(1);
				if (KeyBindings.isKeyJustPressed(KeyAction.USE_INV_2)) gameUi.useSlot(2);
				if (KeyBindings.isKeyJustPressed(KeyAction.USE_INV_3)) gameUi.useSlot(3);
				if (KeyBindings.isKeyJustPressed(KeyAction.USE_INV_4)) gameUi.useSlot(4);
				if (KeyBindings.isKeyJustPressed(KeyAction.USE_INV_5)) gameUi.useSlot(5);
				if (KeyBindings.isKeyJustPressed(KeyAction.USE_INV_6)) gameUi.useSlot(6);
				if (KeyBindings.isKeyJustPressed(KeyAction.USE_INV_7)) gameUi.useSlot(7);
				if (KeyBindings.isKeyJustPressed(KeyAction.USE_INV_8)) gameUi.useSlot(8);
				if (KeyBindings.isKeyJustPressed(KeyAction.USE_INV_9)) gameUi.useSlot(9);
			}
			// A fresh tap cancels any plan or follow and stores the direction, so a tap during a
			// step is taken as soon as that step ends.
			if (upTap || rightTap || downTap || leftTap) {
				clearTargetCreature();
				pendingSteps.clear();
				tapMarkers.clear();
				takeRequested = false;
				interactTile = null;
				shopTargetTile = null;
				wayFinalTile = null;
				if (upTap) {
					queuedDirection = (byte) 100;
				} else if (rightTap) {
					queuedDirection = (byte) 101;
				} else if (downTap) {
					queuedDirection = (byte) 102;
				} else if (leftTap) {
					queuedDirection = (byte) 103;
				}
				// Starts immediately when idle; otherwise the queued direction waits.
				if (!moving && inputCooldown <= 0f && !inputLocked) {
					Byte dir = queuedDirection;
					queuedDirection = null;
					tryMove(dir, true);
				}
			}
			// A tap unlocks input after the immediate attempt above was skipped, so the block
			// below still takes the queued direction in this same frame.
			if (inputLocked && (upTap || rightTap || downTap || leftTap)) {
				inputLocked = false;
			}
			// Queued taps win over held keys; among held keys the priority is up, right, down,
			// left.
			if (!moving && inputCooldown <= 0f && !inputLocked) {
				if (queuedDirection != null) {
					Byte dir = queuedDirection;
					queuedDirection = null;
					tryMove(dir, true);
				} else if (upHeld) {
					pendingSteps.clear();
					tryMove((byte) 100, true);
				} else if (rightHeld) {
					pendingSteps.clear();
					tryMove((byte) 101, true);
				} else if (downHeld) {
					pendingSteps.clear();
					tryMove((byte) 102, true);
				} else if (leftHeld) {
					pendingSteps.clear();
					tryMove((byte) 103, true);
				}
			}
		} else if (isBusy()) {
			// While busy, every pending intent and touch gesture is dropped so nothing resumes
			// when the dialog closes.
			pendingSteps.clear();
			tapMarkers.clear();
			takeRequested = false;
			interactTile = null;
			shopTargetTile = null;
			queuedDirection = null;
			dragActive = false;
			dragPointer = -1;
			touchActive = false;
			touchDragging = false;
		}
		// A held drag keeps stepping in its current direction whenever idle.
		if (!typing && !isBusy() && dragActive && !moving && inputCooldown <= 0f && !inputLocked) {
			pendingSteps.clear();
			tryMove(dragDirection, true);
		}
		if (moving) {
			moveFracX += moveVelX * delta;
			moveFracY += moveVelY * delta;
			// Velocity accumulates in fractions and the camera moves by whole pixels. Example: 128
			// px/s at 60 fps adds about 2.13 px per frame, so 2 px move and the remainder carries;
			// after about 15 frames the 32-pixel step is covered.
			int stepX = MathUtils.round(moveFracX);
			int stepY = MathUtils.round(moveFracY);
			if (stepX != 0 || stepY != 0) {
				camera.translate(stepX, stepY);
				moveFracX -= stepX;
				moveFracY -= stepY;
				// Steps move along one axis, so the larger shift is the distance covered.
				moveRemaining -= Math.max(Math.abs(stepX), Math.abs(stepY));
			}
			if (moveRemaining <= 0f) {
				// Snaps to the exact rounded end so rounding never drifts across steps.
				camera.position.set(MathUtils.round(moveEndX), MathUtils.round(moveEndY), 0f);
				// The approach step from beginTalkTo ends here and releases the NPC wait, shop
				// state and input lock.
				if (arriveOnly) {
					arriveOnly = false;
					moving = false;
					playerView.endAction();
					if (gameUi != null) {
						gameUi.setPanelOpen(false);
					}
					npcWaiting = false;
					shopTile = null;
					shopTargetTile = null;
					inputLocked = false;
				} else if (queuedDirection != null) {
					// A tap made during the step becomes the next step without stopping.
					Byte dir = queuedDirection;
					queuedDirection = null;
					moving = false;
					playerView.endAction();
					tryMove(dir, true);
				} else {
					// Holding the key of the same direction chains the next step.
					boolean keepWalking = false;
					switch (moveDirection) {
						case 100:
							keepWalking = Gdx.input.isKeyPressed(Input.Keys.W) || Gdx.input.isKeyPressed(Input.Keys.UP);
							break;
						case 101:
							keepWalking = Gdx.input.isKeyPressed(Input.Keys.D) || Gdx.input.isKeyPressed(Input.Keys.RIGHT);
							break;
						case 102:
							keepWalking = Gdx.input.isKeyPressed(Input.Keys.S) || Gdx.input.isKeyPressed(Input.Keys.DOWN);
							break;
						case 103:
							keepWalking = Gdx.input.isKeyPressed(Input.Keys.A) || Gdx.input.isKeyPressed(Input.Keys.LEFT);
							break;
						default:
							break;
					}
					// A step into a shop tile never chains, so the entry request below can go out.
					if (shopTile != null) {
						moving = false;
						playerView.endAction();
						keepWalking = false;
					}
					if (keepWalking) {
						tryMove(moveDirection, true);
					} else {
						moving = false;
						playerView.endAction();
					}
				}
			}
		}
		// Libera a espera do NPC quando o player parou fora de tile sólido
		if (npcWaiting && !moving && inputCooldown <= 0f && !isPlayerTileBlocked()) {
			// The NPC wait ends once the player has stopped on a tile isPlayerTileBlocked does not
			// report.
			npcWaiting = false;
			if (gameUi != null) {
				gameUi.setPanelOpen(false);
			}
		}
		// Entrada na loja adiada até o fim do passo
		if (shopTile != null && !moving && inputCooldown <= 0f) {
			// Sent once; shopTile is cleared in finally even if sending failed, so the request is
			// not retried every frame.
			try {
				int[] idx = toViewIndex(shopTile);
				gameClient.sendEnterShop(idx[0], idx[1]);
			} catch (IOException e) {
				Gdx.app.error("GameScreen", "falha ao enviar RequestEnterShop tardio", e);
			} finally {
				shopTile = null;
			}
		}
		Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		// false keeps the camera where the step logic put it instead of recentring.
		worldViewport.apply(false);
		camera.update();
		batch.setProjectionMatrix(camera.combined);
		batch.begin();
		float camX = camera.position.x;
		float camY = camera.position.y;
		float halfWorldW = worldViewport.getWorldWidth() / 2f;
		float halfWorldH = worldViewport.getWorldHeight() / 2f;
		float tileSize = player.getPixelSize();
		// Culls to the visible world rectangle plus a two-tile margin. Example: camera x 640, half
		// width 320 and 32-pixel tiles give x from 8 to 32.
		int minX = MathUtils.floor((camX - halfWorldW) / tileSize) - 2;
		int maxX = MathUtils.ceil((camX + halfWorldW) / tileSize) + 2;
		int minY = MathUtils.floor((camY - halfWorldH) / tileSize) - 2;
		int maxY = MathUtils.ceil((camY + halfWorldH) / tileSize) + 2;
		// Camada base dos tiles
		for (Map.Entry<TilePos, TileStack> entry : tiles.entrySet()) {
			// Base pass draws every layer of each stack; the upper pass after the creatures
			// redraws only layers marked isUpper over them.
			TilePos pos = entry.getKey();
			int x = pos.x();
			int y = pos.y();
			if (x >= minX && x <= maxX && y >= minY && y <= maxY) {
				TileStack stack = entry.getValue();
				if (stack == null) {
					continue;
				}
				for (Integer tileId : stack.allValues()) {
					int id = tileId;
					TileFrames frames = Assets.tileLoader.getTile(id);
					if (frames == null) {
						continue;
					}
					TextureRegion region = frames.isAnimated() ? frames.getRegion(elapsedTime) : frames.getRegion(0f);
					Vector2 offset = frames.getOffset(elapsedTime);
					float drawX = x * tileSize + offset.x;
					float drawY = y * tileSize + offset.y;
					// Drawing at y plus height with a negative height flips the region for the
					// y-down camera.
					batch.draw(region, drawX, drawY + region.getRegionHeight(), region.getRegionWidth(),
							-region.getRegionHeight());
				}
			}
		}
		// Prunes before drawing so items and creatures outside the player's view window are not
		// drawn.
		pruneItems();
		pruneCreatures();
		// Itens no chão
		for (Map.Entry<TilePos, Integer> entry : groundItems.entrySet()) {
			TilePos pos = entry.getKey();
			if (pos.x() >= minX && pos.x() <= maxX && pos.y() >= minY && pos.y() <= maxY) {
				LitAnimation item = Assets.itemLoader.getItem(entry.getValue());
				if (item == null) {
					continue;
				}
				TextureRegion region = item.isAnimated() ? item.getFrame(elapsedTime) : item.getFrame(0f);
				Vector2 offset = item.getOffset(elapsedTime);
				float drawX = pos.x() * tileSize + offset.x;
				float drawY = pos.y() * tileSize + offset.y;
				batch.draw(region, drawX, drawY + region.getRegionHeight(), region.getRegionWidth(), -region.getRegionHeight());
			}
		}
		// Creatures and player are drawn between the base and upper tile layers.
		drawSprites(delta);
		// Camada superior dos tiles (por cima das criaturas)
		for (Map.Entry<TilePos, TileStack> entry : tiles.entrySet()) {
			TilePos pos = entry.getKey();
			int x = pos.x();
			int y = pos.y();
			if (x >= minX && x <= maxX && y >= minY && y <= maxY) {
				TileStack stack = entry.getValue();
				if (stack == null) {
					continue;
				}
				for (Integer tileId : stack.allValues()) {
					int id = tileId;
					TileFrames frames = Assets.tileLoader.getTile(id);
					if (frames != null && frames.isUpper()) {
						TextureRegion region = frames.isAnimated() ? frames.getRegion(elapsedTime) : frames.getRegion(0f);
						Vector2 offset = frames.getOffset(elapsedTime);
						float drawX = x * tileSize + offset.x;
						float drawY = y * tileSize + offset.y;
						batch.draw(region, drawX, drawY + region.getRegionHeight(), region.getRegionWidth(),
								-region.getRegionHeight());
					}
				}
			}
		}
		// Efeitos por tile (removidos ao terminar a animação)
		Iterator<Map.Entry<TilePos, List<EffectInstance>>> effectIt = effectsByTile.entrySet().iterator();
		while (effectIt.hasNext()) {
			Map.Entry<TilePos, List<EffectInstance>> entry = effectIt.next();
			TilePos pos = entry.getKey();
			Iterator<EffectInstance> it = entry.getValue().iterator();
			while (it.hasNext()) {
				EffectInstance effect = it.next();
				float age = elapsedTime - effect.startTime;
				// Expired effects are removed while drawing, and tiles with none left leave the
				// map.
				if (age >= effect.totalDuration()) {
					it.remove();
					continue;
				}
				TextureRegion region = effect.animation.getFrame(age);
				Vector2 offset = effect.animation.getOffset(age);
				float drawX = pos.x() * tileSize + offset.x;
				float drawY = pos.y() * tileSize + offset.y;
				batch.draw(region, drawX, drawY + region.getRegionHeight(), region.getRegionWidth(), -region.getRegionHeight());
			}
			if (entry.getValue().isEmpty()) {
				effectIt.remove();
			}
		}
		// Flushes so the sprites already batched keep normal blending before the switch to
		// additive.
		batch.flush();
		// Luzes em blend aditivo
		Gdx.gl.glEnable(GL20.GL_BLEND);
		// Additive blend: lights brighten what lies beneath.
		batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
		for (Map.Entry<TilePos, TileStack> entry : tiles.entrySet()) {
			TilePos pos = entry.getKey();
			int x = pos.x();
			int y = pos.y();
			if (x >= minX && x <= maxX && y >= minY && y <= maxY) {
				TileStack stack = entry.getValue();
				if (stack == null) {
					continue;
				}
				for (Integer tileId : stack.allValues()) {
					int id = tileId;
					TileFrames frames = Assets.tileLoader.getTile(id);
					if (frames != null && frames.getLightLevel() > 0) {
						FrameAnimation light = Assets.lightLoader.getLight(frames.getLightLevel());
						if (light == null) {
							continue;
						}
						drawLight(batch, light, pos, frames.getLight(), tileSize);
					}
				}
			}
		}
		for (Map.Entry<TilePos, Integer> entry : groundItems.entrySet()) {
			TilePos pos = entry.getKey();
			if (pos.x() >= minX && pos.x() <= maxX && pos.y() >= minY && pos.y() <= maxY) {
				LitAnimation item = Assets.itemLoader.getItem(entry.getValue());
				if (item != null && item.getLightId() > 0) {
					FrameAnimation light = Assets.lightLoader.getLight(item.getLightId());
					if (light == null) {
						continue;
					}
					drawLight(batch, light, pos, item.getLight(), tileSize);
				}
			}
		}
		// drawLight tints the batch, so the colour is reset before normal drawing resumes.
		batch.setColor(Color.WHITE);
		batch.flush();
		batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		// Marcador do destino "goto"
		if (gotoTile != null && gotoTile.z() == player.getCurrentZ() && isTileVisible(gotoTile) && walkIndicator != null) {
			float drawX = gotoTile.x() * tileSize;
			float drawY = gotoTile.y() * tileSize;
			TextureRegion region = walkIndicator.getFrame(elapsedTime);
			Vector2 offset = walkIndicator.getOffset(elapsedTime);
			batch.draw(region, drawX + offset.x, drawY + offset.y + region.getRegionHeight(), region.getRegionWidth(),
					-region.getRegionHeight());
		}
		boolean hasGoto = gotoTile != null && gotoLabel != null;
		boolean showGoto = pathEnabled && hasGoto;
		// Route dots are drawn only under the conditions updatePathPreview set, centred in each
		// tile.
		if (showGoto && showPathDots && !pathPreview.isEmpty() && Assets.gotoWalkIndicatorRegion != null) {
			TextureRegion dot = Assets.gotoWalkIndicatorRegion;
			float dotW = dot.getRegionWidth();
			float dotH = dot.getRegionHeight();
			for (int i = 0; i < pathPreview.size(); i++) {
				TilePos step = pathPreview.get(i);
				if (isTileVisible(step)) {
					float drawX = step.x() * tileSize + (tileSize - dotW) / 2f;
					float drawY = step.y() * tileSize + (tileSize - dotH) / 2f;
					batch.draw(dot, drawX, drawY + dotH, dotW, -dotH);
				}
			}
		}
		// Seta apontando para o destino quando a rota não é desenhada
		if (showGoto && !showPathDots) {
			// Without dots, an arrow circles the player at 1.2 tiles and points at the goto tile.
			int px = player.getCurrentX();
			int py = player.getCurrentY();
			int gx = gotoTile.x();
			int gy = gotoTile.y();
			float dx = gx - px;
			float dy = gy - py;
			if (dx != 0f || dy != 0f) {
				float targetHeading = (float) Math.toDegrees(Math.atan2(dy, dx));
				// The first frame snaps heading and position; later frames turn by at most 360 ×
				// delta degrees, 6 degrees at 60 fps.
				if (!gotoHeadingSet) {
					gotoHeading = targetHeading;
					gotoHeadingSet = true;
					float centerX = playerView.getOriginX() + tileSize / 2f;
					float centerY = playerView.getOriginY() + tileSize / 2f;
					float radius = tileSize * 1.2f;
					float rad = (float) Math.toRadians(gotoHeading);
					arrowX = centerX + (float) Math.cos(rad) * radius;
					arrowY = centerY + (float) Math.sin(rad) * radius;
				} else {
					float diff = normalizeAngle(targetHeading - gotoHeading);
					float maxTurn = 360f * delta;
					if (diff > maxTurn) {
						diff = maxTurn;
					}
					if (diff < -maxTurn) {
						diff = -maxTurn;
					}
					gotoHeading += diff;
					float centerX = playerView.getOriginX() + tileSize / 2f;
					float centerY = playerView.getOriginY() + tileSize / 2f;
					float radius = tileSize * 1.2f;
					float rad = (float) Math.toRadians(gotoHeading);
					float wantX = centerX + (float) Math.cos(rad) * radius;
					float wantY = centerY + (float) Math.sin(rad) * radius;
					float ddx = wantX - arrowX;
					float ddy = wantY - arrowY;
					float distSq = ddx * ddx + ddy * ddy;
					float snapDist = tileSize * 0.6f;
					// A target position more than 0.6 tile away is jumped to; closer ones are
					// eased with factor 15 × delta, 0.25 at 60 fps.
					if (distSq > snapDist * snapDist) {
						arrowX = wantX;
						arrowY = wantY;
					} else {
						float t = MathUtils.clamp(15f * delta, 0f, 1f);
						arrowX = lerpFloat(arrowX, wantX, t);
						arrowY = lerpFloat(arrowY, wantY, t);
					}
				}
				float arrowW = player.getPixelSize() * 0.5f;
				float arrowH = player.getPixelSize() * 0.5f;
				float originX = arrowW / 2f;
				float originY = arrowH / 2f;
				float drawX = arrowX - originX;
				float drawY = arrowY - originY;
				batch.draw(Assets.gotoIndicatorRegion, drawX, drawY, originX, originY, arrowW, arrowH, 1f, 1f, gotoHeading);
			}
		} else {
			// Hiding the arrow resets it so its next appearance snaps.
			gotoHeadingSet = false;
		}
		damageTextRenderer.render(batch, camera, player, elapsedTime);
		batch.end();
		// Câmera em pixels inteiros para barras e falas
		float camPosX = camera.position.x;
		// Bars and labels are drawn with the camera rounded to whole pixels; the exact position is
		// restored after the icon pass.
		float camPosY = camera.position.y;
		float camPosZ = camera.position.z;
		camera.position.set(MathUtils.round(camPosX), MathUtils.round(camPosY), camPosZ);
		camera.update();
		batch.setProjectionMatrix(camera.combined);
		batch.begin();
		for (Avatar creature : creatures.values()) {
			if (creature != null && creature.isVisible()) {
				creature.renderBars(batch, camera, player);
				creature.renderLabel(batch, player);
			}
		}
		playerView.drawChat(batch, player);
		batch.end();
		batch.setProjectionMatrix(camera.combined);
		batch.begin();
		// Markers expire once older than the tap effect's duration.
		Iterator<TapMarker> markerIt = tapMarkers.iterator();
		while (markerIt.hasNext()) {
			TapMarker marker = markerIt.next();
			float age = elapsedTime - marker.startTime;
			if (age > tapEffect.getDuration()) {
				markerIt.remove();
				continue;
			}
			TextureRegion region = tapEffect.getFrame(age);
			Vector2 offset = tapEffect.getOffset(age);
			float drawX = marker.tile.x() * tileSize + offset.x;
			float drawY = marker.tile.y() * tileSize + offset.y;
			batch.draw(region, drawX, drawY + region.getRegionHeight(), region.getRegionWidth(), -region.getRegionHeight());
		}
		batch.end();
		// Ícones das criaturas em coordenadas de tela
		batch.setProjectionMatrix(hudCamera.combined);
		// Icons use the pixel HUD camera: world positions are projected to window coordinates,
		// which match hudCamera's y-up ortho.
		batch.begin();
		for (Avatar creature : creatures.values()) {
			if (creature != null && creature.isVisible() && creature.locateBarMark(player, iconPos, iconIndex)) {
				TextureRegion region = Assets.othersIcon[iconIndex[0]];
				float iconW = region.getRegionWidth();
				float iconH = region.getRegionHeight();
				iconScreenPos.set(iconPos.x, iconPos.y, 0f);
				camera.project(iconScreenPos, worldViewport.getScreenX(), worldViewport.getScreenY(), worldViewport.getScreenWidth(), worldViewport.getScreenHeight());
				batch.draw(region, MathUtils.round(iconScreenPos.x), MathUtils.round(iconScreenPos.y), iconW, iconH);
			}
		}
		batch.end();
		camera.position.set(camPosX, camPosY, camPosZ);
		camera.update();
		boolean typingNow = stage.getKeyboardFocus() instanceof TextField;
		// Following a creature can refill pendingSteps, so it runs before the plan executor below.
		updateTargetCreature(delta);
		boolean followingWay = false;
		// Plan executor: feeds one queued step once the previous step and its cooldown are over.
		if (!moving && inputCooldown <= 0f && !pendingSteps.isEmpty()) {
			TilePos ppos = player.getPosition();
			Byte next = pendingSteps.peekFirst();
			if (ppos != null && next != null) {
				TilePos nextTile = neighborTile(ppos, next);
				// A blocking creature on the next tile triggers a replan to interactTile around
				// it; no route resets the plan.
				if (nextTile != null && hasCreatureAt(nextTile) && interactTile != null) {
					// criatura no caminho: replaneja até o destino
					List<Byte> path = findPath(ppos, interactTile, true, true);
					pendingSteps.clear();
					if (path != null && !path.isEmpty()) {
						pendingSteps.addAll(path);
					} else {
						resetPlans();
					}
				} else if (!walkRules.isPassable(ppos, next)) {
					// The next step became impassable: a long-range goal replans on its own,
					// otherwise interactTile is searched again.
					pendingSteps.clear();
					if (wayFinalTile != null) {
						refreshGoalPath();
					} else if (interactTile != null) {
						List<Byte> path = findPath(ppos, interactTile, true, true);
						if (path != null && !path.isEmpty()) {
							pendingSteps.addAll(path);
						} else {
							resetPlans();
						}
					}
				} else {
					boolean wasMovingBefore = moving;
					tryMove(next, true);
					// The head is removed only when tryMove really started walking; a step turned
					// into a look, a stop or a blocked turn drops the queue and replans any
					// long-range goal.
					if (!wasMovingBefore && moving) {
						pendingSteps.pollFirst();
					} else {
						pendingSteps.clear();
						if (wayFinalTile != null) {
							refreshGoalPath();
						}
					}
				}
			} else {
				// Without a position or a head step there is nothing to follow.
				pendingSteps.clear();
				resetPlans();
			}
		} else if (!moving && inputCooldown <= 0f && !typingNow) {
			// Idle with no steps: arrival at the long-range goal clears it, otherwise the next
			// chunk is planned.
			if (wayFinalTile != null) {
				TilePos ppos = player.getPosition();
				if (ppos != null && ppos.equals(wayFinalTile)) {
					wayFinalTile = null;
					interactTile = null;
				} else {
					refreshGoalPath();
					if (!pendingSteps.isEmpty()) {
						followingWay = true;
					}
				}
			}
			if (!followingWay) {
				// Arrival handling for a walk target; stopping next to an impassable target turns
				// into a look at it.
				if (interactTile != null && !takeRequested) {
					TilePos ppos = player.getPosition();
					if (ppos != null && ppos.equals(interactTile)) {
						interactTile = null;
					} else {
						// Parou ao lado de um tile intransponível: examina o tile
						boolean blockedAhead = false;
						if (ppos != null && ppos.z() == interactTile.z() && isAdjacent(ppos, interactTile)) {
							byte dir = directionBetween(ppos, interactTile);
							if (dir != -1) {
								blockedAhead = !walkRules.isPassable(ppos, dir);
							}
						}
						if (blockedAhead) {
							lookRequested = true;
							lookTile = interactTile;
						}
						interactTile = null;
					}
				}
				// A pending talk is handled before look and take in the same idle frame.
				if (pendingNpc != null && pendingTalkId != -1) {
					TilePos ppos = player.getPosition();
					TilePos npcTile = pendingNpc.tile;
					if (isAdjacent(ppos, npcTile)) {
						byte dir = directionBetween(ppos, npcTile);
						if (dir != -1) {
							playerView.setBaseState(directionSlot(dir));
						}
						resetMovement();
						sendChatWithNpc(pendingTalkId);
					} else {
						gameUi.addLocalMessage("Não consigo falar com ele daqui.");
					}
					pendingNpc = null;
					pendingTalkId = -1;
				} else if (lookRequested && lookTile != null) {
					// Look coordinates are converted to the server's view grid indices.
					int[] idx = toViewIndex(lookTile);
					try {
						gameClient.sendLookAt(idx[0], idx[1]);
					} catch (IOException e) {
						Gdx.app.error("GameScreen", "RequestLookTile falhou", e);
					}
					lookRequested = false;
					lookTile = null;
				} else if (takeRequested && interactTile != null) {
					// Take needs the item to still be on the tile and a free quick slot among 1 to
					// 9.
					if (groundItems.containsKey(interactTile)) {
						int slot = findFreeQuickSlot();
						if (slot != -1) {
							try {
								gameClient.sendTake(slot);
							} catch (IOException e) {
								Gdx.app.error("GameScreen", "falha ao enviar RequestTake", e);
							}
						} else {
							gameClient.sendStatusMessage(Assets.translate(player.getLanguage(), "id_no_free_backpack_position_found"));
						}
					}
					takeRequested = false;
					interactTile = null;
				}
			}
		}
		// Aura de HP/mana ao redor do player
		if (!isBusy() && player.isCircularBar()) {
			// Aura around the player: drawn ratios ease toward the latest values. Example: HP
			// falling from 1.0 to 0.5 at 60 fps goes 0.95, 0.905 and so on, snapping once within
			// 0.002.
			auraCenter.set(playerView.getOriginX() + player.getPixelSize() / 2f, playerView.getOriginY() + player.getPixelSize() / 2f);
			ArcGaugeRenderer.getInstance().setScale(1.75f).setBarHeight(0.12f).setAlpha(1f).setSweepDegrees(100).setHighlighted(manaOnCooldown);
			float t = MathUtils.clamp(barLerpSpeed * delta, 0f, 1f);
			hpBarRatio = MathUtils.lerp(hpBarRatio, hpRatio, t);
			manaBarRatio = MathUtils.lerp(manaBarRatio, manaRatio, t);
			if (Math.abs(hpBarRatio - hpRatio) < 0.002f) {
				hpBarRatio = hpRatio;
			}
			if (Math.abs(manaBarRatio - manaRatio) < 0.002f) {
				manaBarRatio = manaRatio;
			}
			ArcGaugeRenderer.getInstance().draw(camera, auraCenter, player.getPixelSize(), hpBarRatio, manaBarRatio);
		}
		// Runs each frame but forwards only a real size change to gameUi.
		updateViewportSize();
		hudTable.toFront();
		stage.act(delta);
		stage.draw();
		// HUD/FPS
		if (player.isShowFps()) {
			fpsTimer += delta;
			// The label text changes at most every 0.25 s and only when the value changed.
			if (fpsTimer >= FPS_REFRESH_SEC) {
				fpsTimer = 0f;
				int fps = Gdx.graphics.getFramesPerSecond();
				if (fps != lastFps) {
					lastFps = fps;
					fpsLabel.setText("FPS: " + fps);
				}
			}
			if (!fpsLabel.isVisible()) {
				fpsLabel.setVisible(true);
			}
		} else if (fpsLabel.isVisible()) {
			fpsLabel.setVisible(false);
		}
	}

	/**
	 * Draws the light frame unflipped from the tile's top-left plus the frame offset, tinted with
	 * lightColor; the caller sets the additive blend and resets the colour.
	 */
	private void drawLight(SpriteBatch batch, FrameAnimation lightAnimation, TilePos pos, Color lightColor, float tileSize) {
		TextureRegion lightFrame = lightAnimation.getFrame(elapsedTime);
		Vector2 offset = lightAnimation.getOffset(elapsedTime);
		float centerX = pos.x() * tileSize + (tileSize / 2f);
		float centerY = pos.y() * tileSize + (tileSize / 2f);
		float drawX = centerX - (tileSize / 2f) + offset.x;
		float drawY = centerY - (tileSize / 2f) + offset.y;
		batch.setColor(lightColor);
		batch.draw(lightFrame, drawX, drawY);
	}

	/**
	 * Maps each code to its reverse; unknown codes return themselves.
	 */
	private byte oppositeDirection(byte d) {
		switch (d) {
			case 100:
				return 102;
			case 101:
				return 103;
			case 102:
				return 100;
			case 103:
				return 101;
			default:
				return d;
		}
	}

	/**
	 * Three-argument form: avoids blocking creatures but does not avoid liquid-locked steps.
	 */
	List<Byte> findPath(TilePos start, TilePos end, boolean respectSolid) {
		return findPath(start, end, respectSolid, true, false);
	}

	List<Byte> findPath(TilePos start, TilePos end, boolean respectSolid, boolean avoidCreatures) {
		return findPath(start, end, respectSolid, avoidCreatures, false);
	}

	/**
	 * Breadth-first search over known tiles from start to end, bounded by MAX_SEARCH_NODES polls.
	 * If end is never reached, it returns the path to whichever reached neighbour of end is
	 * closest to start, so the result may stop beside end; callers needing exact arrival check
	 * tileAfterPath. Returns null when start equals end or nothing next to end was reached, and an
	 * empty list when start itself is that nearest neighbour.
	 */
	List<Byte> findPath(TilePos start, TilePos end, boolean respectSolid, boolean avoidCreatures, boolean avoidDirLock) {
		if (start.equals(end)) return null;
		Map<TilePos, TilePos> from = new HashMap<>();
		Map<TilePos, Byte> fromDir = new HashMap<>();
		Queue<TilePos> q = new ArrayDeque<>();
		Set<TilePos> seen = new HashSet<>();
		from.put(start, null);
		seen.add(start);
		q.add(start);
		int visitedNodes = 0;
		while (!q.isEmpty() && visitedNodes++ < MAX_SEARCH_NODES) {
			TilePos cur = q.poll();
			if (cur.equals(end)) {
				break;
			}
			for (byte d : DIRECTIONS) {
				TilePos nb = neighborTile(cur, d);
				// neighborTile never returns null for a valid tile, so unknown positions are
				// filtered only by this map lookup.
				if (!tiles.containsKey(nb)) continue;

				// Passability is checked before the solid exemption, so even a solid goal needs a
				// passable step into it.
				if (!walkRules.isPassable(cur, d)) continue;

				// parede/bloqueio explícito não pode atravessar (mas permite o destino)
				if (respectSolid && isSolidTile(nb) && !nb.equals(end)) continue;

				if (avoidCreatures && hasCreatureAt(nb)) continue;

				if (avoidDirLock && isDirectionLocked(cur, d) && !nb.equals(end)) continue;

				// seen makes the first discovery final, which in breadth-first order is a shortest
				// route.
				if (seen.contains(nb)) continue;

				seen.add(nb);
				from.put(nb, cur);
				fromDir.put(nb, d);
				q.add(nb);
			}
		}
		// fallback: end bloqueado mas adjacente acessível
		TilePos target = from.containsKey(end) ? end : null;
		// Fallback example: end is a wall at (5,5); reached neighbours (4,5) at 6 steps and (5,6)
		// at 4 steps give target (5,6).
		if (target == null) {
			int bestDist = Integer.MAX_VALUE;
			for (byte d : DIRECTIONS) {
				// The neighbour from which direction d steps into end, so the liquid check tests
				// that final step.
				TilePos nb = neighborTile(end, oppositeDirection(d));
				if (!from.containsKey(nb)) continue;
				if (respectSolid && isSolidTile(nb)) continue;
				if (avoidCreatures && hasCreatureAt(nb)) continue;
				if (avoidDirLock && isDirectionLocked(nb, d)) continue;
				// Step count along back pointers; each tile has exactly one parent, so the walk
				// ends at start.
				int dist = 0;
				TilePos c = nb;
				while (c != null && !c.equals(start)) {
					dist++;
					c = from.get(c);
				}
				if (dist < bestDist) {
					bestDist = dist;
					target = nb;
				}
			}
			if (target == null) return null;
		}
		// Reconstructs steps in walking order by prepending along back pointers.
		List<Byte> path = new ArrayList<>();
		TilePos back = target;
		while (back != null && !back.equals(start)) {
			Byte d = fromDir.get(back);
			if (d == null) break;
			path.add(0, d);
			back = from.get(back);
		}
		return path;
	}

	private boolean isBlockingType(int type) {
		return type == 2 || type == 4; // 2 = mobs, 4 = outros players
	}

	/**
	 * A creature mid-step occupies both its stored tile and its movingTo tile, so searches avoid
	 * either.
	 */
	private boolean isCreatureAt(int id, Avatar c, TilePos pos, long now) {
		if (c == null || !c.isVisible() || pos == null) return false;
		boolean moving = movingUntilMs.getOrDefault(id, 0L) > now;

		TilePos cpos = c.getPosition();
		if (!moving) return cpos != null && cpos.equals(pos);

		TilePos ct = movingTo.get(id);
		if (ct != null && ct.equals(pos)) return true;
		return cpos != null && cpos.equals(pos);
	}

	/**
	 * Only visible creatures of blocking types count, so other creature types never stop a path
	 * search.
	 */
	private Avatar findCreatureOn(TilePos pos) {
		long now = TimeUtils.millis();
		for (Map.Entry<Integer, Avatar> e : creatures.entrySet()) {
			int id = e.getKey();
			Avatar c = e.getValue();
			if (c != null && c.isVisible() && isBlockingType(c.getType()) && isCreatureAt(id, c, pos, now)) return c;
		}
		return null;
	}

	private boolean hasCreatureAt(TilePos pos) {
		return findCreatureOn(pos) != null;
	}

	/**
	 * Clears plans and intents but not the followed creature, the queued direction or the step in
	 * progress.
	 */
	void resetPlans() {
		pendingSteps.clear();
		tapMarkers.clear();
		takeRequested = false;
		interactTile = null;
		shopTargetTile = null;
		wayFinalTile = null;
		noProgressCount = 0;
		bestPathDistance = Integer.MAX_VALUE; // reset do contador de progresso
		lookTargetId = -1;
	}

	/**
	 * Finds any visible creature regardless of type, by stored position or, while its step lasts,
	 * by destination; with several matches the first in map iteration order wins.
	 */
	Avatar creatureAt(TilePos pos) {
		long now = TimeUtils.millis();

		for (Map.Entry<Integer, Avatar> e : creatures.entrySet()) {
			int id = e.getKey();
			Avatar c = e.getValue();
			if (c == null || !c.isVisible()) continue;

			// Criatura parada → usa posição real
			TilePos cpos = c.getPosition();
			if (cpos != null && cpos.equals(pos)) return c;

			// Criatura andando → checa destino do anim
			long movingUntil = movingUntilMs.getOrDefault(id, 0L);
			if (movingUntil > now) {
				TilePos ct = movingTo.get(id);
				if (ct != null && ct.equals(pos)) return c;
			}
		}
		return null;
	}



	private void sendLookCreature(int id) {
		try {
			gameClient.sendLookCreature(id);
		} catch (IOException e) {
			Gdx.app.error("GameScreen", "falha ao enviar RequestLookCreature", e);
		}
	}

	private void sendChatWithNpc(int id) {
		try {
			gameClient.sendChatWithNpc(id);
		} catch (IOException e) {
			Gdx.app.error("GameScreen", "falha ao enviar RequestChatWithNpc", e);
		}
	}

	// Tile do player derivado da posição atual da câmera
	private TilePos playerTile() {
		// Player tile from the camera rather than stored state, adding back cameraOffsetTiles.
		// Example: camera x 704 with 32-pixel tiles and offset -2 gives (704 - 64) / 32 = tile 20.
		float px = player.getPixelSize();
		float cameraOffsetPx = cameraOffsetTiles * px;
		int tileX = MathUtils.round((camera.position.x + cameraOffsetPx) / px);
		int tileY = MathUtils.round(camera.position.y / px);
		int z = player.getCurrentZ();
		return new TilePos(tileX, tileY, z);
	}

	/**
	 * Attempts one step: checks busy state, creatures, solid and liquid tiles and passability,
	 * then starts the camera move and sends the move unless the target is a solid tile. It returns
	 * without moving when it only turned, looked, replanned or stopped; render detects that
	 * through the moving flag.
	 */
	private void tryMove(byte targetDirCode, boolean sendMove) {
		if (isBusy() && sendMove) {
			Gdx.app.log("Shop", "Movimento bloqueado (em loja).");
			stopMovement();
			return;
		}


		// A manual step while following a creature with no queue ends the follow.
		if (hasTargetCreature() && sendMove && pendingSteps.isEmpty()) {
			clearTargetCreature();
		}

		nextStepTile = null;
		TilePos pFrom = playerTile();
		TilePos pTo = neighborTile(pFrom, targetDirCode);

		// Detecta se há criatura no destino para alinhar e enviar LookCriatura.
		Avatar otherHit = creatureAt(pTo);

		// A solid tile ahead while following a plan stops everything, unless it is the
		// shopTargetTile the plan was made for.
		if (walkRules.hasSolidTile(pFrom, targetDirCode)) {
			boolean followingPath = !pendingSteps.isEmpty();
			boolean isMovingToShopTile = shopTargetTile != null && shopTargetTile.equals(pTo);
			if (followingPath && !isMovingToShopTile) {
				Gdx.app.log("Shop", "Ignorando shop no caminho (destino não é loja).");
				stopMovement();
				inputLocked = false;
				pendingSteps.clear();
				tapMarkers.clear();
				takeRequested = false;
				interactTile = null;
				shopTargetTile = null;
				return;
			}
		}

		if (otherHit != null) {
			// Primeira tentativa: só alinha e envia LookCriatura.
			if (otherHit.getUid() != lookTargetId && pendingSteps.isEmpty()) {
				// First bump into a new creature with no plan only turns to face it and sends a
				// look.
				lookTargetId = otherHit.getUid();

				// Alinhar direção sem andar
				int dirSlot = directionSlot(targetDirCode);
				playerView.setBaseState(dirSlot);
				resetMovement(); // não anda

				sendLookCreature(otherHit.getUid());
				return; // bloqueia movimento
			}
			// Blocking types met while on a plan cause a replan to interactTile around them;
			// without a plan they only turn, look and block.
			int ot = otherHit.getType();
			if (ot == 2 || ot == 4) { // 2 = mobs, 4 = outros players
				// Seguindo um caminho: replaneja desviando da criatura
				if (interactTile != null && !pendingSteps.isEmpty()) {
					List<Byte> path = findPath(pFrom, interactTile, true, true);
					pendingSteps.clear();
					if (path != null && !path.isEmpty()) {
						pendingSteps.addAll(path);
						return;
					}
					resetPlans();
					return;
				}
				lookTargetId = otherHit.getUid();
				int dirSlot = directionSlot(targetDirCode);
				playerView.setBaseState(dirSlot);
				resetMovement();
				sendLookCreature(otherHit.getUid());
				return; // bloqueia movimento
			}
			// NPC não bloqueia o movimento
			lookTargetId = -1;

		} else {
			// Não há ninguém no destino → limpar memória do último LookCriatura
			lookTargetId = -1;
		}

		// Detecção de shop antes de permitir movimento
		if (walkRules.hasSolidTile(pFrom, targetDirCode)) {
			// A solid tile ahead opens the overlay and locks input; the step itself still starts
			// below and records shopTile.
			if (gameUi != null) {
				gameUi.setOverlayVisible(true);
				gameUi.setPanelOpen(true);
			}
			// limpa o plano corrente para o jogador não seguir
			pendingSteps.clear();
			tapMarkers.clear();
			takeRequested = false;
			interactTile = null;
			shopTargetTile = null;
			inputLocked = true;
		}


		// A liquid step during a goto defers the status announcement to the next applied tile map.
		boolean touchedLiquid = walkRules.hasLiquidTile(pFrom, targetDirCode);
		if (touchedLiquid && gotoTile != null && gotoLabel != null) {
			gotoPending = true;
		}
		// Impassable: face that way and look, sending one look per distinct blocked tile so
		// holding a key does not flood requests.
		if (!walkRules.isPassable(pFrom, targetDirCode)) {
			int dirSlot = directionSlot(targetDirCode);
			playerView.setBaseState(dirSlot);
			playerView.endAction();
			nextStepTile = null;
			// Evita flood de packets: só examina quando o tile de destino mudar
			if (!pTo.equals(lastBlockedTile)) {
				lastBlockedTile = pTo;
				sendLookTile(targetDirCode);
			}
			return;
		}
		lastBlockedTile = null; // destino válido

		this.moveDirection = targetDirCode;
		int dirSlot;
		switch (targetDirCode) {
			case 100:
				dirSlot = 0;
				break;      // Norte
			case 101:
				dirSlot = 1;
				break;      // Leste
			case 102:
				dirSlot = 2;
				break;      // Sul
			case 103:
				dirSlot = 3;
				break;      // Oeste
			default:
				dirSlot = 2;
		}

		// Lets refreshTileState count the player on the tile being entered.
		nextStepTile = pTo;
		playerView.startAction(dirSlot);

		try {
			moveStartX = camera.position.x;
			moveStartY = camera.position.y;

			if (walkRules.hasSolidTile(pFrom, targetDirCode)) {
				// Não envia RequestGo para shops — a entrada é pedida ao fim do passo
				shopTile = pTo;
				shopTargetTile = null;
			} else if (sendMove) {
				gameClient.sendMove(targetDirCode);
			}

			// Cooldown and travel time both equal the animation duration, so a new step can start
			// exactly as this one ends.
			inputCooldown = playerView.getAnimDurationMs() / 1000f;

			float tilePixels = player.getPixelSize();
			float travelTime = playerView.getAnimDurationMs() / 1000f; // igual à animação
			moveRemaining = tilePixels; // cobre o tile
			moveFracY = 0f;
			moveFracX = 0f;
			// North moves the camera toward smaller y because of the y-down projection.
			switch (targetDirCode) {
				case 100:
					moveVelX = 0f;
					moveVelY = -tilePixels / travelTime;
					break;      // Norte
				case 101:
					moveVelX = tilePixels / travelTime;
					moveVelY = 0f;
					break;      // Leste
				case 102:
					moveVelX = 0f;
					moveVelY = tilePixels / travelTime;
					break;      // Sul
				case 103:
					moveVelX = -tilePixels / travelTime;
					moveVelY = 0f;
					break;      // Oeste
			}
			// End position is start plus one tile along the step's axis.
			moveEndX = moveStartX + moveVelX * travelTime;
			moveEndY = moveStartY + moveVelY * travelTime;

			moving = true;
			// A liquid step skips the progress check; gotoPending handles the announcement later.
			if (gotoTile != null && gotoLabel != null && !touchedLiquid) {
				updateGotoProgress(pTo);
			}
		} catch (IOException e) {
			Gdx.app.error("GameScreen", "falha ao enviar RequestGo", e);
		}
	}

	@Override
	public void onPlayerOutfit(int subOutfitFlag, int lookType, int hair, int skin, int body, int misc, int hairColor, int skinColor, int bodyColorOne, int bodyColorTwo, int miscColor) {
		// Atualiza visual do próprio personagem
		playerView.setOutfit(subOutfitFlag, lookType, hair, skin, body, misc, hairColor, skinColor, bodyColorOne, bodyColorTwo, miscColor);
		// playerView is updated on the calling thread; the HUD icons go through postRunnable.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				// Atualiza visual do HUD
				gameUi.updatePlayerIcon(subOutfitFlag, lookType, hair, skin, body, misc, hairColor, skinColor, bodyColorOne, bodyColorTwo, miscColor);
				gameUi.updateButtonIcon(lookType);
			}
		});
	}



	/**
	 * Maps direction codes to animation slots 0 to 3; anything else faces south.
	 */
	private int directionSlot(byte dir) {
		switch (dir) {
			case 100:
				return 0;
			case 101:
				return 1;
			case 102:
				return 2;
			case 103:
				return 3;
			default:
				return 2; // default "sul"
		}
	}

	/**
	 * Stops everything and snaps the camera to the player's stored tile, leaving input locked
	 * until something clears it, such as a direction tap, a drag or a creature selection. Example:
	 * player x 20 with 32-pixel tiles and offset -2 puts camera x at 704.
	 */
	public void resetMovement() {
		clearTargetCreature();
		nextStepTile = null;
		shopTile = null;
		inputLocked = true;

		moving = false;

		moveRemaining = 0f;
		moveVelX = 0f;
		moveVelY = 0f;
		pendingSteps.clear();
		tapMarkers.clear();
		takeRequested = false;
		interactTile = null;
		shopTargetTile = null;
		queuedDirection = null;

		int playerX = player.getCurrentX();
		int playerY = player.getCurrentY();

		float px = playerX * player.getPixelSize();
		float py = playerY * player.getPixelSize();

		float cameraOffsetPx = cameraOffsetTiles * player.getPixelSize();
		camera.position.set(px - cameraOffsetPx, py, 0);

		// Atualiza o início do movimento com a nova posição
		moveStartX = px;
		moveStartY = py;

		inputCooldown = 0f;
		playerView.endAction();
	}

	@Override
	public void onRespawnRequested() {
		Gdx.app.postRunnable(() -> {
			// Ignored during the beginTalkTo approach step.
			if (arriveOnly) return;
			resetMovement();
		});
	}

	@Override
	public void onPlayerOneShotAnim(int id) {
		playerView.playOneShot(id);
	}

	@Override
	public void onPlayerBaseState(int id) {
		playerView.setBaseState(id);
	}

	@Override
	public void onCreatureAdded(int uid, int index, int look, String name, int type, int mobId,
						 int subOutfitFlag, int hair, int skin, int body, int misc,
						 int hairColor, int skinColor, int bodyColorOne, int bodyColorTwo, int miscColor, int stackCount, int tag) {

		// The grid index is resolved against the player's position at arrival; the creature is
		// stored directly since the map is concurrent.
		TilePos creatureTilePos = indexToTile(index);
		Avatar creature = new Avatar(uid, mobId, name, type, look, creatureTilePos, player.getPixelSize(), subOutfitFlag, hair, skin, body, misc, hairColor, skinColor, bodyColorOne, bodyColorTwo, miscColor, stackCount, tag);
		creature.setVisible(true);
		creatures.put(uid, creature);
	}

	@Override
	public void onTileUpdated(int index, TileStack tile) {
		TilePos pos = indexToTile(index);
		// The position is computed now from the current player position, and the tile is stored on
		// the render thread.
		Gdx.app.postRunnable(() -> tiles.put(pos, tile));
	}

	@Override
	public void onPlayerAnimDuration(int durationMs) {
		playerView.setAnimDurationMs(durationMs);
	}

	@Override
	public void onCreatureRemoved(int id) {
		// Removed creatures are hidden, not deleted, while their movement and stamp entries are
		// dropped.
		Avatar c = creatures.get(id);
		if (c != null) {
			c.setVisible(false);
		}
		movingUntilMs.remove(id);
		lastSeenMs.remove(id);
		movingTo.remove(id);


	}

	@Override
	public void onCreatureHealthChanged(int id, int pct) {
		Avatar creature = creatures.get(id);
		if (creature != null) {
			// Stores the percentage through setTag.
			creature.setTag(pct);
		}
	}

	@Override
	public void onCreatureMoved(int uid, int pos, byte direction) {
		// Confirms a step: ends any movement window and stamps the creature with the current time.
		Avatar creature = creatures.get(uid);
		if (creature != null) {
			creature.setPosition(indexToTile(pos), player.getPixelSize());
			creature.setBaseAnim(direction);
			creature.setVisible(true);
		}
		// Ao confirmar a nova posição, limpa o limite de animação para não esticar o deslocamento.
		movingUntilMs.remove(uid);
		long now = TimeUtils.millis();
		lastSeenMs.put(uid, now);
		movingTo.remove(uid);
	}

	@Override
	public void onCreatureStepStart(int uid, int dirIndex) {
		// Step start: movingTo gets the neighbour in the server direction and the stamp is the
		// expected end, so a creature that just moved ranks newer than ones standing still.
		// Example: a 300 ms step started at 10000 ms stores 10420 in both maps.
		Avatar creature = creatures.get(uid);
		if (creature != null) {
			// dirIndex is a server direction index (0=N to 3=W), not a 100-based code.
			TilePos dst = neighborTileByIndex(creature.getPosition(), dirIndex);
			if (dst != null) {
				movingTo.put(uid, dst);
			} else {
				movingTo.remove(uid);
			}

			float tilePixels = player.getPixelSize();
			// getStepDurationMs() is taken as the step duration in milliseconds.
			float durationSeconds = creature.getStepDurationMs() / 1000f;
			creature.startMove(dirIndex, tilePixels, durationSeconds);
			long until = TimeUtils.millis() + (long) (durationSeconds * 1000f) + 120;
			movingUntilMs.put(uid, until);
			lastSeenMs.put(uid, until);

		}
	}

	@Override
	public void onCreatureLookDir(int id, int dir) {
		Avatar creature = creatures.get(id);
		if (creature != null) {
			creature.setBaseAnim(dir);
		}
	}

	@Override
	public void onCreatureSpeed(int uid, int duration) {
		Avatar creature = creatures.get(uid);
		if (creature != null) {
			creature.playAction(duration);
		}

	}

	// Speech
	@Override
	public void onCreatureSpeech(int uid, String text) {
		// Looked up on the render thread; speech from hidden creatures is dropped.
		Gdx.app.postRunnable(() -> {
			Avatar creature = creatures.get(uid);
			if (creature != null && creature.isVisible()) {
				creature.setSpeech(text);
				gameUi.addLocalMessage(creature.getName() + ": " + text);
			}
		});

	}

	@Override
	public void onGuildMessage(String nome, String text) {
		Gdx.app.postRunnable(() -> {
			gameUi.addGuildMessage(nome + ": " + text);
			playerView.setChat(nome, text, 2); // 2 = Guild
		});
	}

	@Override
	public void onPrivateMessage(String nome, String text) {
		Gdx.app.postRunnable(() -> {
			gameUi.addPrivateMessage(nome + ": " + text);
			playerView.setChat(nome, text, 1); // 1 = Private
		});
	}

	@Override
	public void onLocalMessage(String text) {
		Gdx.app.postRunnable(() -> {
			gameUi.addLocalMessage(player.getUsername() + ": " + text);
			playerView.setChat(player.getUsername(), text, 0); // 0 = Local
		});
	}

	@Override
	public void onStatusFlags(int flags) {
		Gdx.app.postRunnable(() -> gameUi.updateStatusIcons(flags));
	}

	@Override
	public void onCreatureDoubleBar(int uid, int health, int mana) {
		// Percentages are clamped: 150 gives 1.0 and -5 gives 0.
		float clampedHealth = MathUtils.clamp(health / 100f, 0f, 1f);
		float clampedMana = MathUtils.clamp(mana / 100f, 0f, 1f);
		Gdx.app.postRunnable(() -> {
			Avatar creature = creatures.get(uid);
			if (creature != null) {
				creature.setDoubleBar(clampedHealth, clampedMana);
			}
		});

	}

	@Override
	public void onCreatureSingleBar(int uid, int health) {
		float clampedHealth = MathUtils.clamp(health / 100f, 0f, 1f);
		Gdx.app.postRunnable(() -> {
			Avatar creature = creatures.get(uid);
			if (creature != null) {
				creature.setSingleBar(clampedHealth);
			}
		});

	}

	@Override
	public void onCreatureTripleBar(int uid, int hp, int food, int str) {
		Avatar creature = creatures.get(uid);
		if (creature != null) {
			// hp and food are scaled to ratios while str is passed as is; nothing is clamped here.
			Gdx.app.postRunnable(() -> creature.setTripleBar(hp / 100f, food / 100f, str));
		}

	}

	@Override
	public void onCreatureOutfit(int uid, int outfitType, int mobId, int hair, int skin, int body, int misc, int hairColor, int skinColor, int bodyColorOne, int bodyColorTwo, int miscColor) {
		// Applied on the calling thread.
		Avatar creature = creatures.get(uid);
		if (creature != null) {
			creature.setSubOutfit(outfitType);
			creature.setOutfit(mobId, hair, skin, body, misc, hairColor, skinColor, bodyColorOne, bodyColorTwo, miscColor);
		}
	}

	private void drawSprites(float delta) {
		// Draws creatures and player inside the world pass: moving creatures first in FRONT_ORDER,
		// then player and stationary creatures. A walking player, or one stopped under 140 ms ago,
		// is drawn before all stationary creatures; a stationary player is inserted before the
		// first stationary creature that sorts after it.
		pruneCreatures();
		final float ts = player.getPixelSize();
		final long now = TimeUtils.millis();
		// The cooldown counts as animating, so the player is treated as moving until the step's
		// cooldown ends.
		final boolean playerAnimating = moving || (inputCooldown > 0f);

		// Segura o player "atrás" por um pequeno período depois que o movimento parar.
		final long HOLD_AFTER_MS = 140;

		if (playerAnimating) {
			walkHoldUntilMs = now + HOLD_AFTER_MS;
		}

		// HOLD_AFTER_MS keeps the walking draw order briefly after stopping.
		final boolean playerWalking = playerAnimating || (now < walkHoldUntilMs);

		// Captura o tempo "idle" no instante em que o player para.
		if (!playerWalking && wasAnimating) {
			// lastIdleMs marks when that hold ended, seeded on first use.
			lastIdleMs = now;
		}
		if (lastIdleMs == 0L) {
			lastIdleMs = now;
		}
		wasAnimating = playerWalking;

		// Recalcula estados de tiles em intervalos curtos (amortiza custo).
		syncTimer -= delta;
		// Throttled tile-state refresh at SYNC_INTERVAL_SEC.
		if (syncTimer <= 0f) {
			syncTimer = SYNC_INTERVAL_SEC;
			refreshTileState(now, playerAnimating);
		}

		// Limpa mapas de movimento expirados.
		for (Map.Entry<Integer, Long> e : movingUntilMs.entrySet()) {
			// Expired movement windows are removed while iterating, which the concurrent map
			// allows.
			Long until = e.getValue();
			if (until == null || until <= now) {
				Integer id = e.getKey();
				movingUntilMs.remove(id);
				movingTo.remove(id);
			}
		}

		// Last frame's records go back to the pool before the lists are refilled.
		recycleSprites(frontSprites);
		recycleSprites(backSprites);
		frontSprites.clear();
		backSprites.clear();

		final ArrayList<SpriteItem> front = frontSprites;
		final ArrayList<SpriteItem> back = backSprites;

		// Monta as listas de criaturas para intercalar com o player.
		for (Map.Entry<Integer, Avatar> en : creatures.entrySet()) {
			int id = en.getKey();
			Avatar c = en.getValue();
			if (c == null || !c.isVisible()) continue;

			TilePos pos = c.getPosition();
			if (pos == null) continue;

			float wx = pos.x() * ts;
			float wy = pos.y() * ts;

			// Moving creatures go to front, stationary ones to back with their stamp as drawKey.
			boolean animating = movingUntilMs.getOrDefault(id, 0L) > now;
			long stampMs = lastSeenMs.getOrDefault(id, now);

			SpriteItem sp = obtainSprite();
			sp.wx = wx;
			sp.wy = wy;
			sp.id = id;
			sp.drawKey = stampMs;
			sp.avatar = c;
			if (animating) {
				front.add(sp);
			} else {
				back.add(sp);
			}
		}

		Collections.sort(front, FRONT_ORDER);
		Collections.sort(back, BACK_ORDER);

		// Criaturas em movimento são desenhadas primeiro.
		for (SpriteItem sp : front) {
			sp.avatar.render(batch, camera, player, delta);
		}

		// Player tile
		float px = player.getCurrentX() * ts;
		float py = player.getCurrentY() * ts;

		// Se o player está andando, desenha antes das criaturas paradas.
		if (playerWalking) {
			// A walking player goes under every stationary creature.
			playerView.render(batch, camera, delta);

			for (SpriteItem sp : back) {
				sp.avatar.render(batch, camera, player, delta);
			}
			return;
		}


		// Player parado entra antes da primeira criatura parada que fica à frente dele:
		// critério estável por (wy, wx, drawKey).
		boolean playerAdded = false;
		for (SpriteItem sp : back) {
			if (!playerAdded) {

				// Same keys as BACK_ORDER, with lastIdleMs as the player's stamp. Example: on a
				// shared position, a creature stamped 900 and a player idle since 1000 give c < 0,
				// so the player is drawn first and the creature over it.
				int c = Float.compare(py, sp.wy);
				if (c == 0) c = Float.compare(px, sp.wx);
				if (c == 0) c = Long.compare(sp.drawKey, lastIdleMs);

				if (c < 0) {
					playerView.render(batch, camera, delta);
					playerAdded = true;
				}
			}
			sp.avatar.render(batch, camera, player, delta);
		}

		for (Iterator<Map.Entry<Integer, Long>> it = movingUntilMs.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<Integer, Long> e = it.next();
			Integer id = e.getKey();
			Long until = e.getValue();
			if (until != null && until > now) continue;
			it.remove();
			movingTo.remove(id);
		}

		// Player entra no final quando está no topo da ordem
		if (!playerAdded) {

			// No stationary creature sorted after the player, so it is drawn last, on top.
			playerView.render(batch, camera, delta);
		}
	}

	@Override
	public void resize(int width, int height) {

		// Zero sizes occur for minimised windows and are ignored.
		if (width <= 0 || height <= 0) return;


		worldViewport.update(width, height, false);
		// The stage viewport recentres its camera; the world viewport does not, because the step
		// logic positions that camera.
		stage.getViewport().update(width, height, true);
		// HUD fixo em pixels, sem offsets
		hudCamera.setToOrtho(false, width, height);
		hudCamera.update();


	}

	// Atualiza o GameUI apenas quando o tamanho realmente mudar
	private void updateViewportSize() {
		int w = (int) stage.getViewport().getWorldWidth();
		int h = (int) stage.getViewport().getWorldHeight();
		if (w != lastViewW || h != lastViewH) {
			lastViewW = w;
			lastViewH = h;
			gameUi.resize(w, h);
		}
	}

	@Override
	public void dispose() {
		batch.dispose();
		stage.dispose();
	}

	@Override
	public void onEffect(int index, int effectId) {
		// Index resolved now; the animation is looked up and attached on the render thread,
		// starting at the current elapsedTime.
		TilePos pos = indexToTile(index);

		Gdx.app.postRunnable(() -> {
			FrameAnimation anim = Assets.effectLoader.getEffect(effectId);
			if (anim == null) return;

			// Adiciona o efeito no mapa de efeitos por tile
			List<EffectInstance> list = effectsByTile.computeIfAbsent(pos, k -> new ArrayList<>());
			list.add(new EffectInstance(anim, elapsedTime));
		});
	}

	// Converte índice da grade visível em posição absoluta
	TilePos indexToTile(int index) {
		// The index is row-major in a grid centred on the player. Example: 15 columns, 11 rows,
		// player at (100,50) and index 37 give column 7, row 2, origin (93,45), so tile (100,47).
		int w = player.getGridColumns();
		int h = player.getGridRows();
		int idx = index % w;
		int idy = index / w;
		int halfW = w / 2;
		int halfH = h / 2;
		int vx = player.getCurrentX() - halfW;
		int vy = player.getCurrentY() - halfH;
		int tx = vx + idx; // mapX
		int ty = vy + idy; // mapY
		return new TilePos(tx, ty, player.getCurrentZ());
	}

	@Override
	public void onGroundItemAdded(int index, int id) {
		TilePos pos = indexToTile(index);
		Gdx.app.postRunnable(() -> {
			// Items arriving for tiles outside the view window at apply time are dropped.
			if (isTileVisible(pos)) {
				groundItems.put(pos, id);
			}
		});
	}

	@Override
	public void onGroundItemRemoved(int index) {
		TilePos pos = indexToTile(index);
		Gdx.app.postRunnable(() -> groundItems.remove(pos));
	}

	private void pruneItems() {
		// Items outside the view window are deleted, while creatures outside it are only hidden.
		for (Iterator<Map.Entry<TilePos, Integer>> it = groundItems.entrySet().iterator(); it.hasNext(); ) {
			TilePos p = it.next().getKey();
			if (!isTileVisible(p)) it.remove();
		}
	}

	private void pruneCreatures() {
		for (Map.Entry<Integer, Avatar> entry : creatures.entrySet()) {
			Avatar c = entry.getValue();
			TilePos p = c.getPosition();
			if (!isTileVisible(p)) {
				c.setVisible(false);
			}
		}
	}

	@Override
	public void onFloatingText(int index, int color, String text) {
		TilePos pos = indexToTile(index);

		Gdx.app.postRunnable(() -> {
			float tSize = player.getPixelSize();
			float startX = pos.x() * tSize + tSize / 2f;
			// Text starts at the tile's horizontal centre, 10 pixels down from its top edge in the
			// y-down world.
			float startY = pos.y() * tSize + 10f; // pouco acima do tile
			damageTextRenderer.addText(startX, startY, color, text, elapsedTime);
		});
	}

	@Override
	public void onMapReceived(Map<TilePos, TileStack> incomingTiles) {
		// Cópia defensiva
		final HashMap<TilePos, TileStack> snapshot = new HashMap<>(incomingTiles);
		// Protege o buffer compartilhado
		synchronized (syncLock) {
			// The newest snapshot replaces any unapplied one; a runnable is posted only if none is
			// queued, so bursts collapse into one application.
			pendingTiles = snapshot;
			if (tilesUpdateQueued) return;
			tilesUpdateQueued = true;
		}
		Gdx.app.postRunnable(() -> {
			Map<TilePos, TileStack> payload;
			synchronized (syncLock) {
				payload = pendingTiles;
				pendingTiles = null;
				tilesUpdateQueued = false;
			}
			// The payload is applied outside the lock so the network thread is not held up by the
			// tile update.
			if (payload != null) applyTileMap(payload);

			// Se chegou ainda um buffer enquanto aplicávamos, agenda outro ciclo
			synchronized (syncLock) {
				// A map that arrived during application gets one more runnable.
				if (pendingTiles != null && !tilesUpdateQueued) {
					tilesUpdateQueued = true;
					Gdx.app.postRunnable(() -> {
						Map<TilePos, TileStack> next;
						synchronized (syncLock) {
							next = pendingTiles;
							pendingTiles = null;
							tilesUpdateQueued = false;
						}
						if (next != null) applyTileMap(next);
					});
				}
			}
		});
	}

	private void applyTileMap(Map<TilePos, TileStack> newTiles) {
		// Empty maps change nothing. A map larger than half the view grid replaces tiles and
		// ground items entirely, e.g. above 82 tiles for a 15 by 11 grid.
		if (dead && newTiles.isEmpty()) return;
		if (newTiles.isEmpty()) return;

		boolean huge = newTiles.size() > (player.getGridColumns() * player.getGridRows()) / 2;
		if (huge) {
			tiles.clear();
			groundItems.clear();
		}
		tiles.putAll(newTiles);

		int px = player.getCurrentX(), py = player.getCurrentY(), pz = player.getCurrentZ();

		// Se recebeu um chunk enorme muito distante ou de outro andar, reseta o estado de movimento.
		if (huge) {
			// For a replacing map, the bounding-box centre is compared with the player; 15 or more
			// Manhattan steps away, or another floor, counts as a jump and resets all movement,
			// NPC, follow and plan state.
			int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, chunkZ = pz;
			for (TilePos k : newTiles.keySet()) {
				int x = k.x(), y = k.y();
				if (x < minX) minX = x;
				if (y < minY) minY = y;
				if (x > maxX) maxX = x;
				if (y > maxY) maxY = y;
				// chunkZ ends as the floor of the last key iterated.
				chunkZ = k.z();
			}
			int cx = (minX + maxX) / 2, cy = (minY + maxY) / 2;
			if (Math.abs(cx - px) + Math.abs(cy - py) >= 15 || chunkZ != pz) {
				moving = false;
				inputCooldown = 0f;
				moveRemaining = 0f;
				moveVelY = 0f;
				moveVelX = 0f;
				moveFracY = 0f;
				moveFracX = 0f;
				playerView.endAction();
				inputLocked = false;
				resetNpcState();
				clearTargetCreature();
				resetPlans();
			}
		}

		// Poda áreas fora da viewport.
		int targetCap = player.getGridColumns() * player.getGridRows();
		// Above 1.5 times the grid (247 tiles for 15 by 11), tiles and items outside the view
		// window plus two tiles, or on other floors, are pruned.
		if (tiles.size() > targetCap + (targetCap / 2)) {
			int minX = px - tilesLeft() - 2, maxX = px + tilesRight() + 2;
			int minY = py - tilesUp() - 2, maxY = py + tilesDown() + 2;

			tiles.entrySet().removeIf(en -> {
				TilePos p = en.getKey();
				return p.z() != pz || p.x() < minX || p.x() > maxX || p.y() < minY || p.y() > maxY;
			});
			groundItems.entrySet().removeIf(en -> {
				TilePos p = en.getKey();
				return p.z() != pz || p.x() < minX || p.x() > maxX || p.y() < minY || p.y() > maxY;
			});
		}

		// gameUi.refreshAll receives the full tile map after every applied update.
		gameUi.refreshAll(tiles);

		// The liquid announcement deferred by tryMove is made once the new map is in.
		if (gotoPending) {
			gotoPending = false;
			lastGotoDistance = gotoDistance(px, py, pz);
			announceGotoStatus();
		}
	}

	/**
	 * -1 hides the marker.
	 */
	private void showCreatureMarker(int id) {
		creatureMarkerId = id;
		creatureMarker.setVisible(id != -1);
		if (id != -1) creatureMarker.toFront();
	}

	private void hideCreatureMarker() {
		creatureMarkerId = -1;
		creatureMarker.setVisible(false);
	}

	/**
	 * Runs every frame from updateTargetCreature, projecting the creature's tile centre to stage
	 * coordinates the same way openContextMenu's caller does.
	 */
	private void updateCreatureMarker() {
		if (creatureMarkerId == -1) return;

		Avatar creature = creatures.get(creatureMarkerId);
		if (creature == null || !creature.isVisible() || creature.getPosition() == null) {
			hideCreatureMarker();
			return;
		}

		TilePos pos = creature.getPosition();
		// Outside the view window the marker is hidden but keeps tracking the creature.
		if (!isTileVisible(pos)) {
			creatureMarker.setVisible(false);
			return;
		}

		float tSize = player.getPixelSize();
		Vector3 screenPos = new Vector3(
				pos.x() * tSize + tSize / 2f,
				pos.y() * tSize + tSize / 2f,
				0f
		);

		camera.project(screenPos,
				worldViewport.getScreenX(),
				worldViewport.getScreenY(),
				worldViewport.getScreenWidth(),
				worldViewport.getScreenHeight());

		float stageY = Gdx.graphics.getHeight() - screenPos.y;
		Vector2 stagePos = stage.screenToStageCoordinates(new Vector2(screenPos.x, stageY));

		creatureMarker.setSize(tSize, tSize);
		creatureMarker.setPosition(stagePos.x - tSize / 2f, stagePos.y - tSize / 2f);
		creatureMarker.setVisible(true);
	}
	// ================= [GameEvents → UI] =================

	@Override
	public void onStatusUpdate(int hp, int maxHp, int mana, int maxMana, int lvl, long expCur, long expMax, long expDelta, int cooldown, int status) {
		// All UI and ratio updates happen on the render thread; maximum values below 1 are treated
		// as 1.
		Gdx.app.postRunnable(() -> {
			gameUi.updateStatusBars(hp, maxHp, mana, maxMana, lvl, expCur, expMax, expDelta, cooldown, status);
			lastMaxHp = Math.max(1, maxHp);
			lastMaxMana = Math.max(1, maxMana);
			hpRatio = MathUtils.clamp((float) hp / lastMaxHp, 0f, 1f);
			manaRatio = MathUtils.clamp((float) mana / lastMaxMana, 0f, 1f);
			gameUi.showBar("mana_cooldown", cooldown, cooldown, Color.GRAY);
			gameUi.setUseGreyBar(cooldown);
			manaOnCooldown = cooldown > 0;
			updateCurrentHp(hp);
		});
	}

	@Override
	public void onHealthChanged(int hp) {
		Gdx.app.postRunnable(() -> {
			gameUi.setHealth(hp);
			hpRatio = MathUtils.clamp((float) hp / Math.max(1, lastMaxHp), 0f, 1f);
			updateCurrentHp(hp);
		});
	}

	@Override
	public void onManaChanged(int mana) {
		Gdx.app.postRunnable(() -> {
			gameUi.setMana(mana);
			manaRatio = MathUtils.clamp((float) mana / Math.max(1, lastMaxMana), 0f, 1f);
		});
	}

	@Override
	public void onMonsterHealth(int id, int pct) {
		float ratio = pct / 100f;
		Gdx.app.postRunnable(() -> gameUi.setMonsterHealth(id, ratio));
	}

	@Override
	public void onGoldChanged(int gold) {
		Gdx.app.postRunnable(() -> gameUi.setGold(gold));
	}

	@Override
	public void onPlatinumChanged(int pp) {
		Gdx.app.postRunnable(() -> gameUi.setPlatinum(pp));
	}

	@Override
	public void onLevelChanged(int lvl) {
		Gdx.app.postRunnable(() -> gameUi.setLevel(lvl));
	}

	@Override
	public void onExperienceChanged(long expCur, long expMax) {
		Gdx.app.postRunnable(() -> gameUi.updateExperience(expCur, expMax));
	}

	@Override
	public void onBoost(int type, int amount, int total) {
		Gdx.app.postRunnable(() -> {
			// Only type 1 boosts are shown.
			if (type == 1) {
				// Barra azul com ícone de EXP (othersIcon[3])
				gameUi.showBar("boost_ep", total, amount, Color.valueOf("66CCFF"), Assets.othersIcon[3]);
			}
		});
	}

	@Override
	public void onManaCooldown(int cooldown) {
		Gdx.app.postRunnable(() -> {
			gameUi.setUseGreyBar(cooldown);
			manaOnCooldown = cooldown > 0;
			gameUi.showBar("mana_cooldown", cooldown, cooldown, Color.GRAY);
		});
	}

	private void updateCurrentHp(int hp) {
		currentHp = hp;
		// The first non-positive HP triggers death handling once; later updates do not repeat it.
		if (hp <= 0 && !dead) {
			dead = true;
			inputLocked = true;
			resetMovement();
			if (gameUi != null) {
				gameUi.setPanelOpen(true);
			}
			showDeathMenu();
		}
	}

	private void showDeathMenu() {
		// Builds the death overlay once; its OK button logs out, ignoring any send failure, and
		// moves to character selection.
		if (deathShown) return;
		deathShown = true;
		GameMenuOverlay.reset();
		GameMenuOverlay.MenuSpec menu = GameMenuOverlay
				.begin(player)
				.title(Assets.translate(player.getLanguage(), "id_you_died"))
				.text("Destiny awaits your return.", 0)
				.actions()
				.button(Assets.translate(player.getLanguage(), "id_ok"), "", () -> GameMenuOverlay.dismissDown(() -> {
					try {
						gameClient.sendLogout();
					} catch (Throwable ignored) {
					}
					if (gameUi != null) {
						gameUi.setPanelOpen(false);
					}
					game.setScreen(new CharacterSelectScreen2(game));
				}), () -> {
				})
				.build();
		GameMenuOverlay.show(stage, menu);
	}

	@Override
	public void onQuestText(String text) {
		Gdx.app.postRunnable(() -> gameUi.setQuestText(text));
	}

	@Override
	public void onSlotsReceived(int[] items) {
		// Copies at most 16 ids; the quickSlots index is the slot number minus one.
		System.arraycopy(items, 0, quickSlots, 0, Math.min(items.length, quickSlots.length));
		Gdx.app.postRunnable(() -> gameUi.setSlots(items));
	}

	/**
	 * Returns the first 1-based slot among 1 to 9 holding id 0, or -1 when all are taken.
	 */
	private int findFreeQuickSlot() {
		// Procura nos slots 1..9
		for (int i = 0; i < 9; i++) {
			if (quickSlots[i] == 0) return i + 1;
		}
		return -1;
	}

	@Override
	public void onSlotCleared(int slot) {
		// Slots outside 1 to 16 leave quickSlots unchanged but are still passed to the UI.
		if (slot >= 1 && slot <= quickSlots.length) {
			quickSlots[slot - 1] = 0;
		}
		Gdx.app.postRunnable(() -> gameUi.clearSlot(slot));
	}

	@Override
	public void onSlotItem(int slot, int itemId) {
		if (slot >= 1 && slot <= quickSlots.length) {
			quickSlots[slot - 1] = itemId;
		}
		Gdx.app.postRunnable(() -> gameUi.setSlotItem(slot, itemId));
	}

	@Override
	public void onSkillIcon(int slotId, int itemId, int animationId, int durationMs) {
		Gdx.app.postRunnable(() -> gameUi.setSkillIcon(slotId, itemId, animationId, durationMs));
	}

	@Override
	public void onSkillCooldown(int slotId, int cooldownType, int amount) {
		Gdx.app.postRunnable(() -> gameUi.startCooldown(slotId, cooldownType, amount));
	}

	public Stage getStage() {
		return stage;
	}

	/**
	 * Splits the view around the player; odd sizes are symmetric and even ones have one more tile
	 * left or up. Example: 15 columns give 7 and 7, 14 give 7 and 6.
	 */
	private int tilesLeft() {
		return viewTilesX / 2;
	}
	private int tilesRight() {
		return (viewTilesX - 1) - tilesLeft();
	}
	private int tilesUp() {
		return viewTilesY / 2;
	}
	private int tilesDown() {
		return (viewTilesY - 1) - tilesUp();
	}

	/**
	 * True when a tile lies in the view window around the player's stored position on the same
	 * floor.
	 */
	private boolean isTileInView(int mapX, int mapY, int mapZ) {
		if (player.getCurrentZ() != mapZ) return false;
		int px = player.getCurrentX(), py = player.getCurrentY();
		int dx = mapX - px, dy = mapY - py;
		int l = tilesLeft(), r = tilesRight(), u = tilesUp(), d = tilesDown();
		return dx >= -l && dx <= r && dy >= -u && dy <= d;
	}

	private boolean isTileVisible(TilePos pos) {
		return isTileInView(pos.x(), pos.y(), pos.z());
	}

	private void sendLookTile(byte dir) {
		// The looked tile is taken from the player's stored position, not the camera.
		TilePos dest = neighborTile(player.getPosition(), dir);

		int[] idx = toViewIndex(dest);
		try {
			gameClient.sendLookAt(idx[0], idx[1]);
		} catch (IOException e) {
			Gdx.app.error("GameScreen", "falha ao enviar RequestLookTile", e);
		}
	}

	/**
	 * Unknown codes return the same position.
	 */
	TilePos neighborTile(TilePos pos, byte dir) {
		switch (dir) {
			case 100:
				return new TilePos(pos.x(), pos.y() - 1, pos.z());      // N
			case 101:
				return new TilePos(pos.x() + 1, pos.y(), pos.z());    // E
			case 102:
				return new TilePos(pos.x(), pos.y() + 1, pos.z());    // S
			case 103:
				return new TilePos(pos.x() - 1, pos.y(), pos.z());    // O
			default:
				return pos;
		}
	}

	// Converte (mapX,mapY) absoluto -> (idx,idy) da grade visível do servidor
	private int[] toViewIndex(TilePos t) {
		// Inverse of indexToTile; results outside the grid are returned as they are.
		int halfW = player.getGridColumns() / 2;
		int halfH = player.getGridRows() / 2;
		int idx = t.x() - (player.getCurrentX() - halfW);
		int idy = t.y() - (player.getCurrentY() - halfH);
		return new int[]{idx, idy};
	}

	public void beginTalkTo(TilePos npcTile) {
		// Begins the NPC approach: input waits through npcWaiting. If the camera is exactly one
		// tile north of the approach point, a one-tile south step animates there; otherwise
		// movement is reset and the wait released at once. Example: approach (10,6) with 32-pixel
		// tiles gives target (384,192), and camera (384,160) qualifies.
		closeNpcChat();
		if (gameUi != null) gameUi.setPanelOpen(true);
		npcWaiting = true;

		byte arriveDir = 102; // Sul
		// A solid NPC tile is approached from the tile south of it; otherwise the player's own
		// tile is the approach point.
		TilePos approach = isSolidTile(npcTile) ? neighborTile(npcTile, arriveDir) : player.getPosition();

		float ps = player.getPixelSize();
		float tx = approach.x() * ps - cameraOffsetTiles * ps;
		float ty = approach.y() * ps;

		float dx = tx - camera.position.x;
		float dy = ty - camera.position.y;

		// Câmera a um tile de distância vertical do ponto de aproximação
		boolean alreadyFacing = (Math.abs(dx) < 0.5f) && (Math.abs(dy - ps) < 1f);

		if (!moving && alreadyFacing) {
			inputLocked = false;
			moveDirection = arriveDir;
			playerView.startAction(directionSlot(arriveDir));
			// A floor of 1 ms keeps the velocity division finite.
			float t = Math.max(0.001f, playerView.getAnimDurationMs() / 1000f);
			moveFracY = 0f;
			moveFracX = 0f;
			moveEndX = tx;
			moveEndY = ty;
			moveVelX = dx / t;
			moveVelY = dy / t;
			moveRemaining = Math.max(Math.abs(dx), Math.abs(dy));
			inputCooldown = t;
			moving = true;
			arriveOnly = true;
			return;
		}
		this.resetMovement();
		if (gameUi != null) gameUi.setPanelOpen(false);
		npcWaiting = false;
		inputLocked = false;
		arriveOnly = false;
		moving = false;
		playerView.endAction();
	}


	/**
	 * Resets NPC and shop state; the final resetMovement leaves input locked.
	 */
	public void resetNpcState() {
		closeNpcChat();
		if (gameUi != null) gameUi.setPanelOpen(false);
		npcWaiting = false;
		shopTile = null;
		shopTargetTile = null;
		inputLocked = false;
		moving = false;
		arriveOnly = false;
		resetMovement();
	}

	/**
	 * The previous dialog is closed first, ignoring any failure.
	 */
	public void setNpcChat(OutfitShop dialog) {
		if (this.npcChat != null) {
			try {
				this.npcChat.close();
			} catch (Throwable ignored) {
			}
		}
		this.npcChat = dialog;
	}

	public void closeNpcChat() {
		if (npcChat != null) {
			try {
				npcChat.close();
			} catch (Throwable ignored) {
			}
			npcChat = null;
		}
	}

	/**
	 * True when any layer on the player's stored tile has isShadow, the same test as isSolidTile.
	 */
	public boolean isPlayerTileBlocked() {
		TilePos pos = player.getPosition();
		TileStack t = tiles.get(pos);
		if (t == null) return false;

		boolean blocked = false;
		for (int tid : t.allValues()) {
			TileFrames anim = Assets.tileLoader.getTile(tid);
			if (anim != null && anim.isShadow()) blocked = true;
		}
		return blocked;
	}

	/**
	 * Busy covers the NPC wait, an open dialog, depot or overlay, and an open NPC chat; render and
	 * the input handlers skip movement while it holds.
	 */
	boolean isBusy() {
		if (npcWaiting) return true;
		if (gameUi != null) {
			if (gameUi.isDialogOpen()) return true;
			if (gameUi.isDepotShown()) return true;
			if (gameUi.isOverlayShown()) return true;
		}
		if (npcChat != null) return true;
		return false;
	}

	/**
	 * A tile is solid when any of its layers reports isShadow; unknown positions are not solid.
	 */
	public boolean isSolidTile(TilePos pos) {
		TileStack t = tiles.get(pos);
		if (t == null) return false;
		for (int tid : t.allValues()) {
			TileFrames anim = Assets.tileLoader.getTile(tid);
			if (anim != null && anim.isShadow()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Halts the step but keeps plans; callers clear those themselves.
	 */
	private void stopMovement() {
		moving = false;
		moveRemaining = 0f;
		moveVelY = 0f;
		moveVelX = 0f;
		inputCooldown = 0f;
		playerView.endAction();
		shopTile = null;
	}

	public GameUI getGameUi() {
		return gameUi;
	}

	/**
	 * Four-neighbour adjacency on one floor; the same tile is not adjacent.
	 */
	private boolean isAdjacent(TilePos a, TilePos b) {
		if (a.z() != b.z()) return false;
		int dx = a.x() - b.x();
		int dy = a.y() - b.y();
		return (dx == 1 && dy == 0)
				|| (dx == -1 && dy == 0)
				|| (dx == 0 && dy == 1)
				|| (dx == 0 && dy == -1);
	}

	private byte directionBetween(TilePos from, TilePos to) {
		// y=1 é Sul, y=-1 é Norte; -1 quando não adjacente
		if (from.z() != to.z()) return -1;
		int dx = to.x() - from.x();
		int dy = to.y() - from.y();
		if (dx == 0 && dy == -1) return 100;  // N
		if (dx == 1 && dy == 0) return 101;  // E
		if (dx == 0 && dy == 1) return 102;  // S
		if (dx == -1 && dy == 0) return 103;  // O
		return -1;
	}

	public void sayFarewell() {
		if (gameUi == null) return;
		// Installs the escape handler, which sends a farewell and then closes the NPC chat
		// session.
		gameUi.setDialogOpen(true);
		gameUi.setCloseAction(() -> {
			try {
				gameClient.sendFarewell(0);                      // envia despedida sem texto
			} catch (Exception ex) {
				Gdx.app.error("NpcChat", "Falha ao enviar adeus via ESC", ex);
			}
			sendCloseNpcChat();                                    // fecha sessão do chat
		});
	}

	public void hideNpcChatButtons() {
		if (gameUi == null) return;
		gameUi.setDialogOpen(false);
		gameUi.setCloseAction(null); // remove handler ESC
	}

	private void sendCloseNpcChat() {
		try {
			gameClient.sendCloseNpcChat();
		} catch (Exception ex) {
			Gdx.app.error("NpcChat", "Falha ao fechar chat NPC via ESC", ex);
		}
	}

	private boolean hasTargetCreature() {
		return targetCreatureId != -1;
	}

	void clearTargetCreature() {
		targetCreatureId = -1;
		targetMode = TARGET_MODE_LOOK;
		targetTile = null;
		pathStepTimer = 0f;
		hideCreatureMarker();
	}

	/**
	 * Follows a creature: type 3 uses talk mode and shows the marker. The immediate update means
	 * an adjacent creature is looked at, and talked to in talk mode, within this same call.
	 */
	void selectCreature(Avatar creature) {
		pendingNpc = null;
		pendingTalkId = -1;
		takeRequested = false;
		shopTargetTile = null;
		targetCreatureId = creature.getUid();
		targetMode = creature.getType() == 3 ? TARGET_MODE_TALK : TARGET_MODE_LOOK;
		targetTile = null;
		pathStepTimer = 0f;
		inputLocked = false;
		updateTargetCreature(0f);
		if (creature != null && creature.getType() == 3) {
			showCreatureMarker(creature.getUid());
		} else {
			hideCreatureMarker();
		}
	}

	// Segue a criatura selecionada até ficar adjacente, então examina (e fala, se for NPC)
	private void updateTargetCreature(float delta) {
		// Each frame: walks toward the followed creature, replanning only when it moved, and once
		// adjacent or on the same tile faces it, sends a look (plus a talk in talk mode) and ends
		// the follow. Losing sight of it or changing floor also ends the follow.
		updateCreatureMarker();
		if (!hasTargetCreature()) return;

		pathStepTimer = Math.max(0f, pathStepTimer - delta);

		Avatar target = creatures.get(targetCreatureId);
		if (target == null || !target.isVisible()) {
			clearTargetCreature();
			return;
		}

		TilePos ppos = player.getPosition();
		TilePos tpos = target.getPosition();
		if (ppos == null || tpos == null) {
			clearTargetCreature();
			return;
		}

		if (ppos.z() != tpos.z()) {
			clearTargetCreature();
			return;
		}

		if (!ppos.equals(tpos) && !isAdjacent(ppos, tpos)) {
			interactTile = tpos;
			// Replans only when idle and the creature has moved, and then only after the delay or
			// once the queue ran out.
			boolean targetMoved = targetTile == null || !tpos.equals(targetTile);
			boolean walkIdle = !this.moving && inputCooldown <= 0f;
			if (targetMoved && (pathStepTimer <= 0f || pendingSteps.isEmpty()) && walkIdle) {
				tapMarkers.clear();
				takeRequested = false;
				shopTargetTile = null;
				inputLocked = false;

				List<Byte> path = findPath(ppos, tpos, true, true);
				pendingSteps.clear();
				if (path != null && !path.isEmpty()) {
					pendingSteps.addAll(path);
					targetTile = tpos;
					pathStepTimer = REPATH_DELAY_SEC;
				} else {
					clearTargetCreature();
					resetPlans();
				}
			}
			return;
		}

		// On the same tile the direction is -1, so facing does not change.
		byte dir = directionBetween(ppos, tpos);
		if (dir != -1) {
			playerView.setBaseState(directionSlot(dir));
		}
		lookTargetId = targetCreatureId;
		sendLookCreature(targetCreatureId);
		if (targetMode == TARGET_MODE_TALK && target.getType() == 3) {
			sendChatWithNpc(targetCreatureId);
		}
		clearTargetCreature();
		resetPlans();
	}

	/**
	 * Horizontal wins ties; screen y grows downward, so positive dy is south. Example: dx -20 and
	 * dy 15 give west.
	 */
	byte directionFromDrag(int dx, int dy) {
		if (Math.abs(dx) >= Math.abs(dy)) {
			return dx >= 0 ? (byte) 101 : (byte) 103;
		} else {
			return dy >= 0 ? (byte) 102 : (byte) 100;
		}
	}

	/**
	 * Starts continuous walking: clears all plans and the follow, and steps at once if idle.
	 */
	void beginDragMove(int pointer, byte dir) {
		dragActive = true;
		dragPointer = pointer;
		dragDirection = dir;

		clearTargetCreature();
		resetPlans();
		pendingSteps.clear();
		tapMarkers.clear();
		takeRequested = false;
		interactTile = null;
		shopTargetTile = null;
		wayFinalTile = null;
		queuedDirection = null;
		inputLocked = false;

		if (!isBusy() && !moving && inputCooldown <= 0f && !inputLocked) {
			tryMove(dragDirection, true);
		}
	}

	void endDragMove(int pointer) {
		// Only the pointer that started the drag can end it.
		if (dragPointer != pointer) return;
		dragActive = false;
		dragPointer = -1;
	}

}

/*
 * Builds OutfitAnimations from digit-named XML files in "pack"-prefixed subfolders of outfitDir
 * and keeps them keyed by pack and outfit number. For each file, load first calls loadFrames to
 * resolve and load the textures through the AssetManager and cut a region with an offset for each
 * frame id. It then groups each outfit's referenced frames by action and frame number, sorts each
 * frame's layers by their order and turns each action into a looping Animation2. getOutfit only
 * finds outfits after load has run. A file that fails is logged and skipped, and earlier files
 * stay loaded.
 */
package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Carrega outfits a partir dos XML numerados nas pastas "pack*"
 */
public class OutfitLoader {

    /**
     * Shared texture cache; loadFrames checks it before queuing, so a texture named by several
     * files is loaded once.
     */
    private final AssetManager assets;
    private final String outfitDir;
    /**
     * tileWidth is the span inside which a flipped frame's x offset is mirrored.
     */
    public final int tileWidth, tileHeight;

    /**
     * Filled by load and read by getOutfit; a later file producing the same key replaces the
     * earlier outfit.
     */
    private final Map<Integer, OutfitAnimations> outfits = new HashMap<>();
    /**
     * Used with matches(), so the whole base name must be digits: "12" passes, while "12a" and ""
     * do not.
     */
    private static final Pattern numberPattern = Pattern.compile("\\d+");

    public OutfitLoader(AssetManager assets, String outfitDir, int tileW, int tileH) {
        this.assets = assets;
        this.outfitDir = outfitDir;
        this.tileWidth = tileW;
        this.tileHeight = tileH;
    }

    public void load() {
        FileHandle root = Gdx.files.absolute(outfitDir);
        XmlReader xml = new XmlReader();

        // Only direct subfolders are searched, and only the xml files directly inside them; deeper
        // folders are not visited.
        for (FileHandle dir : root.list()) {
            if (!dir.isDirectory() || !dir.name().startsWith("pack")) continue;

            for (FileHandle f : dir.list("xml")) {
                if (!numberPattern.matcher(f.nameWithoutExtension()).matches()) continue;

                try {
                    String s = f.readString("UTF-8");
                    // Drops a leading byte-order mark so the parser sees the root element first.
                    if (!s.isEmpty() && s.charAt(0) == '\uFEFF') s = s.substring(1);
                    XmlReader.Element doc = xml.parse(s);

                    XmlReader.Element outfitsEl = doc.getChildByName("outfits");
                    // Inside the try, continue skips the rest of this file and moves on to the
                    // next one.
                    if (outfitsEl == null) continue;

                    // getIntAttribute without a default throws when packid is absent; the catch
                    // below then skips the file.
                    int packId = outfitsEl.getIntAttribute("packid");

                    // --------- carregar frames disponíveis -------------
                    Map<Integer, RegionOffset> frameMap = loadFrames(doc, packId);

                    // --------- processar cada outfit -------------------
                    for (XmlReader.Element xElem : outfitsEl.getChildrenByName("x")) {

                        int si = xElem.getIntAttribute("si");

                        // estrutura para tiles agrupados por (action, frameIndex)
                        Map<Integer, Map<Integer, List<TileEntry>>> grouped = new HashMap<>();

                        for (XmlReader.Element ap : xElem.getChildrenByName("ap")) {

                            // The layer order within a frame. Layers are sorted by it later and it
                            // is stored as the frame's layer orders.
                            int order     = ap.getIntAttribute("p");  // zOrder
                            // Frame numbers are treated as 1-based: arrays are built for 1 up to
                            // the highest pn, so entries with pn 0 or below are never read.
                            int frameIdx  = ap.getIntAttribute("pn");
                            int action    = ap.getIntAttribute("a");

                            for (XmlReader.Element frameEl : ap.getChildrenByName("f")) {

                                int fid = frameEl.getIntAttribute("id");
                                RegionOffset ro = frameMap.get(fid);
                                // Frame ids with no region in this file's images are dropped
                                // without notice.
                                if (ro == null) continue;

                                // ---- flags / tf ----
                                String tf = frameEl.getAttribute("tf", "0,0,0,0,0");
                                String[] tfp = tf.split(",");
                                // Only the second comma field of tf is read, as a horizontal flip
                                // flag; the whole tf string is kept as the layer's label.
                                boolean flip = tfp.length > 1 && "1".equals(tfp[1]);
                                int flagMode = frameEl.getIntAttribute("mo", 0);

                                // Each use gets its own TextureRegion, so flipping it leaves the
                                // shared region in frameMap untouched for other references.
                                TextureRegion r = new TextureRegion(ro.region);
                                int x = ro.offsetX;
                                int y = ro.offsetY;

                                if (flip) {
                                    r.flip(true, false);
                                    // Mirrors the left offset inside the tile: with tileWidth 32,
                                    // a 20-pixel-wide region at x 4 moves to 32 - 20 - 4 = 8.
                                    x = tileWidth - r.getRegionWidth() - x;
                                }

                                TileEntry entry = new TileEntry(r, x, y, order, tf, flagMode);

                                // Entries from several ap elements with the same action and pn
                                // land in one list, so they become layers of the same frame.
                                grouped
                                    .computeIfAbsent(action,  a -> new HashMap<>())
                                    .computeIfAbsent(frameIdx, fr -> new ArrayList<>())
                                    .add(entry);
                            }
                        }

                        // ------------- montar animações por ação -----------------
                        Map<Integer, OutfitAnimations.Animation2> animMap = new HashMap<>();

                        for (Map.Entry<Integer, Map<Integer, List<TileEntry>>> aEntry : grouped.entrySet()) {

                            int action = aEntry.getKey();
                            Map<Integer, List<TileEntry>> frames = aEntry.getValue();

                            // número de frames máximo
                            int frameCount = Collections.max(frames.keySet());

                            // -------- arrays para camadas ----------
                            TextureRegion[][] regLayers = new TextureRegion[frameCount][];
                            Vector2       [][] offLayers = new Vector2      [frameCount][];
                            String        [][] labLayers = new String       [frameCount][];
                            int           [][] orderLayers = new int        [frameCount][];
                            float         []   durations = new float        [frameCount];
                            int           [][] modeLayers = new int         [frameCount][]; 

                            // montar camadas
                            for (int fi = 1; fi <= frameCount; fi++) {

                                // The frame count is the highest frame number, so gaps become
                                // frames: numbers 1, 2 and 4 give four frames, with frame 3 empty.
                                List<TileEntry> lst = frames.get(fi);
                                // An empty frame gets zero duration, so frameIndexAt walks past it
                                // and it is not shown at non-negative times; its modeLayers row
                                // stays null.
                                if (lst == null || lst.isEmpty()) {
                                    regLayers[fi-1] = new TextureRegion[0];
                                    offLayers[fi-1] = new Vector2[0];
                                    labLayers[fi-1] = new String[0];
                                    orderLayers[fi-1] = new int[0];
                                    durations[fi-1] = 0f;
                                    continue;
                                }

                                // List.sort is stable, so layers with equal order keep document
                                // order; lower order comes first in the layer arrays.
                                lst.sort(Comparator.comparingInt(a -> a.zOrder));

                                int size = lst.size();
                                TextureRegion[] regs = new TextureRegion[size];
                                Vector2[]       offs = new Vector2[size];
                                String[]        labs = new String[size];
                                int[]           orders = new int[size];
                                int[]           mds  = new int[size];

                                for (int k=0; k<size; k++) {
                                    TileEntry te = lst.get(k);
                                    regs[k] = te.region;
                                    offs[k] = new Vector2(te.x, te.y);
                                    labs[k] = te.flags;
                                    orders[k] = te.zOrder;
                                    mds[k] = te.mode;
                                }

                                regLayers[fi-1] = regs;
                                offLayers[fi-1] = offs;
                                labLayers[fi-1] = labs;
                                orderLayers[fi-1] = orders;
                                modeLayers[fi-1] = mds;

                                // Each filled frame lasts 0.1, so an action with four filled
                                // frames and no gaps loops every 0.4 time units.
                                durations[fi-1] = 0.1f; // padrão
                            }

                            // construir Animation2 final
                            OutfitAnimations.Animation2 animation =
                                new OutfitAnimations.Animation2(
                                    regLayers,
                                    offLayers,
                                    labLayers,
                                    orderLayers,
                                    modeLayers,
                                    durations,
                                    true,
                                    false,
                                    0,
                                    null
                                );

                            // The call above passes orderLayers in the modes position and
                            // modeLayers in the ids position. As a result, getModes returns the
                            // layer orders and getIds the mo values. Each action loops forward
                            // with priority 0 and no tint.
                            animMap.put(action, animation);
                        }

                        // Puts packId above the low eight bits: pack 3 with si 5 gives 3 * 256 + 5
                        // = 773. Keys stay distinct only while si is between 0 and 255.
                        int key = (packId << 8) | si;
                        outfits.put(key, new OutfitAnimations(key, animMap));
                    }
                } catch (Exception ex) {
                    // Any exception from this file ends its processing, including a texture that
                    // loadFrames cannot find. Outfits already stored from earlier x elements of
                    // the file remain, and the loop continues with the next file.
                    Gdx.app.error("OutfitLoader", "Falha ao parsear XML: " + ex.getMessage(), ex);
                }
            }
        }
    }

    /* ===== Estruturas auxiliares ============================================================== */

    static class TileEntry {
        /**
         * One layer before packing: a region that may be a flipped copy, its pixel offset in the
         * tile, its order, the raw tf string and the mo value.
         */
        final TextureRegion region;
        final int x, y;
        final int zOrder;
        final String flags;
        final int mode;

        TileEntry(TextureRegion r, int x, int y, int z, String flags, int mode) {
            this.region = r;
            this.x = x;
            this.y = y;
            this.zOrder = z;
            this.flags = flags;
            this.mode = mode;
        }
    }

    /**
     * A region cut from a texture plus the default offset read from its o attribute.
     */
    static class RegionOffset {
        final TextureRegion region;
        final int offsetX, offsetY;

        RegionOffset(TextureRegion r, int ox, int oy) {
            this.region = r;
            this.offsetX = ox;
            this.offsetY = oy;
        }
    }

    /* ===== Carregamento de frames individuais ================================================ */

    private Map<Integer, RegionOffset> loadFrames(XmlReader.Element root, int packId) {
        // Makes two passes over the texture elements in the same order. The first resolves and
        // queues each file. After finishLoading blocks until the queue is done, the second pass
        // reads the textures back by position in resolvedTextures. A later t with an already used
        // id replaces the earlier entry.
        Map<Integer, RegionOffset> map = new HashMap<>();
        XmlReader.Element images = root.getChildByName("images");
        // Without images the map is empty, so every f reference in this file is dropped.
        if (images == null) return map;

        // Carregar texturas
        List<String> resolvedTextures = new ArrayList<>();
        for (XmlReader.Element tex : images.getChildrenByName("texture")) {
            String fileName = tex.getAttribute("file");
            
            // Resolve o arquivo da textura a partir do diretório e do pack
            FileHandle resolvedHandle = AssetLocator.resolveAsset(outfitDir, fileName, packId);
            if (resolvedHandle == null) {
                // Thrown before anything is read back; load catches it and skips the whole file.
                throw new GdxRuntimeException("Texture não encontrada: " + fileName + " (pack " + packId + ")");
            }
            
            String finalPath = resolvedHandle.file().getAbsolutePath();
            if (!assets.isLoaded(finalPath, Texture.class)) {
                assets.load(finalPath, Texture.class);
            }
            resolvedTextures.add(finalPath);            
        }
        assets.finishLoading();
        int texIdx = 0;
        for (XmlReader.Element tex : images.getChildrenByName("texture")) {
            Texture texture = assets.get(resolvedTextures.get(texIdx++), Texture.class);
            for (XmlReader.Element t : tex.getChildrenByName("t")) {
                int id = t.getIntAttribute("id");
                // s holds "width,height" and p holds "x,y" in texels; o defaults to "0,0".
                String[] sizes = t.getAttribute("s").split(",");
                String[] pos   = t.getAttribute("p").split(",");
                int w = Integer.parseInt(sizes[0]), h = Integer.parseInt(sizes[1]);
                int px = Integer.parseInt(pos[0]), py = Integer.parseInt(pos[1]);
                TextureRegion region = cropRegion(texture, px, py, w, h, 0.1f);
                String[] off = t.getAttribute("o","0,0").split(",");
                int ox = Integer.parseInt(off[0]), oy = Integer.parseInt(off[1]);
                map.put(id, new RegionOffset(region, ox, oy));
            }
        }
        return map;
    }

    /**
     * Builds the region, then moves its texture coordinates eps texels inward on every side. On a
     * 256-wide texture, x 16 and w 32 give u = 16.1/256 and u2 = 47.9/256 instead of 16/256 and
     * 48/256.
     */
    private static TextureRegion cropRegion(Texture t, int x, int y, int w, int h, float eps) {
        TextureRegion r = new TextureRegion(t, x, y, w, h);
        float iw = 1f / t.getWidth(), ih = 1f / t.getHeight();
        r.setRegion((x + eps) * iw, (y + eps) * ih, (x + w - eps) * iw, (y + h - eps) * ih);
        return r;
    }

    public OutfitAnimations getOutfit(int key) {
        // Null for an unknown key or before load has run.
        return outfits.get(key);
    }
}

/*
 * Builds static and animated tile entries from numbered XML files in pack folders and stores them
 * under a key combining pack id and tile index. For each file, buildPieces resolves and loads
 * every texture listed under <images> and cuts inset regions keyed by <t> id, and load then turns
 * each <x> node under <statics> into a TileFrames with its flags, light and frames. Folders and
 * files are taken in the order the directory listing returns, so when two files produce the same
 * key, the one read last is kept.
 */
package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class TileLoader {
    /**
     * buildPieces blocks on finishLoading of this manager, which also loads anything else already
     * queued on it.
     */
    private final AssetManager assets;
    private final String basePath;
    private final Map<Integer, TileFrames> tiles = new HashMap<>();

    private static final Pattern digitPattern = Pattern.compile("\\d+");

    public TileLoader(AssetManager assets, String absoluteBasePath) {
        this.assets = assets;
        this.basePath = absoluteBasePath;
    }

    public void load() {
        FileHandle dir = Gdx.files.absolute(basePath);
        XmlReader parser = new XmlReader();

        // The listing isn't sorted, so pack order follows whatever list returns.
        for (FileHandle packFolder : dir.list()) {
            if (!packFolder.isDirectory() || !packFolder.name().startsWith("pack")) continue;

            FileHandle[] xmls = packFolder.list("xml");
            for (FileHandle xmlFile : xmls) {
                String name = xmlFile.nameWithoutExtension();
                if (!digitPattern.matcher(name).matches()) continue;

                try {
                    String content = xmlFile.readString("UTF-8");
                    // Drops a leading byte order mark, which UTF-8 decoding leaves in the string
                    // as U+FEFF.
                    if (!content.isEmpty() && content.charAt(0) == '\uFEFF') content = content.substring(1);
                    XmlReader.Element root = parser.parse(content);

                    // allow empty <statics/>
                    XmlReader.Element staticsParent = root.getChildByName("statics");
                    // A missing or empty <statics> skips the file before any texture is loaded.
                    if (staticsParent == null || staticsParent.getChildCount() == 0) continue;

                    // packid has no default here; without it getIntAttribute throws and the catch
                    // skips the file.
                    int packId = staticsParent.getIntAttribute("packid");
                    Map<Integer, TilePiece> idMap = buildPieces(root, packId);

                    for (XmlReader.Element node : staticsParent.getChildrenByName("x")) {
                        int tileIndex = node.getIntAttribute("si");

                        // Each flag is true only for the value 1, false when absent; mc falls back
                        // to -1.
                        boolean up = node.getIntAttribute("up", 0) == 1;
                        boolean sh = node.getIntAttribute("sh", 0) == 1;
                        boolean fo = node.getIntAttribute("fo", 0) == 1;
                        boolean dl = node.getIntAttribute("dl", 0) == 1;
                        int mc = node.getIntAttribute("mc", -1);

                        // light (opcional)
                        XmlReader.Element lightEl = node.getChildByName("light");
                        int lightLevel = 0;
                        Color lightColor = null;
                        if (lightEl != null) {
                            lightLevel = lightEl.getIntAttribute("s", 0);
                            // c must hold four comma-separated 0–255 integers in r,g,b,a order;
                            // fewer parts throw and end the file.
                            String[] c = lightEl.getAttribute("c").split(",");
                            float r = Integer.parseInt(c[0]) / 255f;
                            float g = Integer.parseInt(c[1]) / 255f;
                            float b = Integer.parseInt(c[2]) / 255f;
                            float a = Integer.parseInt(c[3]) / 255f;
                            lightColor = new Color(r, g, b, a);
                        }

                        // Only the first <a> child is read; a node without one throws and ends the
                        // rest of this file.
                        Array<XmlReader.Element> animFrames = node.getChildByName("a").getChildrenByName("f");
                        boolean animated = animFrames.size > 1;

                        Array<TextureRegion> regions = new Array<>();
                        Array<Vector2> offsets = new Array<>();
                        float[] frameTimes;

                        if (animated) {
                            Array<Float> times = new Array<>();
                            for (XmlReader.Element f : animFrames) {
                                // Every referenced id must exist in idMap; a missing one throws
                                // here and the catch drops the rest of the file.
                                TilePiece piece = idMap.get(f.getIntAttribute("id"));
                                regions.add(piece.region);
                                offsets.add(new Vector2(piece.offsetX, piece.offsetY));
                                // Milliseconds, 150 when absent; only the first number of a range
                                // such as "100-200" is used.
                                String p = f.getAttribute("p", "150");
                                if (p.contains(",")) p = p.split(",")[0];
                                else if (p.contains("-")) p = p.split("-")[0];
                                times.add(Integer.parseInt(p) / 1000f);
                            }
                            frameTimes = new float[times.size];
                            for (int i = 0; i < times.size; i++) frameTimes[i] = times.get(i);
                        } else {
                            // A single frame gets duration 0; a node with no <f> at all is still
                            // stored with an empty region array.
                            XmlReader.Element f = animFrames.size > 0 ? animFrames.get(0) : null;
                            if (f != null) {
                                TilePiece piece = idMap.get(f.getIntAttribute("id"));
                                regions.add(piece.region);
                                offsets.add(new Vector2(piece.offsetX, piece.offsetY));
                            }
                            frameTimes = new float[]{0f};
                        }

                        TextureRegion[] regArr = regions.toArray(TextureRegion.class);
                        int[] xArr = new int[offsets.size], yArr = new int[offsets.size];
                        for (int i = 0; i < offsets.size; i++) {
                            xArr[i] = (int) offsets.get(i).x;
                            yArr[i] = (int) offsets.get(i).y;
                        }

                        // Pack id sits above the low 8 bits holding the tile index: pack 2, tile 5
                        // gives 517. Keys stay distinct only while tileIndex is 0–255.
                        int uid = (packId << 8) | tileIndex; // única p/ pack+tile
                        // A repeated key overwrites the earlier tile.
                        tiles.put(uid, new TileFrames(uid, regArr, frameTimes, xArr, yArr, up, mc, sh, fo, dl, lightLevel, lightColor));
                    }
                } catch (Exception e) {
                    Gdx.app.error("TileLoader", "   • Falha ao parsear " + xmlFile.path(), e);
                }
            }
        }
    }

    /**
     * Queues every listed texture, blocks on finishLoading, then cuts regions in a second pass;
     * texPaths lines up with the <texture> elements by position.
     */
    private Map<Integer, TilePiece> buildPieces(XmlReader.Element root, int packId) {
        Map<Integer, TilePiece> map = new HashMap<>();
        XmlReader.Element images = root.getChildByName("images");
        if (images == null) return map;

        ArrayList<String> texPaths = new ArrayList<>();
        ArrayList<FileHandle> resolved = new ArrayList<>();

        // usa getChildrenByName() em <images>
        for (XmlReader.Element texEl : images.getChildrenByName("texture")) {
            String fileAttr = texEl.getAttribute("file");
            // A null result makes this method throw, and load then skips the whole file.
            FileHandle pngFile = AssetLocator.resolveAsset(basePath, fileAttr, packId);
            if (pngFile == null) {
                throw new GdxRuntimeException("Texture não encontrada: file=\"" + fileAttr + "\" pack=" + packId + " base=" + basePath);
            }
            String atlasPath = pngFile.file().getAbsolutePath();
            if (!assets.isLoaded(atlasPath, com.badlogic.gdx.graphics.Texture.class)) {
                assets.load(atlasPath, com.badlogic.gdx.graphics.Texture.class);
            }
            texPaths.add(atlasPath);
            resolved.add(pngFile);
        }
        assets.finishLoading();

        int idx = 0;
        for (XmlReader.Element texEl : images.getChildrenByName("texture")) {
            String path = texPaths.get(idx++);
            com.badlogic.gdx.graphics.Texture tex = assets.get(path, com.badlogic.gdx.graphics.Texture.class);

            for (XmlReader.Element t : texEl.getChildrenByName("t")) {
                int id = t.getIntAttribute("id");

                // tamanho
                String[] sz = t.getAttribute("s").split(",");
                int w = Integer.parseInt(sz[0]), h = Integer.parseInt(sz[1]);

                // posição no atlas
                String[] pos = t.getAttribute("p").split(",");
                int px = Integer.parseInt(pos[0]), py = Integer.parseInt(pos[1]);

                // Coordinates are used unscaled, with a 0.1-texel inset on every edge.
                TextureRegion region = createRegion(tex, px, py, w, h, 0.1f);

                // offset opcional
                String[] off = t.getAttribute("o", "0,0").split(",");
                int offX = Integer.parseInt(off[0]), offY = Integer.parseInt(off[1]);

                // Offsets are stored unscaled; a repeated id keeps the last piece.
                map.put(id, new TilePiece(region, offX, offY));
            }
        }
        return map;
    }

    /**
     * Moves each UV edge inward by inset texels: in a 256-wide texture, x 32 and w 16 give u from
     * 32.1/256 ≈ 0.1254 to 47.9/256 ≈ 0.1871, and the region's pixel width rounds back to 16.
     */
    private static TextureRegion createRegion(com.badlogic.gdx.graphics.Texture tex, int x, int y, int w, int h, float inset) {
        TextureRegion region = new TextureRegion(tex, x, y, w, h);
        float u  = 1f / tex.getWidth();
        float v  = 1f / tex.getHeight();
        region.setRegion(
            (x + inset) * u,
            (y + inset) * v,
            (x + w - inset) * u,
            (y + h - inset) * v
        );
        return region;
    }

    /**
     * Expects the combined pack and tile key from load, not the raw si; returns null when absent.
     */
    public TileFrames getTile(int uid){ return tiles.get(uid); }

    /**
     * An atlas region with its unscaled offset from the "o" attribute.
     */
    static class TilePiece {
        final TextureRegion region;
        final int offsetX, offsetY;
        TilePiece(TextureRegion region, int offsetX, int offsetY) {
            this.region = region;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }
}

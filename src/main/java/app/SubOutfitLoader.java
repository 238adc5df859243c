/*
 * Builds animated sub-outfit entries from numbered XML files inside pack folders under a base
 * directory, keyed by each entry's "si" id. load walks the packs in ascending pack number and each
 * pack's XML files in ascending numeric order. For each file, buildPieces first resolves and loads
 * every referenced texture and cuts numbered regions, and the frames of each entry are then
 * assembled from those regions. A texture found at another scale variant rescales its regions and
 * offsets. When packs define the same id, the higher pack wins.
 */
package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pipeline: packX/*.xml → images (id→regionPixels) → loop de frames (region+id) → AnimatedFrames.
 */
public class SubOutfitLoader {
    /**
     * Textures queued here stay in this manager, and buildPieces blocks on finishLoading, so
     * anything else already queued on it also loads at that point.
     */
    private final AssetManager assets;
    /**
     * Stored with forward slashes so the paths built in findTextureFile and buildPieces use one
     * separator style.
     */
    private final String basePath;
    /**
     * Keyed by the "si" attribute. sourcePacks records which pack supplied each entry.
     */
    private final Map<Integer, AnimatedFrames> subOutfits = new HashMap<>();
    /**
     * Pack number of the entry currently stored for each id; load compares against it so an entry
     * from a lower pack never replaces one from a higher pack.
     */
    private final Map<Integer, Integer> sourcePacks = new HashMap<>();

    /**
     * One cut atlas region with its draw offset, both already multiplied by the scale ratio of the
     * texture file actually found.
     */
    static class OutfitPiece {
        final TextureRegion region;
        final int offsetX;
        final int offsetY;

        OutfitPiece(TextureRegion region, int offsetX, int offsetY) {
            this.region = region;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }

    public SubOutfitLoader(AssetManager assets, String absoluteBasePath) {
        this.assets = assets;
        this.basePath = absoluteBasePath.replace('\\', '/');
    }

    public void load() {
        FileHandle dir = Gdx.files.absolute(basePath);
        List<FileHandle> packs = new ArrayList<>();
        for (FileHandle f : dir.list()) if (f.isDirectory() && f.name().startsWith("pack")) packs.add(f);
        // Ascending order matters: together with the >= check below, the highest pack is processed
        // last for an id and takes precedence. Folders whose number can't be parsed sort as 0 and
        // come first.
        packs.sort(Comparator.comparingInt(SubOutfitLoader::parsePackNumber));

        XmlReader parser = new XmlReader();
        for (FileHandle packFolder : packs) {
            int currentPack = parsePackNumber(packFolder);
            FileHandle[] xmlFiles = packFolder.list("xml");
            // Numeric names sort by value, so "9.xml" precedes "10.xml"; non-numeric names get
            // Integer.MAX_VALUE, sort last and are skipped below anyway.
            Arrays.sort(xmlFiles, (a, b) -> {
                String na = a.nameWithoutExtension(), nb = b.nameWithoutExtension();
                int ia = digitPattern.matcher(na).matches() ? Integer.parseInt(na) : Integer.MAX_VALUE;
                int ib = digitPattern.matcher(nb).matches() ? Integer.parseInt(nb) : Integer.MAX_VALUE;
                return Integer.compare(ia, ib);
            });

            for (FileHandle xml : xmlFiles) {
                String name = xml.nameWithoutExtension();
                if (!digitPattern.matcher(name).matches()) continue;
                try {
                    String content = xml.readString("UTF-8");
                    // Drops a leading byte order mark, which UTF-8 decoding leaves in the string
                    // as U+FEFF.
                    if (!content.isEmpty() && content.charAt(0) == '\uFEFF') content = content.substring(1);
                    XmlReader.Element root = parser.parse(content);

                    XmlReader.Element subOutfitsEl = root.getChildByName("suboutfits");
                    // A file without <suboutfits> contributes nothing, and its textures are never
                    // loaded because buildPieces runs after this check.
                    if (subOutfitsEl == null) continue;
                    // packid names the fallback pack for textures not found in the folder being
                    // scanned; it defaults to that folder's own number.
                    int packFromXml = subOutfitsEl.getIntAttribute("packid", currentPack);
                    // If a texture can't be found, buildPieces throws and the catch below skips
                    // the whole file.
                    Map<Integer, OutfitPiece> idMap = buildPieces(root, currentPack, packFromXml);

                    for (XmlReader.Element node : subOutfitsEl.getChildrenByName("x")) {
                        // si is required; a node without it throws and ends this file, while nodes
                        // before it stay stored.
                        int outfitId = node.getIntAttribute("si");
                        XmlReader.Element lightEl = node.getChildByName("light");
                        int lightLevel = 0; 
                        Color lightColor = null;
                        if (lightEl != null) {
                            lightLevel = lightEl.getIntAttribute("s", 0);
                            // c must hold four comma-separated 0–255 integers in r,g,b,a order,
                            // e.g. "255,0,0,255" gives opaque red; a missing c or fewer than four
                            // parts throws and ends the file.
                            String[] c = lightEl.getAttribute("c").split(",");
                            lightColor = new Color(
                                Integer.parseInt(c[0]) / 255f, Integer.parseInt(c[1]) / 255f,
                                Integer.parseInt(c[2]) / 255f, Integer.parseInt(c[3]) / 255f);
                        }
                        Array<TextureRegion> regions = new Array<>();
                        Array<Vector2> offsets = new Array<>();
                        Array<Float> frameTimes = new Array<>();

                        // Frames of every <a> child are appended into one sequence, in document
                        // order.
                        for (XmlReader.Element anim : node.getChildrenByName("a")) {
                            for (XmlReader.Element f : anim.getChildrenByName("f")) {
                                OutfitPiece piece = idMap.get(f.getIntAttribute("id"));
                                // Frames naming an id absent from <images> are dropped, which
                                // keeps regions, offsets and frameTimes the same length.
                                if (piece == null) continue;
                                regions.add(piece.region);
                                offsets.add(new Vector2(piece.offsetX, piece.offsetY));
                                // p is a duration in milliseconds, 150 when absent; for a range
                                // such as "100,200" or "100-200" only the first number counts,
                                // giving 0.1 s.
                                String p = f.getAttribute("p", "150");
                                if (p.contains(","))      p = p.split(",")[0];
                                else if (p.contains("-")) p = p.split("-")[0];
                                frameTimes.add(Integer.parseInt(p) / 1000f);
                            }
                        }
                        // A node with no usable frames is skipped and leaves any earlier entry for
                        // the same id in place.
                        if (regions.size == 0) continue;

                        TextureRegion[] regsArr = regions.toArray(TextureRegion.class);
                        float[] timesArr = new float[frameTimes.size];
                        for (int i = 0; i < frameTimes.size; i++) timesArr[i] = frameTimes.get(i);
                        int[] xArr = new int[offsets.size], yArr = new int[offsets.size];
                        for (int i = 0; i < offsets.size; i++) {
                            xArr[i] = (int) offsets.get(i).x;
                            yArr[i] = (int) offsets.get(i).y;
                        }
                        Integer prevPack = sourcePacks.get(outfitId);
                        // >= lets a later file of the same pack replace an earlier one, while a
                        // lower pack never replaces a higher one.
                        if (prevPack == null || currentPack >= prevPack) {
                            // AnimatedFrames(id, regions, times, xs, ys, lightLevel, lightColor)
                            subOutfits.put(outfitId, new AnimatedFrames(outfitId, regsArr, timesArr, xArr, yArr, lightLevel, lightColor));
                            sourcePacks.put(outfitId, currentPack);
                        }
                    }
                } catch (Exception e) {
                    // Any failure, such as a missing texture or a malformed number, is logged and
                    // loading moves on to the next file.
                    Gdx.app.error("SubOutfitLoader", "Erro ao parsear " + xml.path(), e);
                }
            }
        }
    }

    /**
     * Returns the pieces of one XML file keyed by <t> id; packDefault is the packid fallback used
     * when a texture isn't found in currentPack.
     */
    private Map<Integer, OutfitPiece> buildPieces(XmlReader.Element root, int currentPack, int packDefault) {
        Map<Integer, OutfitPiece> map = new HashMap<>();
        XmlReader.Element images = root.getChildByName("images");
        if (images == null) return map;

        // Holds each resolved absolute path with its scale ratio so the second pass can read them
        // back by position.
        class TextureRef {
            String path;
            float ratio;
        }

        ArrayList<TextureRef> refs = new ArrayList<>();
        for (XmlReader.Element texEl : images.getChildrenByName("texture")) {
            String fileAttr = texEl.getAttribute("file").replace('\\', '/');
            int base = scaleFromName(fileAttr);

            // resolve pack/relative
            String relPath = fileAttr;
            int packToUse = currentPack;
            Matcher pm = packPathPattern.matcher(fileAttr);
            // An explicit pack prefix overrides the current pack: "../pack3/img/a.png" gives pack
            // 3 and relative path "img/a.png".
            if (pm.matches()) {
                packToUse = Integer.parseInt(pm.group(1));
                relPath = pm.group(2);
            }

            FileHandle found = findTextureFile(packToUse, relPath);
            // The packid fallback is tried only for paths without an explicit pack prefix.
            if (found == null && !pm.matches() && packDefault != packToUse)
                found = findTextureFile(packDefault, relPath);
            if (found == null)
                throw new GdxRuntimeException("Texture não encontrada: tentou pack " + packToUse
                    + ((packDefault != packToUse) ? (" e pack " + packDefault) : "")
                    + " para \"" + relPath + "\" base=" + basePath);

            String atlasPath = found.file().getAbsolutePath().replace('\\', '/');
            // Found scale over declared scale: declared "a.2.png" but found "a.4.png" gives 4/2 =
            // 2, so every coordinate doubles.
            float ratio = ratio(base, scaleFromName(found.name()));
            // Queues only textures not yet loaded; Nearest filtering without mipmaps samples
            // single texels when scaled.
            if (!assets.isLoaded(atlasPath, Texture.class)) {
                TextureLoader.TextureParameter p = new TextureLoader.TextureParameter();
                p.minFilter = Texture.TextureFilter.Nearest;
                p.magFilter = Texture.TextureFilter.Nearest;
                p.genMipMaps = false;
                assets.load(atlasPath, Texture.class, p);
            }
            TextureRef ref = new TextureRef(); ref.path = atlasPath; ref.ratio = ratio;
            refs.add(ref);
        }
        // Blocks until every queued asset is loaded, since the second loop needs the Texture
        // objects.
        assets.finishLoading();

        int idx = 0;
        // Walks the same <texture> children in the same order as the first loop, so idx lines each
        // element up with its TextureRef.
        for (XmlReader.Element texEl : images.getChildrenByName("texture")) {
            TextureRef ref = refs.get(idx++);
            Texture tex = assets.get(ref.path, Texture.class);
            // Also applied to textures that were already loaded before this call and so skipped
            // the parameters above.
            tex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            tex.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);

            float r = ref.ratio;
            for (XmlReader.Element t : texEl.getChildrenByName("t")) {
                int id = t.getIntAttribute("id");
                String[] s = t.getAttribute("s").split(",");
                String[] p = t.getAttribute("p").split(",");
                int w  = Integer.parseInt(s[0]), h  = Integer.parseInt(s[1]);
                int px = Integer.parseInt(p[0]), py = Integer.parseInt(p[1]);

                // With ratio 2, p "10,20" and s "32,32" give a 64×64 region at (20,40); with ratio
                // 0.5, p "5,0" rounds to x 3.
                int sx = Math.round(px * r), sy = Math.round(py * r);
                int sw = Math.round(w  * r), sh = Math.round(h  * r);
                TextureRegion region = new TextureRegion(tex, sx, sy, sw, sh); // sem inset

                String[] o = t.getAttribute("o", "0,0").split(",");
                int ox = Integer.parseInt(o[0]), oy = Integer.parseInt(o[1]);
                int scaledOx = Math.round(ox * r), scaledOy = Math.round(oy * r);

                // A repeated id, within or across textures, keeps the last one.
                map.put(id, new OutfitPiece(region, scaledOx, scaledOy));
            }
        }
        return map;
    }

    // ---------- util ----------
    private FileHandle findTextureFile(int pack, String relPathFromXml) {
        // Tries the exact path under basePath/packN/ first, then other scale variants of the same
        // name.
        String root = basePath + "/pack" + pack + "/";
        String rel = relPathFromXml.replace('\\', '/');

        FileHandle f = Gdx.files.absolute(root + rel);
        if (f.exists()) return f;

        int base = scaleFromName(rel);
        // Higher scales come first and the declared one is skipped: "a.2.png" tries "a.4.png" then
        // "a.1.png"; a name without a scale token counts as 1, so "a.png" tries "a.4.png" then
        // "a.2.png".
        int[] order = {4, 2, 1};
        String ext = ".png";
        int lastDot = rel.lastIndexOf('.');
        // Strips ".N.png" for a scale N of 1, 2 or 4: "a.2.png" becomes "a", so the candidates are
        // "a.4.png" and "a.1.png". Otherwise only the extension goes: "a.png" and "a.b.png" become
        // "a" and "a.b". Candidates always use ".png".
        int secondLast = rel.lastIndexOf('.', lastDot - 1);
        String baseName;
        if (lastDot > 0 && secondLast >= 0 && rel.substring(secondLast + 1, lastDot).matches("[124]")) baseName = rel.substring(0, secondLast);
        else {
            int onlyDot = rel.lastIndexOf('.');
            baseName = onlyDot > 0 ? rel.substring(0, onlyDot) : rel;
        }
        for (int s : order) {
            if (s == base) continue;
            FileHandle alt = Gdx.files.absolute(root + baseName + "." + s + ext);
            if (alt.exists()) return alt;
        }
        // null lets buildPieces try the packid pack or fail.
        return null;
    }

    /**
     * Returns null for an id that no loaded entry used.
     */
    public AnimatedFrames getSubOutfit(int id) { return subOutfits.get(id); }

    private static int parsePackNumber(FileHandle dir) {
        // Removes every "pack" and parses the rest: "pack12" gives 12, while "packs" fails and
        // gives 0.
        try { return Integer.parseInt(dir.name().replace("pack", "")); }
        catch (Exception ignored) { return 0; }
    }

    // .2.png → 2; .pic_1.4.png → 4; fallback: 1
    private static int scaleFromName(String name) {
        // Reads the token between the last two dots whatever the extension, so "img/pic_1.4.png"
        // gives 4; only 1, 2 and 4 are recognised.
        int lastDot = name.lastIndexOf('.');
        if (lastDot > 1) {
            int prevDot = name.lastIndexOf('.', lastDot - 1);
            if (prevDot >= 0) {
                String token = name.substring(prevDot + 1, lastDot);
                if ("1".equals(token) || "2".equals(token) || "4".equals(token))
                    return Integer.parseInt(token);
            }
        }
        if (name.endsWith(".1.png")) return 1;
        if (name.endsWith(".2.png")) return 2;
        if (name.endsWith(".4.png")) return 4;
        return 1;
    }
    private static float ratio(int from, int to) {
        // Non-positive scales count as 1, so the division never uses zero.
        int f = (from <= 0) ? 1 : from;
        int t = (to   <= 0) ? 1 : to;
        return t / (float) f;
    }

    private static final Pattern digitPattern   = Pattern.compile("\\d+");
    /**
     * Optional "./" or "../", then "packN/" with N as group 1 and the remaining path as group 2.
     */
    private static final Pattern packPathPattern = Pattern.compile("^(?:\\.?\\./)?pack(\\d+)/(.+)$");
}

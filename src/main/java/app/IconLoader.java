/*
 * Walks pack directories under a base folder, parses each numerically named XML file, loads the
 * textures it lists through the asset manager and builds one animation per icon entry, keyed by
 * pack id and entry index. loadAll drives the walk and assembles the frames; loadTextures queues
 * every texture, blocks until all are loaded, then slices regions by id; resolveFile locates each
 * texture on disk. Results live in the icons map and are read through getIcon.
 */
package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class IconLoader {
    private final AssetManager assetManager;
    private final String baseDir;
    /**
     * Keyed by (packId << 8) | si and filled only by loadAll; a later entry with the same key
     * replaces an earlier one.
     */
    private final Map<Integer, TintedAnimation> icons = new HashMap<>();

    private static final Pattern digitsPattern =
        Pattern.compile("\\d+");

    public IconLoader(AssetManager assetManager, String baseDir) {
        this.assetManager = assetManager;
        this.baseDir = baseDir;
    }

    public void loadAll() {
        FileHandle root = Gdx.files.absolute(baseDir);
        XmlReader reader = new XmlReader();

        // Only directories whose names start with "pack" are scanned, and inside them only .xml
        // files whose base name is all digits, such as 12.xml; anything else is skipped.
        for (FileHandle packDir : root.list()) {
            if (!packDir.isDirectory()) continue;
            String packName = packDir.name();
            if (!packName.startsWith("pack")) continue;

            for (FileHandle xmlFile : packDir.list("xml")) {
                String fileName = xmlFile.nameWithoutExtension();
                if (!digitsPattern.matcher(fileName).matches()) continue;

                try {
                    String xmlContent = xmlFile.readString("UTF-8");

                    // Remove BOM se existir
                    if (!xmlContent.isEmpty() && xmlContent.charAt(0) == 0xFEFF) {
                        xmlContent = xmlContent.substring(1);
                    }

                    XmlReader.Element doc = reader.parse(xmlContent);
                    XmlReader.Element iconsEl = doc.getChildByName("icons");
                    if (iconsEl == null) continue;

                    int packId = iconsEl.getIntAttribute("packid");
                    // Throws when a texture cannot be found, which sends control to the catch
                    // below and skips every remaining icon of this file.
                    Map<Integer, PlacedRegion> texRegions = loadTextures(doc, packId);

                    for (XmlReader.Element x : iconsEl.getChildrenByName("x")) {
                        int si = x.getIntAttribute("si");
                        Array<XmlReader.Element> frames =
                            x.getChildByName("a").getChildrenByName("f");

                        int lightId = 0;
                        Color lightColor = null;
                        XmlReader.Element lightEl = x.getChildByName("light");
                        if (lightEl != null) {
                            lightId = lightEl.getIntAttribute("s", 0);
                            // The c attribute holds four 0..255 integers in r,g,b,a order, so
                            // "255,128,0,255" becomes about (1.0, 0.502, 0.0, 1.0); lightId
                            // defaults to 0 when s is absent, and without a light element the
                            // colour stays null.
                            String[] c = lightEl.getAttribute("c").split(",");
                            float r = Integer.parseInt(c[0])/255f;
                            float g = Integer.parseInt(c[1])/255f;
                            float b = Integer.parseInt(c[2])/255f;
                            float a = Integer.parseInt(c[3])/255f;
                            lightColor = new Color(r,g,b,a);
                        }

                        Array<TextureRegion> animFrames = new Array<>();
                        Array<Vector2> animOffsets      = new Array<>();
                        Array<Float> animDurs           = new Array<>();
                        for (XmlReader.Element fr : frames) {
                            int id = fr.getIntAttribute("id");
                            PlacedRegion pr = texRegions.get(id);
                            animFrames.add(pr.region);
                            animOffsets.add(new Vector2(pr.offsetX, pr.offsetY));
                            // Only the first number of p is used, read as milliseconds: the
                            // default "150" gives 0.15 s, "200,300" gives 0.2 s and "80-120" gives
                            // 0.08 s.
                            String pAttr = fr.getAttribute("p", "150");
                            String first = pAttr.contains(",")
                                ? pAttr.split(",")[0]
                                : pAttr.contains("-")
                                    ? pAttr.split("-")[0]
                                    : pAttr;
                            animDurs.add(Integer.parseInt(first) / 1000f);
                        }

                        // Converts the gathered lists to the parallel arrays the animation
                        // constructor takes, one slot per f element in document order.
                        TextureRegion[] frArr = animFrames.toArray(TextureRegion.class);
                        float[] durArr = new float[animDurs.size];
                        for (int i = 0; i < animDurs.size; i++) durArr[i] = animDurs.get(i);
                        int[] offXArr = new int[animOffsets.size];
                        int[] offYArr = new int[animOffsets.size];
                        for (int i = 0; i < animOffsets.size; i++) {
                            Vector2 vv = animOffsets.get(i);
                            offXArr[i] = (int) vv.x;
                            offYArr[i] = (int) vv.y;
                        }

                        // Pack id goes above the low eight bits and the entry index within them:
                        // pack 3, si 17 gives 3*256+17 = 785. Keys stay distinct only while si is
                        // within 0..255.
                        int iconKey = (packId << 8) | si;
                        icons.put(iconKey,
                            new TintedAnimation(
                                iconKey,
                                frArr, durArr,
                                offXArr, offYArr,
                                lightId, lightColor
                            ));
                    }

                } catch (Exception ex) {
                    // A failure while reading one file is logged with its path and the walk goes
                    // on to the next file; icons already put from that file remain in the map.
                    Gdx.app.error("IconLoader", "Erro ao parsear " + xmlFile.path(), ex);
                }
            }
        }
    }

    /**
     * Two passes over the same texture elements: the first resolves and queues each file,
     * finishLoading then blocks until all are loaded, and the second pairs each element with its
     * path by position in loadedPaths. Returns an empty map when there is no images element.
     */
    private Map<Integer, PlacedRegion> loadTextures(XmlReader.Element doc, int packId) {
        Map<Integer, PlacedRegion> result = new HashMap<>();
        XmlReader.Element imagesEl = doc.getChildByName("images");
        if (imagesEl == null) return result;

        List<String> loadedPaths = new ArrayList<>();
        for (XmlReader.Element texEl : imagesEl.getChildrenByName("texture")) {
            String fileAttr = texEl.getAttribute("file");
            FileHandle fh = resolveFile(baseDir, fileAttr, packId);
            if (fh == null) {
                throw new GdxRuntimeException(
                    "Texture não encontrada: file=\"" + fileAttr + "\" pack=" + packId + " base=" + baseDir
                );
            }
            String absPath = fh.file().getAbsolutePath();
            if (!assetManager.isLoaded(absPath, Texture.class)) {
                assetManager.load(absPath, Texture.class);
            }
            loadedPaths.add(absPath);
        }

        assetManager.finishLoading();

        int texIndex = 0;
        for (XmlReader.Element texEl : imagesEl.getChildrenByName("texture")) {
            String path = loadedPaths.get(texIndex++);
            Texture tex = assetManager.get(path, Texture.class);

            for (XmlReader.Element t : texEl.getChildrenByName("t")) {
                int id = t.getIntAttribute("id");
                String[] sizeS = t.getAttribute("s").split(",");
                int w = Integer.parseInt(sizeS[0]), h = Integer.parseInt(sizeS[1]);
                String[] posS = t.getAttribute("p").split(",");
                int x = Integer.parseInt(posS[0]), y = Integer.parseInt(posS[1]);
                // Each t element gives size s as "w,h", position p as "x,y" and an optional offset
                // o that defaults to "0,0"; a repeated id overwrites the earlier region.
                TextureRegion region = cropRegion(tex, x, y, w, h, 0.1f);
                String[] offS = t.getAttribute("o", "0,0").split(",");
                int ox = Integer.parseInt(offS[0]), oy = Integer.parseInt(offS[1]);
                result.put(id, new PlacedRegion(region, ox, oy));
            }
        }
        return result;
    }

    /**
     * Builds the region from pixel coordinates, then pulls each UV edge inward by inset texels so
     * sampling stays inside the cell. Example: a 512-wide texture with x 32, width 16 and inset
     * 0.1 gives u = 32.1/512 and u2 = 47.9/512.
     */
    private static TextureRegion cropRegion(Texture tex, int x, int y, int width, int height, float inset) {
        TextureRegion region = new TextureRegion(tex, x, y, width, height);
        float invWidth = 1.0f / tex.getWidth();
        float invHeight = 1.0f / tex.getHeight();
        region.setRegion((x + inset) * invWidth, (y + inset) * invHeight,
            (x + width - inset) * invWidth, (y + height - inset) * invHeight);
        return region;
    }

    /**
     * Search order: if the attribute holds a path separator, base plus the attribute with
     * backslashes turned into slashes, then the same with the whole joined string converted; then
     * the file in this pack's folder; then, for a .4.png name, the .2.png and .1.png variants
     * there; finally pack1 to pack99 with the same variant fallbacks. Returns null when none
     * exists.
     */
    private static FileHandle resolveFile(String base, String fileAttr, int packId) {
        if (fileAttr.contains("/") || fileAttr.contains("\\")) {
            FileHandle f1 = Gdx.files.absolute(base + "/" + fileAttr.replace('\\', '/'));
            if (f1.exists()) return f1;
            FileHandle f2 = Gdx.files.absolute((base + "/" + fileAttr).replace('\\', '/'));
            if (f2.exists()) return f2;
        }

        FileHandle direct = Gdx.files.absolute(base + "/pack" + packId + "/" + fileAttr);
        if (direct.exists()) return direct;

        if (fileAttr.endsWith(".4.png")) {
            FileHandle h2 = Gdx.files.absolute(base + "/pack" + packId + "/" + fileAttr.replace(".4.png", ".2.png"));
            if (h2.exists()) return h2;
            FileHandle h1 = Gdx.files.absolute(base + "/pack" + packId + "/" + fileAttr.replace(".4.png", ".1.png"));
            if (h1.exists()) return h1;
        }

        for (int p = 1; p <= 99; p++) {
            FileHandle f = Gdx.files.absolute(base + "/pack" + p + "/" + fileAttr);
            if (f.exists()) return f;

            if (fileAttr.endsWith(".4.png")) {
                FileHandle h2 = Gdx.files.absolute(base + "/pack" + p + "/" + fileAttr.replace(".4.png", ".2.png"));
                if (h2.exists()) return h2;
                FileHandle h1 = Gdx.files.absolute(base + "/pack" + p + "/" + fileAttr.replace(".4.png", ".1.png"));
                if (h1.exists()) return h1;
            }
        }
        return null;
    }

    /**
     * Returns null for any key that loadAll did not fill.
     */
    public TintedAnimation getIcon(int id) {
        return icons.get(id);
    }

    static class PlacedRegion {
        final TextureRegion region;
        final int offsetX, offsetY;
        PlacedRegion(TextureRegion region, int offsetX, int offsetY) {
            this.region  = region;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }
}

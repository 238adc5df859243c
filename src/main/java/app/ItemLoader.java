/*
 * Walks pack directories under a base folder, parses each numerically named XML file with an items
 * element, loads the listed textures through the asset manager and builds one lit animation per
 * item entry, keyed by pack id and entry index. loadAll drives the walk and assembles the frames;
 * loadTextures queues every texture, blocks until all are loaded, sets nearest filtering and edge
 * clamping, then slices padded regions by id. Results live in the items map and are read through
 * getItem.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ItemLoader {
    private final AssetManager assetManager;
    private final String baseDir;
    /**
     * Keyed by (packId << 8) | si and filled only by loadAll; a later entry with the same key
     * replaces an earlier one.
     */
    private final Map<Integer, LitAnimation> items = new HashMap<>();

    // Regex pré-compilada
    private static final Pattern digitsPattern = Pattern.compile("\\d+");

    public ItemLoader(AssetManager assetManager, String baseDir) {
        this.assetManager = assetManager;
        this.baseDir = baseDir;
    }

    public void loadAll() {
        FileHandle root = Gdx.files.absolute(baseDir);
        XmlReader reader = new XmlReader();

        // Only subdirectories whose names start with "pack" are scanned, and within them only .xml
        // files whose base name is all digits, such as 7.xml.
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
                    XmlReader.Element itemsEl = doc.getChildByName("items");
                    // Files without an items element are skipped; packid then comes from that
                    // element, not from the directory name.
                    if (itemsEl == null) continue;

                    int packId = itemsEl.getIntAttribute("packid");
                    // Throws when a texture cannot be located, which sends control to the catch
                    // below and drops the rest of this file.
                    Map<Integer, PlacedRegion> texRegions = loadTextures(doc, packId);

                    Iterator<XmlReader.Element> xIt = itemsEl.getChildrenByName("x").iterator();
                    while (xIt.hasNext()) {
                        XmlReader.Element x = xIt.next();

                        int si = x.getIntAttribute("si");
                        Array<XmlReader.Element> frames =
                            x.getChildByName("a").getChildrenByName("f");

                        int lightId = 0;
                        Color lightColor = null;
                        XmlReader.Element lightEl = x.getChildByName("light");
                        if (lightEl != null) {
                            lightId = lightEl.getIntAttribute("s", 0);
                            // c lists four 0..255 integers as r,g,b,a, so "255,200,100,255"
                            // becomes about (1.0, 0.784, 0.392, 1.0); without a light element
                            // lightId stays 0 and the colour stays null.
                            String[] c = lightEl.getAttribute("c").split(",");
                            float r = Integer.parseInt(c[0])/255f;
                            float g = Integer.parseInt(c[1])/255f;
                            float b = Integer.parseInt(c[2])/255f;
                            float a = Integer.parseInt(c[3])/255f;
                            lightColor = new Color(r,g,b,a);
                        }

                        Array<TextureRegion> animFrames = new Array<>();
                        Array<Vector2>       animOffsets = new Array<>();
                        Array<Float>         animDurs    = new Array<>();

                        Iterator<XmlReader.Element> frIt = frames.iterator();
                        while (frIt.hasNext()) {
                            XmlReader.Element fr = frIt.next();
                            int id = fr.getIntAttribute("id");
                            PlacedRegion pr = texRegions.get(id);
                            animFrames.add(pr.region);
                            animOffsets.add(new Vector2(pr.offsetX, pr.offsetY));

                            // Only the first number counts, read as milliseconds: the default
                            // "150" gives 0.15 s, "200,300" gives 0.2 s and "80-120" gives 0.08 s.
                            String pAttr = fr.getAttribute("p", "150");
                            String first = pAttr.contains(",")
                                ? pAttr.split(",")[0]
                                : pAttr.contains("-")
                                    ? pAttr.split("-")[0]
                                    : pAttr;
                            animDurs.add(Integer.parseInt(first) / 1000f);
                        }

                        TextureRegion[] frArr = animFrames.toArray(TextureRegion.class);
                        float[] durArr = new float[animDurs.size];
                        for (int i = 0; i < animDurs.size; i++) durArr[i] = animDurs.get(i);

                        // Converter offsets para arrays de inteiros
                        int[] offXArr = new int[animOffsets.size];
                        int[] offYArr = new int[animOffsets.size];
                        for (int i = 0; i < animOffsets.size; i++) {
                            Vector2 v = animOffsets.get(i);
                            offXArr[i] = (int) v.x;
                            offYArr[i] = (int) v.y;
                        }

                        // Pack id goes above the low eight bits and the entry index within them:
                        // pack 2, si 5 gives 2*256+5 = 517; keys stay distinct only while si is
                        // within 0..255.
                        int itemId = (packId << 8) | si;
                        items.put(itemId,
                            new LitAnimation(
                                itemId,
                                frArr,
                                durArr,
                                offXArr,
                                offYArr,
                                lightId,
                                lightColor
                            ));
                    }

                } catch (Exception ex) {
                    // A failure in one file is logged with its path and the walk moves to the next
                    // file; items already stored from that file stay.
                    Gdx.app.error("ItemLoader", "Erro ao parsear " + xmlFile.path(), ex);
                }
            }
        }
    }

    /**
     * Two passes over the same texture elements: the first resolves and queues each file,
     * finishLoading blocks until all are ready, and the second matches each element to its path by
     * position in loadedPaths. An absent images element yields an empty map.
     */
    private Map<Integer, PlacedRegion> loadTextures(XmlReader.Element doc, int packId) {
        Map<Integer, PlacedRegion> result = new HashMap<>();
        XmlReader.Element imagesEl = doc.getChildByName("images");
        if (imagesEl == null) return result;

        List<String> loadedPaths = new ArrayList<>();
        Iterator<XmlReader.Element> texListIt = imagesEl.getChildrenByName("texture").iterator();
        while (texListIt.hasNext()) {
            XmlReader.Element texEl = texListIt.next();
            String fileAttr = texEl.getAttribute("file");
            FileHandle fh = AssetLocator.resolveAsset(baseDir, fileAttr, packId);
            // A null handle means no file was found for this name, and the exception names the
            // file, pack and base folder.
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
        Iterator<XmlReader.Element> texIt = imagesEl.getChildrenByName("texture").iterator();
        while (texIt.hasNext()) {
            XmlReader.Element texEl = texIt.next();
            String path = loadedPaths.get(texIndex++);
            Texture tex = assetManager.get(path, Texture.class);
            // Nearest filtering and edge clamping are set on the texture object the asset manager
            // holds for this path, each time a file uses it, so they apply wherever that texture
            // is drawn.
            tex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            tex.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            int texW = tex.getWidth(), texH = tex.getHeight();

            Iterator<XmlReader.Element> tIt = texEl.getChildrenByName("t").iterator();
            while (tIt.hasNext()) {
                XmlReader.Element t = tIt.next();
                int id = t.getIntAttribute("id");
                String[] sizeS = t.getAttribute("s").split(",");
                int w = Integer.parseInt(sizeS[0]), h = Integer.parseInt(sizeS[1]);
                String[] posS = t.getAttribute("p").split(",");
                int x = Integer.parseInt(posS[0]), y = Integer.parseInt(posS[1]);


                // Shrinks each UV edge by a quarter texel so sampling stays within the cell.
                // Example: on a 256-wide texture padU is 0.25/256, about 0.00098, added to u and
                // taken from u2.
                TextureRegion region = new TextureRegion(tex, x, y, w, h);
                float padU = 0.25f / texW, padV = 0.25f / texH;
                region.setU(region.getU() + padU);
                region.setV(region.getV() + padV);
                region.setU2(region.getU2() - padU);
                region.setV2(region.getV2() - padV);


                // o is optional and defaults to "0,0"; a repeated id overwrites the earlier
                // region.
                String[] offS = t.getAttribute("o", "0,0").split(",");
                int ox = Integer.parseInt(offS[0]), oy = Integer.parseInt(offS[1]);
                result.put(id, new PlacedRegion(region, ox, oy));
            }
        }
        return result;
    }

    /**
     * Returns null for any key not filled by loadAll.
     */
    public LitAnimation getItem(int id) {
        return items.get(id);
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

/*
 * Builds a Mob for each creature entry in the XML files under baseDir and stores it under an id
 * that combines the pack and creature numbers. loadMobs walks pack folders and digit-named XML
 * files and loads each file's texture sheets through loadImages. For every animation element it
 * collects frames, offsets, durations and tf labels in parallel arrays and wraps them in
 * Mob.Animation2. Frames marked for horizontal flip get a flipped copy of their region and a
 * mirrored x offset based on tileWidth. A failure inside one file is logged, and that file's
 * remaining creatures are skipped.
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
import java.util.Map;
import java.util.regex.Pattern;

public class MobLoader {
    private final AssetManager assets;
    private final String baseDir;
    /**
     * Public and filled only by loadMobs; a repeated packed id replaces the earlier Mob.
     */
    public final Map<Integer, Mob> mobs = new HashMap<>();
    /**
     * Whole-name match, so only files such as "17.xml" are read.
     */
    private static final Pattern digitsPattern = Pattern.compile("\\d+");
    /**
     * tileWidth is used to mirror the x offset of horizontally flipped frames.
     */
    private final int tileWidth;

    public MobLoader(AssetManager assets, String baseDir, int tileWidth) {
        this.assets = assets;
        this.baseDir = baseDir;
        this.tileWidth = tileWidth;
    }

    public void loadMobs() {
        FileHandle root = Gdx.files.absolute(baseDir);
        XmlReader xmlReader = new XmlReader();

        for (FileHandle folder : root.list()) {
            if (!folder.isDirectory() || !folder.name().startsWith("pack")) continue;
            for (FileHandle file : folder.list("xml")) {
                String fileName = file.nameWithoutExtension();
                if (!digitsPattern.matcher(fileName).matches()) continue;

                try {
                    String xml = file.readString("UTF-8");
                    // Strips a leading byte order mark before parsing.
                    if (!xml.isEmpty() && xml.charAt(0) == '\uFEFF') {
                        xml = xml.substring(1);
                    }

                    XmlReader.Element doc = xmlReader.parse(xml);
                    XmlReader.Element creaturesElem = doc.getChildByName("creatures");
                    // Files without a creatures section are skipped.
                    if (creaturesElem == null) continue;

                    int packId = creaturesElem.getIntAttribute("packid");
                    Map<Integer, MobImage> imageMap = loadImages(doc, packId);

                    for (XmlReader.Element mobElem : creaturesElem.getChildrenByName("x")) {
                        int mobId = mobElem.getIntAttribute("si");
                        Map<Integer, Mob.Animation2> animMap = new HashMap<>();

                        for (XmlReader.Element animElem : mobElem.getChildrenByName("a")) {
                            int animId = animElem.getIntAttribute("id");
                            // l defaults to 1, so animations loop unless l is given with another
                            // value. s defaults to 0, so oneShot is off unless s is exactly 1.
                            int loopFlag = animElem.getIntAttribute("l", 1);
                            boolean isLoop = (loopFlag == 1);
                            int oneShotFlag = animElem.getIntAttribute("s", 0);
                            boolean oneShot = (oneShotFlag == 1);
                            // The light element is read from the creature, not from the animation,
                            // so every animation of one creature gets the same light id and color.
                            XmlReader.Element lightElem = mobElem.getChildByName("light");
                            int lightId = 0;
                            Color lightColor = null;

                            if (lightElem != null) {
                                lightId = lightElem.getIntAttribute("s", 0);
                                // Once a light element exists, c is required: XmlReader throws
                                // when the attribute is missing, and the catch skips the rest of
                                // the file. c holds four channels from 0 to 255, e.g.
                                // "255,128,0,255" gives 1, about 0.502, 0 and 1.
                                String cAttr = lightElem.getAttribute("c");
                                String[] parts = cAttr.split(",");
                                float lr = Integer.parseInt(parts[0]) / 255f;
                                float lg = Integer.parseInt(parts[1]) / 255f;
                                float lb = Integer.parseInt(parts[2]) / 255f;
                                float la = Integer.parseInt(parts[3]) / 255f;
                                lightColor = new Color(lr, lg, lb, la);
                            }

                            Array<TextureRegion> regions = new Array<>();
                            Array<Vector2> offsets = new Array<>();
                            Array<Float> durations = new Array<>();
                            Array<String> tfList = new Array<>();
                            // All four lists grow together after the image check, so their indexes
                            // stay aligned as Animation2 requires.
                            for (XmlReader.Element f : animElem.getChildrenByName("f")) {
                                int frameId = f.getIntAttribute("id");
                                MobImage mobImg = imageMap.get(frameId);
                                // A frame whose image id is unknown is dropped, which shortens the
                                // animation instead of failing the file.
                                if (mobImg == null) continue;
                                // A copy, so flipping below does not change the region shared by
                                // other frames that use the same image.
                                TextureRegion region = new TextureRegion(mobImg.region);

                                int origX = mobImg.offsetX;
                                int origY = mobImg.offsetY;
                                String tfAttr = f.getAttribute("tf", "0,0,0,0,0");
                                String[] tfParts = tfAttr.split(",");
                                // Only the second comma field of tf is read here; the default
                                // "0,0,0,0,0" leaves frames unflipped.
                                boolean flipH = (tfParts.length > 1 && "1".equals(tfParts[1]));

                                if (flipH) {
                                    region.flip(true, false);
                                    // Mirrors the offset across tileWidth: with tileWidth 64, a
                                    // 32-px region and offset 4, x becomes 28.
                                    origX = this.tileWidth - region.getRegionWidth() - mobImg.offsetX;
                                }
                                regions.add(region);
                                offsets.add(new Vector2(origX, origY));
                                // Time in milliseconds, 150 if absent; for "120,80" only the first
                                // number counts.
                                String pAttr = f.getAttribute("p", "150");
                                String pValue;
                                if (pAttr.contains(",")) {
                                    pValue = pAttr.split(",")[0];
                                } else if (pAttr.contains("-")) {
                                    // “102-102” → “102”
                                    pValue = pAttr.split("-")[0];
                                } else {
                                    pValue = pAttr;
                                }
                                int pMs = Integer.parseInt(pValue);
                                durations.add(pMs / 1000f);

                                // The raw tf text becomes the frame's label, so getLabel returns
                                // it for that frame.
                                tfList.add(tfAttr);
                            }

                            TextureRegion[] framesArr = regions.toArray(TextureRegion.class);
                            float[] durArr = new float[durations.size];
                            for (int i = 0; i < durations.size; i++) {
                                durArr[i] = durations.get(i);
                            }
                            Vector2[] offArr = new Vector2[offsets.size];
                            for (int i = 0; i < offsets.size; i++) {
                                offArr[i] = offsets.get(i);
                            }
                            String[] labelArr = tfList.toArray(String.class);

                            Mob.Animation2 animObj = new Mob.Animation2(
                                framesArr,
                                durArr,
                                offArr,
                                labelArr,
                                isLoop,
                                oneShot,
                                lightId,
                                lightColor
                            );
                            animMap.put(animId, animObj);
                        }

                        // Puts the pack number above the low 8 bits: pack 3 and si 5 give 3 << 8 |
                        // 5 = 773. The two parts stay in separate bits only while si is below 256.
                        int packedId = (packId << 8) | mobId;
                        Mob newMob = new Mob(packedId, animMap);
                        mobs.put(packedId, newMob);
                    }
                } catch (Exception e) {
                    // Logs the exception message and continues with the next file.
                    Gdx.app.error("MobLoader", "Falha ao parsear XML: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Same two-pass image load as in LightLoader. Each resolved sheet is queued, finishLoading
     * runs, then the t children are read from the sheets in the same order, so texIndex matches
     * loadedPaths. Returns an empty map when there is no images block.
     */
    private Map<Integer, MobImage> loadImages(XmlReader.Element root, int packId) {
        Map<Integer, MobImage> imageMap = new HashMap<>();
        XmlReader.Element imagesElem = root.getChildByName("images");
        if (imagesElem == null) return imageMap;

        ArrayList<String> loadedPaths = new ArrayList<>();
        for (XmlReader.Element texElem : imagesElem.getChildrenByName("texture")) {
            String fileName = texElem.getAttribute("file");
            FileHandle fh = AssetLocator.resolveAsset(baseDir, fileName, packId);
            // An unresolved texture throws, and the catch in loadMobs turns that into a skipped
            // file.
            if (fh == null) {
                throw new GdxRuntimeException(
                    "Texture não encontrada: file=\"" + fileName + "\" pack=" + packId + " base=" + baseDir
                );
            }
            String path = fh.file().getAbsolutePath();
            if (!assets.isLoaded(path, Texture.class)) {
                assets.load(path, Texture.class);
            }
            loadedPaths.add(path);
        }
        // Blocks until every queued sheet is ready, which assets.get below needs.
        assets.finishLoading();

        int texIndex = 0;
        for (XmlReader.Element texElem : imagesElem.getChildrenByName("texture")) {
            Texture sheet = assets.get(loadedPaths.get(texIndex++), Texture.class);
            for (XmlReader.Element t : texElem.getChildrenByName("t")) {
                int id = t.getIntAttribute("id");
                String sAttr = t.getAttribute("s");
                String[] sParts = sAttr.split(",");
                int width = Integer.parseInt(sParts[0]);
                int height = Integer.parseInt(sParts[1]);
                String pAttr = t.getAttribute("p");
                String[] pParts = pAttr.split(",");
                int px = Integer.parseInt(pParts[0]);
                int py = Integer.parseInt(pParts[1]);
                // The region is inset by 0.1 texel per side through cropRegion; offsets default to
                // 0,0.
                TextureRegion region = cropRegion(sheet, px, py, width, height, 0.1f);
                String oAttr = t.getAttribute("o", "0,0");
                String[] oParts = oAttr.split(",");
                int ox = Integer.parseInt(oParts[0]);
                int oy = Integer.parseInt(oParts[1]);
                imageMap.put(id, new MobImage(region, ox, oy));
            }
        }
        return imageMap;
    }

    /**
     * Pixel rectangle with UVs pulled in by f texels per side. With a 128-px-high sheet, y 64, h
     * 32 and f 0.1, v spans 64.1/128 to 95.9/128.
     */
    private static TextureRegion cropRegion(Texture texture, int x, int y, int w, int h, float f) {
        TextureRegion region = new TextureRegion(texture, x, y, w, h);
        float u = 1f / texture.getWidth();
        float v = 1f / texture.getHeight();
        region.setRegion(
            (x + f) * u,
            (y + f) * v,
            (x + w - f) * u,
            (y + h - f) * v
        );
        return region;
    }

    /**
     * Expects the packed id, not the raw si; returns null when absent.
     */
    public Mob getMob(int id) {
        return mobs.get(id);
    }

    /**
     * One t element's cropped region plus its pixel offset. loadMobs copies the region before
     * flipping, so this one stays unflipped.
     */
    static class MobImage {
        final TextureRegion region;
        final int offsetX, offsetY;

        MobImage(TextureRegion region, int ox, int oy) {
            this.region = region;
            this.offsetX = ox;
            this.offsetY = oy;
        }
    }
}

/*
 * Builds one FrameAnimation per light source entry from XML files under baseDir and keeps them by
 * id for getLight. load must run first: it walks each pack folder, reads every XML file named only
 * by digits, finds the configured section, and calls loadImages to turn the file's texture sheets
 * into cropped regions with offsets. Each frame element then picks a region and offset by image id
 * and gets a duration in seconds, and the per-frame arrays go to FrameAnimation together. Textures
 * go through the shared AssetManager, so a sheet that is already loaded is reused.
 */
package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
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

public class LightLoader {
    private final AssetManager assets;
    private final String baseDir;
    /**
     * Filled only by load. A later entry with the same si replaces an earlier one, and folder and
     * file listing order decides which entry comes last.
     */
    private final Map<Integer, FrameAnimation> lights = new HashMap<>();
    /**
     * Matches whole names only: "12" passes, while "12a" and "" do not.
     */
    private static final Pattern digitsPattern = Pattern.compile("\\d+");

    /** Name of the XML section whose entries this loader reads. */
    private final String section;

    public LightLoader(AssetManager assets, String baseDir) {
        this(assets, baseDir, "lightsources");
    }

    /**
     * Lets a subclass read another section name that uses the same x/a/f layout, packid attribute
     * and images block.
     */
    protected LightLoader(AssetManager assets, String baseDir, String section) {
        this.assets = assets;
        this.baseDir = baseDir;
        this.section = section;
    }

    public void load() {
        FileHandle root = Gdx.files.absolute(baseDir);
        XmlReader xmlReader = new XmlReader();

        for (FileHandle folder : root.list()) {
            // Only directories whose name starts with "pack" are read; loose files and other
            // folders under baseDir are ignored.
            if (!folder.isDirectory() || !folder.name().startsWith("pack")) continue;
            for (FileHandle file : folder.list("xml")) {
                String fileName = file.nameWithoutExtension();
                if (!digitsPattern.matcher(fileName).matches()) continue;

                try {
                    String xml = file.readString("UTF-8");
                    // Drops a leading byte order mark, which would otherwise sit before the root
                    // element during parsing.
                    if (!xml.isEmpty() && xml.charAt(0) == '\uFEFF') {
                        xml = xml.substring(1);
                    }
                    XmlReader.Element doc = xmlReader.parse(xml);
                    XmlReader.Element lightSources = doc.getChildByName(section);
                    // A file without the section is skipped; continue inside the try still moves
                    // on to the next file.
                    if (lightSources == null) continue;

                    // packid is passed on to locate this pack's texture files.
                    int packId = lightSources.getIntAttribute("packid");
                    Map<Integer, LightImage> imageMap = loadImages(doc, packId);

                    for (XmlReader.Element light : lightSources.getChildrenByName("x")) {
                        int lightId = light.getIntAttribute("si");
                        XmlReader.Element anim = light.getChildByName("a");
                        // An entry without an a child, or a frame whose id has no image, throws
                        // here or just below. That ends the try block, and lights already stored
                        // from this file stay.
                        Array<XmlReader.Element> frameElements = anim.getChildrenByName("f");

                        Array<TextureRegion> regions = new Array<>();
                        Array<Vector2> offsets = new Array<>();
                        Array<Float> durations = new Array<>();

                        for (XmlReader.Element f : frameElements) {
                            int frameId = f.getIntAttribute("id");
                            LightImage image = imageMap.get(frameId);
                            regions.add(image.region);
                            offsets.add(new Vector2(image.offsetX, image.offsetY));
                            // p holds the frame time in milliseconds and is 150 when absent. For a
                            // list like "120,80" or a range like "120-80" only the first number is
                            // kept, so both give 0.12 s.
                            String pAttr = f.getAttribute("p", "150");

                            if (pAttr.contains(",")) {
                                String[] timings = pAttr.split(",");
                                int timeMs = Integer.parseInt(timings[0]);
                                durations.add(timeMs / 1000f);
                            } else if (pAttr.contains("-")) {
                                String[] timings = pAttr.split("-");
                                int timeMs = Integer.parseInt(timings[0]);
                                durations.add(timeMs / 1000f);
                            } else {
                                int timeMs = Integer.parseInt(pAttr);
                                durations.add(timeMs / 1000f);
                            }
                        }


                        // The Array<Float> values are copied into a primitive array. The Vector2
                        // offsets were built from ints, so they convert back to int without loss.
                        TextureRegion[] framesArr = regions.toArray(TextureRegion.class);
                        float[] durationsArr = new float[durations.size];
                        for (int i = 0; i < durations.size; i++) {
                            durationsArr[i] = durations.get(i);
                        }

                        int[] offsetsX = new int[offsets.size];
                        int[] offsetsY = new int[offsets.size];
                        for (int i = 0; i < offsets.size; i++) {
                            offsetsX[i] = (int) offsets.get(i).x;
                            offsetsY[i] = (int) offsets.get(i).y;
                        }

                        FrameAnimation lightAnim = new FrameAnimation(lightId, framesArr, durationsArr, offsetsX, offsetsY);
                        lights.put(lightId, lightAnim);

                    }
                } catch (Exception e) {
                    // A failure in one file is logged with its path, and loading goes on with the
                    // next file.
                    Gdx.app.error("LightLoader", "Erro ao parsear " + file.path(), e);
                }
            }
        }
    }

    /**
     * Resolves each texture sheet, queues the ones not yet loaded, and blocks in finishLoading
     * until all are ready. It then makes a second pass over the same texture elements in the same
     * order, so texIndex lines up with loadedPaths. Each t child gives an id, a size s as "w,h", a
     * position p as "x,y" and an optional offset o that defaults to "0,0". A file with no images
     * block yields an empty map.
     */
    private Map<Integer, LightImage> loadImages(XmlReader.Element root, int packId) {
        Map<Integer, LightImage> imageMap = new HashMap<>();
        XmlReader.Element imagesElem = root.getChildByName("images");
        if (imagesElem == null) return imageMap;

        ArrayList<String> loadedPaths = new ArrayList<>();
        for (XmlReader.Element texElem : imagesElem.getChildrenByName("texture")) {
            String fileName = texElem.getAttribute("file");
            FileHandle fh = AssetLocator.resolveAsset(baseDir, fileName, packId);
            // An unresolved file name aborts the image load for this file, and the catch in load
            // logs it.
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
        // Needed before assets.get below, which only returns textures that have finished loading.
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
                // If an image id is reused across sheets, the later t replaces the earlier one.
                TextureRegion region = cropRegion(sheet, px, py, width, height, 0.1f);
                String oAttr = t.getAttribute("o", "0,0");
                String[] oParts = oAttr.split(",");
                int ox = Integer.parseInt(oParts[0]);
                int oy = Integer.parseInt(oParts[1]);
                imageMap.put(id, new LightImage(region, ox, oy));
            }
        }
        return imageMap;
    }

    /**
     * Builds the region in pixels, then overrides its UVs with an inset of f texels on every side,
     * so sampling stays inside the cell. With a 256-px-wide sheet, x 32, w 32 and f 0.1, u runs
     * from 32.1/256 to 63.9/256.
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
     * Returns null for an id that was never loaded, or before load runs.
     */
    public FrameAnimation getLight(int id) {
        return lights.get(id);
    }

    /**
     * Image data from one t element: the cropped region and the pixel offset carried into each
     * frame that uses it.
     */
    static class LightImage {
        final TextureRegion region;
        final int offsetX, offsetY;

        LightImage(TextureRegion region, int ox, int oy) {
            this.region = region;
            this.offsetX = ox;
            this.offsetY = oy;
        }
    }
}

/*
 * Finds a PNG asset as a libGDX FileHandle. It tries an absolute path first. Otherwise it looks in
 * a numbered pack folder under an external packs directory, then a lowercase file-name index of
 * all external packs, then the same pack folder among internal resources, and last a file-name
 * index built from an internal assets.txt list. resolveAsset is the only entry point: a path
 * starting with packN/ is split into pack number and relative part, and any other path uses the
 * caller's default pack. Both indexes are static and built lazily; the external one is rebuilt
 * only when a different packs directory is passed, the internal one is built once.
 */
package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolve caminhos de asset considerando pacotes baixados localmente
 * (diretórios packN) ou recursos internos.
 */
public final class AssetLocator {

    /**
     * Maps a lowercase file name to the internal paths listed in assets.txt that end in it, in
     * file order; null until loadInternalIndex first runs.
     */
    private static Map<String, List<String>> indexedInternalAssets;
    /**
     * Index file the internal map was built from; together with a non-null map it makes
     * loadInternalIndex return early.
     */
    private static String indexedInternalIndexPath;
    /**
     * Maps a lowercase file name to the PNG files found directly inside the packN folders of
     * indexedExternalPacksDir, in listing order.
     */
    private static Map<String, List<FileHandle>> indexedExternalAssets;
    /**
     * Packs directory the external map belongs to; passing a different directory triggers a
     * rebuild.
     */
    private static String indexedExternalPacksDir;

    private AssetLocator() {
    }

    /**
     * Treats a Windows drive path such as C:/x.png or C:\x.png, or any path starting with /, as
     * absolute.
     */
    private static boolean isAbsolutePath(String path) {
        if (path == null) {
            return false;
        }
        return path.matches("^[A-Za-z]:[\\\\/].*") || path.startsWith("/");
    }

    /**
     * Null becomes an empty string, so later endsWith and substring calls on the result never see
     * null.
     */
    private static String normalizeSlashes(String path) {
        return path == null ? "" : path.replace('\\', '/');
    }

    private static boolean isExistingDirectory(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        FileHandle handle = Gdx.files.absolute(path);
        return handle.exists() && handle.isDirectory();
    }

    /**
     * The map and directory are set before the existence check, so a missing directory leaves an
     * empty index that is not rescanned on later calls with the same path. Only PNG files one
     * level inside folders whose name starts with pack are indexed. Names collide
     * case-insensitively, e.g. Tree.png in pack1 and tree.PNG in pack2 share the key tree.png.
     */
    private static void indexAbsolutePacks(String packsDir) {
        if (indexedExternalAssets != null && Objects.equals(indexedExternalPacksDir, packsDir)) {
            return;
        }

        indexedExternalAssets = new HashMap<>();
        indexedExternalPacksDir = packsDir;

        if (!isExistingDirectory(packsDir)) {
            return;
        }

        FileHandle packs = Gdx.files.absolute(packsDir);
        for (FileHandle pack : packs.list()) {
            if (!pack.isDirectory() || !pack.name().startsWith("pack")) {
                continue;
            }
            for (FileHandle file : pack.list()) {
                if (!file.isDirectory() && "png".equalsIgnoreCase(file.extension())) {
                    String key = file.name().toLowerCase(Locale.ROOT);
                    indexedExternalAssets.computeIfAbsent(key, ignored -> new ArrayList<>()).add(file);
                }
            }
        }
    }

    /**
     * Returns the first existing candidate inside packsDir/pack<packId>, so the name as given wins
     * over scaled variants; null when the folder or every candidate is missing.
     */
    private static FileHandle findInPack(String packsDir, int packId, String relativePath) {
        FileHandle packDir = Gdx.files.absolute(packsDir).child("pack" + packId);
        if (!packDir.exists()) {
            return null;
        }

        for (String candidate : candidateNames(relativePath)) {
            FileHandle candidateHandle = packDir.child(candidate);
            if (candidateHandle.exists()) {
                return candidateHandle;
            }
        }
        return null;
    }

    /**
     * Looks up only the bare file name, whichever pack was asked for; callers pass the part after
     * the last slash.
     */
    private static FileHandle findAbsoluteAsset(String packsDir, String assetName) {
        indexAbsolutePacks(packsDir);

        List<FileHandle> matches = indexedExternalAssets.get(assetName.toLowerCase(Locale.ROOT));
        if (matches == null || matches.isEmpty()) {
            return null;
        }

        // Em colisao de nomes, pega o primeiro packX encontrado.
        return matches.get(0);
    }

    /**
     * The fixed path means every call after the first returns early. Each line is changed to
     * forward slashes and trimmed, and only entries starting with pack and ending in .png are
     * kept. A read failure is swallowed, leaving whatever entries were added before it.
     */
    private static void loadInternalIndex() {
        String indexPath = "assets.txt";
        if (indexedInternalAssets != null && Objects.equals(indexedInternalIndexPath, indexPath)) {
            return;
        }

        indexedInternalAssets = new HashMap<>();
        indexedInternalIndexPath = indexPath;

        FileHandle indexFile = Gdx.files.internal("assets.txt");
        if (!indexFile.exists()) {
            return;
        }

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(indexFile.read(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String value = normalizeSlashes(line).trim();
                // The check is case-sensitive, so an entry ending in .PNG is skipped.
                if (value.isEmpty() || !value.endsWith(".png") || !value.startsWith("pack")) {
                    continue;
                }
                // With no slash lastIndexOf gives -1, so the whole value becomes the name.
                int lastSlash = value.lastIndexOf('/');
                String fileName = value.substring(lastSlash + 1).toLowerCase(Locale.ROOT);
                indexedInternalAssets.computeIfAbsent(fileName, ignored -> new ArrayList<>()).add(value);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same candidate order as findInPack, but against internal resources under pack<packId>/.
     */
    private static FileHandle findInternalPack(int packId, String relativePath) {
        String packPrefix = "pack" + packId + "/";
        for (String candidate : candidateNames(relativePath)) {
            FileHandle candidateHandle = Gdx.files.internal(packPrefix + candidate);
            if (candidateHandle.exists()) {
                return candidateHandle;
            }
        }
        return null;
    }

    /**
     * Returns the first listed path for the name only if that resource exists; later entries with
     * the same name are not tried.
     */
    private static FileHandle findInternalAsset(String assetName) {
        loadInternalIndex();

        List<String> matches = indexedInternalAssets.get(assetName.toLowerCase(Locale.ROOT));
        if (matches == null || matches.isEmpty()) {
            return null;
        }

        FileHandle internalAsset = Gdx.files.internal(matches.get(0));
        if (internalAsset.exists()) {
            return internalAsset;
        }
        return null;
    }

    /**
     * Builds the names tried in order. For example ui/btn.2.png gives ui/btn.2.png, ui/btn.2.png,
     * ui/btn.4.png, ui/btn.2.png and ui/btn.1.png. A name not ending in lowercase .png yields only
     * itself.
     */
    private static List<String> candidateNames(String original) {
        String normalized = normalizeSlashes(original);
        List<String> candidates = new ArrayList<>();
        candidates.add(normalized);

        if (normalized.endsWith(".png")) {
            String noExtension = normalized.substring(0, normalized.length() - 4);
            candidates.add(noExtension + ".png");
            // Only one trailing dot-number group is stripped: a.b.3 becomes a.b, while a.3x is
            // left as is.
            String base = noExtension.replaceFirst("\\.\\d+$", "");
            candidates.add(base + ".4.png");
            candidates.add(base + ".2.png");
            candidates.add(base + ".1.png");
        }

        return candidates;
    }

    /**
     * For a relative path the order is the pack folder in packsDir, then the external name index,
     * then the internal pack folder, then the internal name index. The external steps run only
     * when packsDir is an existing directory. Returns null when nothing matches.
     */
    public static FileHandle resolveAsset(String packsDir, String assetPath, int defaultPackId) {
        String normalized = normalizeSlashes(assetPath);
        if (isAbsolutePath(normalized)) {
            FileHandle absolute = Gdx.files.absolute(normalized);
            if (absolute.exists()) {
                return absolute;
            }

            // An absolute path that is missing only tries name variants in its own folder; packs
            // and indexes are not consulted.
            FileHandle parent = absolute.parent();
            for (String candidate : candidateNames(absolute.name())) {
                FileHandle candidateHandle = parent.child(candidate);
                if (candidateHandle.exists()) {
                    return candidateHandle;
                }
            }
            return null;
        }

        // pack12/ui/a.png gives packId 12 and relative ui/a.png; the path must start with pack,
        // digits and a slash.
        Matcher matcher = Pattern.compile("^pack(\\d+)/(.*)$").matcher(normalized);
        if (matcher.find()) {
            int packId = Integer.parseInt(matcher.group(1));
            String relative = matcher.group(2);
            if (isExistingDirectory(packsDir)) {
                FileHandle external = findInPack(packsDir, packId, relative);
                if (external != null) {
                    return external;
                }
                // Falls back to any external pack holding the same file name at its top level,
                // e.g. pack2/ui/a.png may resolve to pack7/a.png.
                external = findAbsoluteAsset(packsDir, relative.substring(relative.lastIndexOf('/') + 1));
                if (external != null) {
                    return external;
                }
            }

            FileHandle internal = findInternalPack(packId, relative);
            if (internal != null) {
                return internal;
            }

            internal = findInternalAsset(relative.substring(relative.lastIndexOf('/') + 1));
            if (internal != null) {
                return internal;
            }

            return null;
        }

        // A path without a pack prefix goes to defaultPackId, keeping its subfolders relative to
        // that pack.
        if (isExistingDirectory(packsDir)) {
            FileHandle external = findInPack(packsDir, defaultPackId, normalized);
            if (external != null) {
                return external;
            }
            external = findAbsoluteAsset(packsDir, normalized.substring(normalized.lastIndexOf('/') + 1));
            if (external != null) {
                return external;
            }
        }

        FileHandle internal = findInternalPack(defaultPackId, normalized);
        if (internal != null) {
            return internal;
        }

        internal = findInternalAsset(normalized.substring(normalized.lastIndexOf('/') + 1));
        if (internal != null) {
            return internal;
        }

        return null;
    }
}

/*
 * Declares callbacks for pack ids, packet counts, download progress and errors.
 */
package app;

public interface PackCallback {
    void onPackIndex(int[] packIds);
    void onPacketCount(int count);
    void onProgress(int current, int total);
    void onError(String message);
}

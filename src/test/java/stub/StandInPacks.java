package stub;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

/** Puts the stand-in server's graphics pack where the client keeps a downloaded pack (JTME/pack2). */
public final class StandInPacks {

    private StandInPacks() {}

    public static void installGraphics(File jtme) throws IOException {
        File dir = new File(jtme, "pack" + StandInServer.GRAPHICS_PACK);
        dir.mkdirs();
        for (Map.Entry<String, byte[]> e : new StandInServer(0, 0).graphicsPack.entrySet()) {
            Files.write(new File(dir, e.getKey()).toPath(), e.getValue());
        }
    }
}

package jtme.game.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.Assets;
import app.Avatar;
import app.GameSettings;
import app.GdxTestApp;
import app.MainGame;
import app.NetworkClient;
import app.PlayerRenderer;
import app.TilePos;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import jtme.assets.TiledNinePatchDrawable;
import org.junit.jupiter.api.Test;
import stub.StandInPacks;

/** The HUD built on a Stage as GameScreen builds it, driven through the window's input. */
class GameUITest {

    /** Loads the stand-in's graphics pack from JTME/ as the client does once it is downloaded. */
    private static GameUI buildHud() throws Exception {
        MainGame game = GdxTestApp.start();
        StandInPacks.installGraphics(new File("JTME"));
        return GdxTestApp.onGl(() -> {
            GameSettings player = game.settings;
            // The line the chat test expects is prefixed with this name, as in "Tester: hello
            // there".
            player.setUsername("Tester");
            Assets.reload(new Assets.AssetGroup[]{Assets.AssetGroup.GRAPHICS}, player);
            Stage stage = new Stage(new ScalingViewport(Scaling.none, player.getWindowWidth(), player.getWindowHeight()));
            // Routes the events from GdxTestApp.type and key to the stage, so the HUD's widgets
            // receive them.
            Gdx.input.setInputProcessor(stage);
            Map<TilePos, Integer> groundItems = new HashMap<>();
            Map<Integer, Avatar> creatures = new ConcurrentHashMap<>();
            return new GameUI(stage, game, new NetworkClient(player, game), player, groundItems, creatures,
                    new PlayerRenderer(player));
        });
    }

    @Test
    void typedChatLineShowsInLocalChannel() throws Exception {
        GameUI ui = buildHud();
        // GameScreen's chat key: open the chat if hidden, then focus its input.
        GdxTestApp.onGl(() -> {
            if (!ui.isChatShown()) ui.showChat();
            ui.focusInput();
        });
        GdxTestApp.type("hello there");
        GdxTestApp.key(Input.Keys.ENTER);

        assertNotNull(GdxTestApp.find(GdxTestApp.text("Tester: hello there")));
        // Pressing Enter sends the line and also empties the input field.
        assertEquals("", GdxTestApp.onGl(() -> ui.chatInput.getText()));
        assertTrue(GdxTestApp.onGl(() -> ui.channel == GameUI.ChatChannel.LOCAL));
    }

    @Test
    void gridCellBackgroundCropsItsLastTilesInsteadOfSqueezingThem() {
        GdxTestApp.start();
        List<String> squeezed = GdxTestApp.onGl(() -> {
            // The cast gives access to the texture, whose size sets the drawn area below.
            TiledNinePatchDrawable cell = (TiledNinePatchDrawable) Assets.grid_background_idle;
            // 5-pixel borders around the center tile; two and a half tiles each way
            float w = 10 + (cell.texture.getWidth() - 10) * 2.5f, h = 10 + (cell.texture.getHeight() - 10) * 2.5f;
            List<String> out = new ArrayList<>();
            // Only records draws and puts nothing on screen. A center draw whose region size
            // differs from its drawn size was stretched or squeezed, while a cropped last tile
            // keeps the two sizes equal.
            SpriteBatch batch = new SpriteBatch() {
                @Override
                public void draw(TextureRegion r, float x, float y, float dw, float dh) {
                    // With a 32-pixel texture, w = 10 + 22 * 2.5 = 65, so the center spans x from
                    // 5 to 60: two full 22-pixel tiles, then one cropped to 11.
                    boolean center = x >= 5 && y >= 5 && x < w - 5 && y < h - 5;
                    if (center && (r.getRegionWidth() != dw || r.getRegionHeight() != dh)) out.add(r.getRegionWidth() + "x" + r.getRegionHeight() + " in " + dw + "x" + dh);
                }
            };
            batch.begin();
            cell.draw(batch, 0, 0, w, h);
            batch.end();
            // Disposed here because the batch exists only for this one draw.
            batch.dispose();
            return out;
        });
        // An empty list means every center tile was drawn at its region's own size.
        assertEquals(List.of(), squeezed);
    }
}

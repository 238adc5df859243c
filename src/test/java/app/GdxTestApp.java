package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.lwjgl3.DefaultLwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import jtme.game.ui.GameMenuOverlay;
import org.lwjgl.glfw.GLFW;
import stub.StandInServer;

/**
 * One real MainGame window (under Xvfb in CI) shared by every test of the JVM, started as the
 * desktop launcher starts it, with the login server at 127.0.0.1 and preferences kept in the
 * working directory. Tests act on it from their own thread through the render thread.
 */
public final class GdxTestApp {

    private static MainGame game;
    private static Thread glThread;

    private GdxTestApp() {}

    public static synchronized MainGame start() {
        if (game != null) return game;
        MainGame g = new MainGame();
        g.settings.setServerHost("127.0.0.1");
        g.settings.setServerPort(Integer.getInteger("jtme.port", 1));
        Thread t = new Thread(() -> {
            Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
            config.setPreferencesConfig(".prefs/", Files.FileType.Local);
            new Lwjgl3Application(g, config);
        }, "gdx-test-app");
        glThread = t;
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 60000;
        while (g.getScreen() == null) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("window did not start");
            sleep(50);
        }
        game = g;
        return g;
    }

    /** Runs on the render thread and waits for the result; rethrows what it throws. */
    public static <T> T onGl(Callable<T> c) {
        start();
        if (Thread.currentThread() == glThread) {
            try {
                return c.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        CompletableFuture<T> f = new CompletableFuture<>();
        Gdx.app.postRunnable(() -> {
            try {
                f.complete(c.call());
            } catch (Throwable e) {
                f.completeExceptionally(e);
            }
        });
        try {
            return f.get(30, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            if (e.getCause() instanceof Error) throw (Error) e.getCause();
            throw new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void onGl(Runnable r) {
        onGl(() -> { r.run(); return null; });
    }

    /** Polls the condition on the render thread, once a frame, until it holds. */
    public static void waitUntil(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!onGl(cond::getAsBoolean)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + ms + " ms");
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stage that takes the input now. */
    public static Stage stage() {
        return onGl(() -> stageOf(Gdx.input.getInputProcessor()));
    }

    private static Stage stageOf(InputProcessor p) {
        if (p instanceof Stage) return (Stage) p;
        if (p instanceof InputMultiplexer) {
            for (InputProcessor q : ((InputMultiplexer) p).getProcessors()) {
                Stage s = stageOf(q);
                if (s != null) return s;
            }
        }
        return null;
    }

    /** The first visible actor of the current stage that matches. */
    public static Actor find(Predicate<Actor> p) {
        return onGl(() -> {
            Stage s = stageOf(Gdx.input.getInputProcessor());
            return s == null ? null : find(s.getRoot(), p);
        });
    }

    private static Actor find(Actor a, Predicate<Actor> p) {
        if (!a.isVisible()) return null;
        if (p.test(a)) return a;
        if (a instanceof Group) {
            for (Actor c : ((Group) a).getChildren()) {
                Actor r = find(c, p);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** A label or text button that shows exactly this text. */
    public static Predicate<Actor> text(String s) {
        return a -> (a instanceof Label && s.contentEquals(((Label) a).getText()))
                || (a instanceof TextButton && s.contentEquals(((TextButton) a).getText()));
    }

    /** A left click at the actor's centre, through the input processor as the window sends it. */
    public static void click(Actor a) {
        click(a, Input.Buttons.LEFT);
    }

    public static void click(Actor a, int button) {
        onGl(() -> {
            Vector2 v = a.localToStageCoordinates(new Vector2(a.getWidth() / 2f, a.getHeight() / 2f));
            a.getStage().stageToScreenCoordinates(v);
            InputProcessor in = Gdx.input.getInputProcessor();
            in.touchDown((int) v.x, (int) v.y, 0, button);
            in.touchUp((int) v.x, (int) v.y, 0, button);
        });
    }

    public static void key(int keycode) {
        onGl(() -> {
            InputProcessor in = Gdx.input.getInputProcessor();
            in.keyDown(keycode);
            in.keyUp(keycode);
        });
    }

    public static void type(String text) {
        onGl(() -> {
            InputProcessor in = Gdx.input.getInputProcessor();
            for (char c : text.toCharArray()) in.keyTyped(c);
        });
    }

    /** A tap of a key as the window reports it (GLFW key code), so that polled keys see it too: pressed for one frame. */
    public static void tap(int glfwKey) {
        onGl(() -> {
            try {
                Method m = DefaultLwjgl3Input.class.getDeclaredMethod("keyCallback", long.class, int.class, int.class, int.class, int.class);
                m.setAccessible(true);
                long window = ((Lwjgl3Graphics) Gdx.graphics).getWindow().getWindowHandle();
                m.invoke(Gdx.input, window, glfwKey, 0, GLFW.GLFW_PRESS, 0);
                m.invoke(Gdx.input, window, glfwKey, 0, GLFW.GLFW_RELEASE, 0);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        onGl(() -> { });
    }

    /** A field of the object or its superclasses, read on the render thread. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object o, String name) {
        return (T) onGl(() -> {
            for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getName().equals(name)) {
                        f.setAccessible(true);
                        return f.get(o);
                    }
                }
            }
            throw new IllegalArgumentException(name);
        });
    }

    /** A method of the object's class, called on the render thread. */
    @SuppressWarnings("unchecked")
    public static <T> T call(Object o, String name, Object... args) {
        return (T) onGl(() -> {
            for (Method m : o.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            }
            throw new IllegalArgumentException(name);
        });
    }

    /** The text of a translation id in the window's language. */
    public static String tr(String id) {
        return onGl(() -> Assets.translate(start().settings.getLanguage(), id));
    }

    /** Waits until a visible actor matches, and returns it. */
    public static Actor await(Predicate<Actor> p, long ms) {
        long end = System.currentTimeMillis() + ms;
        Actor a;
        while ((a = find(p)) == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not shown in " + ms + " ms");
            sleep(20);
        }
        return a;
    }

    public static Actor await(String text) {
        return await(text(text), 10000);
    }

    public static void awaitScreen(Class<?> type) {
        waitUntil(() -> type.isInstance(start().getScreen()), 10000);
    }

    /** Waits until the popup shows the message; it lays out each word in a label of its own. */
    public static void awaitPopup(String message) {
        await(a -> a == PopupMessage.currentPopup && message.equals(labels(a, new StringBuilder()).toString()), 10000);
    }

    private static StringBuilder labels(Actor a, StringBuilder sb) {
        if (a instanceof Label) sb.append(((Label) a).getText());
        if (a instanceof Group) for (Actor c : ((Group) a).getChildren()) labels(c, sb);
        return sb;
    }

    /** Waits for the screen, then until its panel is seen sliding in from the right. */
    public static void slidesIn(Class<?> type) {
        awaitScreen(type);
        waitUntil(() -> {
            Stage s = stageOf(Gdx.input.getInputProcessor());
            for (Actor a : s.getRoot().getChildren()) {
                if (a.hasActions() && a.getX() + a.getWidth() / 2f > s.getWidth() / 2f + 1f) return true;
            }
            return false;
        }, 2000);
    }

    /** Waits until the actor and its parents stand still (windows and panels slide in). */
    public static Actor still(Actor a) {
        waitUntil(() -> {
            for (Actor p = a; p != null; p = p.getParent()) if (p.hasActions()) return false;
            return true;
        }, 5000);
        return a;
    }

    /** Clicks the actor as a user does: once it stands still, scrolled into its scroll pane's view. */
    public static void press(Actor a) {
        if (a == null) throw new AssertionError("nothing to press");
        still(a);
        onGl(() -> {
            for (Group p = a.getParent(); p != null; p = p.getParent()) {
                if (p instanceof ScrollPane) {
                    ScrollPane sp = (ScrollPane) p;
                    Vector2 v = a.localToAscendantCoordinates(sp.getActor(), new Vector2());
                    sp.scrollTo(v.x, v.y, a.getWidth(), a.getHeight());
                    sp.updateVisualScroll();
                }
            }
        });
        click(a);
    }

    public static void press(String text) {
        press(await(text));
    }

    /** What the next start would load. */
    public static GameSettings savedSettings() {
        return onGl(() -> {
            GameSettings s = new GameSettings();
            ConfigManager.load(s);
            return s;
        });
    }

    /** The stand-in server on free ports, with Bob (password secret1, world 12) saved on the character list it shows. */
    public static StandInServer serve() throws IOException {
        StandInServer server = new StandInServer(0, 0);
        server.addCharacter("Bob", "secret1", 12);
        server.start();
        MainGame g = start();
        onGl(() -> {
            g.settings.setServerPort(server.loginPort());
            g.settings.getCharacters().removeIf(c -> c.name.equals("Bob"));
            g.settings.addCharacter(new ConfigManager.SavedCharacter("1.6", "Bob", "", 12, 1, "0", "none", "none", "never"));
            ConfigManager.setLastNews(g.settings, server.motdId, server.motd);
            g.setScreen(new CharacterSelectScreen2(g));
        });
        return server;
    }

    /** On the character list: the character, Play, then the password and OK. */
    public static void play(String name, String password) {
        awaitScreen(CharacterSelectScreen2.class);
        press(name);
        press(tr("id_start_game"));
        awaitScreen(PasswordScreen.class);
        TextField field = (TextField) find(a -> a instanceof TextField);
        onGl(() -> field.setText(password));
        press(tr("id_ok"));
    }

    /** Waits until the world shows its map and creatures, with the camera on the player. */
    public static GameScreen awaitWorld() {
        MainGame g = start();
        waitUntil(() -> g.getScreen() instanceof GameScreen && !((GameScreen) g.getScreen()).tiles.isEmpty()
                && !((Map<?, ?>) get(g.getScreen(), "creatures")).isEmpty()
                && g.settings.getPosition().equals(call(g.getScreen(), "playerTile")), 20000);
        return onGl(() -> (GameScreen) g.getScreen());
    }

    /** Logs out (unless already out), disconnects and goes back to the character list. */
    public static void leaveWorld() {
        MainGame g = start();
        Callbacks connection = g.getBridge().getConnectionManager();
        try {
            connection.sendLogout();
        } catch (IOException alreadyGone) {
            // the death menu or a lost connection logged out already
        }
        connection.disconnect();
        onGl(() -> {
            GameMenuOverlay.reset();
            g.setScreen(new CharacterSelectScreen2(g));
        });
    }

    /** Window coordinates (y down) of a map tile's centre. */
    public static Vector2 tileOnScreen(GameScreen world, TilePos t) {
        return onGl(() -> {
            float ts = start().settings.getPixelSize();
            Vector3 v = new Vector3(t.x() * ts + ts / 2f, t.y() * ts + ts / 2f, 0);
            world.camera.project(v, world.worldViewport.getScreenX(), world.worldViewport.getScreenY(),
                    world.worldViewport.getScreenWidth(), world.worldViewport.getScreenHeight());
            return new Vector2(v.x, Gdx.graphics.getHeight() - v.y);
        });
    }

    /** A press and release of the button on a map tile, where the HUD leaves the map free. */
    public static void touchTile(GameScreen world, TilePos t, int button) {
        Vector2 s = tileOnScreen(world, t);
        onGl(() -> {
            Gdx.input.getInputProcessor().touchDown((int) s.x, (int) s.y, 0, button);
            Gdx.input.getInputProcessor().touchUp((int) s.x, (int) s.y, 0, button);
        });
    }

    /** Waits until the player stands still on the tile, as the server confirmed it and as the camera shows it. */
    public static void standsOn(GameScreen world, int x, int y) {
        TilePos t = new TilePos(x, y, 7);
        waitUntil(() -> t.equals(start().settings.getPosition()) && !(boolean) get(world, "moving")
                && world.pendingSteps.isEmpty() && t.equals(call(world, "playerTile")), 15000);
    }
}

package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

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
        onGl(() -> {
            Vector2 v = a.localToStageCoordinates(new Vector2(a.getWidth() / 2f, a.getHeight() / 2f));
            a.getStage().stageToScreenCoordinates(v);
            InputProcessor in = Gdx.input.getInputProcessor();
            in.touchDown((int) v.x, (int) v.y, 0, Input.Buttons.LEFT);
            in.touchUp((int) v.x, (int) v.y, 0, Input.Buttons.LEFT);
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
}

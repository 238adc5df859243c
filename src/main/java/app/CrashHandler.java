/*
 * Routes uncaught throwables to a crash display. install registers handleCrash as the JVM default
 * handler, and MainGame.render also calls it directly. handleCrash builds one text report, logs it
 * and writes it to a local crashes folder. It then either posts a CrashScreen onto the libGDX
 * render thread or, when no Gdx application exists, shows a Swing dialog and exits. The
 * handlingCrash flag lets only the first crash take this path; a crash raised while one is being
 * handled prints its trace and ends the process at once.
 */
package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Version;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.TimeUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** Captura exceções não tratadas e direciona para uma tela segura (sem voltar ao gameplay). */
public final class CrashHandler {
    /**
     * Set by the first handleCrash call and never cleared, so the process gets one crash screen;
     * compareAndSet keeps two threads that crash together from both entering.
     */
    private static final AtomicBoolean handlingCrash = new AtomicBoolean(false);
    private CrashHandler() {}

    /**
     * The default handler covers threads that set no handler of their own; the lambda keeps game
     * so the crash screen can be shown on it.
     */
    public static void install(final MainGame game) {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handleCrash(game, t, e));
    }

    public static void handleCrash(final MainGame game, final Thread t, final Throwable e) {
        // A second crash, including one thrown while the crash screen renders, skips the report
        // and ends the process.
        if (!handlingCrash.compareAndSet(false, true)) { safePrintTrace(e); safeExit(); return; }
        final String details = buildReport(t, e);
        safeLog(details, e);
        saveReportToDisk(details);
        try {
            // Com Gdx.app ativo, mostra a tela de crash dentro do loop GL
            if (Gdx.app != null) {
                // setScreen has to run on the render thread, so it is posted instead of called
                // here; this thread then returns without exiting, so the app keeps running to show
                // the screen. If building the screen fails, the Swing dialog and exit take over.
                Gdx.app.postRunnable(() -> {
                    try {
                        game.setScreen(new CrashScreen(game, details));
                    } catch (Throwable ignored) {
                        safePrintTrace(ignored);
                        showSafeDialog(details);
                        safeExit();
                    }
                });
                return;
            }
        } catch (Throwable ignored) {}
        // Fallback no-GL (tenta UI Swing como último recurso e fecha)
        showSafeDialog(details);
        safeExit();
    }

    /**
     * Builds the report as header lines (time, thread name, OS, Java and libGDX versions), a blank
     * line, then the full stack trace; each probe is wrapped so one failing read drops only its
     * own line.
     */
    private static String buildReport(Thread t, Throwable e) {
        StringWriter sw = new StringWriter(8 * 1024);
        PrintWriter pw = new PrintWriter(sw);
        pw.println("=== JTME CRASH REPORT ===");
        pw.println("Time: " + new Date());
        pw.println("Thread: " + (t == null ? "?" : t.getName()));
        try {
            pw.println("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")");
        } catch (Throwable ignored) {}
        try { pw.println("Java: " + System.getProperty("java.version")); } catch (Throwable ignored) {}
        try { pw.println("LibGDX: " + Version.VERSION); } catch (Throwable ignored) {}
        pw.println();
        try {
            e.printStackTrace(pw);
        } catch (Throwable ignored) {}
        pw.flush();
        return sw.toString();
    }

    private static void saveReportToDisk(String details) {
        try {
            // Before libGDX has a file system, no report file is written.
            if (Gdx.files == null) return;
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            FileHandle dir = Gdx.files.local("crashes");
            // The second-resolution stamp plus TimeUtils.millis keeps reports from the same second
            // apart; false overwrites instead of appending.
            FileHandle file = dir.child("crash_" + stamp + "_" + TimeUtils.millis() + ".log");
            file.writeString(details, false, "UTF-8");
        } catch (Throwable ignored) {}
    }

    private static void safeLog(String details, Throwable e) {
        try { if (Gdx.app != null) Gdx.app.error("CrashReporter", details, e); } catch (Throwable ignored) {}
    }
    /**
     * Asks libGDX to exit and then calls System.exit(1) regardless, so the process ends with a
     * failure status even if the app loop does not stop.
     */
    private static void safeExit() { try { if (Gdx.app != null) Gdx.app.exit(); } catch (Throwable ignored) {} try { System.exit(1); } catch (Throwable ignored) {} }
    private static void safePrintTrace(Throwable e) { try { e.printStackTrace(); } catch (Throwable ignored) {} }
    private static void showSafeDialog(String details) {
        try {
            // Swing components are built on the event dispatch thread; the caller waits until the
            // dialog is closed, since the process exits right after.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    // 25 rows by 90 columns sets the preferred size; the scroll pane lets a long
                    // trace be read in full.
                    JTextArea area = new JTextArea(details, 25, 90);
                    area.setEditable(false);
                    JScrollPane scroll = new JScrollPane(area);
                    JOptionPane.showMessageDialog(null, scroll, "JTME - Erro", JOptionPane.ERROR_MESSAGE);
                } catch (Throwable ignored) {}
            });
        } catch (Throwable ignored) {}
    }
}

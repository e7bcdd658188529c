/*
 * Shared test setup. start brings up a StubHost on ports 443 and 80 plus the JavaFX platform, at
 * most once per JVM, and cleanAppData wipes the app data folder. fx runs a callable on the FX
 * thread and blocks for its result, and waitFor polls a condition. The other helpers find buttons
 * and open stages, and startMain builds a Stage and runs Main.start on it.
 */
package com.jaltebex;

import com.jaltebex.engine.Base;

import java.io.File;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;

import stubhost.StubHost;

/** Общее для тестов: стенд-ин хост, JavaFX, чистая папка APPDATA */
public class Fixture {

    private static boolean started;

    public static synchronized void start() throws Exception {
        // One started flag guards both start and startFx, so if startFx ran first, a later start
        // returns without starting the host.
        if (started) return;
        new StubHost(Paths.get("stubs")).start(443, 80);
        startFx();
    }

    /** Только JavaFX, без стенд-ин хоста: сети для лаунчера нет */
    public static synchronized void startFx() {
        if (started) return;
        Platform.startup(() -> {});
        // Without this, closing the last window would end the FX platform and later tests could
        // not run anything on it.
        Platform.setImplicitExit(false);
        started = true;
    }

    public static void cleanAppData() throws Exception {
        Base.deleteAll(new File(Base.getAppData()));
        // The launcher folder is recreated after the wipe so tests can write files into it before
        // starting the launcher.
        new File(Base.getLauncherPath()).mkdirs();
    }

    public static <T> T fx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // get waits at most 30 seconds and throws a TimeoutException if the FX thread takes
        // longer.
        return result.get(30, TimeUnit.SECONDS);
    }

    public static void waitFor(BooleanSupplier condition, String what) throws Exception {
        // Polls every 100 ms for up to 60 seconds, then fails with an AssertionError naming what
        // was awaited.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("не дождались: " + what);
            Thread.sleep(100);
        }
    }

    public static Button button(Parent root, String text) {
        for (Node node : root.lookupAll(".button")) {
            if (node instanceof Button && text.equals(((Button) node).getText())) return (Button) node;
        }
        throw new AssertionError("нет кнопки " + text);
    }

    public static Stage window(String title) throws Exception {
        // reduce keeps the last matching stage in the window list, so with several windows of one
        // title the last one wins; the result is null when none match.
        return fx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()))
                .map(w -> (Stage) w).reduce((a, b) -> b).orElse(null));
    }

    public static Stage waitForWindow(String title) throws Exception {
        waitFor(() -> {
            try {
                return window(title) != null;
            } catch (Exception e) {
                return false;
            }
        }, "окно " + title);
        return window(title);
    }

    /** Запускает лаунчер так же, как JavaFX запускает Main */
    public static Stage startMain() throws Exception {
        return fx(() -> {
            Stage stage = new Stage();
            new Main().start(stage);
            return stage;
        });
    }
}

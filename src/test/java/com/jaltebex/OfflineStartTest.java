/*
 * Starts the launcher with JavaFX only, so it has no network, after creating one empty version
 * folder. It then checks that the HTML message dialog appears with its link, and that the main
 * window lists the installed client with the bundled background.
 */
package com.jaltebex;

import com.jaltebex.engine.Base;

import java.io.File;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import static com.jaltebex.Fixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class OfflineStartTest {

    /** Без сети: окно-сообщение в HTML, затем главное окно с установленными клиентами "Offline X" и фоном из ресурсов */
    @Test
    void offlineStartShowsDialogThenInstalledClients() throws Exception {
        // startFx brings up JavaFX without starting a StubHost.
        Fixture.startFx();
        Fixture.cleanAppData();
        // An empty version folder is enough for the offline list to show it as Offline 1.12.2.
        new File(Base.getLauncherPath() + "versions/1.12.2").mkdirs();
        Stage stage = fx(Stage::new);
        // runLater does not wait for Main.start to finish, so the test can find and close the
        // dialog meanwhile.
        Platform.runLater(() -> {
            try {
                new Main().start(stage);
            } catch (Exception e) {
                // The checked exception is wrapped because a Runnable cannot throw it.
                throw new IllegalStateException(e);
            }
        });
        Stage dialog = Fixture.waitForWindow("[ALauncher][3.0.6]");
        WebView page = fx(() -> (WebView) dialog.getScene().getRoot().getChildrenUnmodifiable().get(0));
        // The dialog's page loads asynchronously, so the test polls until a document exists that
        // holds exactly one link.
        Fixture.waitFor(() -> {
            try {
                return fx(() -> page.getEngine().getDocument() != null
                        && page.getEngine().getDocument().getElementsByTagName("a").getLength() == 1);
            } catch (Exception e) {
                return false;
            }
        }, "ссылка в сообщении");
        fx(() -> {
            dialog.close();
            return null;
        });
        // Waits for the main window to show after the dialog is closed.
        Fixture.waitFor(stage::isShowing, "главное окно");
        fx(() -> {
            assertEquals(List.of("Offline 1.12.2"), ((ComboBox<?>) stage.getScene().lookup("#clients")).getItems());
            // With no network, the background comes from the bundled resources.
            assertTrue(stage.getScene().getRoot().getStyle().contains("/com/jaltebex/view/images/bg.jpg"));
            return null;
        });
    }
}

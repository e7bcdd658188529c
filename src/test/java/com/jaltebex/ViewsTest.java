/*
 * Loads each FXML view through SceneUtils.loadFxml on the FX thread, after starting the host,
 * cleaning the launcher folder and setting launcher data. It then checks that every node id the
 * program looks up exists in the loaded pane.
 */
package com.jaltebex;

import com.jaltebex.engine.Json;
import com.jaltebex.engine.SceneUtils;

import java.util.List;
import java.util.Map;

import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotNull;

public class ViewsTest {

    /** Каждый вид грузится так же, как в программе (со своим контроллером и обработчиками), и держит узлы, которые ищет код */
    @Test
    void everyViewLoadsWithItsControllerAndNodes() throws Exception {
        Fixture.start();
        Fixture.cleanAppData();
        Json.setLauncherData();
        // Map.of gives no fixed iteration order, so the views load in an unspecified order, each
        // independently of the others.
        Map<String, List<String>> views = Map.of(
                "main.fxml", List.of("main_pane", "title", "login", "pass", "mojang", "clients", "play", "answer",
                        "delAccount", "hide", "close", "open", "adv_pane", "news_pane", "result"),
                "settings.fxml", List.of("settings_pane", "mine_dir", "jvm_args", "mine_args", "ram_slider", "ram_field",
                        "log", "save", "clear_dir"),
                "adv_servers.fxml", List.of("adv_server", "title", "avail_clients", "close"),
                "server.fxml", List.of("server_btn", "descr"),
                "news.fxml", List.of("title", "descr", "date"),
                "progress.fxml", List.of("progressPane", "progress", "percentage"),
                "debug.fxml", List.of("debugArea"));
        for (Map.Entry<String, List<String>> view : views.entrySet()) {
            // loadFxml is called with false; the returned Pane must not be null, and each failure
            // message names the view and the missing id.
            Pane pane = Fixture.fx(() -> new SceneUtils().loadFxml(view.getKey(), false));
            assertNotNull(pane, view.getKey());
            for (String id : view.getValue()) {
                assertNotNull(pane.lookup("#" + id), view.getKey() + " #" + id);
            }
        }
    }
}

/*
 * Starts the JavaFX launcher window. The launcher folder is checked first. Launcher data is then
 * loaded on a separate thread that start() joins at once, so the data is ready before the
 * main.fxml scene is built. The undecorated stage is shown, and only after show() are dragging,
 * the main fields and the update state set up through SceneUtils.
 */
package com.jaltebex;

import com.jaltebex.engine.Base;
import com.jaltebex.engine.Json;
import com.jaltebex.engine.SceneUtils;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class Main extends Application {

    @Override
    public  void start(Stage primaryStage) throws Exception{

        // Sets the standard http.agent property before any network call, so later URL connections
        // send this agent string.
        System.setProperty("http.agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:25.0) Gecko/20100101 Firefox/25.0");
        Base.checkLauncherPath();
        Thread data_thread = new Thread(Json::setLauncherData);
        data_thread.start();
        data_thread.join();

        SceneUtils sceneUtils = new SceneUtils();
        primaryStage.setTitle(Config.title + " ["+Config.version+"]");
        Image icon = new Image("/com/jaltebex/view/images/icon.png");
        primaryStage.getIcons().add(icon);
        Pane root = sceneUtils.loadFxml("main.fxml", false);
        primaryStage.initStyle(StageStyle.UNDECORATED);

        // Выключаем службу в TaskManager запущеную внутри JVM при закрытии окна
        primaryStage.setOnCloseRequest(event -> {
            Platform.exit();
            System.exit(0);
        });

        Scene root_scene = new Scene(root);
        primaryStage.setScene(root_scene);
        primaryStage.setResizable(false);
        primaryStage.show();

        sceneUtils.setDragger((AnchorPane) root);
        sceneUtils.setLauncherMainFields();
        sceneUtils.setLauncherUpdateState();
    }

    public static void main(String[] args) {
        launch(args);
    }
}

/*
 * Base class for the window controllers. Each instance owns a SceneUtils built with itself, which
 * subclasses reach through getSceneUtils(). The static showModal builds and shows a blocking
 * message dialog, either as HTML in a WebView or as plain centered text.
 */
package com.jaltebex.controllers;

import com.jaltebex.Config;
import com.jaltebex.engine.HyperLink;
import com.jaltebex.engine.SceneUtils;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class GlobalController {
    private SceneUtils sceneUtils = new SceneUtils(this);

    /**
     * @return sceneUtils фасад, находится здесь для наследования
     */
    public SceneUtils getSceneUtils() {
        return sceneUtils;
    }

    public Scene getScene(Control control) {
        return control.getScene();
    }

    // Отображает модальное окно
    public static void showModal(String text, boolean html) {
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setResizable(false);
        StackPane pane = new StackPane();
        WebView webView = new WebView();

        // HTML content goes into a WebView with a HyperLink listener attached to its load-worker
        // state.
        if(html) {
            webView.getEngine().loadContent(text);
            webView.getEngine().getLoadWorker().stateProperty().addListener(new HyperLink(webView));
            StackPane.setAlignment(webView, Pos.TOP_CENTER);
        }

        Text txt = new Text(text);
        txt.setFont(Font.font("Arial", 14));
        txt.setTextAlignment(TextAlignment.CENTER);
        // CSS is applied so the text's layout bounds are ready for the sizing below.
        txt.applyCss();
        StackPane.setAlignment(txt, Pos.TOP_CENTER);
        StackPane.setMargin(txt, new Insets(10, 0, 5, 0));

        Button button = new Button("ОК");
        button.setOnAction(event -> dialog.close());
        StackPane.setMargin(button, new Insets(5, 0, 10, 0));
        StackPane.setAlignment(button, Pos.BOTTOM_CENTER);

        if(html)
            pane.getChildren().addAll(webView, button);
        else
            pane.getChildren().addAll(txt, button);

        // HTML dialogs use a fixed 400 by 150 size. Plain text adds padding to its measured
        // bounds, so text 250 wide and 40 high gives a 280 by 80 scene.
        double width = html ? 400.0 : txt.getLayoutBounds().getWidth() + 30.0;
        double height = html ? 150.0 : txt.getLayoutBounds().getHeight() + 40.0;

        Scene scene = new Scene(pane, width, height);
        dialog.setScene(scene);
        dialog.setTitle("["+Config.title+"]"+"["+Config.version+"]");
        // showAndWait blocks the caller until OK is pressed or the window is closed.
        dialog.showAndWait();
    }
}

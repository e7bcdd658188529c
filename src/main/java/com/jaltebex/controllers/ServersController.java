/*
 * Handles the server details pane: it parses an IP from the title label, copies it or starts the
 * game for that server, and removes the pane from main_pane.
 */
package com.jaltebex.controllers;

import com.jaltebex.engine.Launcher;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

public class ServersController extends GlobalController {
    @FXML
    private Button close;
    @FXML
    private ComboBox avail_clients;
    @FXML
    private Label title;
    @FXML
    private Pane adv_server;

    private String ip;

    private Launcher launcher = new Launcher();

    @FXML
    public ComboBox getAvailClients() {
        return avail_clients;
    }

    @FXML
    public void playOnServer(ActionEvent actionEvent) {
        // ip is stored before the pane closes and goPlay(true) runs, so getIP() returns it from
        // then on.
        ip = launcher.parseIP(title.getText());
        closePane(actionEvent);
        getSceneUtils().setControllerAccess();
        getSceneUtils().goPlay(true);
    }

    @FXML
    public void closePane(ActionEvent actionEvent) {
        // main_pane is found through the close button's scene; removeAll drops adv_server only if
        // it is present.
        Pane pane = (Pane) getScene(close).lookup("#main_pane");
        pane.getChildren().removeAll(adv_server);
    }

    @FXML
    public void copyIP(ActionEvent actionEvent) {
        ip = launcher.parseIP(title.getText());
        launcher.copyIP(ip);
    }

    public String getIP() {
        return ip;
    }
}

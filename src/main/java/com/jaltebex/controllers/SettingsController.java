/*
 * Backs the settings pane shown over the main window. Edits are written into the shared
 * Json.launcherJsonObj, saved to the launcher JSON file and re-mapped. The pane then removes
 * itself and shows adv_pane again. The RAM slider mirrors its value into the text field as a whole
 * number.
 */
package com.jaltebex.controllers;

import com.jaltebex.engine.Base;
import com.jaltebex.engine.Json;

import java.io.File;
import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

public class SettingsController extends GlobalController {

    @FXML
    private Button save;
    @FXML
    private TextField mine_dir;
    @FXML
    private TextField jvm_args;
    @FXML
    private TextField mine_args;
    @FXML
    private Button clear_dir;
    @FXML
    private Slider ram_slider;
    @FXML
    private TextField ram_field;
    @FXML
    private Pane settings_pane;
    @FXML
    private CheckBox log;

    public TextField getRamField() {
        return ram_field;
    }
    public TextField getMineDir() {
        return mine_dir;
    }
    public TextField getJvmArgs() {
        return jvm_args;
    }
    public TextField getMineArgs() {
        return mine_args;
    }
    public Slider getRamSlider() {
        return ram_slider;
    }
    public CheckBox getLogBox() {
        return log;
    }
    public Button getSaveBtn() {
        return save;
    }
    public Button getClearBtn() {
        return clear_dir;
    }

    @FXML
    public void initialize() {
        // longValue drops the fraction, so a slider value of 2048.7 shows as 2048.
        ram_slider.valueProperty().addListener(
                (observable, oldValue, newValue) -> ram_field.setText(String.valueOf(newValue.longValue()))
        );
    }

    @FXML
    public void saveSettings(ActionEvent actionEvent) {
        Json.launcherJsonObj.put("jvm_args", this.getJvmArgs().getText());
        Json.launcherJsonObj.put("mine_args", this.getMineArgs().getText());
        // If the text is not a number, the error is logged and the previous ram value in the
        // object is kept; the other fields are still saved.
        try {
            Json.launcherJsonObj.put("ram", Long.parseLong(this.getRamField().getText()));
        } catch (NumberFormatException e) {
            Base.printErr("Неверное значение памяти: " + this.getRamField().getText());
        }
        Json.launcherJsonObj.put("client_dir", this.getMineDir().getText());
        Json.launcherJsonObj.put("log", log.isSelected());
        // The object is written to disk first, then setSettingsMapping runs, and only after that
        // is the pane closed.
        Json.writeJsonData(Base.getLauncherJson(), Json.launcherJsonObj);
        Json.setSettingsMapping();
        AnchorPane mainPane = (AnchorPane) getScene(save).lookup("#main_pane");
        mainPane.getChildren().remove(mainPane.lookup("#settings_pane"));
        mainPane.lookup("#adv_pane").setVisible(true);
    }

    @FXML
    public void clearMineDir(ActionEvent actionEvent) throws IOException {

        // Deletes the client_dir held in the JSON object, so an unsaved edit in mine_dir is not
        // used.
        Base.deleteAll(new File(Json.launcherJsonObj.get("client_dir").toString()));
        showModal("Директория удалена успешно. Требуется перезайти в лаунчер!", false);

    }
}

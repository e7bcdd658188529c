/*
 * Drives the main launcher window loaded from main.fxml. FXML creates the controller, and its
 * constructor checks the internet connection and stores the result in a static flag. initialize()
 * then either shows an offline dialog or sends stats and checks launcher profiles. Button handlers
 * delegate to the shared SceneUtils, Base and Json helpers, and the getters let SceneUtils reach
 * the injected controls. The settings pane is swapped in over adv_pane here and swapped back by
 * SettingsController after saving.
 */
package com.jaltebex.controllers;

import com.jaltebex.Config;
import com.jaltebex.engine.Base;
import com.jaltebex.engine.Download;
import com.jaltebex.engine.Launcher;
import com.jaltebex.engine.SceneUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

/**
 * Основной контроллер главного окна
 */
public class Controller extends GlobalController {
    /**
     * Статическая переменная, элемент класса, a не экземпляра
     * Хранит информацию о подключении запускающего ПК к сети Интернет
     */
    public static boolean isInetConnected = true;

    /**
     * This initializer runs after the GlobalController field is set, so it receives the SceneUtils
     * built with this controller, which the superclass also holds.
     */
    private SceneUtils sceneUtils = getSceneUtils();
    @FXML
    private Button delAccount;
    @FXML
    private Button hide;
    @FXML
    private Button close;
    @FXML
    private Button open;
    @FXML
    private ComboBox login;
    @FXML
    private PasswordField pass;
    @FXML
    private Pane adv_pane;
    @FXML
    private AnchorPane main_pane;
    @FXML
    private CheckBox mojang;
    @FXML
    private ComboBox clients;
    @FXML
    private Button play;
    @FXML
    private Label answer;
    @FXML
    private Pane news_pane;
    @FXML
    private StackPane result;
    @FXML
    private Label title;

    public ComboBox getLoginBox() {
        return login;
    }

    public PasswordField getPassField() {
        return pass;
    }

    public CheckBox getMojang() {
        return mojang;
    }

    public ComboBox getClientsBox() {
        return clients;
    }

    public Pane getAdvPane() {
        return adv_pane;
    }

    public Pane getMainPane() {
        return main_pane;
    }

    public Button getPlayBtn() {
        return play;
    }

    public Pane getNewsPane() {
        return news_pane;
    }

    public StackPane getResult() {
        return result;
    }

    public Label getAnswer() {
        return answer;
    }

    public Button getDelAccount() {
        return delAccount;
    }

    // Конструктор
    public Controller(){
        // Overwrites the static flag each time a controller is created; initialize() reads it
        // right after.
        isInetConnected = Base.isInetConnected();
    }

    @FXML
    public void initialize() {
        title.setText(Config.title + " " + Config.version);

        // Если выбрали лицензию, то показываем(бросаем фокус) интерактивное поле для ввода пароля для авторизации
        mojang.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue)
                pass.setVisible(true);
            else
                pass.setVisible(false);
        });

        // showModal blocks in showAndWait, so the rest of initialize() runs only after the user
        // closes the offline dialog.
        if(!isInetConnected) {
            Base.printErr("Отсутствует подключение к интернету!");
            showModal("<div style=\"text-align: center;\">Отсутствует подключение к интернету.<br>" +
                    "Некоторые функции могут быть недоступны!<br><br>" +
                    "Если у вас присутствует интернет, то скачайте и<br> установите актуальную версию Java по ссылке: <a href=\"https://launcher-site.example/523-java.html\">https://launcher-site.example/523-java.html</a></div>",
                    true);
        } else {
            Launcher launcher = new Launcher();
            launcher.sendStats();

            Download download = new Download();
            download.checkLauncherProfiles();
        }

        // The background and tooltip are set in both branches, online or offline.
        sceneUtils.setBackgroundImage(main_pane);
        Tooltip.install(delAccount, new Tooltip("Удалить аккаунт"));
    }

    @FXML
    public void close(ActionEvent actionEvent) {
        Platform.exit();
        // System.exit(0) follows Platform.exit() so the JVM ends even if threads outside JavaFX
        // are still running.
        System.exit(0);
    }

    @FXML
    public void hide(ActionEvent actionEvent) {
        // The window is reached through a control's scene because the stage itself is not
        // injected.
        Stage stage = (Stage) hide.getScene().getWindow();
        stage.setIconified(true);
    }

    @FXML
    public void openFolder(ActionEvent actionEvent) throws IOException {
        Desktop.getDesktop().open(new File(Base.getLauncherPath()));
    }

    @FXML
    public void showSettings(ActionEvent actionEvent) {
        // lookup returns null when no settings pane is present, so contains(null) is false and the
        // pane is loaded; a second click while it is open does nothing.
        if(!main_pane.getChildren().contains(main_pane.lookup("#settings_pane"))) {
            adv_pane.setVisible(false);
            Pane settings_pane = sceneUtils.loadFxml("settings.fxml", false);
            // The settings pane takes adv_pane's position and adv_pane is hidden;
            // SettingsController.saveSettings removes the pane and makes adv_pane visible again.
            settings_pane.setLayoutX(adv_pane.getLayoutX());
            settings_pane.setLayoutY(adv_pane.getLayoutY());
            main_pane.getChildren().add(settings_pane);
            sceneUtils.setLauncherSettingsFields();
        }
    }

    @FXML
    public void goPlay(ActionEvent actionEvent) throws InterruptedException {
        // Controller access is set before goPlay. This handler passes false, while
        // ServersController passes true after storing the parsed server IP.
        sceneUtils.setControllerAccess();
        sceneUtils.goPlay(false);
    }

    @FXML
    public void goHelp(ActionEvent actionEvent) throws IOException, URISyntaxException {
        Base.openUrl(Config.support_url);
    }

    @FXML
    public void delAcc(ActionEvent actionEvent) {
        int item_index = login.getSelectionModel().getSelectedIndex(); // Получаем индекс текущего эл.
        if(item_index == -1) return; // Если не выбрано то компонент ComboBox будет возвращать значение -1

        // The value is read before removal, since removing the item changes the selection.
        // Example: with items a, b, c and b selected, index 1 is removed, a becomes selected and b
        // is deleted from the JSON.
        String value = login.getValue().toString(); // Получаем значение согл же строку выбранного эл.
        login.getItems().remove(item_index); // Убираем выбранный эл. из списка
        login.getSelectionModel().select(0); // Выбираем первый эл. из списка

        sceneUtils.getJson().delAccount(value); // Удаляем аккаунт из JSON
    }

    @FXML
    public void openLink(ActionEvent actionEvent) {
        // Does nothing where Desktop is not supported; browse failures are only printed.
        if(Desktop.isDesktopSupported()){
            try {
                Desktop.getDesktop().browse(new URL("https://game-server.example/about").toURI());
            } catch (IOException | URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }
}

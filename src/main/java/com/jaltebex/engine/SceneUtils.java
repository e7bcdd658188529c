/*
 * Builds and fills the launcher's JavaFX interface from the saved settings in Json.fieldsMap and
 * the data Launcher supplies, and drives the play and self-update flows. Panes come from loadFxml;
 * in non-static mode it replaces globalController with the new pane's controller.
 * setControllerAccess copies that controller into the static controller field (main tab) or into
 * serversController, and most other methods read through those fields, so it must run first.
 * goPlay authenticates, saves and processes the client on a background thread, sends UI changes
 * back through Platform.runLater, and resetLauncherStateGUI restores the play button five seconds
 * later. Log lines reach the static debugArea only after showDebug has opened the debug window.
 */
package com.jaltebex.engine;

import com.jaltebex.Config;
import com.jaltebex.controllers.Controller;
import com.jaltebex.controllers.GlobalController;
import com.jaltebex.controllers.ServersController;
import com.jaltebex.controllers.SettingsController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class SceneUtils {

    private Launcher launcher;
    private Json json;
    /**
     * Mouse offset inside the scene, recorded on press and subtracted from the screen position
     * while dragging, so the window keeps the point where it was grabbed.
     */
    private double x, y;
    /**
     * Overwritten by every non-static loadFxml call, so it holds the controller of the most
     * recently loaded FXML, not necessarily the one given to the constructor.
     */
    private GlobalController globalController;
    private ServersController serversController;
    private AnchorPane debugPane;
    private ComboBox profilesBox;
    /**
     * Static, so all instances share it; setControllerAccess assigns it only while it is still
     * null, so the first main-tab Controller seen is the one kept.
     */
    private static Controller controller;
    /**
     * Static so that the static setDebugText can reach it; it stays null until showDebug has run.
     */
    private static TextArea debugArea;
    /**
     * Login-to-password map from json.getSavedAccounts; the login box listener looks up the
     * selected login here to fill the password field.
     */
    public static Map accounts;

    public SceneUtils() {
        this.launcher = new Launcher();
        this.json = new Json();
    }

    public SceneUtils(GlobalController controller) {
        this.globalController = controller;
        this.launcher = new Launcher();
        this.json = new Json();
    }

    /**
     * Загрузка fxml разметки интерфейса
     * @param fxml_file имя fxml файла
     * @param isStaticLoader загрузка без сохранения контроллера
     * @return загруженная панель
     */
    public Pane loadFxml(String fxml_file, boolean isStaticLoader) {

        // If loading throws IOException the stack trace is printed and null is returned.
        Pane pane = null;
        try {
            if (isStaticLoader) {
                // Static loading keeps no controller, so globalController is left unchanged.
                pane = FXMLLoader.load(getClass().getResource("/com/jaltebex/view/" + fxml_file));
            } else {
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/jaltebex/view/" + fxml_file));
                pane = fxmlLoader.load();
                // Side effect relied on elsewhere: after setAdvServers has loaded server.fxml once
                // per entry, globalController is the controller of the last server pane loaded.
                globalController = fxmlLoader.getController();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return pane;
    }

    /**
     * Перемещение окна лаунчера мышью
     * @param anchorPane панель, за которую перетаскивается окно
     */
    public void setDragger(AnchorPane anchorPane) {
        anchorPane.setOnMousePressed(event -> {
            // Scene coordinates are the offset from the window's content origin to the cursor.
            x = event.getSceneX();
            y = event.getSceneY();
                                             });
        anchorPane.setOnMouseDragged(event -> {
            // Worked example: pressed at sceneX 100, then dragged to screenX 600, puts the window
            // at x 500, so the cursor stays over the same point.
            anchorPane.getScene().getWindow().setX(event.getScreenX() - x);
            anchorPane.getScene().getWindow().setY(event.getScreenY() - y);
                                             });
    }

    /**
     * Установка полей лаунчера на главной вкладке: логин, пароль, чекбокс мойянг,
     * клиенты на панели, рекомендуемые серверы на боковой панели
     */
    public void setLauncherMainFields() {

        // Must come first, because every controller call below goes through the static field this
        // sets.
        setControllerAccess();

        //подставляем сохранённые логин и пароль
        if (!Json.fieldsMap.get("login").equals("")) {
            controller.getLoginBox().setValue(Json.fieldsMap.get("login").toString());
        }
        if (!Json.fieldsMap.get("password").equals("")) {
            controller.getPassField().setText(Json.fieldsMap.get("password").toString());
        }

        // The cast needs is_mojang stored as a Boolean. Without Mojang the password field is
        // hidden, and goPlay reads the password only when the Mojang box is selected.
        if ((boolean) Json.fieldsMap.get("is_mojang")) {
            controller.getMojang().setSelected(true);
        } else {
            controller.getPassField().setVisible(false);
        }

        try {
            ComboBox comboBox = controller.getClientsBox();
            List<String> clients = launcher.getClients();
            String last_client = Json.fieldsMap.get("last_client").toString();
            // Clients go in the order Launcher returns them; setServersClients later depends on
            // this order when it picks index ranges.
            comboBox.getItems().addAll(clients);
            if (!last_client.equals("")) {
                comboBox.setValue(last_client);
            }
            setAdvServers();
            setNews();
        } catch (IOException | ParseException e) {
            e.printStackTrace();
        }

        // Outside the try, so saved logins still appear if loading the servers or news throws.
        addProfiles();
    }

    /**
     * Добавление в выпадающий список комбобоксов логинов аккаунтов, сохранённых пользователем
     *
     * При выборе пользователем аккаунта - автоматически вставляется пароль
     * в соответсвующее поле
     */
    private void addProfiles() {
        profilesBox = controller.getLoginBox();
        accounts = json.getSavedAccounts();
        // The selection listener and the delete button are set up only when at least one account
        // is saved.
        if (accounts.size() > 0) {
            accounts.forEach((k, v) -> profilesBox.getItems().add(k.toString()));
            profilesBox.getSelectionModel().selectedItemProperty().addListener(
                    (options, oldValue, newValue) -> {
                        if (newValue == null) return;
                        String login = newValue.toString();
                        // When the selected value has no entry in accounts, the password field is
                        // left as it is.
                        if (accounts.get(newValue) == null) return;
                        String pass = accounts.get(newValue).toString();
                        if (login != null && !(Base.emptyParam(login))) {
                            controller.getPassField().setText(pass);
                        }
                    });
            acceptDelAccountButton();
        } else {
            Base.printMsg("Список сохранённых аккаунтов пустой.");
        }
    }

    /**
     * Установка настроек в полях вкладки Параметры
     */
    public void setLauncherSettingsFields() {
        // The cast requires that the last non-static loadFxml loaded the settings view, because
        // globalController must hold its SettingsController here.
        SettingsController settingsController = (SettingsController) globalController;

        //устанавливаем в текстовые поля настроек данные из JSON
        if (!Json.fieldsMap.get("client_dir").equals("")) {
            settingsController.getMineDir().setText(Json.fieldsMap.get("client_dir").toString());
        }
        if (!Json.fieldsMap.get("jvm_args").equals("")) {
            settingsController.getJvmArgs().setText(Json.fieldsMap.get("jvm_args").toString());
        }
        if (!Json.fieldsMap.get("mine_args").equals("")) {
            settingsController.getMineArgs().setText(Json.fieldsMap.get("mine_args").toString());
        }
        settingsController.getRamField().setText(Json.fieldsMap.get("ram").toString());
        // The saved ram value must parse as a double, since the slider is set numerically from the
        // same text shown in the field.
        settingsController.getRamSlider().setValue(Double.parseDouble(Json.fieldsMap.get("ram").toString()));

        //активируем чекбокс логгирования, если он был выбран ранее
        settingsController.getLogBox().setSelected((boolean) Json.fieldsMap.get("log"));
    }

    /**
     * Установка рекомендуемых серверов
     * @throws IOException
     * @throws ParseException
     */
    private void setAdvServers() throws IOException, ParseException {

        List<JSONObject> advServers = launcher.getAdvServers();
        for (int i = 0; i<advServers.size(); i++) {
            Pane pane = loadFxml("server.fxml", false);
            pane.setLayoutX(15);
            // Equal to 42*i + 72 (height 40 plus a 2 px gap): i=0 gives 72, i=1 gives 114, i=2
            // gives 156.
            int y = (i > 0) ? 40*i+72+i*2 : 72;  //отступ между кнопками 2 px, высота 40
            pane.setLayoutY(y);
            Text txt = (Text) pane.lookup("#descr");
            final String descr = advServers.get(i).get("descr").toString();  //описание
            final String min = advServers.get(i).get("min").toString();  //минимальный клиент
            final String max = advServers.get(i).get("max").toString();  //максимальный клиент
            // May be null when the entry has no disable key; setServersClients skips filtering in
            // that case.
            final JSONArray disabledClients = (JSONArray) advServers.get(i).get("disable");  //отключённые клиенты
            final String ip = advServers.get(i).get("ip").toString();  //ip рекоммендуемого сервера
            txt.setText(descr);
            Button btn = (Button) pane.lookup("#server_btn");
            // The values above are captured as finals so that this handler, which runs at click
            // time, still sees the entry it was built for.
            btn.setOnAction(event -> {
                System.out.println(descr);
                launcher.setAdvServerName(descr);  //устанавливаем в лаунчер название сервера
                // Removes the node with id adv_server from the main pane, if there is one, before
                // the new details pane is added.
                controller.getMainPane().getChildren().remove(controller.getMainPane().lookup("#adv_server"));
                Pane server_pane = loadFxml("adv_servers.fxml", false);
                // Centres the pane inside the adv pane; e.g. an adv pane 300 high and a server
                // pane 200 high give layoutY 50.
                server_pane.setLayoutY((controller.getAdvPane().getPrefHeight()-server_pane.getPrefHeight())/2);
                server_pane.setLayoutX((controller.getAdvPane().getPrefWidth()-server_pane.getPrefWidth())/2);
                ((Label) server_pane.lookup("#title")).setText("IP: " + ip);  //устанавливаем заголовок IP с помощью ip из JSON
                ((ComboBox) server_pane.lookup("#avail_clients")).getItems().addAll(setServersClients(min, max, disabledClients));
                controller.getMainPane().getChildren().add(server_pane);
            });
            controller.getAdvPane().getChildren().addAll(pane);
        }
    }

    /**
     * Установка нужных версий клиентов для рекоммендуемых серверов
     * @param min минимальный клиент
     * @param max максимальный клиент
     * @param disabledClients отключённые клиенты
     * @return список подходящих клиентов
     */
    private List setServersClients(String min, String max, JSONArray disabledClients) {
        List clients = new ArrayList();
        // Reads the live items of the main clients box, so the result depends on the order
        // setLauncherMainFields gave them.
        List items = controller.getClientsBox().getItems();
        int max_index, min_index;
        max_index = min_index = 0;

        //индекс первого стабильного клиента, содержащего max
        for (Object item : items) {
            String item_s = item.toString();
            if (!launcher.isNotStableVersion(item_s) && item_s.contains(max)) {
                // Stops at the first stable match, so max_index is the earliest position. If
                // nothing matches it stays 0.
                max_index = items.indexOf(item_s);
                break;
            }
        }

        //индекс последнего стабильного клиента, содержащего min
        for (Object item : items) {
            String item_s = item.toString();
            if (launcher.isNotStableVersion(item_s)) continue;
            if (item_s.contains(min)) {
                // Keeps overwriting, so min_index ends at the last stable match. contains is a
                // substring test: min "1.1" would also match "1.10" and "1.11".
                min_index = items.indexOf(item);
            }
        }

        // Walks from max_index down the list to min_index inclusive, skipping unstable builds.
        // Worked example: items [1.12.2, 1.11, 1.10] with max "1.12" and min "1.10" give indexes 0
        // and 2, so all three are kept. If min matches nothing, min_index is 0 and only item 0 is
        // checked.
        for (int i = max_index; i<= min_index; i++) {
            if (launcher.isNotStableVersion(items.get(i).toString())) continue;
            clients.add(items.get(i));
        }

        if (disabledClients != null) {
            Iterator<String> i = clients.iterator();
            // Removes a client if it contains any disabled string as a substring; the iterator's
            // remove avoids a ConcurrentModificationException while the list is being walked.
            while (i.hasNext()) {
                String next = i.next();
                for (Object disClient : disabledClients) {
                    String client = disClient.toString();
                    if (next.contains(client)) {
                        i.remove();
                        break;
                    }
                }
            }
        }

        return clients;
    }

    /**
     * Установка свежих новостей
     * @throws IOException
     * @throws ParseException
     */
    private void setNews() throws IOException, ParseException {
        int i = 0;
        Pane newsPane = controller.getNewsPane();
        Pane news = new Pane();
        // Bottom padding of 10 leaves space under the last news card inside the scroll content.
        news.setPadding(new Insets(0, 0, 10, 0));
        for (Object obj : launcher.getNews()) {
            JSONObject jobj = (JSONObject) obj;
            // Cards are stacked at a fixed 190 px pitch: i=0 gives 5, i=1 gives 195, i=2 gives
            // 385.
            int y = 190*i+5;
            AnchorPane anchorPane = (AnchorPane) loadFxml("news.fxml", false);
            anchorPane.setLayoutY(y);
            anchorPane.setLayoutX(11);
            ((Label) anchorPane.lookup("#title")).setText(jobj.get("title").toString());
            WebView webView = (WebView) anchorPane.lookup("#descr");
            // The description is loaded as HTML inside a body that carries the inline style
            // Config.news_css.
            webView.getEngine().loadContent("<body style='" + Config.news_css + "'>"
                                                        + jobj.get("descr").toString() + "</body>", "text/html");
            // Attaches a HyperLink instance as a listener on the load worker's state, so it is
            // called each time the page load state changes.
            webView.getEngine().getLoadWorker().stateProperty().addListener(new HyperLink(webView));
            ((Label) anchorPane.lookup("#date")).setText(jobj.get("date").toString());
            news.getChildren().addAll(anchorPane);
            i++;
        }
        ScrollPane scrollPane = new ScrollPane();
        // The fixed 338×515 scroll pane, placed 45 px down, holds every card, and its vertical bar
        // always shows.
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        scrollPane.setPrefWidth(338);
        scrollPane.setPrefHeight(515);
        scrollPane.setLayoutX(0);
        scrollPane.setLayoutY(45);
        scrollPane.setContent(news);
        newsPane.getChildren().addAll(scrollPane);
    }

    /**
     * Отображение окна отладки
     */
    public void showDebug() {
        // A non-static load, so globalController now refers to the debug view's controller; goPlay
        // later passes that field to processClient.
        debugPane = (AnchorPane) loadFxml("debug.fxml", false);
        Stage stage = new Stage();
        stage.setTitle("[ALauncher] Режим отладки");
        stage.setScene(new Scene(debugPane, 779, 550));
        stage.setResizable(false);
        stage.setY(20);
        stage.setX(20);
        stage.show();
        // Runs after the pane is loaded, so debugArea points at this window's text area; each call
        // opens a new window and re-points it.
        setDebugArea();
    }

    /**
     * Метод записи лога в окружение отладки
     * @param text строка записи
     */
    public static void setDebugText(String text) {
        if (debugArea == null) return; //окно отладки ещё не открыто (открывается по кнопке Играть)
        String countLines = debugArea.getText();
        // The text always ends with a newline, and split drops the trailing empty string, so for
        // single-line entries this equals the number of entries written.
        int size = countLines.split("\n").length;
        // Worked example: after 1000 entries the 1001st call finds size 1000, clears the area and
        // starts again with one line.
        if (size == 1000) debugArea.clear();
        debugArea.appendText(text + "\n");
    }

    /**
     * Находит поле вывода логов в окне отладки
     */
    private void setDebugArea() {
        debugArea = (TextArea) debugPane.lookup("#debugArea");
    }

    /**
     * Через 5 секунд:
     * 1. Возвращает в изначальное состояние главную вкладку GUI: кнопка Играть,
     * 2. Убирает видимость прогресс-бара, процентажа
     */
    public void resetLauncherStateGUI() {
        // A new Timer per call; the single task cancels its own timer after running so that its
        // thread ends.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer thread, so UI changes are moved onto the JavaFX
                // thread.
                Platform.runLater(() -> {
                    controller.getPlayBtn().setText("Играть");
                    Button playBtn = controller.getPlayBtn();
                    playBtn.setDisable(false);
                    StackPane resultPane = (StackPane) controller.getScene(playBtn).lookup("#result");
                    // Removes the progress pane that goPlay or setLauncherUpdateState put into the
                    // result pane, found by its id.
                    resultPane.getChildren().removeAll(resultPane.lookup("#progressPane"));
                });
                timer.cancel();
            }
        }, 5000);

    }

    /**
     * Устанавливает бэкграунд интерфейса лаунчера
     * @param pane панель, на которую ставится фон
     */
    public void setBackgroundImage(Pane pane) {
        String image = "";
        // Offline, the image bundled in resources is used; otherwise a remote image is used.
        if (!Controller.isInetConnected) {
            image = getClass().getResource("/com/jaltebex/view/images/bg.jpg").toExternalForm();
        } else {
            image = "https://updates.example/alauncher/bg.jpg";
        }
        pane.setStyle("-fx-background-image: url('" + image + "'); " +
                              "-fx-background-position: center center; " +
                              "-fx-background-repeat: stretch;");
    }

    /**
     * Геттер объекта работы с данными launcher.json
     */
    public Json getJson() {
        return this.json;
    }

    /**
     * Метод запуска клиента
     * @param advertisement запуск с вкладки рекомендуемого сервера
     */
    public void goPlay(boolean advertisement) {

        //если включено логгирование - включаем режим отладки
        if ((boolean) Json.launcherJsonObj.get("log")) {
            showDebug();
        }

        //объекты интерфейса
        Button play = controller.getPlayBtn();
        CheckBox mojang = controller.getMojang();
        // For a recommended server the client list comes from the servers view, which requires
        // serversController to have been set through setControllerAccess.
        ComboBox clients = (advertisement) ? serversController.getAvailClients() : controller.getClientsBox();
        ComboBox loginBox = controller.getLoginBox();
        PasswordField pass = controller.getPassField();
        StackPane result = controller.getResult();
        Label answer = controller.getAnswer();

        String extraArgs = (advertisement) ? this.launcher.parseExtraArgs(serversController.getIP()) : "";
        if (advertisement) this.launcher.setAdvServerIp(serversController.getIP());

        //блокируем кнопку на время запуска
        play.setDisable(true);

        // Loaded now but attached to the result pane only once the thread reaches the file check.
        Pane progressPane = loadFxml("progress.fxml", false);
        ProgressBar progressBar = (ProgressBar) progressPane.lookup("#progress");
        Label percentage = (Label) progressPane.lookup("#percentage");

        //текущий инстанс лаунчера
        Launcher launcher = new Launcher(new Worker(progressBar, play, percentage));
        // Requires a non-empty login and a chosen client whose text does not contain the
        // placeholder word "Выберите"; otherwise the button is re-enabled and a modal is shown.
        if (loginBox.getValue() != null && !Base.emptyParam(loginBox.getValue().toString()) &&
                clients.getValue() != null && !clients.getValue().toString().contains("Выберите")) {
                String login = loginBox.getValue().toString();
                // Network and file work run off the JavaFX thread, and every UI change inside goes
                // through Platform.runLater.
                Thread playThread = new Thread(() -> {
                    if (mojang.isSelected()) {
                        Platform.runLater(() -> play.setText("Авторизация.."));
                        String authed = launcher.authMojang(login, pass.getText());
                        boolean authStatus = launcher.getAuthStatus();
                        Platform.runLater(() -> {
                            if (authStatus) {
                                answer.setStyle("-fx-background-color: #67A61B;");
                            } else {
                                answer.setStyle("-fx-background-color: #EC2B2B;");
                            }
                            answer.setText(authed);
                        });
                        // A failed authorisation has already turned the answer label red; the
                        // button is reset after the delay and the launch stops.
                        if (!authStatus) {
                            resetLauncherStateGUI();
                            return;
                        }
                    } else {
                        // Only the non-Mojang branch writes the login here. The account below
                        // reads login and password from launcherJsonObj, whatever they hold at
                        // that point.
                        Json.launcherJsonObj.put("login", login);
                    }
                    // Positional list: index 0 is the Mojang flag, 1 the login, 2 the password.
                    // Indexes 0 and 1 are read again below.
                    List account = new ArrayList();
                    account.add(mojang.isSelected());
                    account.add(Json.launcherJsonObj.get("login"));
                    account.add(Json.launcherJsonObj.get("password"));
                    String client = clients.getValue().toString();
                    if (Controller.isInetConnected) {
                        // The last client is remembered only while online.
                        Json.launcherJsonObj.put("last_client", client);
                    }
                    Json.launcherJsonObj.put("is_mojang", account.get(0));
                    // Settings are written to launcher.json before the account is saved, so the
                    // Mojang flag and last client are kept even if saving the account changes
                    // nothing.
                    Json.writeJsonData(Base.getLauncherJson(), Json.launcherJsonObj);
                    //true - добавлено
                    boolean saved = json.saveAccount(account);
                    Platform.runLater(() -> {
                        if (saved) {
                            loginBox.getItems().add(account.get(1).toString());
                        }
                    });
                    Platform.runLater(() -> {
                        play.setText("Проверка файлов..");
                        result.getChildren().addAll(progressPane);
                    });
                    // Runs on this thread; the five-second reset is scheduled only after it
                    // returns.
                    launcher.processClient(client, this.globalController, extraArgs);
                    resetLauncherStateGUI();
                });
                playThread.start();
        } else {
            play.setDisable(false);
            GlobalController.showModal("Не выбран клиент или не введён логин!", false);
        }
    }

    /**
     * Сохраняет ссылки на контроллеры главной вкладки и серверов
     */
    public void setControllerAccess() {
        // Only the first Controller seen is stored, because the field is static and checked for
        // null.
        if (globalController != null && globalController instanceof Controller && controller == null) {
            controller = (Controller) globalController;
        }
        if (globalController != null && globalController instanceof ServersController && serversController == null) {
            serversController = (ServersController) globalController;
        }
    }

    /**
     * Установка рабочего состояния для обновления лаунчера:
     * progressBar, label, playBtn
     */
    public void setLauncherUpdateState() {

        Updater updater = new Updater();

        try {
            // Returns without touching the UI when the server does not answer "old".
            if (!updater.checkUpdates()) return;
            Pane progressPane = loadFxml("progress.fxml", false);
            ProgressBar progressBar = (ProgressBar) progressPane.lookup("#progress");
            Label percentage = (Label) progressPane.lookup("#percentage");
            Button play = controller.getPlayBtn();
            play.setDisable(true);
            play.setText("Обновление..");
            // Only the pane attachment is queued on the FX thread; the button changes above happen
            // on the calling thread.
            Platform.runLater(() -> {
                controller.getResult().getChildren().addAll(progressPane);
            });
            Worker worker = new Worker(progressBar, play, percentage);
            updater.setWorker(worker);
            // updateLauncher downloads on its own thread, then restarts the jar and exits the JVM.
            updater.updateLauncher();
        } catch (Exception e) {
            // Any failure, including a failed update check, is only printed, and the interface
            // stays usable.
            e.printStackTrace();
        }
    }

    /**
     * Функция включения видимости кнопки удаления аккаунта
     * при наличии хотя бы одного сохраненного аккаунта
     */
    private void acceptDelAccountButton() {
        // Called only from addProfiles, when at least one saved account exists.
        Button delButton = controller.getDelAccount();
        delButton.setVisible(true);
    }

}

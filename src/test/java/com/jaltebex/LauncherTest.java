/*
 * Drives one launcher instance, started once like Main against the StubHost, through an ordered
 * series of user tasks. Each test relies on what earlier ones leave behind: downloaded client
 * files, saved accounts, settings and the open debug window. The helpers look up nodes by id, read
 * the debug window's text and pick a login and client before pressing play. They also wait until
 * the game's output shows given arguments and close a message dialog after checking its text. The
 * static fields hold the stage, its root and the launcher folder path shared by all tests.
 */
package com.jaltebex;

import com.flowpowered.nbt.CompoundTag;
import com.flowpowered.nbt.ListTag;
import com.flowpowered.nbt.stream.NBTInputStream;
import com.jaltebex.controllers.Controller;
import com.jaltebex.engine.Base;
import com.jaltebex.engine.Json;
import com.jaltebex.engine.Launcher;
import com.jaltebex.engine.Worker;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.jaltebex.Fixture.button;
import static com.jaltebex.Fixture.fx;
import static com.jaltebex.Fixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Лаунчер, запущенный как Main, против стенд-ин хоста: задачи по порядку, как их делает пользователь */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class LauncherTest {

    static Stage stage;
    static Parent root;
    /**
     * The launcher folder path ends with a separator: subpaths are appended to it directly, and
     * one check strips the last character to get the bare folder.
     */
    static String dir;

    @BeforeAll
    static void startLauncher() throws Exception {
        Fixture.start();
        Fixture.cleanAppData();
        dir = Base.getLauncherPath();
        // A version folder with its own json exists before startup, so the launcher lists it from
        // the versions folder alongside the site's clients.
        File custom = new File(dir + "versions/1.12.2-Custom/1.12.2-Custom.json");
        custom.getParentFile().mkdirs();
        //свои аргументы без --gameDir: к ним добавляются аргументы родителя
        Files.writeString(custom.toPath(), "{\"id\":\"1.12.2-Custom\",\"inheritsFrom\":\"1.12.2\",\"mainClass\":\"stubgame.Game\","
                + "\"minecraftArguments\":\"--tweakClass stubgame.Tweaker\",\"libraries\":[]}");
        stage = Fixture.startMain();
        root = stage.getScene().getRoot();
    }

    @SuppressWarnings("unchecked")
    static <T> T node(Parent parent, String id) {
        // The unchecked cast lets callers assign the result to any node type; a wrong type fails
        // with ClassCastException at the assignment, and a missing id gives null.
        return (T) parent.lookup("#" + id);
    }

    static String debugText() throws Exception {
        Stage debug = Fixture.window("[ALauncher] Режим отладки");
        // Returns an empty string while the debug window is not open, so polling callers simply
        // see no match yet.
        return debug == null ? "" : fx(() -> ((TextArea) debug.getScene().lookup("#debugArea")).getText());
    }

    static void play(String login, String client) throws Exception {
        // Waits until play is enabled, then sets the login and client and fires play on the FX
        // thread.
        waitFor(() -> !((Button) node(root, "play")).isDisabled(), "кнопка Играть доступна");
        fx(() -> {
            ((ComboBox<String>) node(root, "login")).setValue(login);
            ((ComboBox<String>) node(root, "clients")).setValue(client);
            ((Button) node(root, "play")).fire();
            return null;
        });
    }

    static void waitForGame(String argument) throws Exception {
        waitFor(() -> {
            try {
                //игра вывела и аргументы, и следом папку natives
                List<String> lines = debugText().lines().collect(Collectors.toList());
                // The loop bound leaves room for at least one later line: a run counts only when a
                // line holds both the start message and the argument and some following line
                // starts with natives.
                for (int i = 0; i < lines.size() - 1; i++) {
                    String line = lines.get(i);
                    if (line.contains("Игра (стенд-ин) запущена") && line.contains(argument)
                            && lines.subList(i + 1, lines.size()).stream().anyMatch(next -> next.startsWith("natives "))) return true;
                }
                return false;
            } catch (Exception e) {
                // Any error while reading counts as not finished, so waitFor keeps polling.
                return false;
            }
        }, "игра с " + argument);
    }

    /** Ждёт окно-сообщение лаунчера с этим текстом и закрывает его */
    static void closeDialogSaying(String text) throws Exception {
        // The dialog is found by its window title, and the check needs a direct Text child of its
        // root with exactly this text.
        Stage dialog = Fixture.waitForWindow("[ALauncher][3.0.6]");
        fx(() -> {
            assertTrue(dialog.getScene().getRoot().getChildrenUnmodifiable().stream()
                    .anyMatch(n -> n instanceof Text && ((Text) n).getText().equals(text)));
            dialog.close();
            return null;
        });
    }

    @Test
    @Order(1)
    void startCreatesSettingsAndOpensWindowOnline() throws Exception {
        // After a first start in an empty folder, the settings hold the launcher path as
        // client_dir, 1024 as ram and logging off, and the accounts file holds an empty list.
        JSONObject settings = Json.parseJsonFile(Base.getLauncherJson());
        assertEquals(dir, settings.get("client_dir"));
        assertEquals(1024L, settings.get("ram"));
        assertEquals(false, settings.get("log"));
        assertEquals("{\"accounts\":[]}", Files.readString(Base.getAccountsJson().toPath()));
        assertTrue(new File(dir + "launcher_profiles.json").exists());
        assertEquals("ALauncher [3.0.6]", stage.getTitle());
        assertEquals("ALauncher 3.0.6", ((Label) node(root, "title")).getText());
        // Online, the background comes from the update host; OfflineStartTest expects the bundled
        // image instead.
        assertTrue(root.getStyle().contains("https://updates.example/alauncher/bg.jpg"));
    }

    @Test
    @Order(2)
    void clientsComeFromSiteAndVersionsFolder() {
        // The site's clients come first, then entries from the versions folder; the leading space
        // in the Forge item is part of its text, and later tests pass it the same way.
        assertEquals(List.of("Версия 1.14.4", "Версия 1.12.2", "Снапшот 19w45a", " Forge-1.12.2", "1.12.2-Custom"),
                ((ComboBox<?>) node(root, "clients")).getItems());
    }

    @Test
    @Order(3)
    void recommendedServerShowsAddressAndFittingClients() throws Exception {
        List<String> clients = fx(() -> {
            List<Button> servers = root.lookupAll("#server_btn").stream().map(n -> (Button) n).collect(Collectors.toList());
            // Two server buttons are expected. The first opens the details pane, whose title shows
            // the address and whose copy button puts that address on the system clipboard.
            assertEquals(2, servers.size());
            servers.get(0).fire();
            Parent pane = node(root, "adv_server");
            assertEquals("IP: survival.example:25565", ((Label) node(pane, "title")).getText());
            button(pane, "Скопировать IP").fire();
            assertEquals("survival.example:25565", Clipboard.getSystemClipboard().getString());
            List<String> items = ((ComboBox<String>) node(pane, "avail_clients")).getItems();
            ((Button) node(pane, "close")).fire();
            return items;
        });
        // Only fitting clients are offered: of the five in the main list, the snapshot and the
        // Forge client are dropped, leaving three.
        assertEquals(List.of("Версия 1.14.4", "Версия 1.12.2", "1.12.2-Custom"), clients);
        // Closing removes the pane from the scene graph instead of hiding it, so lookup returns
        // null.
        assertEquals(null, root.lookup("#adv_server"));
    }

    @Test
    @Order(4)
    void newsCardsShowTitleAndDate() throws Exception {
        List<String> dates = fx(() -> root.lookupAll("#date").stream().map(n -> ((Label) n).getText()).collect(Collectors.toList()));
        assertEquals(List.of("17.12.2026", "10.12.2026"), dates);

        //ссылка в новости уходит в системный браузер, а WebView остаётся на новости
        WebView news = fx(() -> (WebView) root.lookupAll("#descr").stream().filter(n -> n instanceof WebView).findFirst().get());
        String location = fx(() -> news.getEngine().getLocation());
        // The click is made by script; the HyperLink handler cancels navigation, so after a
        // one-second pause the engine location must be unchanged.
        fx(() -> news.getEngine().executeScript("document.getElementsByTagName('a')[0].click()"));
        Thread.sleep(1000);
        assertEquals(location, fx(() -> news.getEngine().getLocation()));
    }

    @Test
    @Order(5)
    void settingsAreSavedAndShownAgain() throws Exception {
        fx(() -> {
            button(root, "Настройки").fire();
            // Opening settings hides the adv_pane.
            assertFalse(root.lookup("#adv_pane").isVisible());
            ((TextField) node(root, "jvm_args")).setText("-Dstub=1");
            ((Slider) node(root, "ram_slider")).setValue(2048);
            ((CheckBox) node(root, "log")).setSelected(true);
            ((Button) node(root, "save")).fire();
            return null;
        });
        // Saving removes the settings pane and writes jvm_args, ram and log to the settings file;
        // JSON numbers are read back as Long, hence 2048L.
        assertEquals(null, root.lookup("#settings_pane"));
        JSONObject settings = Json.parseJsonFile(Base.getLauncherJson());
        assertEquals("-Dstub=1", settings.get("jvm_args"));
        assertEquals(2048L, settings.get("ram"));
        assertEquals(true, settings.get("log"));

        // Reopening settings shows that the saved values are loaded back into the fields, the RAM
        // text field included; saving again closes the pane.
        fx(() -> {
            button(root, "Настройки").fire();
            assertEquals("-Dstub=1", ((TextField) node(root, "jvm_args")).getText());
            assertEquals("2048", ((TextField) node(root, "ram_field")).getText());
            assertTrue(((CheckBox) node(root, "log")).isSelected());
            ((Button) node(root, "save")).fire();
            return null;
        });
    }

    @Test
    @Order(6)
    void playWithoutLoginShowsDialog() throws Exception {
        // runLater returns without waiting for the click handler, and the test then finds the
        // dialog on its own.
        javafx.application.Platform.runLater(() -> ((Button) node(root, "play")).fire());
        // No login has been entered yet, so play is refused with this message.
        closeDialogSaying("Не выбран клиент или не введён логин!");
    }

    @Test
    @Order(7)
    void playDownloadsClientAndStartsGame() throws Exception {
        play("Alex", "Версия 1.12.2");
        // Because dir ends with a separator, --gameDir gets it without that last character, while
        // --assetsDir has assets appended directly.
        waitForGame("--username Alex --version 1.12.2 --gameDir " + dir.substring(0, dir.length() - 1) + " --assetsDir " + dir + "assets");
        String log = debugText();
        assertTrue(log.contains("Начинаем скачивание клиента: 1.12.2"));
        // The listing of the client's natives folder shows the unpacked native library next to
        // META-INF.
        assertTrue(log.contains("natives " + dir + "versions/1.12.2/natives: [META-INF, libstubnatives.so]"));
        assertTrue(new File(dir + "versions/1.12.2/1.12.2.jar").exists());
        assertTrue(new File(dir + "libraries/stubgame/stublib/1.0/stublib-1.0.jar").exists());
        assertEquals(3, new File(dir + "assets/objects").list().length);
        assertTrue(new File(dir + "assets/indexes/1.12.json").exists());
        // Playing saves the login to the accounts file and stores the chosen client as last_client
        // in the settings.
        assertTrue(Files.readString(Base.getAccountsJson().toPath()).contains("\"login\":\"Alex\""));
        assertEquals("Версия 1.12.2", Json.parseJsonFile(Base.getLauncherJson()).get("last_client"));
    }

    @Test
    @Order(8)
    void playOnServerAddsServerAndRedownloadsBrokenLibrary() throws Exception {
        File lib = new File(dir + "libraries/stubgame/stublib/1.0/stublib-1.0.jar");
        // The checksum of the good file is taken before it is damaged, so matching it later proves
        // the library was downloaded again.
        String goodSha1 = Base.calcSHA1(lib);
        Files.writeString(lib.toPath(), "испорчен");
        waitFor(() -> !((Button) node(root, "play")).isDisabled(), "кнопка Играть доступна");
        fx(() -> {
            ((Button) root.lookup("#server_btn")).fire();
            Parent pane = node(root, "adv_server");
            ((ComboBox<String>) node(pane, "avail_clients")).setValue("Версия 1.12.2");
            // Playing from the server pane passes host and port to the game and writes the server
            // into servers.dat.
            button(pane, "Играть на сервере").fire();
            return null;
        });
        waitForGame("--server survival.example --port 25565");
        assertEquals(goodSha1, Base.calcSHA1(lib));
        try (NBTInputStream in = new NBTInputStream(Files.newInputStream(Paths.get(dir, "servers.dat")), false)) {
            List<CompoundTag> servers = ((ListTag<CompoundTag>) ((CompoundTag) in.readTag()).getValue().get("servers")).getValue();
            // servers.dat must end up with two entries, with the chosen server first.
            assertEquals(2, servers.size());
            assertEquals("survival.example:25565", servers.get(0).getValue().get("ip").getValue());
        }
    }

    @Test
    @Order(9)
    void libraryThatCannotBeDownloadedStopsLaunch() throws Exception {
        File lib = new File(dir + "libraries/stubgame/stublib/1.0/stublib-1.0.jar");
        // The local copy is damaged and the served copy is renamed away, so the launcher can
        // neither use the library nor download it again.
        Files.writeString(lib.toPath(), "испорчен");
        File served = new File("stubs/data/libraries.minecraft.net/stubgame/stublib/1.0/stublib-1.0.jar");
        File hidden = new File(served.getPath() + ".hidden");
        assertTrue(served.renameTo(hidden));
        try {
            play("Alex", "Версия 1.12.2");
            closeDialogSaying("Не удалось скачать файлы клиента!");
            // After the failed download, the damaged file has been removed rather than left in
            // place.
            assertFalse(lib.exists());
        } finally {
            // The served file is restored even when the test fails, so later tests can still
            // download it.
            hidden.renameTo(served);
        }
    }

    @Test
    @Order(10)
    void mojangSignInRefusesWrongPasswordThenPlays() throws Exception {
        Label answer = node(root, "answer");
        fx(() -> {
            ((CheckBox) node(root, "mojang")).setSelected(true);
            // Ticking the mojang box shows the password field.
            assertTrue(root.lookup("#pass").isVisible());
            ((PasswordField) node(root, "pass")).setText("wrong");
            return null;
        });
        play("Steve", "Версия 1.12.2");
        // A wrong password must end the attempt with this answer text before the right one is
        // tried.
        waitFor(() -> "Не удалось авторизироваться!".equals(answer.getText()), "отказ в авторизации");
        fx(() -> {
            ((PasswordField) node(root, "pass")).setText("secret");
            return null;
        });
        play("Steve", "Версия 1.12.2");
        waitForGame("--username Steve");
        assertEquals("Авторизация на Mojang сервисе прошла успешно!", answer.getText());
        // The token that the sign-in stored in the launcher settings must reach the game as
        // --accessToken.
        assertTrue(debugText().contains("--accessToken " + Json.launcherJsonObj.get("token")));
        // The mojang box is unticked again so that later tests play with plain logins.
        fx(() -> {
            ((CheckBox) node(root, "mojang")).setSelected(false);
            return null;
        });
    }

    @Test
    @Order(11)
    void manuallyInstalledClientGetsParentAndStarts() throws Exception {
        play("Alex", "1.12.2-Custom");
        // The client's own tweakClass argument comes before the username and version arguments.
        waitForGame("--tweakClass stubgame.Tweaker --username Alex --version 1.12.2-Custom");
        // The parent's json is stored inside the custom client's folder, and the client's jar is
        // placed there too.
        assertTrue(new File(dir + "versions/1.12.2-Custom/1.12.2.json").exists());
        assertTrue(new File(dir + "versions/1.12.2-Custom/1.12.2-Custom.jar").exists());
        //natives есть только у родительской версии: библиотеки родителя объединены с клиентом
        assertTrue(debugText().contains("versions/1.12.2-Custom/natives: [META-INF, libstubnatives.so]"));
    }

    @Test
    @Order(12)
    void modClientFromLauncherFilesGetsForgeLibraries() throws Exception {
        // The leading space belongs to the item as the launcher lists it.
        play("Alex", " Forge-1.12.2");
        waitForGame("--version Forge-1.12.2");
        assertTrue(new File(dir + "versions/Forge-1.12.2/Forge-1.12.2.json").exists());
        // Both the Forge library and oldlib must be installed under libraries for this client.
        assertTrue(new File(dir + "libraries/net/minecraftforge/forge/1.12.2-14.23.5/forge-1.12.2-14.23.5.jar").exists());
        assertTrue(new File(dir + "libraries/stubgame/oldlib/1.0/oldlib-1.0.jar").exists());
    }

    @Test
    @Order(13)
    void offlineClientStartsInstalledVersionWithoutDownloads() throws Exception {
        waitFor(() -> !((Button) node(root, "play")).isDisabled(), "кнопка Играть доступна");
        // isInetConnected is a static flag, restored in finally so later tests run online again.
        Controller.isInetConnected = false;
        try {
            Launcher launcher = new Launcher(new Worker(new ProgressBar(), new Button(), new Label()));
            // A Launcher built while offline lists the installed 1.12.2 with an Offline prefix.
            assertTrue(launcher.getClients().contains("Offline 1.12.2"));
            TextArea debugArea = (TextArea) Fixture.window("[ALauncher] Режим отладки").getScene().lookup("#debugArea");
            fx(() -> {
                // The debug text is cleared first, so the check for the download message sees only
                // this run's output.
                debugArea.clear();
                return null;
            });
            // processClient runs on its own thread, so the test can poll the debug window while it
            // works.
            new Thread(() -> launcher.processClient("Offline 1.12.2", null, "")).start();
            // The trailing space keeps the match from also accepting output for 1.12.2-Custom.
            waitForGame("--version 1.12.2 ");
            assertFalse(debugText().contains("Начинаем скачивание"));
        } finally {
            Controller.isInetConnected = true;
        }
    }

    @Test
    @Order(14)
    void clearDeletesClientFolder() throws Exception {
        waitFor(() -> !((Button) node(root, "play")).isDisabled(), "кнопка Играть доступна");
        // Both fires run in one FX task; the clear button belongs to the settings pane opened just
        // before it.
        javafx.application.Platform.runLater(() -> {
            button(root, "Настройки").fire();
            ((Button) node(root, "clear_dir")).fire();
        });
        waitFor(() -> !new File(dir).exists(), "папка клиента удалена");
        // Clearing ends with a message dialog, which is closed here.
        Stage dialog = Fixture.waitForWindow("[ALauncher][3.0.6]");
        fx(() -> {
            dialog.close();
            return null;
        });
    }
}

/*
 * Drives the launcher's client workflow. It builds the selectable client list from a remote JSON
 * catalogue plus version folders found on disk, authenticates an account and saves the result into
 * the shared Json.launcherJsonObj map, and fetches advertised servers and news. For a chosen
 * client it downloads the files, may add the advertised server to servers.dat through NBT, and
 * starts the game through Game. Display names put a word before the version, and getClientVersion
 * strips it off, so names from getClients go straight into processClient. The static fields are
 * shared by every instance, so processClient must run before isClientMojang, and getClients before
 * isClientInstalledManually.
 */
package com.jaltebex.engine;

import com.jaltebex.controllers.Controller;
import com.jaltebex.controllers.GlobalController;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.application.Platform;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import net.chris54721.openmcauthenticator.OpenMCAuthenticator;
import net.chris54721.openmcauthenticator.Profile;
import net.chris54721.openmcauthenticator.exceptions.AuthenticationUnavailableException;
import net.chris54721.openmcauthenticator.exceptions.RequestException;
import net.chris54721.openmcauthenticator.responses.AuthenticationResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Launcher {

    /**
     * Set by processClient and read by isClientMojang, which fails on null if it runs first.
     */
    public static String clientFullName;
    private String parsed_client;
    public List<String> clients = new ArrayList<>();
    /**
     * Static so the static isClientInstalledManually can check it; getClients replaces it on each
     * call.
     */
    public static List<String> manualClients = new ArrayList<>();
    private List<JSONObject> advServers = new ArrayList<>();
    private String authToken;
    private boolean authSuccess = false;
    private Worker worker;
    /**
     * Static although set through instance setters, so values set on one Launcher are what any
     * Launcher's processClient later writes into servers.dat.
     */
    private static String advServerName, advServerIp;

    public Launcher() {
    }

    public Launcher(Worker worker) {
        this.worker = worker;
    }

    public void setAdvServerName(String name) {
        advServerName = name;
    }

    public void setAdvServerIp(String ip) {
        advServerIp = ip;
    }

    /**
     * Each call appends to the same clients list. Remote entries go in first so
     * getManualInstalledClients can skip versions the catalogue already offers; without a
     * connection only local folders appear.
     */
    public List<String> getClients() throws IOException, ParseException {
        if (Controller.isInetConnected) {
            JSONParser parser = new JSONParser();
            JSONObject clientsObj = Json.parseJsonFileURL("https://launcher.example/alauncher/json_files/clients.json", parser);
            JSONArray clientsJArray = (JSONArray) clientsObj.get("clients");

            for (Object clientObj : clientsJArray) {
                String client = this.replaceClientName(clientObj.toString());
                this.clients.add(client);
            }
        }

        manualClients = this.getManualInstalledClients();
        this.clients.addAll(manualClients);

        return clients;
    }

    public static boolean isClientInstalledManually(String client) {
        return manualClients.contains(client);
    }

    public List<String> getManualInstalledClients() {
        // client_dir is joined by plain concatenation, so the stored path must already end with a
        // separator.
        File versions_dir = new File(Json.launcherJsonObj.get("client_dir").toString() + "versions");
        String[] versions = versions_dir.list((current, name) -> new File(current, name).isDirectory());
        List<String> installedClients = new ArrayList<>();
        boolean versionExists = false;

        // File.list returns null when the folder is missing or unreadable, which gives an empty
        // result here.
        if (versions == null) return installedClients;

        for (String version : versions) {
            // Добавить в список только версии, которых нет в общем списке клиентов
            for (String client : clients) {
                // A folder counts as known when it equals a listed client's text after its first
                // space, or the client's "Offline " name. For example, folder 1.12.2 matches a
                // catalogue entry ending in " 1.12.2".
                if (getClientVersion(client).equals(version) || client.equals("Offline " + version)) {
                    versionExists = true;
                    break;
                }
            }

            if (!versionExists) {
                // Если интернет не подключен, добавлять с префиксом
                if (Controller.isInetConnected) {
                    installedClients.add(version);
                } else {
                    installedClients.add("Offline " + version);
                }
            }

            // Reset for each folder so that one match does not hide the folders after it.
            versionExists = false;
        }

        return installedClients;
    }

    /**
     * Only the first placeholder found, checked in this order, is replaced. The words put in for
     * snapshot, alpha and beta are the ones isNotStableVersion looks for. Removing {mod} from the
     * front of a name can leave a leading space, which processClient strips.
     */
    private String replaceClientName(String name) {
        if (name.contains("{version}")) {
            name = name.replace("{version}", "Версия");
        } else if (name.contains("{version_old}")) {
            name = name.replace("{version_old}", "Версия");
        } else if (name.contains("{mod}")) {
            name = name.replace("{mod}", "");
        } else if (name.contains("{snapshot}")) {
            name = name.replace("{snapshot}", "Снапшот");
        } else if (name.contains("{alpha}")) {
            name = name.replace("{alpha}", "Альфа");
        } else if (name.contains("{beta}")) {
            name = name.replace("{beta}", "Бета");
        }
        return name;
    }

    /**
     * The token is validated right after login. Only a valid token stores uuid, profile name,
     * token and password in the shared settings map. Returns a user-facing message, and
     * getAuthStatus reports the outcome of the latest attempt.
     */
    public String authMojang(String login, String pass) {
        String answer;
        try {
            AuthenticationResponse authResponse = OpenMCAuthenticator.authenticate(login, pass);

            authToken = authResponse.getAccessToken();
            boolean isValid = OpenMCAuthenticator.validate(authToken);

            if (isValid) {
                Profile profile = authResponse.getSelectedProfile();
                String mine_profile = profile.getName();
                UUID authUuid = profile.getUUID();
                authSuccess = true;
                answer = "Авторизация на Mojang сервисе прошла успешно!";
                Base.printMsg("Авторизация на Mojang сервисе прошла успешно!");
                Json.launcherJsonObj.put("uuid", authUuid.toString());
                Json.launcherJsonObj.put("login", mine_profile);
                Json.launcherJsonObj.put("token", authToken);
                Json.launcherJsonObj.put("password", pass);
            } else {
                authSuccess = false;
                answer = "Не удалось авторизироваться на Mojang сервисе!";
                Base.printErr("Не удалось авторизироваться на Mojang сервисе!");
            }
        } catch (RequestException | AuthenticationUnavailableException e) {
            authSuccess = false;
            answer = "Не удалось авторизироваться!";
            Base.printErr("Не удалось авторизироваться!");
            e.printStackTrace();
        }
        return answer;
    }

    public boolean getAuthStatus() {
        return authSuccess;
    }

    /**
     * Entries are appended to the instance list, so repeated calls pile up duplicates and return
     * the same list object.
     */
    public List<JSONObject> getAdvServers() throws IOException, ParseException {
        JSONParser parser = new JSONParser();
        JSONObject advObj = Json.parseJsonFileURL("https://launcher.example/alauncher/json_files/advertisement.json", parser);
        JSONArray advJArray = (JSONArray) advObj.get("adv");

        for (Object obj : advJArray) {
            JSONObject jobj = (JSONObject) obj;
            advServers.add(jobj);
        }
        return advServers;
    }

    public JSONArray getNews() throws IOException, ParseException {
        JSONParser parser = new JSONParser();
        JSONObject newObj = Json.parseJsonFileURL("https://launcher.example/alauncher/json_files/news.json", parser);
        return (JSONArray) newObj.get("news");
    }

    public void processClient(String client, GlobalController globalController, String extraArgs) {
        // Only one leading space is dropped, as left by a removed {mod} placeholder.
        clientFullName = client.startsWith(" ") ? client.substring(1) : client;
        parsed_client = this.getClientVersion(client);

        Download download = new Download(parsed_client, worker);

        // Offline, whatever files are already on disk are used as they are. Online, a failed
        // download stops the launch, and Platform.runLater hands the modal to the JavaFX
        // application thread.
        if (Controller.isInetConnected) {
            try {
                download.downloadClient();
            } catch (IOException | NoSuchAlgorithmException e) {
                e.printStackTrace();
                //без файлов клиента игру не запускаем
                Platform.runLater(() -> GlobalController.showModal("Не удалось скачать файлы клиента!", false));
                return;
            }
        }

        // Extra arguments mean a server was picked, so the advertised address and name held in the
        // static fields are added to servers.dat first.
        if (Controller.isInetConnected && !Base.emptyParam(extraArgs)) {
            NBT nbt = new NBT();
            nbt.rewriteServersDat(advServerIp, advServerName);
        }

        worker.showProgress(1.0);

        Game game = new Game(parsed_client);
        game.setExtraArgs(extraArgs);
        game.launchMinecraft();

    }

    /**
     * Returns the text after the first space, so "Offline 1.8" gives "1.8". A manually installed
     * name that contains a space is kept whole unless it starts with "Offline ".
     */
    private String getClientVersion(String client) {
        if ((client.contains(" ") && !isClientInstalledManually(client)) || client.startsWith("Offline ")) {
            return client.substring(client.indexOf(" ") + 1);
        } else {
            return client;
        }
    }

    /**
     * Exactly one space counts: "X 1.12.2" is true, and a name with two spaces is false.
     */
    public static boolean isClientMojang() {
        long count = clientFullName.chars().filter(ch -> ch == ' ').count();
        return count == 1;
    }

    public void replaceMineLangOptions(String _case) {
        Path path = Paths.get(Json.launcherJsonObj.get("client_dir") + "options.txt");
        try {
            String content = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            // The value 8 skips the five characters of "lang:" and the three of a prefix like
            // "en_". For "lang:en_us", lang becomes "us", and "upper" turns "_us" into "_US"
            // everywhere in the file.
            int firstIndex = content.indexOf("lang:") + 8;
            int secondIndex = firstIndex + 2;
            String lang = content.substring(firstIndex, secondIndex);
            if (_case.equals("lower")) {
                content = content.replace("_" + lang, "_" + lang.toLowerCase());
            } else if (_case.equals("upper")) {
                content = content.replace("_" + lang, "_" + lang.toUpperCase());
            }
            Files.write(path, content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * lastIndexOf splits at the final colon: "host.net:25565" gives "--server host.net --port
     * 25565", and "host.net" gives "--server host.net".
     */
    public String parseExtraArgs(String ip) {
        if (!ip.contains(":")) {
            return "--server " + ip;
        }
        String server = ip.substring(0, ip.lastIndexOf(":"));
        String port = ip.substring(ip.lastIndexOf(":") + 1);
        return "--server " + server + " --port " + port;
    }

    public boolean isNotStableVersion(String item) {
        return item.contains("Альфа") || item.contains("Бета") || item.contains("Снапшот");
    }

    public void copyIP(String ip) {
        final ClipboardContent content = new ClipboardContent();
        content.putString(ip);
        Clipboard.getSystemClipboard().setContent(content);
    }

    /**
     * Returns the text after the first space. If there is no space, indexOf gives -1, so the whole
     * text comes back.
     */
    public String parseIP(String text) {
        return text.substring(text.indexOf(" ") + 1);
    }

    public void sendStats() {
        String answer = null;
        try {
            HttpURLConnection connection = Web.setUrlConnection("https://launcher.example/alauncher/launcher.php");
            connection.setRequestProperty("Cookie", "launcher=true; max-age=0; path=/");
            // If the request throws, answer stays null and null is what gets printed.
            answer = Web.sendPost(connection, "saveStats=true");
        } catch (IOException e) {
            e.printStackTrace();
        }
        Base.printMsg(answer);
    }
}

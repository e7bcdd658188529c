/*
 * Builds and starts a game process for one client: it gathers library and native paths from the
 * client's JSON descriptor (plus a parent client's descriptor when installed manually), filters
 * them, assembles a java command line with a classpath and substituted game arguments, and streams
 * the child's output to the console and optionally to a debug view. launchMinecraft fixes the
 * order: parseToLaunch fills libraries, natives and, for manual installs, manualClientArguments;
 * fillArgumentsToLaunch reads those; checkNatives unpacks natives; launch runs the command. The
 * libraries map and the natives and arguments lists accumulate across these calls and are never
 * cleared.
 */
package com.jaltebex.engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;

import org.json.simple.JSONObject;

public class Game {

    private String client;
    private Json json;

    private Map<String, String> libraries = new LinkedHashMap<>();
    private List<String> arguments = new ArrayList<>();
    private List<String> natives = new ArrayList<>();

    //{login, uuid, token, sessionId}
    private String[] login = new String[]{"Player", "123", "123", "123"};
    /**
     * Read once at construction; paths are built by appending directly to it (clientDir +
     * "versions"), so it is expected to end with a separator.
     */
    private String clientDir = Json.launcherJsonObj.get("client_dir").toString();

    /**
     * The "log" setting must be a JSON boolean, since the value is cast and unboxed.
     */
    private boolean debugEnabled = (boolean) Json.launcherJsonObj.get("log");
    /**
     * Assigned in launch before the two observer threads start, so they always see the running
     * process.
     */
    private Process p;

    private String extraArgs;
    private Charset debugCharset;
    private JSONObject clientMainJObj;
    /**
     * Only set for manually installed clients, inside parseToLaunch.
     */
    private String manualClientArguments;
    private final File clientJson;

    public Game(String client) {
        setDebugCharset();
        this.client = client;
        clientJson = new File(Download.clientMap.get("client_json"));
        json = new Json(clientJson, client);
        setLoginParams();
    }

    private void setDebugCharset() {
        // OS number 1 decodes the child's output as Cp1251; every other value uses UTF-8.
        if (Base.getOSNumber() == 1) {
            debugCharset = Charset.forName("Cp1251");
        } else {
            debugCharset = StandardCharsets.UTF_8;
        }
    }


    /**
     * Order matters: arguments depend on the parsed libraries, and natives must be on disk before
     * the process starts.
     */
    public void launchMinecraft() {
        parseToLaunch();
        fillArgumentsToLaunch();
        System.out.println(arguments);
        try {
            checkNatives();
            launch();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //Убираем из родительских либ те, чьё имя без цифр уже есть среди либ клиента
    private void checkLibsDuplicate(Map<String, String> manualLibraries) {
        // Names are normalised to the file name after the last separator with every digit and its
        // following dot removed, so different versions of one library compare equal.
        Map<String, String> tempLibsNames = new LinkedHashMap<>();
        for (String lib : libraries.keySet()) {
            String libName = lib.substring(lib.lastIndexOf(File.separator) + 1);
            // Example: "lwjgl-2.9.4.jar" loses "2.", "9." and "4." and becomes "lwjgl-jar".
            libName = libName.replaceAll("[0-9](\\.)?", "");
            tempLibsNames.put(lib, libName);
        }
        System.err.println(tempLibsNames);
        Iterator<Map.Entry<String, String>> it = manualLibraries.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String key = entry.getKey();
            String shortKey = key.substring(key.lastIndexOf(File.separator) + 1);
            shortKey = shortKey.replaceAll("[0-9](\\.)?", "");
            // A parent library whose normalised name matches any client library is removed from
            // the caller's map, so the client's copy wins.
            if (tempLibsNames.containsValue(shortKey)) {
                Base.printMsg("Deleted duplicated lib: " + key);
                it.remove();
            }
        }
    }

    private void recheckNatives() {
        //Для клиентов 1.8 удаляем nightly-натив версии 2.9.2
        if (client.contains("1.8")) {
            // A ListIterator is used so removal during traversal does not throw
            // ConcurrentModificationException; contains("1.8") also matches names like "1.8.9".
            ListIterator<String> iter = natives.listIterator();
            while (iter.hasNext()) {
                String el = iter.next();
                if (el.contains("nightly") && el.contains("2.9.2")) {
                    Base.printMsg("Deleted native: " + el);
                    iter.remove();
                }
            }
        }
    }

    //Оставляем только первую либу с каждым именем без учёта цифр
    private void recheckAllLibs() {
        // libs maps each path to its normalised name in the iteration order of libraries, so the
        // earliest entry per name survives.
        Map<String, String> libs = new LinkedHashMap<>();
        LinkedHashSet<String> virtualLibs = new LinkedHashSet<>();

        for (String lib : libraries.keySet()) {
            String libName = lib.substring(lib.lastIndexOf(File.separator) + 1);
            libName = libName.replaceAll("[0-9](\\.)?", "");
            libs.put(lib, libName);
        }

        Iterator<Map.Entry<String, String>> iterator = libs.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            // add returns false for a name already seen; e.g. "a-1.0.jar" after "a-2.0.jar" both
            // become "a-jar", so the later path is removed from libraries.
            if (!virtualLibs.add(next.getValue())) {
                libraries.remove(next.getKey());
            }
        }
    }

    private void parseToLaunch() {
        // The client's own libraries go in first, which makes them win over parent libraries in
        // both duplicate checks.
        libraries.putAll(json.getLibraries(clientJson));
        // The client's main object is saved before the parent file is parsed and restored
        // afterwards, so later getters read the client descriptor; setManualClientArguments runs
        // before the restore.
        clientMainJObj = json.getMainJobj();
        if (Launcher.isClientInstalledManually(client)) {
            //Добавляем либы родительского клиента
            json.clearLibraries();
            Map<String, String> manualLibraries = json.getLibraries(new File(Download.clientMap.get("parent_client")));
            checkLibsDuplicate(manualLibraries);
            setManualClientArguments();
            // Parent libraries are appended after duplicates against the client's libraries were
            // removed.
            libraries.putAll(manualLibraries);
            json.setMainJobj(clientMainJObj);
        }

        //Разделяем либы и натив, выкидываем лишнее
        Map<String, String> renamedLibs = new LinkedHashMap<>();
        Iterator<Map.Entry<String, String>> itr = libraries.entrySet().iterator();
        int minVersion = Base.getMinVersion(client);
        while (itr.hasNext()) {
            Map.Entry<String, String> entry = itr.next();
            String key = entry.getKey();
            // An entry is processed when minVersion is 1 to 13 or the path lacks "3.2.1";
            // otherwise it is dropped. Example: minVersion 16 with a "3.2.1" path is removed,
            // while minVersion 12 keeps it; 0 behaves like a high version.
            if ((minVersion <= 13 && minVersion != 0) || !key.contains("3.2.1")) {
                if (key.contains("natives") || key.contains("platform")) {
                    // Native archives move to the natives list for later unpacking and leave the
                    // classpath.
                    natives.add(key);
                    itr.remove();
                } else {
                    if (key.contains("assets")) {
                        itr.remove();
                    } else if (key.contains(Base.getLauncherPath() + "mods")) {
                        itr.remove();
                    } else if (key.contains("-universal")) {
                        itr.remove();
                        // The suffix-free path is collected separately and added after the loop,
                        // because putting into libraries mid-iteration would break the iterator;
                        // "forge-1.12-universal.jar" becomes "forge-1.12.jar". Only keys are used
                        // later, so the value is empty.
                        renamedLibs.put(key.replace("-universal", ""), "");
                    }
                }
            } else {
                itr.remove();
            }
        }
        // Renamed entries land last, so recheckAllLibs drops them if an earlier path has the same
        // normalised name.
        libraries.putAll(renamedLibs);
        recheckNatives();
        recheckAllLibs();
    }

    private String replaceArguments(String arguments) {
        // Path values are wrapped in quotes so launch keeps paths with spaces as single tokens;
        // the game directory is clientDir without its trailing separator, e.g. "/x/client/" gives
        // "/x/client".
        arguments = arguments.replace("${auth_player_name}", login[0])
                .replace("${version_name}", "\"" + client + "\"")
                .replace("${game_directory}", "\"" + clientDir.substring(0, clientDir.lastIndexOf(File.separator)) + "\"")
                .replace("${assets_root}", "\"" + clientDir + "assets\"")
                .replace("${assets_index_name}", json.getAssetsVersion())
                .replace("${auth_access_token}", login[2])
                .replace("${user_type}", "mojang")
                .replace("${version_type}", !client.contains("Forge") ? "release" : "Forge")
                .replace("${auth_session}", login[3])
                .replace("${auth_uuid}", login[1])
                .replace("${game_assets}", clientDir + "assets" + File.separator + "virtual" + File.separator + "legacy")
                .replace("${user_properties}", "{}");

        //Отрезаем JSON-правила, попавшие в строку аргументов
        if (arguments.contains("{\"rules")) {
            // Cuts one character before the marker to drop the preceding space, e.g. "--a b
            // {\"rules…" gives "--a b"; the marker must not start the string.
            arguments = arguments.substring(0, arguments.indexOf("{\"rules") - 1);
        }
        return arguments;
    }

    private String libsAsArgs() {
        StringBuilder sb = new StringBuilder();
        // The natives directory and the whole classpath are quoted so launch's tokenizer keeps
        // them intact.
        sb.append("-Djava.library.path=" + "\"" + clientDir + "versions" + File.separator + client + File.separator + "natives\" ");
        sb.append("-cp ");
        sb.append("\"");

        String separator = ";";

        // OS number 1 joins classpath entries with ";", others with ":".
        if (Base.getOSNumber() != 1) {
            separator = ":";
        }

        for (String name : libraries.keySet()) {
            // Appends the separator after each jar, e.g. "a.jar" and "b.jar" give "a.jar;b.jar;",
            // and the client jar below closes the list.
            name = name.replace(".jar", ".jar" + separator);
            sb.append(name);
        }
        // The client jar is always the last classpath entry.
        sb.append(clientDir + "versions" + File.separator + client + File.separator + client + ".jar" + "\"");
        return sb.toString();
    }

    private void setManualClientArguments() {
        manualClientArguments = json.getMinecraftArguments();
        manualClientArguments = replaceArguments(manualClientArguments);
    }

    public void fillArgumentsToLaunch() {

        String mine_args = Json.launcherJsonObj.get("mine_args").toString();
        String minecraftArguments = json.getMinecraftArguments();
        minecraftArguments = replaceArguments(minecraftArguments);
        if (Launcher.isClientInstalledManually(client)) {
            System.err.println(manualClientArguments);
            System.err.println(minecraftArguments);

            // If the client's arguments already set --gameDir, the parent's arguments are dropped
            // entirely instead of being merged.
            if (minecraftArguments.contains("--gameDir")) {
                manualClientArguments = "";
            }
            // Depends on parseToLaunch having set manualClientArguments first.
            minecraftArguments = minecraftArguments + " " + manualClientArguments;
        }
        if (!Base.emptyParam(mine_args)) {
            minecraftArguments += " " + mine_args;
        }

        if (!Base.emptyParam(extraArgs)) {
            minecraftArguments += " " + extraArgs;
        }

        //java <jvm-аргументы> -Xmx<ram>m -cp <libs> <mainClass> <minecraftArguments>
        arguments.add("java");
        arguments.add("-Dfml.ignoreInvalidMinecraftCertificates=true");
        arguments.add("-Dfml.ignorePatchDiscrepancies=true");
        arguments.add("-XX:+UseConcMarkSweepGC");
        String java_args = Json.launcherJsonObj.get("jvm_args").toString();
        if (!Base.emptyParam(java_args)) {
            // One element may hold several options; launch joins and re-splits everything, so
            // element boundaries do not matter.
            arguments.add(java_args);
        }
        // The "ram" setting is in megabytes, e.g. 2048 gives "-Xmx2048m".
        arguments.add("-Xmx" + Json.launcherJsonObj.get("ram") + "m");
        arguments.add(libsAsArgs());
        arguments.add(json.getClientMainClass());
        arguments.add(minecraftArguments);
    }

    private void launch() throws IOException {
        // All elements are joined with spaces, and the string is then re-tokenized below.
        StringBuilder sb = new StringBuilder();
        for (String arg : arguments) {
            sb.append(arg + " ");
        }
        //Очищаем папку со скинами
        Base.deleteAll(new File(clientDir + "assets" + File.separator + "skins"));
        //Делим команду на аргументы по пробелам вне кавычек: путь с пробелами остаётся одним аргументом, кавычки убираем
        List<String> command = new ArrayList<>();
        // A token is a run of non-space, non-quote characters and quoted sections; e.g. -cp "C:\a
        // b\x.jar;y.jar" yields "-cp" and "C:\a b\x.jar;y.jar". Every quote character is removed
        // afterwards.
        Matcher matcher = Pattern.compile("(?:[^\\s\"]+|\"[^\"]*\")+").matcher(sb);
        while (matcher.find()) command.add(matcher.group().replace("\"", ""));
        // The array form of exec passes tokens directly to the process without a shell.
        p = Runtime.getRuntime().exec(command.toArray(new String[0]));

        // Stdout and stderr are drained on separate threads so neither pipe fills up and blocks
        // the game process.
        new Thread(() -> {
            try {
                observeInfo();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
        new Thread(() -> {
            try {
                observeErrors();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }

    private void checkNatives() throws IOException {
        File natives_folder = new File(clientDir + "versions" + File.separator + client + File.separator + "natives");
        // Natives are unpacked only when the folder is missing or empty; a non-empty folder is
        // reused as it is.
        if (!natives_folder.exists()) {
            natives_folder.mkdir();
            unpackNatives();
        } else {
            File[] filesInNatives = natives_folder.listFiles();
            Base.printMsg("Количество natives: " + filesInNatives.length);
            if (filesInNatives.length == 0) {
                // The empty folder is deleted and recreated before unpacking.
                natives_folder.delete();
                natives_folder.mkdir();
                unpackNatives();
            }
        }
    }

    private void unpackNatives() throws IOException {
        for (String lib : natives) {
            if (lib.contains("platform") || lib.contains("natives")) {
                // Archives missing on disk are skipped, but the message below is printed either
                // way.
                if (Base.fileExists(new File(lib))) {
                    Zip.unzipArchive(lib, clientDir + "versions" + File.separator + client + File.separator + "natives");
                }
                Base.printMsg("Добавлено в natives: " + lib);
            }
        }

    }

    private void observeInfo() throws IOException {
        // Decoded with the charset chosen for the current OS in the constructor.
        BufferedReader input_info = new BufferedReader(new InputStreamReader(p.getInputStream(), debugCharset));
        String line = null;
        while ((line = input_info.readLine()) != null) {
            // Removes "§" plus one word character, e.g. "§aHello" becomes "Hello".
            line = line.replaceAll("§\\w", "");
            System.out.println(line);
            String finalLine = line;
            if (debugEnabled) {
                // JavaFX scene updates must run on the application thread; finalLine exists
                // because the lambda needs an effectively final variable.
                Platform.runLater(() -> SceneUtils.setDebugText(finalLine));
            }
        }
        // Reached once the process closes its output stream.
        input_info.close();
    }

    private void observeErrors() throws IOException {
        BufferedReader input_error = new BufferedReader(new InputStreamReader(p.getErrorStream(), debugCharset));
        String line = null;
        while ((line = input_error.readLine()) != null) {
            line = line.replaceAll("§\\w", "");
            System.err.println(line);
            String finalLine = line;
            if (debugEnabled) {
                Platform.runLater(() -> SceneUtils.setDebugText(finalLine));
            }
        }
        input_error.close();
    }


    //Получение данных для логина из настроечного файла
    private void setLoginParams() {
        // Only non-empty settings replace the defaults; sessionId at index 3 is never overwritten
        // here.
        if (!Base.emptyParam(Json.launcherJsonObj.get("login").toString()))
            login[0] = Json.launcherJsonObj.get("login").toString();
        if (!Base.emptyParam(Json.launcherJsonObj.get("uuid").toString()))
            login[1] = Json.launcherJsonObj.get("uuid").toString();
        if (!Base.emptyParam(Json.launcherJsonObj.get("token").toString()))
            login[2] = Json.launcherJsonObj.get("token").toString();
    }

    /**
     * Takes effect only when set before launchMinecraft builds the argument list.
     */
    public void setExtraArgs(String args) {
        extraArgs = args;
    }
}

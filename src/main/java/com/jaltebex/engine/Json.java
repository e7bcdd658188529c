/*
 * Loads, saves and queries the launcher's JSON settings and accounts files, and turns a game
 * version's JSON description into download plans that map local file paths to source URLs. The
 * static side holds the parsed settings object, which makeFilesView, putLibrary, getAssets and
 * fileFromAssetUrl all read, so setLauncherData must run before any instance method that builds
 * paths. For a version, getLibraries parses its JSON, records the asset index, extra mod-loader
 * files and every library and native, and only then may getAssets read the asset index it located.
 * Each planned path is kept only when it resolves inside the expected launcher directory.
 */
package com.jaltebex.engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Static members share one settings object for the whole process; each instance keeps the plans
 * for one client version, and its maps grow across calls until cleared.
 */
public class Json {

    /**
     * Set by setLauncherData and reused as the settings file that writeDefaultData-style callers
     * target.
     */
    public static File launcher_json;
    /**
     * Parsed settings; stays null until setLauncherJsonAllValues runs, and every path-building
     * method dereferences it.
     */
    public static JSONObject launcherJsonObj;

    /**
     * Copy of the settings' top-level entries; keys are overwritten on each mapping but never
     * removed.
     */
    public static Map fieldsMap = new HashMap();

    /**
     * Local path to download URL, in insertion order; keying by path means a repeated library
     * replaces its URL but keeps its first position.
     */
    private Map<String, String> libraries = new LinkedHashMap<>();
    /**
     * Local asset path to download URL, filled by getAssets.
     */
    private HashMap<String, String> assets = new HashMap<>();
    /**
     * Local library path to expected SHA-1, recorded from artifact and native entries.
     */
    private HashMap<String, String> libraries_sha1 = new HashMap<>();
    private File client_json_file;
    private String assets_index;
    private String assets_file;
    private String client;
    private JSONObject mainJobj;
    /**
     * Compared with 1, 2 and 3 to pick the natives-windows, natives-osx/natives-macos or
     * natives-linux classifier.
     */
    private int os_id = Base.getOSNumber();
    /**
     * Absolute file path to URL for extra mod-loader files, rebuilt on every getLibraries call.
     */
    private Map<String, String> extraForgeFiles = new HashMap<>();

    public Json() {
    }

    public Json(File client_json_file) {
        this.client_json_file = client_json_file;
    }

    public Json(File client_json_file, String client) {
        this.client_json_file = client_json_file;
        this.client = client;
    }

    /**
     * Returns null both for an absent key and for a key stored with a null value.
     */
    public static Object getLauncherJsonObjValue(String key) {
        Object value = null;
        if (launcherJsonObj.containsKey(key)) {
            value = launcherJsonObj.get(key);
        }
        return value;
    }

    public JSONObject getMainJobj() {
        return mainJobj;
    }

    public void setMainJobj(JSONObject mainJobj) {
        this.mainJobj = mainJobj;
    }

    public static void setLauncherJsonAllValues(File file) {

        launcherJsonObj = parseJsonFile(file);
    }

    /**
     * Returns null when the file does not exist or reading or parsing fails; the top-level value
     * must be an object, or the cast throws.
     */
    public static JSONObject parseJsonFile(File file) {
        JSONObject jobj = null;
        if (file.exists()) {
            try {
                BufferedReader buffer = new BufferedReader(new InputStreamReader(
                        new FileInputStream(file),
                        StandardCharsets.UTF_8));
                String inputL;
                StringBuilder input = new StringBuilder();
                // Lines are joined without separators, which JSON tolerates because raw newlines
                // only ever act as whitespace.
                while ((inputL = buffer.readLine()) != null) {
                    input.append(inputL);
                }
                buffer.close();
                JSONParser parser = new JSONParser();
                jobj = (JSONObject) parser.parse(input.toString());
            } catch (IOException | ParseException ex) {
                ex.printStackTrace();
            }
        }
        return jobj;
    }


    /**
     * Overwrites the whole file with compact JSON, but only if the file already exists; otherwise
     * it only prints an error and writes nothing.
     */
    public static void writeJsonData(File file, JSONObject jobj) {
        try {
            if (file.exists()) {
                OutputStreamWriter ous = new OutputStreamWriter(
                        new FileOutputStream(file),
                        StandardCharsets.UTF_8);

                ous.write(jobj.toJSONString());
                ous.close();
            } else Base.printErr(file.getAbsolutePath() + " - файл не существует!");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the accounts file to an empty "accounts" array; like writeDefaultData it needs the
     * file to exist first.
     */
    public static void prepareAccountsFile(File file) {
        JSONObject jobj = new JSONObject();
        JSONArray jarr = new JSONArray();
        jobj.put("accounts", jarr);
        writeJsonData(file, jobj);
    }

    public static void writeDefaultData(File file) {
        JSONObject jobj = new JSONObject();
        jobj.put("login", "");
        jobj.put("password", "");
        jobj.put("token", "");
        jobj.put("uuid", "");
        jobj.put("jvm_args", "");
        jobj.put("mine_args", "");
        // A 64-bit Java gets 1024 as the default ram value, any other 768.
        jobj.put("ram", Base.getJavaBit() == 64 ? 1024 : 768);
        jobj.put("client_dir", Base.getLauncherPath());
        jobj.put("last_client", "");
        jobj.put("is_mojang", false);
        jobj.put("log", false);

        writeJsonData(file, jobj);
    }

    public String getClientMainClass() {
        return mainJobj.get("mainClass").toString();
    }

    /**
     * Older version files hold one "minecraftArguments" string; when it is absent, get returns
     * null, toString throws, and the catch joins the "arguments.game" list instead.
     */
    public String getMinecraftArguments() {
        StringBuilder mine_args = new StringBuilder();
        try {
            mine_args = new StringBuilder(mainJobj.get("minecraftArguments").toString());
        } catch (Exception e) {
            JSONObject args = (JSONObject) mainJobj.get("arguments");
            JSONArray argsArray = (JSONArray) args.get("game");
            for (Object arg : argsArray) {
                // Each element, including non-string entries via toString, gets a leading space,
                // so the fallback result starts with a space.
                mine_args.append(" ").append(arg.toString());
            }
        }
        return mine_args.toString();
    }

    /**
     * Order matters: the settings must be parsed before setSettingsMapping iterates them, and
     * later path building reads the same object.
     */
    public static void setLauncherData() {
        launcher_json = Base.getLauncherJson();
        Base.setLauncherMainFile(launcher_json);
        setLauncherJsonAllValues(launcher_json);
        setSettingsMapping();
        Base.setAccountsFile();

    }

    /**
     * Builds login to password; a password is kept only when "mojang" is true, otherwise it
     * becomes an empty string, and a repeated login keeps the last entry.
     */
    public Map getSavedAccounts() {
        Map accounts = new HashMap();

        JSONObject jobj = parseJsonFile(Base.getAccountsJson());
        JSONArray jsonArray = (JSONArray) jobj.get("accounts");
        if (jsonArray.size() < 1) return accounts;
        for (Object object : jsonArray) {
            JSONObject jsonObject = (JSONObject) object;
            String login = jsonObject.get("login").toString();
            String pass = jsonObject.get("pass").toString();
            // The stored value must be a JSON boolean, or this cast throws.
            boolean isMojang = (boolean) jsonObject.get("mojang");
            pass = isMojang ? pass : "";

            accounts.put(login, pass);
        }
        return accounts;
    }

    /**
     * Expects the list as [mojang flag, login, password]; returns false without writing when the
     * login already exists.
     */
    public boolean saveAccount(List account) {
        JSONObject jobj = parseJsonFile(Base.getAccountsJson());
        JSONArray jsonArray = (JSONArray) jobj.get("accounts");
        String login = account.get(1).toString();
        String pass = account.get(2).toString();
        // An empty password, as judged by Base.emptyParam, is normalised to an empty string.
        pass = !Base.emptyParam(pass) ? pass : "";

        for (Object object : jsonArray) {
            JSONObject jsonObject = (JSONObject) object;
            if (jsonObject.get("login").toString().equals(login)) return false;
        }
        JSONObject newAccountJobj = new JSONObject();
        newAccountJobj.put("mojang", account.get(0));
        newAccountJobj.put("login", login);
        newAccountJobj.put("pass", pass);

        jsonArray.add(newAccountJobj);
        jobj.replace("accounts", jsonArray);
        writeJsonData(Base.getAccountsJson(), jobj);
        // Mirrors the new account into the in-memory map so it appears without rereading the file.
        SceneUtils.accounts.put(login, pass);
        return true;
    }

    /**
     * Removes every entry whose login matches, then rewrites the file even if nothing matched.
     */
    public void delAccount(String account) {
        JSONObject jobj = parseJsonFile(Base.getAccountsJson());
        JSONArray jsonArray = (JSONArray) jobj.get("accounts");
        Iterator<JSONObject> i = jsonArray.iterator();
        while (i.hasNext()) {
            JSONObject jsonObject = i.next();
            if (jsonObject.get("login").toString().equals(account)) i.remove();

        }
        writeJsonData(Base.getAccountsJson(), jobj);
    }

    public static void setSettingsMapping() {
        Iterator iterator = launcherJsonObj.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();

            fieldsMap.put(key, launcherJsonObj.get(key));
        }
    }

    /**
     * Opens the URL with the extra headers from Web.addHttpConnectionHeader and parses the stream
     * directly; the cast to HttpURLConnection assumes an http or https URL.
     */
    public static JSONObject parseJsonFileURL(String file, JSONParser parser) throws IOException, ParseException {
        URL url_file = new URL(file);
        URLConnection connection = url_file.openConnection();
        Web.addHttpConnectionHeader((HttpURLConnection) connection);

        try (BufferedReader buffer = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            return (JSONObject) parser.parse(buffer);
        }
    }

    /**
     * For non-Mojang clients the JSON URL is built from the client name without any lookup.
     */
    public String getClientJson(String client, boolean isMojang) {
        String jsonUrl = "";

        if (!isMojang) {
            return "https://launcher-files.example/alauncher/clients/" + client + ".json";
        }

        try {
            JSONParser parser = new JSONParser();
            JSONObject jsonObject = parseJsonFileURL("https://launchermeta.mojang.com/mc/game/version_manifest.json", parser);

            JSONArray jsonArray = (JSONArray) jsonObject.get("versions");
            // Linear search of the version manifest by id; returns an empty string when no id
            // matches or the download fails.
            for (Object jobj : jsonArray) {
                JSONObject jsonObjId = (JSONObject) jobj;
                String id = jsonObjId.get("id").toString();
                if (id.equals(client)) {
                    jsonUrl = jsonObjId.get("url").toString();
                    Base.printMsg("JSON-файл выбранного клиента успешно обнаружен!");
                    break;
                }
            }


        } catch (IOException | ParseException e) {
            Base.printErr("Не удалось получить JSON-файл выбранного клиента. ");
            e.printStackTrace();
        }
        return jsonUrl;

    }

    /**
     * Reads downloads.client.url; if any level is missing, the resulting NullPointerException
     * switches to the top-level "jar" value.
     */
    public String getMojangClientJar(File clientJson) {
        String jarUrl = "";
        JSONObject clientJobj = parseJsonFile(clientJson);
        try {
            JSONObject downlObj = (JSONObject) clientJobj.get("downloads");
            JSONObject clientDownlObj = (JSONObject) downlObj.get("client");
            jarUrl = clientDownlObj.get("url").toString();

        } catch (NullPointerException nullPointerException) {
            nullPointerException.printStackTrace();
            jarUrl = clientJobj.get("jar").toString();
        }

        return jarUrl;
    }

    /**
     * Throws NullPointerException when the file is unreadable or has no "inheritsFrom".
     */
    public String getParentVersion(File customVersionJson) throws NullPointerException {
        JSONObject versionJson = parseJsonFile(customVersionJson);
        return versionJson.get("inheritsFrom").toString();
    }

    public String getAssetsVersion() {
        return assets_index;
    }

    public Map testLibraries() {
        return libraries;
    }

    /**
     * Parses the version file, rebuilds the extra mod-loader files, records the asset index, then
     * adds every library; results accumulate in libraries until clearLibraries is called.
     */
    public Map<String, String> getLibraries(File clientJson) {
        String lib_url = "";
        String sha1 = "";
        String lib_file = "";

        mainJobj = parseJsonFile(clientJson);
        JSONArray libJsArr = (JSONArray) mainJobj.get("libraries");
        //Создаем коллекцию мап с доп библиотеками для новых версий форджа
        extraForgeFiles.clear();
        extraForgeFiles = getNewForgeLibs(mainJobj);

        // Must run before the loop so assets_index is set for any asset-index URL that
        // makeFilesView maps.
        getAssetsIndex(mainJobj);

        for (Object object : libJsArr) {
            JSONObject jObj = (JSONObject) object;

            JSONObject downlJsObj = (JSONObject) jObj.get("downloads");

            if (downlJsObj != null) {
                if (downlJsObj.containsKey("artifact")) {
                    JSONObject artifactJsObj = (JSONObject) downlJsObj.get("artifact");
                    if (artifactJsObj != null) {
                        lib_url = artifactJsObj.get("url").toString();
                        // An artifact with an empty URL is rebuilt from its coordinate name under
                        // the Forge maven.
                        if (lib_url.equals("")) {
                            String name = jObj.get("name").toString();
                            lib_url = makeUrlsView(name, "https://files.minecraftforge.net/maven/");
                        }
                        lib_file = makeFilesView(lib_url);
                        sha1 = artifactJsObj.get("sha1").toString();
                        libraries_sha1.put(lib_file, sha1);

                        putLibrary(lib_file, lib_url);
                    }
                }

                if (downlJsObj.containsKey("classifiers")) {
                    JSONObject classifiersJsObj = (JSONObject) downlJsObj.get("classifiers");
                    // A "tests" classifier replaces lib_url but records no SHA-1.
                    if (classifiersJsObj.containsKey("tests")) {
                        JSONObject testObj = (JSONObject) classifiersJsObj.get("tests");
                        if (testObj != null) {
                            lib_url = testObj.get("url").toString();
                        }
                    } else {
                        JSONObject nativesJsObj = null;
                        JSONObject macosNativesJsObj = null;
                        // On os_id 2 both the natives-osx and natives-macos classifiers can be
                        // registered.
                        if (os_id == 1) {
                            nativesJsObj = (JSONObject) classifiersJsObj.get("natives-windows");
                        } else if (os_id == 2) {

                            nativesJsObj = (JSONObject) classifiersJsObj.get("natives-osx");
                            macosNativesJsObj = (JSONObject) classifiersJsObj.get("natives-macos");
                            if (macosNativesJsObj != null) {
                                String macos_libname = macosNativesJsObj.get("url").toString();
                                String macos_libname_file = makeFilesView(macos_libname);
                                sha1 = macosNativesJsObj.get("sha1").toString();
                                libraries_sha1.put(macos_libname_file, sha1);
                                putLibrary(macos_libname_file, macos_libname);
                            }

                        } else if (os_id == 3) {
                            nativesJsObj = (JSONObject) classifiersJsObj.get("natives-linux");
                        }

                        if (nativesJsObj != null) {
                            lib_url = nativesJsObj.get("url").toString();
                            sha1 = nativesJsObj.get("sha1").toString();
                            lib_file = makeFilesView(lib_url);
                            libraries_sha1.put(lib_file, sha1);
                        }
                    }
                    // After either branch, whatever URL lib_url holds at this point is mapped to
                    // its local path and registered.
                    lib_file = makeFilesView(lib_url);
                    putLibrary(lib_file, lib_url);
                }
            } else {

                // Entries without "downloads" carry only a coordinate name; the host is picked by
                // substring, for example a name containing "liteloader" uses the LiteLoader
                // versions host.
                lib_url = jObj.get("name").toString();
                if (lib_url.contains("optifine")) {
                    lib_url = makeUrlsView(lib_url, "https://launcher-files.example/alauncher/clients/");
                } else if (lib_url.contains("liteloader")) {
                    lib_url = makeUrlsView(lib_url, "http://dl.liteloader.com/versions/");
                } else if (lib_url.contains("forge:1.7.2")) {
                    lib_url = makeUrlsView(lib_url, "https://launcher-files.example/alauncher/clients/");
                } else lib_url = makeUrlsView(lib_url, "https://libraries.minecraft.net/");
                putLibrary(makeFilesView(lib_url), lib_url);
            }
        }

        return libraries;
    }

    public void clearLibraries() {
        libraries.clear();
    }

    /**
     * Adds the entry only when the canonical path lies inside client_dir; rejected entries are
     * silently dropped.
     */
    private void putLibrary(String file, String url) {
        if (isInsideDir(String.valueOf(launcherJsonObj.get("client_dir")), file)) {
            libraries.put(file, url);
        }
    }

    /**
     * Canonicalising resolves ".." and links; appending a separator stops "/a/launcherX" from
     * matching base "/a/launcher". Any IOException counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Joins each "path" under the launcher's libraries directory, converts slashes to the platform
     * separator, and skips entries that resolve outside it.
     */
    public Map<String, String> getNewForgeLibs(JSONObject libJObj) {
        Map<String, String> libs = new HashMap<>();
        //Создаем коллекцию мап с доп библиотеками для новых версий форджа
        JSONArray extraForgeJArr = (JSONArray) libJObj.get("extraForgeFiles");
        if (extraForgeJArr != null) {
            for (Object o : extraForgeJArr) {
                JSONObject jObj = (JSONObject) o;
                String libsDir = Base.getLauncherPath() + File.separator + "libraries";
                String filepath = libsDir + File.separator +
                        jObj.get("path").toString();
                filepath = filepath.replace("/", File.separator);
                if (!isInsideDir(libsDir, filepath)) continue;
                libs.put(filepath, jObj.get("url").toString());
            }
        }
        return libs;
    }

    public Map<String, String> getExtraForgeLibs() {
        return extraForgeFiles;
    }

    public Map getLibrariesSha1() {
        return libraries_sha1;
    }

    /**
     * Uses "assetIndex" when present, which also queues the index file itself for download through
     * putLibrary.
     */
    private void getAssetsIndex(JSONObject jObj) {
        JSONObject assetObj = null;
        try {
            assetObj = (JSONObject) jObj.get("assetIndex");
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        if (assetObj != null) {
            String assets_url = assetObj.get("url").toString();
            assets_index = assetObj.get("id").toString();
            assets_file = makeFilesView(assets_url);
            putLibrary(assets_file, assets_url);
        } else if (jObj == mainJobj) {
            //индекс ассетов ищем в JSON версии из папки клиента, но только один раз: у того JSON может не быть своего
            String id = mainJobj.get("id").toString();
            // An id like "1.12.2-forge" is cut to "1.12.2"; an id with a space instead falls back
            // to "inheritsFrom" or "jar".
            id = id.contains("-") ? id.substring(0, id.indexOf("-")) : id;

            if (id.contains(" ")) {
                Object inheritsFrom = mainJobj.get("inheritsFrom");
                if (inheritsFrom != null) {
                    id = inheritsFrom.toString();
                } else {
                    id = mainJobj.get("jar").toString();
                }
            }

            // The loaded JSON is a different object from mainJobj, so the nested getAssetsIndex
            // call cannot recurse again.
            setAlternativeAssets(id);
        }
    }

    /**
     * Looks in versions/<client>/<versionId>.json under the client directory and returns quietly
     * if the file is absent.
     */
    private void setAlternativeAssets(String versionId) {
        File alternativeClient = new File(Download.clientMap.get("client_dir") + "versions" + File.separator + client + File.separator + versionId + ".json");
        if (!Base.fileExists(alternativeClient)) return;
        JSONObject jsonObject = parseJsonFile(alternativeClient);
        getAssetsIndex(jsonObject);
    }

    /**
     * Requires getLibraries to have set assets_file; each object's hash becomes a download URL and
     * a local path outside client_dir's assets folder is skipped.
     */
    public Map getAssets() {
        String assets_url;
        String hash;

        JSONObject assetsJobj = parseJsonFile(new File(assets_file));
        JSONObject assetsObjectsJsObj = (JSONObject) assetsJobj.get("objects");
        for (String key : getKeysFromJson(assetsObjectsJsObj)) {
            JSONObject jObj = (JSONObject) assetsObjectsJsObj.get(key);
            hash = jObj.get("hash").toString();
            assets_url = createAssetsFilesUrl(hash);
            String assetFile = fileFromAssetUrl(assets_url, key);
            if (!isInsideDir(launcherJsonObj.get("client_dir") + "assets", assetFile)) continue;
            assets.put(assetFile, assets_url);
        }

        return assets;
    }

    private List<String> getKeysFromJson(JSONObject obj) {
        List<String> assetsKeys = new ArrayList<>();
        Iterator<?> iterator = obj.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            assetsKeys.add(key);
        }

        return assetsKeys;
    }

    /**
     * Keeps everything up to and including the last separator; a name without one gives an empty
     * string.
     */
    public String makeFoldersView(String libName) {

        int lastIndex = libName.lastIndexOf(File.separator);
        libName = libName.substring(0, lastIndex + 1);

        return libName;
    }

    /**
     * Turns "group:artifact:version" into a repository path, e.g.
     * "net.minecraft:launchwrapper:1.12" gives url +
     * "net/minecraft/launchwrapper/1.12/launchwrapper-1.12.jar".
     */
    public static String makeUrlsView(String libName, String url) {

        int lastIndex = libName.lastIndexOf(":");
        int firstIndex = libName.indexOf(":");
        String jarString = libName.substring(firstIndex + 1);
        String secondHalf = libName.substring(lastIndex + 1);

        // Any name containing "forge" gains "-universal" in the jar name; makeFilesView strips it
        // again for the local path.
        if (libName.contains("forge")) {
            jarString = libName.substring(firstIndex + 1) + "-universal";
        }

        // Platform native libraries take an OS- or architecture-specific suffix from Base instead
        // of ".jar".
        if (libName.contains("twitch-platform") || libName.contains("twitch-external-platform")) {
            jarString = jarString.replace(":", "-") + Base.getAdditionalNativesArch();
        } else if (libName.contains("jinput-platform") || libName.contains("lwjgl-platform")) {
            jarString = jarString.replace(":", "-") + Base.getNativesOS();
        } else {
            jarString = jarString.replace(":", "-") + ".jar";
        }

        libName = libName.substring(0, lastIndex + 1);
        // Dots followed by a digit are kept, so version numbers inside the group survive while
        // package dots become slashes.
        libName = libName.replaceAll("[.](?![0-9])", "/");
        libName = libName.replaceAll("[:]", "/");
        libName = libName + secondHalf + "/" + jarString;
        return url + libName;
    }

    /**
     * Maps a download URL to a local path by swapping the known host prefix for client_dir plus
     * "libraries"; client_dir is concatenated with no separator added.
     */
    public String makeFilesView(String libUrl) {

        String lib_path = launcherJsonObj.get("client_dir") + "libraries";

        // Matches any URL containing "libraries" but replaces only the exact library-host prefix;
        // other URLs pass through apart from the separator conversion.
        if (libUrl.contains("libraries")) {
            libUrl = libUrl.replace("https://libraries.minecraft.net", lib_path);
        } else if (libUrl.contains("http://files.minecraftforge.net/maven")) {
            libUrl = libUrl.replace("http://files.minecraftforge.net/maven", lib_path);
        } else if (libUrl.contains("https://files.minecraftforge.net/maven")) {
            libUrl = libUrl.replace("https://files.minecraftforge.net/maven", lib_path);
        } else if (libUrl.contains("optifine")) {
            // With a Forge or LiteLoader client the OptiFine jar goes into the mods folder,
            // keeping only the file name from the URL.
            if (client.contains("Forge") || client.contains("LiteLoader")) {
                libUrl = launcherJsonObj.get("client_dir") + "mods" + File.separator +
                        libUrl.substring(libUrl.lastIndexOf("/"));
            } else
                libUrl = libUrl.replace("https://launcher-files.example/alauncher/clients", lib_path);
            libUrl = libUrl.replace("/", File.separator);
        } else if (libUrl.contains("forge-1.7.2")) {
            libUrl = libUrl.replace("https://launcher-files.example/alauncher/clients", lib_path);
        } else if (libUrl.contains("liteloader")) {
            libUrl = libUrl.replace("http://dl.liteloader.com/versions", lib_path);
        } else if (libUrl.contains("assets") || libUrl.contains("https://launchermeta.mojang.com/v1/packages/")) {

            // Every asset-index URL maps to indexes/<assets_index>.json, so assets_index must
            // already be set.
            libUrl = launcherJsonObj.get("client_dir") + "assets"
                    + File.separator + "indexes" + File.separator + assets_index + ".json";
        } else if (libUrl.contains("https://launcher-files.example/alauncher/forge/")) {

            libUrl = libUrl.replace("https://launcher-files.example/alauncher/", lib_path + File.separator
                    + "net" + File.separator + "minecraftforge" + File.separator);

        }

        // Local names drop the "-universal" suffix added by makeUrlsView.
        if (libUrl.contains("universal")) libUrl = libUrl.replace("-universal", "");
        libUrl = libUrl.replace("/", File.separator);
        return libUrl;
    }

    /**
     * Hash "ab12..." gives the resources host plus "ab/ab12..."; a hash shorter than two
     * characters throws.
     */
    private String createAssetsFilesUrl(String hash) {

        return "http://resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash;
    }

    public String fileFromAssetUrl(String hash_url, String key) {
        // Normal layouts store objects under objects/<first two hash characters>/<hash>; a legacy
        // index instead stores each asset by its key under virtual/legacy.
        if (!assets_file.contains("legacy")) {
            hash_url = hash_url.replace("http://resources.download.minecraft.net/",
                    launcherJsonObj.get("client_dir") + "assets" + File.separator
                            + "objects" + File.separator);
        } else {
            hash_url = launcherJsonObj.get("client_dir")
                    + "assets" + File.separator + "virtual" + File.separator + "legacy" +
                    File.separator + key;
        }

        hash_url = hash_url.replace("/", File.separator);
        return hash_url;
    }

    /**
     * Drops the last separator and the name after it; a path without any separator makes substring
     * throw.
     */
    public String folderFromAssetUrl(String file_name) {
        int index = file_name.lastIndexOf(File.separator);
        file_name = file_name.substring(0, index);

        return file_name;
    }
}

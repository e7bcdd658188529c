/*
 * Brings a game client's files up to date and downloads launcher updates. Work is queued into the
 * parallel urls and files lists and flushed by downloadClientsFiles, which tries an NIO copy, then
 * a plain HTTP retry on a Forge mirror, and then clears both lists. downloadClient runs its stages
 * in a fixed order: servers.dat and the version JSON, the parent JSON for manually installed
 * clients, the client jar, then libraries after SHA-1 checks, and finally assets. Each stage
 * flushes before the next because later stages read JSON files that earlier ones fetch. Paths come
 * from the static clientMap filled by the constructor, and any failed file sets downloadFailed.
 */
package com.jaltebex.engine;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;

public class Download {

    private String client;
    /**
     * Static, so its paths are shared by every instance and overwritten by each client
     * constructor.
     */
    public static Map<String, String> clientMap = new HashMap<>();
    /**
     * urls and files are parallel queues: index i of one matches index i of the other.
     */
    private List<String> urls = new ArrayList<>();
    private List<String> files = new ArrayList<>();
    private Worker worker;
    /**
     * Set only by downloadLauncher; it enables per-chunk progress in writeStream.
     */
    private boolean showProgress;
    private String launcher_app_name;
    private File client_vers_dir;
    private String client_json_url;
    private String parentClient;
    private File clientFile;
    private Json json;
    /**
     * Once set, it stays true for this instance, so a check after any flush also sees failures
     * from earlier stages.
     */
    private boolean downloadFailed;

    public Download() {}

    public Download(Worker worker) {
        this.worker = worker;
    }

    /**
     * client_dir is concatenated with "versions" directly, so its value must end with a separator.
     * For client X, the JSON and jar live at versions/X/X.json and versions/X/X.jar.
     */
    public Download(String client, Worker worker) {
        this.worker = worker;
        this.client = client;

        clientMap.put("client_dir", Json.launcherJsonObj.get("client_dir").toString());
        clientMap.put("client_json", clientMap.get("client_dir") + "versions" + File.separator + client + File.separator + client + ".json"); // (*VersionName*.json)
        clientMap.put("client_jar", clientMap.get("client_dir") + "versions" + File.separator + client + File.separator + client + ".jar"); // (*VersionName*.jar)
        json = new Json(new File(clientMap.get("client_json")), client);
    }

    public void downloadClient() throws IOException, NoSuchAlgorithmException {
        Base.printMsg("Начинаем скачивание клиента: " + client);
        // Must run first, because it fetches the version JSON that json.getLibraries reads below.
        checkBaseClientsFiles();
        if (downloadFailed) throw new IOException("Не удалось скачать файлы клиента!");
        Base.printMsg("Проверка библиотек клиента..");
        Platform.runLater(() -> worker.getPlayButton().setText("Проверка библиотек.."));
        Map<String, String> libraries = json.getLibraries(clientFile);
        // For a manually installed client, the parent version's libraries are merged in; where
        // both list the same path, the parent's URL replaces the client's.
        if(Launcher.isClientInstalledManually(client)){
            Map<String, String> manualLibraries = json.getLibraries(new File(parentClient));
            libraries.putAll(manualLibraries);
        }
        System.err.println(libraries);
        // A library whose file exists but whose SHA-1 differs is deleted here, so the missing-file
        // loop just below queues it for download again.
        Map<String, String> sha1_hashes = json.getLibrariesSha1();
        for (String file : sha1_hashes.keySet()) {
            if (Base.fileExists(new File(file))) {
                String sha1 = Base.calcSHA1(new File(file));
                if (!sha1_hashes.get(file).equals(sha1)) {
                    Base.printMsg("SHA-1 не соответствует: " + file);
                    Base.deleteFile(file);
                }
            }
        }
        // Only missing files are queued. Their folders are created first because FileOutputStream
        // does not create parent directories.
        for (String name : libraries.keySet()) {
            if (!Base.fileExists(new File(name))) {
                // Создаем папки, если их нет + добавляем файлы в две коллекции (список желаемых файлов к скачиванию, их урлы)
                Base.createDir(new File(json.makeFoldersView(name)));
                files.add(name);
                urls.add(libraries.get(name));
            }
        }
        checkPatchedManualClients();
        downloadClientsFiles();
        Base.printMsg("Проверка assets файлов клиента..");
        Platform.runLater(() -> worker.getPlayButton().setText("Проверка активов.."));
        // Теперь качаем недостающие assets файлы
        Map<String, String> assets = json.getAssets();
        // Keys are local asset paths and values are their URLs, as with libraries.
        for(String file : assets.keySet()){
            String folder = json.folderFromAssetUrl(file);
            // Проверяем assets (если такого нет, тогда записываем название файла в список (в итоге записываем в конец))
            if (!Base.fileExists(new File(file))){
                Base.createDir(new File(folder));
                files.add(file);
                urls.add(assets.get(file));
            }
        }
        downloadClientsFiles();
        // Checked again here because the library and asset stages can also fail.
        if (downloadFailed) throw new IOException("Не удалось скачать файлы клиента!");
        Base.printMsg("Клиент успешно проверен на наличие обновлений!");
        Platform.runLater(() -> {
            worker.getPercentage().setText("100 %");
            worker.getProgressBar().setProgress(1);
            worker.getPlayButton().setText("Запуск клиента..");
        });
    }

    /**
     * Queues the Forge libraries from json.getExtraForgeLibs that are not on disk, creating their
     * folders even when the file already exists. Nothing is flushed here; downloadClient flushes
     * right after the call.
     */
    private void checkPatchedManualClients(){
        Map<String, String> extraForgeLibs = json.getExtraForgeLibs();
        if(extraForgeLibs.isEmpty()) return;
        System.out.println(extraForgeLibs);
        for (Map.Entry<String, String> el : extraForgeLibs.entrySet()) {
            String path = el.getKey();
            String link = el.getValue();
            File libDir = new File(json.makeFoldersView(path));
            if (!libDir.exists()) {
                libDir.mkdirs();
            }
            if(!Base.fileExists(new File(path))){
                urls.add(link);
                files.add(path);
            }
        }
    }

    /**
     *          Endpoint, которая проверит клиент на весь базовый функционал:
     *              Если нет servers.dat, то качаем его
     *              Если не существуют папки для клиента в versions, то их создаем
     *              Если нет конфига клиента (client.json), то качаем его
     *              Если нет jar клиента, то качаем его
     *              Если этот (на тот момент установленный вручную) клиент, то проверяем еще и его родительский клиент
     */
    private void checkBaseClientsFiles() {
        System.out.println(clientMap);
        checkServersDat();
        // Set here from clientMap so processManualJson can place the parent JSON next to the
        // client's own.
        client_vers_dir = new File(clientMap.get("client_dir") + "versions" + File.separator + client);
        clientFile = new File(client_vers_dir + File.separator + client + ".json"); // Файл json клиента
        if (!Base.folderExists(client_vers_dir) && !Base.createDir(client_vers_dir)) {
            Base.printErr("Не удалось создать директорию в `versions` для клиента: " + client);
        }
        processJson();
        // Flushes servers.dat and the client JSON before processManualJson, which reads the parent
        // version out of that JSON.
        downloadClientsFiles();
        if(Launcher.isClientInstalledManually(client)){
            processManualJson();
            // The parent JSON must be on disk before processJar, which takes the jar URL from it.
            downloadClientsFiles();
        }

        // Jar
        processJar();
        downloadClientsFiles();
    }

    /**
     * Reads the parent version from the client JSON, and uses the client's own name if that throws
     * NullPointerException. The parent JSON is stored in the client's version folder as
     * <parent>.json. Its path is kept in parentClient and clientMap for processJar and the library
     * merge.
     */
    private void processManualJson(){
        String parentVersion = null;
        try {
            parentVersion = json.getParentVersion(clientFile);
        } catch(NullPointerException nex){
            Base.printErr("Неизвестная родительская версия! Пытаемся сменить на: " + client);
            parentVersion = client;
        }
        parentClient = new File(client_vers_dir + File.separator + parentVersion + ".json").getAbsolutePath();
        clientMap.put("parent_client", parentClient);
        if(!existsClientsJson(parentClient)) {
            // Passes true as the second argument for every parent lookup, whereas processJson
            // takes that argument from Launcher.
            client_json_url = json.getClientJson(parentVersion, true);
            Base.printMsg("Ссылка на родительский JSON-файл: " + client_json_url);
            urls.add(client_json_url);
            files.add(parentClient);
        }
    }

    private void processJar(){
        // Manual clients take the jar URL from the parent JSON, but the jar is still saved under
        // the client's own name.
        File client_json = new File(Launcher.isClientInstalledManually(client) ? parentClient : clientMap.get("client_json")); // Файл json клиента, из которого берем jar клиента (*VersionName*.jar)
        if (!existsClientsJar(clientMap.get("client_jar"))) {
            String client_jar_url = json.getMojangClientJar(client_json);
            Base.printMsg("Ссылка на JAR-файл: " + client_jar_url);
            urls.add(client_jar_url);
            files.add(clientMap.get("client_jar"));
        }
    }

    private void processJson(){
        if (!existsClientsJson(clientMap.get("client_json"))) {
            // The second argument comes from Launcher.isClientMojang().
            client_json_url = json.getClientJson(client, Launcher.isClientMojang());
            Base.printMsg("Ссылка на JSON-файл: " + client_json_url);
            urls.add(client_json_url);
            files.add(clientMap.get("client_json"));
        }
    }

    /**
     * Downloads every queued pair in order, then always clears both queues, even when nothing was
     * queued. A failed fallback deletes the partial file and sets downloadFailed without stopping
     * the loop.
     */
    private void downloadClientsFiles(){
        if(urls.size() > 0) {
            boolean downloaded;
            // The size is fixed before the loop because nothing is added to the queues during it.
            int urls_size = urls.size();
            for (int i = 0; i < urls_size; i++) {
                Base.printMsg("Скачиваем: " + urls.get(i));
                downloaded = downloadFileNIO(urls.get(i), files.get(i)); // Пытаемся скачать через NIO, если не вышло, то

                if (downloaded) {
                    Base.printMsg("Скачано: " + urls.get(i));
                } else {
                    // пробуем скачать обычным HTTP-запросом с зеркала Forge
                    String replacedFrom = urls.get(i).replace("https://libraries.minecraft.net/", "https://files.minecraftforge.net/maven/");
                    boolean alternative_download = downloadFile(replacedFrom, files.get(i));
                    if (alternative_download) {
                        Base.printMsg("[Alternative] Успешно скачано: " + replacedFrom);
                    } else {
                        Base.printErr("[Alternative] Не удалось скачать: " + replacedFrom);
                        //недокачанный файл убираем, чтобы следующая проверка скачала его заново
                        Base.deleteFile(files.get(i));
                        downloadFailed = true;
                    }
                }
                // Progress counts the files finished before this one: with 4 files it reports 0,
                // 0.25, 0.5 and 0.75, and downloadClient sets the bar to 1 at the end.
                double perc = (double) i / urls_size;
                if (worker != null)
                    worker.showProgress(perc);
                Base.printMsg("=====================================");
            }
        }
        urls.clear();
        files.clear();
    }

    private boolean existsClientsJson(String client_json){
        return Base.fileExists(new File(client_json));
    }

    private boolean existsClientsJar(String client_jar){
        return Base.fileExists(new File(client_jar));
    }

    /**
     * Скачиваем файл через NIO (New Input/Output) потоки
     * @see java.nio.channels;
     */
    public boolean downloadFileNIO(String url, String to) {
        try {
            URL file_url = new URL(url);
            // transferFrom starting at position 0 with Long.MAX_VALUE copies until the stream
            // ends; the output file is created even if reading then fails.
            try (ReadableByteChannel readableByteChannel = Channels.newChannel(file_url.openStream());
                 FileOutputStream fileOutputStream = new FileOutputStream(new File(to))) {
                fileOutputStream.getChannel().transferFrom(readableByteChannel, 0, Long.MAX_VALUE);
            }
            return true;
        } catch (IOException e) {
            Base.printErr("Не удалось скачать файл по техническим причинам!");
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Скачиваем файл через обычный Input/Output поток (через {@link BufferedInputStream})
     * @see java.io;
     */
    public boolean downloadFile(String url, String to) {
        try {
            HttpURLConnection http_conn = (HttpURLConnection) new URL(url).openConnection();
            // Unlike downloadFileNIO, this path sends the headers from Web and checks the status
            // code.
            Web.addHttpConnectionHeader(http_conn);

            int resp_code = http_conn.getResponseCode();
            // Returns before writing, so a non-200 response creates no file here.
            if (resp_code != HttpURLConnection.HTTP_OK)
                return false;

            writeStream(http_conn, to);
            return true;
        } catch (IOException ex) {
            Base.printErr("Не удалось скачать файл по техническим причинам. Скачиваем по альтернативной cсылке!");
            ex.printStackTrace();
        }
        return false;
    }

    private void writeStream(HttpURLConnection http_conn, String to) throws IOException {
        try (InputStream in = new BufferedInputStream(http_conn.getInputStream());
             FileOutputStream out = new FileOutputStream(to)) {

            byte data[] = new byte[2048];
            double perc;
            int count;

            // The size is fetched only when progress is shown; otherwise it stays 0 and is never
            // used.
            long size = showProgress ? getFileSize(http_conn) : 0;
            int done = 0;

            while ((count = in.read(data)) != -1) {
                if (showProgress) {
                    done += count;
                    // Fraction of bytes written so far: 2048 of 10240 bytes gives 0.2.
                    perc = (double) done / (double) size;
                    worker.showProgress(perc);
                }
                out.write(data, 0, count);
            }
        }
    }

    public long getFileSize(HttpURLConnection connection) throws IOException {
        return connection.getContentLengthLong();
    }

    public void downloadLauncher() throws URISyntaxException, IOException {
        showProgress = true;
        Base.printMsg("Обнаружено обновление лаунчера. Скачиваем..");
        launcher_app_name = Base.getPathToApp().toString();

        // Outside Windows, the update is written next to the app with "New" before its file name,
        // so /opt/app/launcher.jar becomes /opt/app/Newlauncher.jar; the path must contain a dot.
        // On Windows the download targets the running file's own path.
        if(Base.getOSNumber() != 1){
            String substring = launcher_app_name.substring(launcher_app_name.lastIndexOf(File.separator) + 1, launcher_app_name.lastIndexOf("."));
            launcher_app_name = launcher_app_name.substring(0, launcher_app_name.lastIndexOf(File.separator) + 1) + "New" + substring + launcher_app_name.substring(launcher_app_name.lastIndexOf("."));
        }
        // A path containing ".jar" fetches the jar build; any other path fetches the exe build.
        String url = "https://launcher-host.example/alauncher/app/" + (launcher_app_name.contains(".jar") ? "launcher.jar" : "launcher.exe");
        if(downloadFile(url, launcher_app_name)) {
            Base.printMsg("Лаунчер успешно обновлён!");
        } else {
            Base.printMsg("Не удалось обновить лаунчер!");
            // The failure is logged through printMsg, not printErr, then thrown so callers can
            // stop the update.
            throw new IOException("Не удалось обновить лаунчер!");
        }
    }

    /**
     * Path used by the last downloadLauncher call; it is null before that method runs.
     */
    public String getLauncherAppName() {
        return launcher_app_name;
    }

    /**
     * Only queues the file; it is flushed together with the client JSON by the next
     * downloadClientsFiles.
     */
    private void checkServersDat(){
        String servers_dat = clientMap.get("client_dir") + "servers.dat";
        File servers_dat_file = new File(servers_dat);
        if(!Base.fileExists(servers_dat_file)){
            urls.add("https://launcher-host.example/alauncher/servers.dat");
            files.add(servers_dat);
        }
    }

    /**
     * Reads client_dir straight from the launcher settings rather than from clientMap, so it works
     * on an instance built without a client, and it flushes at once.
     */
    public void checkLauncherProfiles() {
        String launcher_profiles = Json.launcherJsonObj.get("client_dir").toString() + "launcher_profiles.json";
        File launcher_profiles_file = new File(launcher_profiles);
        if(!Base.fileExists(launcher_profiles_file)){
            urls.add("https://launcher-host.example/alauncher/json_files/launcher_profiles.json");
            files.add(launcher_profiles);
            downloadClientsFiles();
        }
    }

}

package com.jaltebex.engine;

import com.jaltebex.controllers.GlobalController;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

public class Updater {

    private Worker worker;
    private boolean isNewFile = false;
    private Download download;
    private int os_id;

    /**
     * Устанавливает worker для отображения процесса скачивания в GUI
     * @param worker обновления в GUI
     */
    public void setWorker(Worker worker) {
        this.worker = worker;
    }

    /**
     * В отдельном потоке скачивает новый файл лаунчера и перезапускает его
     * @throws InterruptedException исключение прерывания потока
     */
    public void updateLauncher() throws InterruptedException {
        Thread updThread = new Thread(() -> {
            download = new Download(worker);
            try {
                download.downloadLauncher();
                os_id = Base.getOSNumber();
                if (os_id != 1) isNewFile = true;
                restartLauncher();
            } catch (URISyntaxException | IOException e) {
                e.printStackTrace();
                Platform.runLater(() -> GlobalController.showModal("Не удалось обновить лаунчер!", false));
            }
        });
        updThread.start();
    }

    /**
     * Перезапуск лаунчера
     * @throws URISyntaxException исключение URI файла лаунчера
     * @throws IOException исключение I/O потока
     */
    public void restartLauncher() throws URISyntaxException, IOException {
        String java_home = System.getProperty("java.home") +
                                   File.separator + "bin" + File.separator + "java";
        File currentJar = null;
        if (os_id == 1) {
            currentJar = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
        } else {
            currentJar = new File(this.download.getLauncherAppName());
        }
        List<String> cmd = new ArrayList<>();
        cmd.add(java_home);
        cmd.add("-jar");
        cmd.add(currentJar.getPath());
        ProcessBuilder builder = new ProcessBuilder(cmd);
        builder.start();
        Base.printMsg("Рестарт лаунчера..");
        System.exit(0);
    }

    /**
     * Проверка обновления лаунчера (ответ old - требуется)
     * @return результат
     * @throws URISyntaxException исключение URI файла лаунчера
     * @throws IOException исключение I/O потока
     */
    public boolean checkUpdates() throws URISyntaxException, IOException, NoSuchAlgorithmException {
        String sha1 = Base.calcSHA1(Base.getPathToApp());
        HttpURLConnection connection = Web.setUrlConnection("https://updates.example/alauncher/launcher.php");
        String answer = Web.sendPost(connection, "checkUpdates=true&hash=" + sha1);
        return answer.equals("old");
    }

}

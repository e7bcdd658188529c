/*
 * Static helpers for the launcher: console and on-screen logging, the launcher's data folder and
 * its two JSON files, file and folder utilities, OS and native-library detection, small string
 * parsers, SHA-1 of files, a connectivity probe and opening a browser. Logging reads the shared
 * Json.launcherJsonObj, so before that object is loaded, messages go only to the console. The
 * setup methods create the folder and files only when they are missing, and leave existing ones
 * untouched.
 */
package com.jaltebex.engine;

import com.jaltebex.Config;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javafx.application.Platform;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

public class Base {

    /**
     * Always prints with the title and version prefix. The on-screen debug text gets only the bare
     * message, and only once the launcher settings are loaded with "log" true. It is posted
     * through Platform.runLater so callers on worker threads can use it.
     */
    public static void printMsg(String msg){
        System.out.println("[" + Config.title + "][" + Config.version + "] " + msg);
        if(Json.launcherJsonObj == null) return;
        if((Boolean) Json.launcherJsonObj.get("log")) {
            Platform.runLater(() -> SceneUtils.setDebugText(msg));
        }
    }

    /**
     * Same as printMsg but writes to standard error; the on-screen debug text does not mark the
     * message as an error.
     */
    public static void printErr(String msg){
        System.err.println("[" + Config.title + "][" + Config.version + "] " + msg);
        if(Json.launcherJsonObj == null) return;
        if((Boolean) Json.launcherJsonObj.get("log")) {
            Platform.runLater(() -> SceneUtils.setDebugText(msg));
        }
    }

    /**
     * Reads the APPDATA environment variable, which Windows sets to the roaming profile folder.
     */
    public static String getAppData() {
        return System.getenv("APPDATA");
    }

    /**
     * Ends with a separator so callers can append file names directly, as getLauncherJson and
     * getAccountsJson do.
     */
    public static String getLauncherPath() {
        // C:\Users\%USERNAME%\AppData\Roaming\.minecraft\
        return getAppData() + File.separator + Config.default_dir + File.separator;
    }

    /**
     * Location of the running code source (the jar or the class folder). toURI().getPath() decodes
     * escapes such as %20 that the raw URL would keep.
     */
    public static File getPathToApp() throws URISyntaxException {
        return new File(Base.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
    }

    /**
     * Creates the whole folder chain with mkdirs; a failure is only logged, not thrown.
     */
    public static void checkLauncherPath() {
        File mainFolder = new File(getLauncherPath());
        if (!mainFolder.exists()) {
            if (mainFolder.mkdirs()) Base.printMsg("Главная директория лаунчера успешно создана!");
            else Base.printErr("Не удалось создать главную директорию лаунчера!");
        }
    }

    public static File getLauncherJson() {
        return new File(getLauncherPath() + "alauncher.json");
    }

    public static File getAccountsJson() {
        return new File(getLauncherPath() + "aprofiles.json");
    }

    /**
     * Reads the JVM data model property, for example 64 on a 64-bit JVM; parseInt throws if the
     * property is absent.
     */
    public static int getJavaBit() {
        return Integer.parseInt(System.getProperty("sun.arch.data.model"));
    }

    public static boolean fileExists(File file) {
        return file.exists();
    }

    public static boolean folderExists(File file) {
        return fileExists(file) && file.isDirectory();
    }

    public static boolean createFile(File file) throws IOException {
        return file.createNewFile();
    }

    public static boolean createDir(File dir) {
        return dir.mkdirs();
    }

    /**
     * Works depth-first: children are removed before their folder because File.delete does not
     * remove a non-empty directory. The second emptiness check leaves the folder in place if any
     * child could not be deleted, and failed deletes are otherwise silent.
     */
    public static void deleteAll(File file) throws IOException {
        if (file.isDirectory()) {
            //directory is empty, then delete it
            if (file.list().length == 0) {
                file.delete();
            } else {
                //list all the directory contents
                String files[] = file.list();
                for (String temp : files) {
                    //construct the file structure
                    File fileDelete = new File(file, temp);
                    //recursive delete
                    deleteAll(fileDelete);
                }
                //check the directory again, if empty then delete it
                if (file.list().length == 0) {
                    file.delete();
                }
            }
        } else {
            //if file, then delete it
            file.delete();
        }
    }

    public static boolean deleteFile(String file) {
        return new File(file).delete();
    }

    /**
     * Writes default settings only into a newly created file, so an existing settings file is
     * never overwritten.
     */
    public static void setLauncherMainFile(File launcher_file) {
        if (!fileExists(launcher_file)) {
            try {
                createFile(launcher_file);
                Json.writeDefaultData(launcher_file);
                Base.printMsg(launcher_file.getAbsolutePath() + " - файл успешно создан!");
            } catch (IOException e) {
                Base.printErr(launcher_file.getAbsolutePath() + " - не удалось создать файл!");
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the empty string and a single space count as empty; a null param throws.
     */
    public static boolean emptyParam(String param) {
        return param.equals("") || param.equals(" ");
    }

    /**
     * Creates the accounts file and seeds it through Json.prepareAccountsFile only when the file
     * does not exist yet.
     */
    public static void setAccountsFile() {
        File profilesFile = getAccountsJson();
        if(!fileExists(profilesFile)) {
            try {
                createFile(profilesFile);
                Json.prepareAccountsFile(profilesFile);
            } catch (IOException e) {
                Base.printErr(profilesFile.getAbsolutePath() + " - не удалось создать файл!");
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 1 for Windows, 2 for macOS, 3 for Linux or Unix and 0 for anything else, based on
     * the lower-cased os.name; getNativesOS maps these codes to jar suffixes.
     */
    public static int getOSNumber() {
        String os = System.getProperty("os.name").toLowerCase();

        if (os.contains("win")) {
            return 1;                                       //Windows

        } else if (os.contains("mac")) {
            return 2;                                       //Mac

        } else if (os.contains("linux") || os.contains("unix")) {
            return 3;                                       //Linux
        }
        return 0;
    }

    /**
     * Picks the 32-bit Windows natives suffix when os.arch contains "32" or "86", and the 64-bit
     * one otherwise.
     */
    public static String getAdditionalNativesArch() {
        String arch = System.getProperty("os.arch");
        return arch.contains("32") || arch.contains("86") ? "-natives-windows-32.jar" : "-natives-windows-64.jar";
    }

    /**
     * Система натив библиотек (нужные для запуска майнкрафта)
     */
    public static String getNativesOS() {
        // An unrecognised OS (code 0) falls through to an empty suffix.
        switch (Base.getOSNumber()) {
            case 1:
                return "-natives-windows.jar";

            case 2:
                return "-natives-osx.jar";

            case 3:
                return "-natives-linux.jar";
        }
        return "";
    }

    /**
     * Counts occurrences by the length difference after removing them: for "1.12.2" and '.' the
     * result is 6 - 4 = 2.
     */
    public static int countChar(String str, char c) {
        return str.length() - str.replace(String.valueOf(c), "").length();
    }

    /**
     * Cuts at the last two occurrences of separator: "a/b/c/d" with "/" gives "a/b". The separator
     * must occur at least twice, or substring throws.
     */
    public static String getStringByPreviousIndex(String string, String separator) {
        String strByLastIndex = string.substring(0, string.lastIndexOf(separator));
        strByLastIndex = strByLastIndex.substring(0, strByLastIndex.lastIndexOf(separator));
        return strByLastIndex;
    }

    /**
     * Returns the second dot-separated component with non-digits stripped: "1.12.2" gives 12 and
     * "1.7.10" gives 7. Without a dot, or without digits there, the exception is printed and 0 is
     * returned.
     */
    public static int getMinVersion(String in) {
        int parsedNum = 0;
        try {
            String[] versArray = in.replace(".", ";;").split(";;");
            versArray[1] = versArray[1].replaceAll("[^\\d.]", "");
            parsedNum = Integer.parseInt(versArray[1]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return parsedNum;
    }

    /**
     * Streams the file in 8192-byte chunks so large files are never held in memory whole; the hex
     * digest is lower-cased to 40 characters.
     */
    public static String calcSHA1(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        try (InputStream input = new FileInputStream(file)) {

            byte[] buffer = new byte[8192];
            int len = input.read(buffer);

            while (len != -1) {
                sha1.update(buffer, 0, len);
                len = input.read(buffer);
            }

            return new HexBinaryAdapter().marshal(sha1.digest()).toLowerCase();
        }
    }

    /**
     * Treats any failure to open a connection to the launcher host as offline; no response is
     * read.
     */
    public static boolean isInetConnected() {
        try {
            URL url = new URL("https://launcher-host.example");
            URLConnection connection = url.openConnection();
            connection.connect();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Does nothing when the desktop cannot browse, so callers get no error in that case.
     */
    public static void openUrl(String url) throws URISyntaxException, IOException {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(new URI(url));
        }
    }

}

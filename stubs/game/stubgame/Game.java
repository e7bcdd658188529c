/*
 * Стенд-ин (stubs/) самой игры: стенд-ин веб-хост (stubs/host) собирает этот класс в client.jar, который отдаёт лаунчеру.
 * Печатает полученные аргументы и содержимое папки natives (java.library.path), затем завершается.
 */
package stubgame;

import java.io.File;
import java.util.Arrays;

public class Game {

    public static void main(String[] args) {
        System.out.println("Игра (стенд-ин) запущена, аргументы: " + String.join(" ", args));
        String nativesDir = System.getProperty("java.library.path");
        String[] natives = new File(nativesDir).list();
        System.out.println("natives " + nativesDir + ": " + (natives == null ? "нет папки" : Arrays.toString(natives)));
    }
}

package com.jaltebex.engine;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class Zip {

    /**
     * Извлекает все содержимое архива, переданного первым параметром
     * @param file zip-файл
     * @param destination по какому пути извлечь файлы
     * @throws IOException на потоке I/O
     */
    public static void unzipArchive(String file, String destination) throws IOException {
        if (!Files.exists(Paths.get(destination))) {
            Files.createDirectories(Paths.get(destination));
        }
        Path destPath = Paths.get(destination).toAbsolutePath().normalize();
        try (ZipFile zipFile = new ZipFile(file);
             ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(file))) {
            ZipEntry entry = zipInputStream.getNextEntry();
            while (entry != null) {
                Path filePath = Paths.get(destination, entry.getName());
                //записи, ведущие за пределы папки назначения, пропускаются
                if (filePath.toAbsolutePath().normalize().startsWith(destPath)) {
                    if (!entry.isDirectory()) {
                        //у файла в подпапке может не быть отдельной записи папки
                        Files.createDirectories(filePath.getParent());
                        extractFile(zipInputStream, filePath);
                    } else {
                        Files.createDirectories(filePath);
                    }
                }
                zipInputStream.closeEntry();
                entry = zipInputStream.getNextEntry();
            }
        }
    }

    /**
     * Извлекает файл из архива
     * @param zipInputStream поток архива
     * @param unzipFilePath место извлечения
     * @throws IOException исключение используемого I/O потока
     */
    public static void extractFile(ZipInputStream zipInputStream, Path unzipFilePath) throws IOException {
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(unzipFilePath.toAbsolutePath().toString()))) {
            byte[] bytesIn = new byte[1024];
            int read = 0;
            while ((read = zipInputStream.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }
        }
    }
}

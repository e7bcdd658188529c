/*
 * Runs the built launcher jar as a separate java process against a StubHost that serves a changed
 * copy of that jar. The test passes when the launcher has saved that copy beside itself as
 * NewALauncher.jar, started it and exited. Processes are found by their command line, and the
 * finally block kills both launchers, deletes the served copy and stops the host.
 */
package com.jaltebex;

import com.jaltebex.engine.Base;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import stubhost.StubHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class SelfUpdateIT {

    static Optional<ProcessHandle> newLauncher() {
        // Matches the first process whose command line contains the jar name; processes with no
        // readable command line are checked against an empty string and never match.
        return ProcessHandle.allProcesses()
                .filter(p -> p.info().commandLine().orElse("").contains("NewALauncher.jar")).findFirst();
    }

    /** Собранный jar из папки, в имени которой есть имя jar, видит другой jar на хосте:
     *  скачивает NewALauncher.jar рядом с собой, запускает его и выходит */
    @Test
    void launcherDownloadsNewJarStartsItAndExits() throws Exception {
        StubHost host = new StubHost(Paths.get("stubs"));
        host.start(443, 80);
        Path jar = Paths.get("target/ALauncher-update/ALauncher.jar").toAbsolutePath();
        Files.createDirectories(jar.getParent());
        Files.copy(Paths.get("target/ALauncher.jar"), jar, StandardCopyOption.REPLACE_EXISTING);
        // The lib folder is linked next to the jar rather than copied, and only when it is absent,
        // so reruns reuse it.
        if (!Files.exists(jar.resolveSibling("lib"))) Files.createSymbolicLink(jar.resolveSibling("lib"), Paths.get("target/lib").toAbsolutePath());
        Path newJar = jar.resolveSibling("NewALauncher.jar");
        Path served = Paths.get("stubs/data/launcher-host.example/alauncher/app/launcher.jar").toAbsolutePath();
        // Any leftover download from an earlier run is deleted, so the checksum check sees a fresh
        // file.
        Files.deleteIfExists(newJar);
        Files.createDirectories(served.getParent());
        Files.copy(jar, served, StandardCopyOption.REPLACE_EXISTING);
        // Writing an extra entry through a zip file system makes the served jar's contents differ
        // from the running one; the change is written out when the file system closes.
        try (FileSystem zip = FileSystems.newFileSystem(served)) {
            Files.writeString(zip.getPath("update.txt"), "новая версия");
        }
        ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", jar.toString()).inheritIO();
        // APPDATA points at a folder next to the jar, so the child launcher keeps its data there.
        builder.environment().put("APPDATA", jar.resolveSibling("appdata-update").toString());
        // The java launcher reads JDK_JAVA_OPTIONS: it adds the JavaFX modules from lib, resolves
        // host names through the stubs hosts file, and trusts the certificates in the stubs trust
        // store.
        builder.environment().put("JDK_JAVA_OPTIONS", "--module-path " + jar.resolveSibling("lib")
                + " --add-modules javafx.controls,javafx.fxml,javafx.web -Djdk.net.hosts.file=" + Paths.get("stubs/hosts").toAbsolutePath()
                + " -Djavax.net.ssl.trustStore=" + Paths.get("stubs/work/truststore.p12").toAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=changeit");
        Process old = builder.start();
        try {
            assertTrue(old.waitFor(60, TimeUnit.SECONDS), "старый лаунчер завершился");
            // Equal SHA-1 sums show that the downloaded file is exactly the served copy.
            assertEquals(Base.calcSHA1(served.toFile()), Base.calcSHA1(newJar.toFile()));
            Fixture.waitFor(() -> newLauncher().isPresent(), "запущен NewALauncher.jar");
            // After ten seconds the new launcher must still be running and must not have
            // downloaded an update of its own.
            Thread.sleep(10_000);
            assertTrue(newLauncher().isPresent(), "новый лаунчер работает");
            assertFalse(Files.exists(jar.resolveSibling("NewNewALauncher.jar")), "новый лаунчер не нашёл обновления");
        } finally {
            old.destroyForcibly();
            newLauncher().ifPresent(ProcessHandle::destroyForcibly);
            Files.deleteIfExists(served);
            host.stop();
        }
    }
}

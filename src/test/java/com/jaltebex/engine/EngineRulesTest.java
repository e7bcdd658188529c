/*
 * Checks the engine rules behind download and launch without any UI. They cover how library names
 * become URLs and local paths, which files a client json yields, adding a server to servers.dat
 * without duplicates, and saving and deleting accounts. They also cover unpacking natives from
 * nested folders and a client with no asset index. Setup cleans the app data and loads launcher
 * data once, so every path starts from a fresh launcher folder.
 */
package com.jaltebex.engine;

import com.flowpowered.nbt.CompoundTag;
import com.flowpowered.nbt.ListTag;
import com.flowpowered.nbt.stream.NBTInputStream;
import com.jaltebex.Fixture;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Правила, на которых стоят скачивание и запуск: адреса и файлы библиотек, servers.dat, аккаунты */
public class EngineRulesTest {

    static String dir;

    @BeforeAll
    static void settings() throws Exception {
        // Only cleanAppData is called, not start, so these tests run without a StubHost.
        Fixture.cleanAppData();
        Json.setLauncherData();
        dir = Base.getLauncherPath();
    }

    @Test
    void libraryNamesBecomeUrlsAndFiles() {
        String forge = "https://files.minecraftforge.net/maven/net/minecraftforge/forge/1.12.2-14.23.5/forge-1.12.2-14.23.5-universal.jar";
        // Group dots become slashes, followed by artifact and version folders; the Forge name gets
        // the universal suffix, while lwjgl-platform gets a natives suffix for Linux.
        assertEquals(forge, Json.makeUrlsView("net.minecraftforge:forge:1.12.2-14.23.5", "https://files.minecraftforge.net/maven/"));
        assertEquals("https://libraries.minecraft.net/org/lwjgl/lwjgl/lwjgl-platform/2.9.4/lwjgl-platform-2.9.4-natives-linux.jar",
                Json.makeUrlsView("org.lwjgl.lwjgl:lwjgl-platform:2.9.4", "https://libraries.minecraft.net/"));
        // makeFilesView maps that URL to a path under libraries and drops the universal suffix
        // from the file name.
        assertEquals(dir + "libraries/net/minecraftforge/forge/1.12.2-14.23.5/forge-1.12.2-14.23.5.jar",
                new Json(null, "Forge-1.12.2").makeFilesView(forge));
    }

    @Test
    void librariesTakeThisSystemsNativesAndSkipPathsOutsideClientDir() throws Exception {
        File clientJson = new File(dir + "client.json");
        // The json lists a normal library, one whose URL climbs out with .. segments, and a native
        // library with Windows and Linux classifiers.
        Files.writeString(clientJson.toPath(), "{\"id\":\"t\",\"assetIndex\":{\"id\":\"1.12\",\"url\":\"https://launchermeta.mojang.com/v1/packages/x/1.12.json\"},"
                + "\"libraries\":[{\"name\":\"a:ok:1\",\"downloads\":{\"artifact\":{\"url\":\"https://libraries.minecraft.net/a/ok/1/ok-1.jar\",\"sha1\":\"1\"}}},"
                + "{\"name\":\"a:evil:1\",\"downloads\":{\"artifact\":{\"url\":\"https://libraries.minecraft.net/../../../evil.jar\",\"sha1\":\"2\"}}},"
                + "{\"name\":\"a:nat:1\",\"downloads\":{\"classifiers\":{"
                + "\"natives-windows\":{\"url\":\"https://libraries.minecraft.net/a/nat/1/nat-1-natives-windows.jar\",\"sha1\":\"3\"},"
                + "\"natives-linux\":{\"url\":\"https://libraries.minecraft.net/a/nat/1/nat-1-natives-linux.jar\",\"sha1\":\"4\"}}}}]}");
        Map<String, String> libraries = new Json(clientJson, "t").getLibraries(clientJson);
        // The asset index is part of the map, the .. library is left out because it would land
        // outside the client folder, and only the Linux native is kept.
        assertEquals(Map.of(
                dir + "assets/indexes/1.12.json", "https://launchermeta.mojang.com/v1/packages/x/1.12.json",
                dir + "libraries/a/ok/1/ok-1.jar", "https://libraries.minecraft.net/a/ok/1/ok-1.jar",
                dir + "libraries/a/nat/1/nat-1-natives-linux.jar", "https://libraries.minecraft.net/a/nat/1/nat-1-natives-linux.jar"),
                libraries);
    }

    @Test
    void serverIsAddedToServersDatOnce() throws Exception {
        // Adding the same server twice must leave one copy of it, placed first, ahead of the one
        // entry already in the served file.
        Files.copy(Paths.get("stubs/data/launcher-host.example/alauncher/servers.dat"), Paths.get(dir, "servers.dat"),
                StandardCopyOption.REPLACE_EXISTING);
        new NBT().rewriteServersDat("a.example:1", "A");
        new NBT().rewriteServersDat("a.example:1", "A");
        try (NBTInputStream in = new NBTInputStream(Files.newInputStream(Paths.get(dir, "servers.dat")), false)) {
            List<CompoundTag> servers = ((ListTag<CompoundTag>) ((CompoundTag) in.readTag()).getValue().get("servers")).getValue();
            assertEquals(2, servers.size());
            assertEquals("A", servers.get(0).getValue().get("name").getValue());
            assertEquals("hub.example:25565", servers.get(1).getValue().get("ip").getValue());
        }
    }

    @Test
    void accountIsSavedOnceAndDeleted() {
        // accounts is a static field in SceneUtils, reset here so that earlier tests leave no
        // accounts behind.
        SceneUtils.accounts = new HashMap();
        Json json = new Json();
        assertTrue(json.saveAccount(List.of(true, "Steve", "secret")));
        // Saving the same login again returns false and keeps the first password.
        assertFalse(json.saveAccount(List.of(true, "Steve", "other")));
        assertEquals(Map.of("Steve", "secret"), json.getSavedAccounts());
        assertTrue(json.saveAccount(List.of(false, "Steve2", "")));
        // Deleting one login leaves the other account in place.
        json.delAccount("Steve");
        assertEquals(Map.of("Steve2", ""), json.getSavedAccounts());
    }

    @Test
    void nativesInSubfoldersWithoutFolderEntriesAreUnpacked() throws Exception {
        File archive = new File(dir + "natives.jar");
        // The archive holds a single file in nested folders and no folder entries, so unzipArchive
        // has to create the parent folders itself.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            out.putNextEntry(new ZipEntry("linux/x64/libstub.so"));
            out.write(1);
        }
        Zip.unzipArchive(archive.getPath(), dir + "natives");
        assertTrue(new File(dir + "natives/linux/x64/libstub.so").exists());
    }

    @Test
    void clientWithoutAssetIndexLooksForItInVersionJsonOnce() throws Exception {
        new Download("1.5.2-Custom", null);
        File own = new File(dir + "versions/1.5.2-Custom/1.5.2-Custom.json");
        own.getParentFile().mkdirs();
        Files.writeString(own.toPath(), "{\"id\":\"1.5.2-Custom\",\"libraries\":[]}");
        // The json named after the parent version also has no asset index.
        Files.writeString(Paths.get(dir, "versions/1.5.2-Custom/1.5.2.json"), "{\"id\":\"1.5.2\",\"libraries\":[]}");
        Json json = new Json(own, "1.5.2-Custom");
        // With no libraries and no asset index in either file, the map is empty and the assets
        // version is null.
        assertEquals(Map.of(), json.getLibraries(own));
        assertNull(json.getAssetsVersion());
    }
}

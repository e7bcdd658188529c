/*
 * Adds the advertised server to the game's server list in client_dir. It reads servers.dat as an
 * NBT compound and checks every saved entry's ip. If none matches, it writes the file back with a
 * new ip and name entry placed ahead of the existing ones. Launcher.processClient calls it with
 * the static advertised server values.
 */
package com.jaltebex.engine;

import com.flowpowered.nbt.CompoundMap;
import com.flowpowered.nbt.CompoundTag;
import com.flowpowered.nbt.ListTag;
import com.flowpowered.nbt.StringTag;
import com.flowpowered.nbt.Tag;
import com.flowpowered.nbt.stream.NBTInputStream;
import com.flowpowered.nbt.stream.NBTOutputStream;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class NBT {

    public void rewriteServersDat(String ip, String descr) {
        String datFile = Json.launcherJsonObj.get("client_dir") + "servers.dat";
        Tag<?> root = null;
        try (NBTInputStream nbt_input = new NBTInputStream(Files.newInputStream(Paths.get(datFile)), false)) {
            root = nbt_input.readTag();
        } catch (IOException e) {
            e.printStackTrace();

        }
        // If reading failed, root stays null and the file is left untouched.
        if (root != null) {
            CompoundTag crootTag = (CompoundTag) root;
            if (crootTag instanceof CompoundTag) {
                CompoundMap crootMap = crootTag.getValue();

                Tag<?> serversTag = crootMap.get("servers");
                ListTag<CompoundTag> cserversTag = (ListTag<CompoundTag>) serversTag;

                List<CompoundTag> cserversList = new ArrayList<>();
                List<CompoundTag> oldServerList = new ArrayList<>();
                try {
                    // When there is no "servers" tag the cast yields null, getValue throws, and
                    // the list stays empty, so the written file then holds only the new entry.
                    oldServerList = cserversTag.getValue();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                boolean exists = false;
                // Any single match with a saved ip skips the write.
                for (CompoundTag ct : oldServerList) exists |= ip.equals(ct.getValue().get("ip").getValue());
                if (!exists) {
                    CompoundMap cserversMap = new CompoundMap();

                    StringTag new_ip = new StringTag("ip", ip);
                    StringTag new_descr = new StringTag("name", descr);

                    cserversMap.put(new_ip);
                    cserversMap.put(new_descr);

                    CompoundTag cserver = new CompoundTag(null, cserversMap);
                    cserversList.add(cserver);

                    // The new entry goes first so it shows at the top of the list, and older
                    // entries keep their order.
                    if (!oldServerList.isEmpty()) for (CompoundTag ct : oldServerList) cserversList.add(ct);

                    ListTag<CompoundTag> serversListTag = new ListTag<>("servers", CompoundTag.class, cserversList);
                    // Putting a tag named "servers" replaces the earlier one in the root map
                    // before the root is written back under an empty name.
                    crootMap.put(serversListTag);

                    CompoundTag crootFinal = new CompoundTag("", crootMap);

                    try (NBTOutputStream nbtoutput = new NBTOutputStream(Files.newOutputStream(Paths.get(datFile)), false)) {
                        nbtoutput.writeTag(crootFinal);
                        Base.printMsg("Рекламный IP успешно добавлен servers.dat!");
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Base.printMsg("Рекламный IP уже существует!");
                }
            }
        }
    }
}

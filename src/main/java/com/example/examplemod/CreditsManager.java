/*
 * Keeps a credit balance for each player UUID as saved data attached to a server level, under the
 * storage name "swells_marketplace". Callers get the shared instance through get and then add,
 * deduct or clear balances. Each change calls setDirty so the data storage writes it out through
 * save, and load rebuilds the map from the same tag layout.
 */
package com.example.examplemod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class CreditsManager extends SavedData {

    /**
     * A missing key reads as zero. A deduction down to zero keeps its entry, and only
     * clearAllCredits removes entries.
     */
    private final Map<UUID, Long> wallets = new HashMap<>();

    // Loads or creates the per-level wallet data
    public static CreditsManager get(ServerLevel level) {
        // The first call for a level runs load if stored data exists, or the constructor if not.
        // Later calls return the same instance, so all callers share one map.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        CreditsManager::new, 
                        CreditsManager::load
                ),
                "swells_marketplace"
        );
    }

    public long getCredits(UUID uuid) {
        return wallets.getOrDefault(uuid, 0L);
    }

    public void addCredits(UUID uuid, long amount) {
        // Zero or negative amounts change nothing and do not mark the data dirty.
        if (amount <= 0) return;
        long current = getCredits(uuid);
        wallets.put(uuid, current + amount);
        setDirty();
    }

    public boolean deductCredits(UUID uuid, long amount) {
        long current = getCredits(uuid);
        // If the balance is short, nothing changes. With a balance of 50, a deduction of 80
        // returns false, and a deduction of 50 leaves an entry of 0.
        if (current < amount) return false;
        wallets.put(uuid, current - amount);
        setDirty();
        return true;
    }

    public void clearAllCredits() {
        wallets.clear();
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Long> entry : wallets.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            playerTag.putUUID("player", entry.getKey());
            playerTag.putLong("credits", entry.getValue());
            list.add(playerTag);
        }
        tag.put("wallets", list);
        return tag;
    }

    // Rebuilds the wallets from saved data
    public static CreditsManager load(CompoundTag tag, HolderLookup.Provider provider) {
        CreditsManager manager = new CreditsManager();
        // The list is empty when "wallets" is absent, so a fresh tag yields an empty manager.
        ListTag list = tag.getList("wallets", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag playerTag = list.getCompound(i);
            UUID uuid = playerTag.getUUID("player");
            long credits = playerTag.getLong("credits");
            manager.wallets.put(uuid, credits);
        }
        return manager;
    }
}

/*
 * Holds one MarketInventoryCapability per attachment and forwards NBT save and load to it
 * unchanged.
 */
package com.example.examplemod.capability;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.common.util.INBTSerializable;

public class MarketInventoryProvider implements INBTSerializable<CompoundTag> {
    
    /**
     * Final, so every getMarketInventory call returns this same instance and edits made through it
     * are what serializeNBT saves.
     */
    private final MarketInventoryCapability marketInventory = new MarketInventoryCapability();
    
    public MarketInventoryCapability getMarketInventory() {
        return marketInventory;
    }
    
    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        return marketInventory.serializeNBT(provider);
    }
    
    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag nbt) {
        marketInventory.deserializeNBT(provider, nbt);
    }
}

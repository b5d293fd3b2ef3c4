/*
 * Registers a per-player attachment type, under the mod's namespace, that holds a
 * MarketInventoryProvider saved through its NBT methods and kept across death, and offers static
 * helpers that read it from a Player.
 */
package com.example.examplemod.capability;

import java.util.function.Supplier;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class MarketInventoryAttachment {
    
    public static final String MOD_ID = "swells_marketplace";
    
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES = 
        DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, MOD_ID);
    
    public static final Supplier<AttachmentType<MarketInventoryProvider>> MARKET_INVENTORY = ATTACHMENT_TYPES.register(
        "market_inventory", 
        () -> AttachmentType.serializable(MarketInventoryProvider::new)
            .copyOnDeath() // Preserve inventory on death
            .build()
    );
    
    /**
     * Helper method to get the market inventory from a player
     */
    public static MarketInventoryCapability getMarketInventory(Player player) {
        // getData fills in a new MarketInventoryProvider from the registered default when the
        // player has none yet, then returns its single inventory.
        return player.getData(MARKET_INVENTORY).getMarketInventory();
    }
    
    /**
     * Helper method to check if a player has market inventory
     */
    public static boolean hasMarketInventory(Player player) {
        // This can be false for a player whose attachment was never loaded or requested, since
        // only getData creates it.
        return player.hasData(MARKET_INVENTORY);
    }
}

/*
 * Pays credits into a player's wallet for the level when a server-side player kills a mob or
 * breaks a block. Mob rewards come from MobTierClassifier and block rewards from RewardsConfig,
 * and both go through CreditsManager for that ServerLevel.
 */
package com.example.examplemod;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class CreditsEventHandler {

    @SubscribeEvent
    public void onMobKill(LivingDeathEvent event) {
        // Only deaths whose source entity is a server player pay out, so deaths from the
        // environment or from other mobs earn nothing.
        if (event.getSource().getEntity() instanceof ServerPlayer player) {
            LivingEntity victim = event.getEntity();
            
            // CreditsManager.get needs a ServerLevel, so client-side levels are skipped.
            if (victim.level() instanceof ServerLevel level) {
                // The rewards.json override for the registry id, such as "minecraft:zombie", comes
                // first; otherwise the tier derived from the mob pays. Zero adds nothing.
                long reward = MobTierClassifier.classify(victim.getType(), victim, level).basePayout;
                if (reward > 0) {
                    CreditsManager manager = CreditsManager.get(level);
                    manager.addCredits(player.getUUID(), reward);
                }
            }
        }
    }

    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            Level level = (Level) event.getLevel();
            if (!(level instanceof ServerLevel)) return;
            
            Block block = event.getState().getBlock();
            // This gives the registry id string, such as "minecraft:iron_ore", which is the key
            // that RewardsConfig looks up.
            String blockId = block.builtInRegistryHolder().key().location().toString();

            long reward = RewardsConfig.getOreReward(blockId);
            // A zero or negative reward skips loading the saved data entirely.
            if (reward > 0) {
                CreditsManager manager = CreditsManager.get((ServerLevel) level);
                manager.addCredits(player.getUUID(), reward);
            }
        }
    }
}

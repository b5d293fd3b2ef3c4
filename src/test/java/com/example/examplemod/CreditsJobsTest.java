/*
 * Runs each credits job against a TestServer started inside try-with-resources. Players are joined
 * and commands come from players or the console. Each test then checks chat messages, the last
 * SyncCreditsS2C a player received, or the saved data directly. Helpers stand in for host actions:
 * reading a balance, granting op, killing a mob as a player and posting a block-break event. A
 * reflective read exposes the item-identity debug flag.
 */
package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.marketplace.MarketData;
import com.example.examplemod.marketplace.MarketOrder;
import com.example.examplemod.marketplace.PurchaseData;
import com.example.examplemod.network.SyncCreditsS2C;
import com.example.examplemod.util.ItemStackIdentity;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.junit.jupiter.api.Test;

/** The jobs C1-C7 (credits, rewards, admin commands) as the server runs them. */
class CreditsJobsTest {

    static long balance(TestServer test, TestServer.TestPlayer p) {
        // Reads the saved balance directly from CreditsManager, so it shows the stored value even
        // when no sync packet was sent.
        return CreditsManager.get(test.level()).getCredits(p.player.getUUID());
    }

    static void op(TestServer test, TestServer.TestPlayer p) {
        test.server.getPlayerList().op(p.player.getGameProfile());
    }

    /** What the host's `slay` does: the player kills a fresh mob of that type. */
    static LivingEntity slay(TestServer test, ServerPlayer player, String type) {
        // The entity type is looked up in the default namespace, so "zombie" resolves to the
        // vanilla zombie.
        LivingEntity mob = (LivingEntity) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.withDefaultNamespace(type)).create(test.level());
        test.level().addFreshEntity(mob);
        // Float.MAX_VALUE damage from a player-attack source makes the kill count as the player's.
        mob.hurt(test.level().damageSources().playerAttack(player), Float.MAX_VALUE);
        return mob;
    }

    /** What the host's `mine` does: the player breaks that block. */
    static void mine(TestServer test, ServerPlayer player, Block block) {
        // Only the break event is posted at the origin; the world block itself is not changed. Any
        // reward comes from the event's listeners alone.
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(test.level(), BlockPos.ZERO, block.defaultBlockState(), player));
    }

    @Test
    void c1CreditsShowsTheCallersBalanceAndNeedsAPlayer() {
        try (TestServer test = TestServer.start()) {
            TestServer.TestPlayer alice = test.join("Alice");
            CreditsManager.get(test.level()).addCredits(alice.player.getUUID(), 42);
            alice.command("/credits");
            // The reply is read from the most recent chat message.
            assertEquals("You have 42 credits.", alice.messages.get(alice.messages.size() - 1));
            // Run from the console, the command fails with the library message that a player is
            // required.
            assertEquals(List.of(CommandSourceStack.PLAYER_REQUIRED), test.console("credits"));
        }
    }

    @Test
    void c2CreditsAddByAnOpReachesTheTargetAndIsRefusedOtherwise() {
        try (TestServer test = TestServer.start()) {
            TestServer.TestPlayer alice = test.join("Alice");
            TestServer.TestPlayer bob = test.join("Bob");
            op(test, alice);
            alice.command("/credits add Bob 25");
            assertTrue(alice.messages.contains("Added 25 credits to Bob (new balance: 25)"), alice.messages.toString());
            // The target gets a credits sync when added, whoever issued the command. The console
            // add then brings the balance to 25 + 5 = 30.
            assertEquals(25L, bob.last(SyncCreditsS2C.class).credits());
            assertTrue(test.console("credits add Bob 5").contains("Added 5 credits to Bob (new balance: 30)"));
            assertEquals(30L, bob.last(SyncCreditsS2C.class).credits());

            alice.command("/credits add Bob 0");
            // An amount of 0 is rejected by the argument's minimum of 1 before the command runs.
            assertTrue(alice.messages.contains("Long must not be less than 1, found 0"), alice.messages.toString());
            bob.command("/credits add Bob 100");
            // A non-op player gets a parse error, and the stored balance stays 30.
            assertTrue(bob.messages.contains("Incorrect argument for command"), bob.messages.toString());
            assertEquals(30L, balance(test, bob));
        }
    }

    @Test
    void c3KillingAMobPaysItsTierValue() {
        try (TestServer test = TestServer.start()) {
            TestServer.TestPlayer alice = test.join("Alice");
            LivingEntity zombie = slay(test, alice.player, "zombie");
            assertTrue(zombie.isRemoved());
            assertEquals(8L, balance(test, alice)); // hostile, 20 health: tier 3
            slay(test, alice.player, "ender_dragon");
            // The dragon adds 308 - 8 = 300 on top of the zombie's 8.
            assertEquals(308L, balance(test, alice)); // boss: tier 6
        }
    }

    @Test
    void c4MiningAnOreFromRewardsJsonPaysItsValueOtherBlocksNothing() {
        try (TestServer test = TestServer.start()) {
            TestServer.TestPlayer alice = test.join("Alice");
            mine(test, alice.player, Blocks.DIAMOND_ORE);
            // Diamond ore pays 25. Stone and a diamond block leave the balance at 25.
            assertEquals(25L, balance(test, alice));
            mine(test, alice.player, Blocks.STONE);
            mine(test, alice.player, Blocks.DIAMOND_BLOCK);
            assertEquals(25L, balance(test, alice));
        }
    }

    @Test
    void c5BalancesSurviveARestart() {
        try (TestServer test = TestServer.start()) {
            test.join("Alice");
            test.console("credits add Alice 77");
            // The same player name joins again after the restart. The balance must come back from
            // saved data, both in the join sync and in /credits.
            test.restart();
            TestServer.TestPlayer alice = test.join("Alice");
            assertEquals(77L, alice.last(SyncCreditsS2C.class).credits());
            alice.command("/credits");
            assertTrue(alice.messages.contains("You have 77 credits."));
        }
    }

    @Test
    void c6MarketdebugIdentityTogglesTheDebugLogging() throws Exception {
        try (TestServer test = TestServer.start()) {
            TestServer.TestPlayer alice = test.join("Alice");
            op(test, alice);
            alice.command("/marketdebug identity on");
            assertTrue(alice.messages.contains("Item identity debug logging ENABLED"));
            assertTrue(debugEnabled());
            alice.command("/marketdebug identity off");
            assertTrue(alice.messages.contains("Item identity debug logging DISABLED"));
            assertFalse(debugEnabled());
        }
    }

    static boolean debugEnabled() throws Exception {
        // The private static flag is read by reflection, so the test sees the real state the
        // command set.
        var field = ItemStackIdentity.class.getDeclaredField("DEBUG_ENABLED");
        field.setAccessible(true);
        return field.getBoolean(null);
    }

    @Test
    void c7MarketPurgeClearsOrdersPurchasesCreditsAndMarketInventories() {
        try (TestServer test = TestServer.start()) {
            TestServer.TestPlayer alice = test.join("Alice");
            TestServer.TestPlayer bob = test.join("Bob");
            op(test, bob);
            var level = test.level();
            CreditsManager.get(level).addCredits(alice.player.getUUID(), 50);
            // Setup fills each store that purge clears: a balance, a diamond stack in market slot
            // 3, a sell order and a purchase record.
            MarketInventoryAttachment.getMarketInventory(alice.player).setStackInSlot(3, new ItemStack(Items.DIAMOND, 5));
            MarketData.get(level).addOrder(new MarketOrder(alice.player.getUUID(), "Alice", MarketOrder.OrderType.SELL,
                "minecraft:diamond", new CompoundTag(), 10, 1));
            PurchaseData.get(level).recordPurchase(bob.player.getUUID(), alice.player.getUUID(), "minecraft:diamond",
                new CompoundTag(), 1, 10, 0L);

            bob.command("/market purge");
            String summary = bob.messages.get(bob.messages.size() - 1);
            assertTrue(summary.startsWith("✓ Marketplace data purged successfully!"), summary);
            // The summary must report exactly one player's market inventory cleared. In this setup
            // only Alice's holds items.
            assertTrue(summary.contains("- Player market inventories cleared (1 players)"), summary);
            assertEquals(0L, balance(test, alice));
            assertTrue(MarketInventoryAttachment.getMarketInventory(alice.player).getStackInSlot(3).isEmpty());
            assertTrue(MarketData.get(level).getAllOrders().isEmpty());
            assertTrue(PurchaseData.get(level).getBuyerPurchases(bob.player.getUUID()).isEmpty());
        }
    }
}

/*
 * Walks each market feature end to end on an in-process server, sending the payloads the market
 * screens send and reading the replies that TestPlayer records. list inserts a stack into the
 * player's market inventory and calls sell. sell finds the matching slot, sends CreateSellOrderC2S
 * and recovers the new order id by comparing the player's orders before and after. Assertions
 * check server state in MarketData, PurchaseData, PlayerMarketListings, CreditsManager and the
 * market inventory, alongside the last synced payload of each kind. Credits are added only through
 * the console's credits command.
 */
package com.example.examplemod.marketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.examplemod.CreditsManager;
import com.example.examplemod.TestServer;
import com.example.examplemod.TestServer.TestPlayer;
import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.network.BuyOrderC2S;
import com.example.examplemod.network.CollectPurchaseC2S;
import com.example.examplemod.network.CollectSalesC2S;
import com.example.examplemod.network.CreateSellOrderC2S;
import com.example.examplemod.network.DepositCarriedToMarketC2S;
import com.example.examplemod.network.MultiSellerPurchaseC2S;
import com.example.examplemod.network.RequestBrowseDataC2S;
import com.example.examplemod.network.RequestCollectDataC2S;
import com.example.examplemod.network.RequestCreditsC2S;
import com.example.examplemod.network.RequestMarketInventoryC2S;
import com.example.examplemod.network.RequestMyOrdersC2S;
import com.example.examplemod.network.SyncBrowseDataS2C;
import com.example.examplemod.network.SyncCollectDataS2C;
import com.example.examplemod.network.SyncCreditsS2C;
import com.example.examplemod.network.SyncMarketInventoryS2C;
import com.example.examplemod.network.SyncMyOrdersS2C;
import com.example.examplemod.network.UnlistOrderC2S;
import com.example.examplemod.network.WithdrawMarketSlotC2S;
import com.example.examplemod.server.MarketMenu;
import com.example.examplemod.util.ItemStackIdentity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;

import org.junit.jupiter.api.Test;

/** One test per market job M1-M10, through the mod's own command and payloads. */
class MarketJobsTest {

    /**
     * Reads p.player on each call, so it follows the new player object after a rejoin or respawn.
     */
    static MarketInventoryCapability inv(TestPlayer p) {
        return MarketInventoryAttachment.getMarketInventory(p.player);
    }

    /**
     * Counts across all slots, matching both item and components, so renamed or enchanted diamonds
     * are not counted with plain ones; the count of like plays no part.
     */
    static int count(MarketInventoryCapability inv, ItemStack like) {
        int n = 0;
        for (int i = 0; i < inv.getSlots(); i++) {
            if (ItemStack.isSameItemSameComponents(inv.getStackInSlot(i), like)) n += inv.getStackInSlot(i).getCount();
        }
        return n;
    }

    /**
     * Read from the server's credits store, not from any synced payload.
     */
    static long credits(TestServer test, TestPlayer p) {
        return CreditsManager.get(test.level()).getCredits(p.player.getUUID());
    }

    /** Puts stack into p's market inventory and lists qty of it as the Create tab does; gives the new order's id. */
    static String list(TestServer test, TestPlayer p, ItemStack stack, int qty, long price) {
        // Inserting first puts the items the order will take into the market inventory.
        inv(p).insertItem(stack);
        return sell(test, p, stack, qty, price);
    }

    /** Lists qty of what p's market inventory holds like stack. */
    static String sell(TestServer test, TestPlayer p, ItemStack stack, int qty, long price) {
        MarketInventoryCapability inv = inv(p);
        // Takes the first slot whose stack has the same item and components as stack; the count
        // plays no part.
        int slot = 0;
        while (!ItemStack.isSameItemSameComponents(inv.getStackInSlot(slot), stack)) slot++;
        MarketData data = MarketData.get(test.level());
        // The ids present before the request, so the one that appears afterwards is the new order;
        // the result is null when the server refused to create it.
        Set<String> before = new HashSet<>();
        data.getPlayerOrders(p.player.getUUID()).forEach(o -> before.add(o.getOrderId()));
        // The payload names the item by its registry key and points at the slot; the order takes
        // qty from that slot at price per unit.
        p.send(new CreateSellOrderC2S(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), slot, qty, price));
        return data.getPlayerOrders(p.player.getUUID()).stream().map(MarketOrder::getOrderId)
                .filter(id -> !before.contains(id)).findFirst().orElse(null);
    }

    @Test
    void m1MarketCommandOpensTheMarketMenuAndTheScreenGetsItsData() {
        try (TestServer test = TestServer.start()) {
            TestPlayer alice = test.join("Alice");
            test.console("credits add Alice 42");
            // Opening the market sends a screen titled Market and leaves MarketMenu as the open
            // container.
            alice.command("/market");
            assertEquals(List.of("Market"), alice.screens);
            assertInstanceOf(MarketMenu.class, alice.player.containerMenu);

            // What CustomMarketScreen asks for when it opens; the header shows the balance.
            alice.send(new RequestCreditsC2S());
            alice.send(new RequestBrowseDataC2S());
            alice.send(new RequestMarketInventoryC2S());
            alice.send(new RequestCollectDataC2S());
            // The 42 credits added from the console come back in SyncCreditsS2C.
            assertEquals(42L, alice.last(SyncCreditsS2C.class).credits());
            assertNotNull(alice.last(SyncBrowseDataS2C.class));
            assertNotNull(alice.last(SyncMarketInventoryS2C.class));
            assertNotNull(alice.last(SyncCollectDataS2C.class));
        }
    }

    @Test
    void m2CarriedStackReleasedOverTheIconLandsInTheMarketInventory() {
        try (TestServer test = TestServer.start()) {
            TestPlayer alice = test.join("Alice");
            // The carried stack is set on the server side; the deposit empties it into the market
            // inventory and syncs the new contents, whose first entry holds all 5.
            alice.player.containerMenu.setCarried(new ItemStack(Items.DIAMOND, 5));
            alice.send(new DepositCarriedToMarketC2S());
            assertTrue(alice.player.containerMenu.getCarried().isEmpty());
            assertEquals(5, count(inv(alice), new ItemStack(Items.DIAMOND)));
            assertEquals(5, alice.last(SyncMarketInventoryS2C.class).slotItems().get(0).getCount());
        }
    }

    @Test
    void m3CreateTabListsTheMarketInventoryAndXWithdrawsASlot() {
        try (TestServer test = TestServer.start()) {
            TestPlayer alice = test.join("Alice");
            inv(alice).insertItem(new ItemStack(Items.DIAMOND, 10));
            // The sync lists the slot contents, so its first entry is the 10 diamonds just
            // inserted.
            alice.send(new RequestMarketInventoryC2S());
            ItemStack listed = alice.last(SyncMarketInventoryS2C.class).slotItems().get(0);
            assertEquals(10, listed.getCount());

            // Withdrawing the full count of slot 0 moves all 10 into the player inventory, spread
            // over any slots, and leaves the market inventory empty.
            alice.send(new WithdrawMarketSlotC2S(0, listed.getCount()));
            int held = 0;
            for (int i = 0; i < alice.player.getInventory().getContainerSize(); i++) {
                if (alice.player.getInventory().getItem(i).is(Items.DIAMOND)) held += alice.player.getInventory().getItem(i).getCount();
            }
            assertEquals(10, held);
            assertTrue(alice.messages.contains("✓ Withdrew 10x [Diamond]"), alice.messages.toString());
            assertEquals(0, count(inv(alice), listed));
            assertTrue(alice.last(SyncMarketInventoryS2C.class).slotItems().isEmpty());
        }
    }

    @Test
    void m4SellOrderTakesTheItemsAndShowsInBrowseForEveryone() {
        try (TestServer test = TestServer.start()) {
            TestPlayer alice = test.join("Alice");
            TestPlayer bob = test.join("Bob");
            // 10 diamonds in and 4 listed at 7 each, so 6 stay in the market inventory.
            String id = list(test, alice, new ItemStack(Items.DIAMOND, 10), 4, 7);
            assertNotNull(id);
            assertEquals(6, count(inv(alice), new ItemStack(Items.DIAMOND)));

            // Creating the order broadcasts the browse data to every player.
            ListTag orders = bob.last(SyncBrowseDataS2C.class).getBrowseData().getList("orders", 10);
            // Bob never asked for browse data, so this list came from the broadcast; tag type 10
            // selects compound entries.
            assertEquals(1, orders.size());
            CompoundTag order = orders.getCompound(0);
            assertEquals(id, order.getString("orderId"));
            assertEquals("Alice", order.getString("playerName"));
            assertEquals(4, order.getLong("quantity"));
            assertEquals(7, order.getLong("pricePerUnit"));

            // Bad input is refused with a message and takes nothing.
            alice.send(new CreateSellOrderC2S("minecraft:diamond", 0, 3, 0));
            alice.send(new CreateSellOrderC2S("minecraft:diamond", 0, 7, 5));
            assertTrue(alice.messages.contains("Price must be positive!"));
            assertTrue(alice.messages.stream().anyMatch(m -> m.startsWith("Invalid quantity! You only have 6")));
            assertEquals(6, count(inv(alice), new ItemStack(Items.DIAMOND)));
            assertEquals(1, MarketData.get(test.level()).getPlayerOrders(alice.player.getUUID()).size());
        }
    }

    @Test
    void m5BrowseDataKeepsRenamedAndEnchantedStacksApartFromThePlainOne() {
        try (TestServer test = TestServer.start()) {
            TestPlayer alice = test.join("Alice");
            TestPlayer bob = test.join("Bob");
            // Three diamond stacks that differ only in their components: plain, renamed, and
            // enchanted with sharpness 2.
            ItemStack named = new ItemStack(Items.DIAMOND, 3);
            named.set(DataComponents.CUSTOM_NAME, Component.literal("Shiny"));
            ItemStack enchanted = new ItemStack(Items.DIAMOND, 3);
            enchanted.enchant(test.server.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
                    .getHolder(Enchantments.SHARPNESS).orElseThrow(), 2);
            list(test, alice, new ItemStack(Items.DIAMOND, 3), 2, 5);
            list(test, alice, named, 2, 5);
            list(test, alice, enchanted, 2, 5);
            // Bob's plain diamonds have the same identity as Alice's plain ones.
            list(test, bob, new ItemStack(Items.DIAMOND, 3), 3, 4);

            // BrowseMarketTab groups the orders by the identity of the stack each carries.
            bob.send(new RequestBrowseDataC2S());
            // Each order's stack comes back as NBT under itemStackNBT and is parsed with the
            // server's registries.
            ListTag orders = bob.last(SyncBrowseDataS2C.class).getBrowseData().getList("orders", 10);
            assertEquals(4, orders.size());
            Set<String> variants = new HashSet<>();
            for (int i = 0; i < orders.size(); i++) {
                ItemStack shown = ItemStack.parse(test.server.registryAccess(),
                        orders.getCompound(i).getCompound("itemStackNBT")).orElseThrow();
                assertEquals(Items.DIAMOND, shown.getItem());
                variants.add(ItemStackIdentity.getIdentityKey(shown));
            }
            // Four orders give three identities: both plain listings share one key, and the
            // renamed and enchanted stacks each have their own.
            assertEquals(3, variants.size());
        }
    }

    @Test
    void m6BuyingFromOneSellerMovesCreditsAndRecordsThePurchase() {
        try (TestServer test = TestServer.start()) {
            TestPlayer alice = test.join("Alice");
            TestPlayer bob = test.join("Bob");
            // Alice lists all 5 diamonds at 10 each, and Bob starts with 20.
            String id = list(test, alice, new ItemStack(Items.DIAMOND, 5), 5, 10);
            test.console("credits add Bob 20");

            // Buying 3 costs 30, more than Bob's 20, so nothing changes and the message names both
            // numbers.
            bob.send(new BuyOrderC2S(id, 3));
            assertTrue(bob.messages.contains("Insufficient credits! Need 30, have 20"));
            assertEquals(20, credits(test, bob));
            assertEquals(5, MarketData.get(test.level()).getOrder(id).getRemainingQuantity());

            // With 120 credits Bob pays 30 and keeps 90; the order drops from 5 to 2, and one
            // purchase record carries the quantity, total and seller.
            test.console("credits add Bob 100");
            bob.send(new BuyOrderC2S(id, 3));
            assertEquals(90, credits(test, bob));
            assertEquals(90L, bob.last(SyncCreditsS2C.class).credits());
            assertEquals(2, MarketData.get(test.level()).getOrder(id).getRemainingQuantity());
            List<CompoundTag> bought = PurchaseData.get(test.level()).getBuyerPurchases(bob.player.getUUID());
            assertEquals(1, bought.size());
            assertEquals(3, bought.get(0).getLong("quantity"));
            assertEquals(30, bought.get(0).getLong("totalPrice"));
            assertEquals(alice.player.getUUID(), bought.get(0).getUUID("seller"));
        }
    }

    @Test
    void m7BuyingAcrossSellersTakesTheCheapestFirst() {
        try (TestServer test = TestServer.start()) {
            TestPlayer alice = test.join("Alice");
            TestPlayer bob = test.join("Bob");
            TestPlayer carol = test.join("Carol");
            TestPlayer dave = test.join("Dave");
            // Plain diamonds at 10, 5 and 20 from three sellers, plus Carol's renamed ones at 1.
            String mid = list(test, alice, new ItemStack(Items.DIAMOND, 4), 4, 10);
            String cheap = list(test, bob, new ItemStack(Items.DIAMOND, 4), 4, 5);
            String dear = list(test, carol, new ItemStack(Items.DIAMOND, 4), 4, 20);
            ItemStack named = new ItemStack(Items.DIAMOND, 4);
            named.set(DataComponents.CUSTOM_NAME, Component.literal("Shiny"));
            String otherVariant = list(test, carol, named, 4, 1);
            test.console("credits add Dave 100");

            // Only the variant chosen in Browse is bought, though the named one is cheaper.
            dave.send(new MultiSellerPurchaseC2S("minecraft:diamond", 6, 20, new ItemStack(Items.DIAMOND)));
            MarketData data = MarketData.get(test.level());
            assertEquals(4, data.getOrder(otherVariant).getRemainingQuantity());
            // A sold-out order is removed, so getOrder returns null.
            assertNull(data.getOrder(cheap));
            assertEquals(2, data.getOrder(mid).getRemainingQuantity());
            assertEquals(4, data.getOrder(dear).getRemainingQuantity());
            assertEquals(100 - 4 * 5 - 2 * 10, credits(test, dave));
            // One purchase record for each seller order that was bought from: Bob's and Alice's.
            assertEquals(2, PurchaseData.get(test.level()).getBuyerPurchases(dave.player.getUUID()).size());
            assertTrue(dave.messages.contains("✓ Purchased 6x Diamond for 40 credits!"));
        }
    }

    @Test
    void m8MyOrdersListsOwnOrdersAndCancelReturnsTheUnsoldItems() {
        try (TestServer test = TestServer.start()) {
            TestPlayer alice = test.join("Alice");
            // 10 diamonds in, 3 listed, then 3 more from the same slot through sell, which leaves
            // 4; both emeralds are listed.
            String d1 = list(test, alice, new ItemStack(Items.DIAMOND, 10), 3, 5);
            String d2 = sell(test, alice, new ItemStack(Items.DIAMOND), 3, 5);
            String e = list(test, alice, new ItemStack(Items.EMERALD, 2), 2, 8);
            assertEquals(4, count(inv(alice), new ItemStack(Items.DIAMOND)));

            // My Orders shows all three of Alice's orders.
            alice.send(new RequestMyOrdersC2S());
            assertEquals(3, alice.last(SyncMyOrdersS2C.class).ordersList().size());

            // Each unlist returns the unsold items to the market inventory: 4 + 3 + 3 makes 10
            // diamonds again, and both emeralds come back.
            alice.send(new UnlistOrderC2S(e));               // Cancel
            alice.send(new UnlistOrderC2S(d1));              // Cancel All of the two identical listings
            alice.send(new UnlistOrderC2S(d2));
            assertEquals(10, count(inv(alice), new ItemStack(Items.DIAMOND)));
            assertEquals(2, count(inv(alice), new ItemStack(Items.EMERALD)));
            // The cancelled orders are gone from MarketData and from PlayerMarketListings as well.
            assertTrue(alice.last(SyncMyOrdersS2C.class).ordersList().isEmpty());
            assertTrue(MarketData.get(test.level()).getPlayerOrders(alice.player.getUUID()).isEmpty());
            assertTrue(PlayerMarketListings.get(test.level()).getActiveListings(alice.player.getUUID()).isEmpty());
        }
    }

    @Test
    void m9BuyerCollectsTheItemsAndSellerCollectsTheCredits() {
        try (TestServer test = TestServer.start()) {
            TestPlayer alice = test.join("Alice");
            TestPlayer bob = test.join("Bob");
            // Bob buys all 5 at 10 each, so Alice is owed 50.
            String id = list(test, alice, new ItemStack(Items.DIAMOND, 5), 5, 10);
            test.console("credits add Bob 100");
            bob.send(new BuyOrderC2S(id, 5));

            bob.send(new RequestCollectDataC2S());
            // Bob has one purchase to collect, and collecting it puts 5 diamonds in his market
            // inventory.
            ListTag forBob = bob.last(SyncCollectDataS2C.class).getCollectData().getList("purchases", 10);
            assertEquals(1, forBob.size());
            bob.send(new CollectPurchaseC2S(forBob.getCompound(0).getString("purchaseId")));
            assertEquals(5, count(inv(bob), new ItemStack(Items.DIAMOND)));

            alice.send(new RequestCollectDataC2S());
            // Alice's collect data lists the same sale under purchases; collecting it pays her 50
            // and empties the list.
            ListTag forAlice = alice.last(SyncCollectDataS2C.class).getCollectData().getList("purchases", 10);
            assertEquals(1, forAlice.size());
            alice.send(new CollectSalesC2S(forAlice.getCompound(0).getString("purchaseId")));
            assertEquals(50, credits(test, alice));
            assertEquals(50L, alice.last(SyncCreditsS2C.class).credits());
            assertTrue(alice.last(SyncCollectDataS2C.class).getCollectData().getList("purchases", 10).isEmpty());
        }
    }

    @Test
    void m10MarketStateSurvivesRelogDeathAndRestart() {
        try (TestServer test = TestServer.start()) {
            TestPlayer alice = test.join("Alice");
            TestPlayer bob = test.join("Bob");
            // 7 diamonds in and 2 listed leaves 5 in the market inventory; Bob buys 1, which
            // leaves 1 on the order.
            String id = list(test, alice, new ItemStack(Items.DIAMOND, 7), 2, 10);
            test.console("credits add Bob 100");
            bob.send(new BuyOrderC2S(id, 1));
            ItemStack diamond = new ItemStack(Items.DIAMOND);

            // Removing and rejoining builds a new player object, and the market inventory must
            // still hold 5.
            test.server.getPlayerList().remove(alice.player);
            alice = test.join("Alice");
            assertEquals(5, count(inv(alice), diamond));

            // Respawning replaces the player object again, and the 5 diamonds stay.
            alice.player = test.server.getPlayerList().respawn(alice.player, true);
            assertEquals(5, count(inv(alice), diamond));

            // After the restart the players are new objects on the reloaded world, so the
            // inventory, order, purchase record, listing slot and Bob's 90 credits must all come
            // from saved data.
            test.restart();
            alice = test.join("Alice");
            TestPlayer bobAgain = test.join("Bob");
            assertEquals(5, count(inv(alice), diamond));
            assertEquals(1, MarketData.get(test.level()).getOrder(id).getRemainingQuantity());
            assertEquals(1, PurchaseData.get(test.level()).getBuyerPurchases(bobAgain.player.getUUID()).size());
            // The listing keeps a slot number above 0 that matches the order's own slot number.
            int slot = PlayerMarketListings.get(test.level()).getSlotByListingId(alice.player.getUUID(), id);
            assertTrue(slot > 0);
            assertEquals(slot, MarketData.get(test.level()).getOrder(id).getSlotNumber());
            assertEquals(90, credits(test, bobAgain));
        }
    }
}

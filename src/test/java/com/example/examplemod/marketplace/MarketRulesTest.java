/*
 * Drives the marketplace rules through a TestServer: fake players send the same C2S packets a
 * client would, and each test then checks market-inventory counts, credit balances, chat messages
 * and the stored order, listing and purchase data. The helpers inv, count, credits and list come
 * from MarketJobsTest, so the expected numbers depend on how those set up stock and listings.
 * Server tests each open their own TestServer in try-with-resources and share nothing. The two
 * client-side tests replace the static NetworkRegistry.toServer hook and fill static client
 * caches, so each resets them in a finally block to keep later tests unaffected.
 */
package com.example.examplemod.marketplace;

import static com.example.examplemod.marketplace.MarketJobsTest.count;
import static com.example.examplemod.marketplace.MarketJobsTest.credits;
import static com.example.examplemod.marketplace.MarketJobsTest.inv;
import static com.example.examplemod.marketplace.MarketJobsTest.list;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.examplemod.TestServer;
import com.example.examplemod.TestServer.TestPlayer;
import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.marketplace.gui.CreateOrderTab;
import com.example.examplemod.marketplace.gui.CustomMarketScreen;
import com.example.examplemod.marketplace.gui.MyOrdersTab;
import com.example.examplemod.marketplace.gui.widget.MarketEntryView;
import com.example.examplemod.marketplace.gui.widget.MarketGridWidget;
import com.example.examplemod.network.BuyFailedS2C;
import com.example.examplemod.network.BuyOrderC2S;
import com.example.examplemod.network.BuyResultS2C;
import com.example.examplemod.network.CollectPurchaseC2S;
import com.example.examplemod.network.CollectSalesC2S;
import com.example.examplemod.network.CreateSellOrderC2S;
import com.example.examplemod.network.DepositCarriedToMarketC2S;
import com.example.examplemod.network.MultiSellerPurchaseC2S;
import com.example.examplemod.network.SyncBrowseDataS2C.ClientBrowseDataCache;
import com.example.examplemod.network.SyncMyOrdersS2C;
import com.example.examplemod.network.UnlistOrderC2S;
import com.example.examplemod.network.WithdrawMarketSlotC2S;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** The rules the market jobs rest on: validation, purchase arithmetic, collect, unlist, the market inventory. */
class MarketRulesTest {

    /**
     * Refused sell orders must leave the market inventory untouched, and a player stops at 20
     * active listings, counted the same way by MarketData and PlayerMarketListings.
     */
    @Test
    void sellOrderRefusalsTakeNothingAndTwentyListingsIsTheCap() {
        try (TestServer test = TestServer.start()) {
            TestPlayer alice = test.join("Alice");
            inv(alice).insertItem(new ItemStack(Items.DIAMOND_SWORD));
            // A sword is non-stackable, so asking for 2 is refused. The emerald request is refused
            // because no emerald was ever inserted.
            alice.send(new CreateSellOrderC2S("minecraft:diamond_sword", 0, 2, 10));
            alice.send(new CreateSellOrderC2S("minecraft:emerald", 0, 1, 10));
            assertTrue(alice.messages.contains("Non-stackable items can only be listed with quantity 1!"));
            assertTrue(alice.messages.contains("Item not found in market inventory!"));
            // The sword is still there after both refusals, so a rejected request removes nothing.
            assertEquals(1, count(inv(alice), new ItemStack(Items.DIAMOND_SWORD)));

            // A stale slot index falls back to the slot that holds the item.
            inv(alice).insertItem(new ItemStack(Items.DIAMOND, 30));
            // The sword went in first, so slot 0 does not hold diamonds. The listing still
            // succeeds, taking one diamond from the slot that does: 30 becomes 29.
            alice.send(new CreateSellOrderC2S("minecraft:diamond", 0, 1, 3));
            assertEquals(29, count(inv(alice), new ItemStack(Items.DIAMOND)));
            // Twenty more attempts of one diamond each. The first 19 bring the player to 20
            // listings, and the 20th is refused. That leaves 29 − 19 = 10 diamonds.
            for (int i = 1; i < 21; i++) {
                alice.send(new CreateSellOrderC2S("minecraft:diamond", 1, 1, 3));
            }
            assertTrue(alice.messages.contains("You can only have 20 active listings at a time!"));
            assertEquals(20, MarketData.get(test.level()).getPlayerOrders(alice.player.getUUID()).size());
            assertEquals(10, count(inv(alice), new ItemStack(Items.DIAMOND)));
            assertEquals(20, PlayerMarketListings.get(test.level()).getActiveListings(alice.player.getUUID()).size());
        }
    }

    /**
     * A single-seller buy rejects a zero quantity and caps a larger request at what remains.
     * Buying from a removed order, or from an order whose item id no longer resolves, fails
     * without charging.
     */
    @Test
    void singleSellerPurchaseClampsToWhatIsLeftAndRefusesBadRequests() {
        try (TestServer test = TestServer.start()) {
            TestPlayer alice = test.join("Alice");
            TestPlayer bob = test.join("Bob");
            TestPlayer carol = test.join("Carol");
            String id = list(test, alice, new ItemStack(Items.DIAMOND, 5), 5, 10);
            test.console("credits add Bob 100");
            test.console("credits add Carol 100");

            bob.send(new BuyOrderC2S(id, 0));
            assertEquals("Invalid quantity", bob.last(BuyResultS2C.class).message());
            bob.send(new BuyOrderC2S(id, 3));
            assertTrue(alice.messages.contains("✓ Sold 3 items for 30 credits!"));

            // Asking for 5 when 2 are left buys 2; the result says what was asked for.
            carol.send(new BuyOrderC2S(id, 5));
            // Carol asked for 5 while only 2 remained. availableQty echoes the 5 she asked for,
            // and the charge is 2 × 10 = 20, leaving her 100 − 20 = 80.
            BuyResultS2C partial = carol.last(BuyResultS2C.class);
            assertEquals(5, partial.availableQty());
            assertEquals(2, partial.actuallyPurchased());
            assertEquals(20, partial.actualCharges());
            assertEquals(80, credits(test, carol));
            // Selling the last unit removes the order from MarketData and also from Alice's active
            // listings.
            assertNull(MarketData.get(test.level()).getOrder(id));
            assertTrue(PlayerMarketListings.get(test.level()).getActiveListings(alice.player.getUUID()).isEmpty());

            bob.send(new BuyOrderC2S(id, 1));
            // The order no longer exists, so Bob gets a BuyFailedS2C. His balance stays at 100 −
            // 30 = 70.
            assertNotNull(bob.last(BuyFailedS2C.class));
            assertEquals(70, credits(test, bob));

            // An order whose item is no longer registered is refunded, not sold as air.
            MarketOrder gone = new MarketOrder(alice.player.getUUID(), "Alice", MarketOrder.OrderType.SELL,
                    "swells_marketplace:gone", new CompoundTag(), 10, 3);
            // The order is added straight to MarketData, so it has no matching listing in
            // PlayerMarketListings.
            MarketData.get(test.level()).addOrder(gone);
            bob.send(new BuyOrderC2S(gone.getOrderId(), 2));
            assertTrue(bob.messages.contains("Item no longer exists!"));
            assertEquals(70, credits(test, bob));
            assertEquals(3, gone.getRemainingQuantity());
            // The single purchase record is Bob's earlier buy of 3. The refused buy of the
            // vanished item adds none and leaves its remaining quantity at 3.
            assertEquals(1, PurchaseData.get(test.level()).getBuyerPurchases(bob.player.getUUID()).size());
        }
    }

    /**
     * Active sell orders sort by ascending price and buy orders by descending price. The tops skip
     * orders that are filled or cancelled but still held in the book.
     */
    @Test
    void orderBookListsAndTopsGoByPrice() {
        MarketOrderBook book = new MarketOrderBook("minecraft:diamond");
        MarketOrder[] sells = new MarketOrder[3];
        MarketOrder[] buys = new MarketOrder[3];
        long[] sellPrices = {10, 20, 15};
        long[] buyPrices = {9, 5, 8};
        for (int i = 0; i < 3; i++) {
            sells[i] = new MarketOrder(UUID.randomUUID(), "S", MarketOrder.OrderType.SELL, "minecraft:diamond", null, sellPrices[i], 1);
            buys[i] = new MarketOrder(UUID.randomUUID(), "B", MarketOrder.OrderType.BUY, "minecraft:diamond", null, buyPrices[i], 1);
            book.addOrder(sells[i]);
            book.addOrder(buys[i]);
        }
        // Sells at 10, 20, 15 sort as 10, 15, 20, which is indices 0, 2, 1. Buys at 9, 5, 8 sort
        // as 9, 8, 5, also 0, 2, 1.
        assertEquals(List.of(sells[0], sells[2], sells[1]), book.getActiveSellOrders());
        assertEquals(List.of(buys[0], buys[2], buys[1]), book.getActiveBuyOrders());

        // The best orders filled or cancelled but still queued: the next best take their place.
        sells[0].fill(1);
        buys[0].cancel();
        assertEquals(sells[2], book.getTopSellOrder().orElseThrow());
        assertEquals(buys[2], book.getTopBuyOrder().orElseThrow());
        // After the 10 sell and the 9 buy drop out, the top sell is 15 and the top buy is 8, so
        // the spread is 15 − 8 = 7.
        assertEquals(7, book.getSpread().orElseThrow().spread);
    }

    /**
     * A multi-seller buy prices the whole request before moving anything. It only takes orders at
     * or below maxPrice and reports a partial fill when fewer units qualify.
     */
    @Test
    void multiSellerPurchaseRespectsMaxPriceCreditsAndWhatIsAvailable() {
        try (TestServer test = TestServer.start()) {
            TestPlayer alice = test.join("Alice");
            TestPlayer bob = test.join("Bob");
            TestPlayer dave = test.join("Dave");
            String cheap = list(test, alice, new ItemStack(Items.DIAMOND, 3), 3, 5);
            String dear = list(test, bob, new ItemStack(Items.DIAMOND, 3), 3, 50);
            test.console("credits add Dave 20");

            // 3 at 5 and 1 at 50 cost 65: too much, and nothing moves.
            dave.send(new MultiSellerPurchaseC2S("minecraft:diamond", 4, 50, new ItemStack(Items.DIAMOND)));
            assertTrue(dave.messages.contains("Insufficient credits! Need 65, have 20"));
            // The refused purchase leaves the cheap order at all 3 units, so the credit check
            // happens before any order is filled.
            assertEquals(3, MarketData.get(test.level()).getOrder(cheap).getRemainingQuantity());

            // Above maxPrice is left alone; fewer than asked gives a partial result.
            dave.send(new MultiSellerPurchaseC2S("minecraft:diamond", 4, 10, new ItemStack(Items.DIAMOND)));
            // With maxPrice 10 only the three units at 5 qualify. Dave pays 3 × 5 = 15 and keeps
            // 20 − 15 = 5. availableQty again echoes the 4 he asked for.
            BuyResultS2C partial = dave.last(BuyResultS2C.class);
            assertEquals(4, partial.availableQty());
            assertEquals(3, partial.actuallyPurchased());
            assertEquals(15, partial.actualCharges());
            assertEquals(5, credits(test, dave));
            assertEquals(3, MarketData.get(test.level()).getOrder(dear).getRemainingQuantity());

            dave.send(new MultiSellerPurchaseC2S("minecraft:emerald", 1, 10, new ItemStack(Items.EMERALD)));
            // Nobody has listed emeralds, so the purchase fails outright.
            assertNotNull(dave.last(BuyFailedS2C.class));
        }
    }

    /**
     * When the My Orders list or the browse grid shrinks while scrolled down, the scroll position
     * is pulled back. Rows, buttons and pending confirmations then follow the current content, not
     * stale positions.
     */
    @Test
    void myOrdersAndTheBrowseGridFollowTheirListsWhenTheyShrink() {
        List<String> unlisted = new ArrayList<>();
        // Every outgoing payload is cast to UnlistOrderC2S and its id recorded. Only unlist
        // packets are expected here, and the hook is cleared in the finally block.
        NetworkRegistry.toServer = p -> unlisted.add(((UnlistOrderC2S) p).orderId());
        GuiGraphics g = new GuiGraphics(new BufferedImage(854, 480, BufferedImage.TYPE_INT_ARGB));
        try {
            // Three rows fit. Scrolled to the bottom, then unlisting elsewhere leaves two groups:
            // they are shown from the top and the first Cancel works.
            MyOrdersTab tab = new MyOrdersTab(0, 0, 400, 126, null, new Font());
            SyncMyOrdersS2C.ClientMyOrdersCache.setOrders(orders("a", "b", "c", "d", "e"));
            // A render is needed after each cache change, because that is when the tab picks up
            // the new order list.
            tab.render(g, 0, 0, 0);
            tab.mouseScrolled(10, 50, 0, -2);
            SyncMyOrdersS2C.ClientMyOrdersCache.setOrders(orders("d", "e"));
            tab.render(g, 0, 0, 0);
            // Orders a to e form five groups, since each id has its own first letter. Shrinking to
            // two groups puts them back at the top, so the first row's Cancel at y 30 is hit and
            // the click reports true.
            assertTrue(tab.mouseClicked(350, 30, 0));
            tab.mouseClicked(120, 90, 0); // Confirm
            assertEquals(List.of("d"), unlisted);

            // Cancel All on the second group; a resync drops the first group before Confirm.
            unlisted.clear();
            // These ids form three groups: a, b (b1, b2) and c (c1, c2). The click at y 60 is
            // Cancel All on the second row, group b.
            SyncMyOrdersS2C.ClientMyOrdersCache.setOrders(orders("a", "b1", "b2", "c1", "c2"));
            tab.render(g, 0, 0, 0);
            tab.mouseClicked(350, 60, 0);
            SyncMyOrdersS2C.ClientMyOrdersCache.setOrders(orders("b1", "b2", "c1", "c2"));
            tab.render(g, 0, 0, 0);
            tab.mouseClicked(120, 90, 0);
            // Group a disappeared before Confirm, which moved b to the first row. Confirm still
            // unlists exactly b1 and b2, so the pending cancel follows the chosen group, not its
            // row.
            assertEquals(List.of("b1", "b2"), unlisted);

            // The grid (5 columns, 3 rows shown) scrolled down keeps its first cell clickable after filtering.
            List<MarketEntryView> entries = new ArrayList<>(Collections.nCopies(25, new MarketEntryView(new ItemStack(Items.DIAMOND))));
            List<MarketEntryView> picked = new ArrayList<>();
            MarketGridWidget grid = new MarketGridWidget(0, 0, 200, 100, 24, 5, picked::add, () -> entries, new Font());
            grid.render(g, 0, 0, 0);
            grid.mouseScrolled(10, 10, 0, -2);
            entries.subList(5, 25).clear();
            grid.render(g, 0, 0, 0);
            // After the cut the grid re-clamps its scroll, so the top-left cell holds entry 0 and
            // the click picks it.
            assertTrue(grid.mouseClicked(9, 9, 0));
            assertEquals(List.of(entries.get(0)), picked);
        } finally {
            NetworkRegistry.toServer = null;
            SyncMyOrdersS2C.ClientMyOrdersCache.clear();
        }
    }

    /** One order per id, grouped by My Orders as the same item, price and quantity when the ids share a first letter. */
    private static ListTag orders(String... ids) {
        ListTag list = new ListTag();
        for (String id : ids) {
            CompoundTag order = new CompoundTag();
            order.putString("orderId", id);
            // Only the first character picks the item, so b1 and b2 become the same item. Price
            // and quantity are fixed, which is what makes same-letter ids group together.
            order.putString("itemId", "minecraft:" + id.charAt(0));
            order.putLong("pricePerUnit", 5);
            order.putLong("quantity", 1);
            list.add(order);
        }
        return list;
    }

    /**
     * Only the owner may unlist, only the buyer may collect a purchase and only the seller may
     * collect its earnings. Each collection happens once, and stacks keep their components through
     * unlisting and collecting.
     */
    @Test
    void collectAndUnlistKeepTheStackAndRefuseTheWrongPlayer() {
        try (TestServer test = TestServer.start()) {
            TestPlayer alice = test.join("Alice");
            TestPlayer bob = test.join("Bob");
            ItemStack named = new ItemStack(Items.DIAMOND, 6);
            named.set(DataComponents.CUSTOM_NAME, Component.literal("Shiny"));
            String id = list(test, alice, named, 6, 10);
            test.console("credits add Bob 100");
            bob.send(new BuyOrderC2S(id, 2));

            bob.send(new UnlistOrderC2S(id));
            assertTrue(bob.messages.contains("You don't own this order!"));
            alice.send(new UnlistOrderC2S(id));
            // Six listed minus two sold leaves 4 returned to Alice, still matching the
            // custom-named stack.
            assertEquals(4, count(inv(alice), named));

            String purchase = PurchaseData.get(test.level()).getBuyerPurchases(bob.player.getUUID()).get(0).getString("purchaseId");
            bob.send(new CollectSalesC2S(purchase));
            assertTrue(bob.messages.contains("You are not the seller of this item!"));
            alice.send(new CollectPurchaseC2S(purchase));
            assertTrue(alice.messages.contains("You are not the buyer of this item!"));
            // Alice's refused collect attempt added nothing to her inventory.
            assertEquals(4, count(inv(alice), named));
            bob.send(new CollectPurchaseC2S(purchase));
            bob.send(new CollectPurchaseC2S(purchase));
            assertTrue(bob.messages.contains("This purchase has already been collected!"));
            // The first collect gives Bob his 2 named diamonds and the second is refused, so he
            // still has 2.
            assertEquals(2, count(inv(bob), named));

            alice.send(new CollectSalesC2S(purchase));
            alice.send(new CollectSalesC2S(purchase));
            assertTrue(alice.messages.contains("You already collected these earnings!"));
            // Two sold at 10 gives 20 credits. The repeated collect is refused and adds nothing.
            assertEquals(20, credits(test, alice));
        }
    }

    /**
     * A collect moves only what fits and keeps the rest as a pending purchase that can be
     * collected later.
     */
    @Test
    void collectKeepsWhatDidNotFitForLater() {
        try (TestServer test = TestServer.start()) {
            TestPlayer alice = test.join("Alice");
            TestPlayer bob = test.join("Bob");
            String id = list(test, alice, new ItemStack(Items.DIAMOND, 5), 5, 10);
            test.console("credits add Bob 100");
            bob.send(new BuyOrderC2S(id, 5));
            for (int i = 0; i < inv(bob).getSlots(); i++) {
                inv(bob).setStackInSlot(i, new ItemStack(Items.STONE, 99));
            }
            // Every slot holds 99 stone except slot 0, which has 62 diamonds. That leaves room for
            // exactly 2 more diamonds before the 64 stack size.
            inv(bob).setStackInSlot(0, new ItemStack(Items.DIAMOND, 62));

            String purchase = PurchaseData.get(test.level()).getBuyerPurchases(bob.player.getUUID()).get(0).getString("purchaseId");
            bob.send(new CollectPurchaseC2S(purchase));
            assertEquals(64, count(inv(bob), new ItemStack(Items.DIAMOND)));
            // 3 of the 5 diamonds are still owed, so the purchase record remains.
            assertEquals(1, PurchaseData.get(test.level()).getBuyerPurchases(bob.player.getUUID()).size());

            inv(bob).setStackInSlot(1, ItemStack.EMPTY);
            bob.send(new CollectPurchaseC2S(purchase));
            // With slot 1 emptied, the remaining 3 fit: 64 + 3 = 67. The purchase is then removed
            // entirely.
            assertEquals(67, count(inv(bob), new ItemStack(Items.DIAMOND)));
            assertTrue(PurchaseData.get(test.level()).getBuyerPurchases(bob.player.getUUID()).isEmpty());
        }
    }

    /**
     * Covers the market inventory's compaction, slot-filling insert and extract rules, and an NBT
     * round trip. It also covers the withdraw and deposit packets when the destination is full.
     */
    @Test
    void marketInventoryInsertsExtractsCompressesAndRoundTrips() {
        try (TestServer test = TestServer.start()) {
            MarketInventoryCapability inv = new MarketInventoryCapability();
            ItemStack named = new ItemStack(Items.DIAMOND, 5);
            named.set(DataComponents.CUSTOM_NAME, Component.literal("Shiny"));
            inv.setStackInSlot(0, new ItemStack(Items.DIAMOND, 60));
            inv.setStackInSlot(1, named);
            inv.setStackInSlot(3, new ItemStack(Items.DIAMOND, 60));

            // Compressing moves what fits (up to 99 a slot) into the later slot; other components stay apart.
            inv.compressStacks();
            // Slot 3 takes 39 to reach the 99 cap (60 + 39 = 99), leaving 60 − 39 = 21 in slot 0.
            // The named stack differs in components and stays at 5.
            assertEquals(21, inv.getStackInSlot(0).getCount());
            assertEquals(99, inv.getStackInSlot(3).getCount());
            assertEquals(5, inv.getStackInSlot(1).getCount());

            // Inserting fills from slot 0, up to the item's stack size, past slots of another variant.
            assertTrue(inv.insertItem(new ItemStack(Items.DIAMOND, 50)).isEmpty());
            // Slot 0 takes 43 to reach 64, the named slot 1 is skipped, and empty slot 2 receives
            // the other 7. 43 + 7 = 50, so nothing is returned.
            assertEquals(64, inv.getStackInSlot(0).getCount());
            assertEquals(7, inv.getStackInSlot(2).getCount());
            assertEquals(0, inv.extractItem(2, 0, false).getCount());
            assertEquals(7, inv.extractItem(2, 10, false).getCount());
            // Slot 3 holds 99, so 70 can come out at once, more than a diamond's stack size of 64.
            assertEquals(70, inv.extractItem(3, 70, false).getCount());
            assertTrue(inv.getStackInSlot(2).isEmpty());

            CompoundTag saved = inv.serializeNBT(test.server.registryAccess());
            // The loaded capability starts with 9 slots. After loading, its size must equal
            // DEFAULT_SIZE and its version must equal the source's.
            MarketInventoryCapability loaded = new MarketInventoryCapability(9);
            loaded.deserializeNBT(test.server.registryAccess(), saved);
            assertEquals(MarketInventoryCapability.DEFAULT_SIZE, loaded.getSlots());
            assertEquals(inv.getVersion(), loaded.getVersion());
            for (int i = 0; i < inv.getSlots(); i++) {
                assertTrue(ItemStack.isSameItemSameComponents(inv.getStackInSlot(i), loaded.getStackInSlot(i))
                        && inv.getStackInSlot(i).getCount() == loaded.getStackInSlot(i).getCount(), "slot " + i);
            }

            // Withdrawing into a full main inventory keeps the items in the market inventory, out of the armor slots.
            TestPlayer alice = test.join("Alice");
            // Fills every main-inventory slot with 64 stone so that the withdraw has nowhere to
            // go.
            for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
                alice.player.getInventory().setItem(i, new ItemStack(Items.STONE, 64));
            }
            inv(alice).insertItem(new ItemStack(Items.DIAMOND, 5));
            alice.send(new WithdrawMarketSlotC2S(0, 5));
            assertEquals(5, count(inv(alice), new ItemStack(Items.DIAMOND)));
            // The armor and offhand slots are checked too, to confirm the withdrawn diamonds did
            // not end up there.
            assertTrue(alice.player.getInventory().armor.stream().allMatch(ItemStack::isEmpty));
            assertTrue(alice.player.getInventory().offhand.get(0).isEmpty());

            // A full market inventory leaves the carried stack where it was.
            for (int i = 0; i < inv(alice).getSlots(); i++) {
                inv(alice).setStackInSlot(i, new ItemStack(Items.STONE, 99));
            }
            // The market inventory is now full of 99-stone stacks, so the deposit has no room for
            // the carried diamonds.
            alice.player.containerMenu.setCarried(new ItemStack(Items.DIAMOND, 5));
            alice.send(new DepositCarriedToMarketC2S());
            assertEquals(5, alice.player.containerMenu.getCarried().getCount());
        }
    }

    /**
     * Client-side rendering of the Create tab and the full market screen, using recorded draw
     * calls and a rendered pixel.
     */
    @Test
    void createTabAndMarketScreenDrawNamesAveragesAndThePanel() {
        Minecraft mc = Minecraft.getInstance();
        try (TestServer test = TestServer.start()) {
            // Outgoing packets are discarded, since this test checks only what the screens draw.
            NetworkRegistry.toServer = payload -> { };
            mc.level = new ClientLevel();
            mc.player = new LocalPlayer(mc.level, UUID.randomUUID(), "Alice");
            MarketInventoryAttachment.getMarketInventory(mc.player).insertItem(new ItemStack(Items.DIAMOND, 10));
            UUID seller = UUID.randomUUID();
            ListTag orders = new ListTag();
            // Two orders from the same seller, at 10 and 20 with 5 units each. This gives one
            // distinct seller and an average of (10 + 20) / 2 = 15.
            for (long price : new long[] {10, 20}) {
                CompoundTag order = new CompoundTag();
                order.putString("itemId", "minecraft:diamond");
                order.putLong("quantity", 5);
                order.putLong("pricePerUnit", price);
                order.putUUID("playerUUID", seller);
                orders.add(order);
            }
            CompoundTag browse = new CompoundTag();
            browse.put("orders", orders);
            ClientBrowseDataCache.setBrowseData(browse);
            List<String> drawn = new ArrayList<>();
            // Records every string drawn, so the assertions can look for exact labels.
            GuiGraphics gfx = new GuiGraphics(new BufferedImage(854, 480, BufferedImage.TYPE_INT_ARGB)) {
                @Override
                public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
                    drawn.add(text);
                    return super.drawString(font, text, x, y, color, shadow);
                }
            };

            // A Create tab placed at x 400 shows the whole name; the dialog averages per order, not per seller.
            CreateOrderTab tab = new CreateOrderTab(400, 64, 400, 200, mc.player, mc.font);
            tab.render(gfx, 0, 0, 0);
            assertTrue(drawn.contains("Diamond"), drawn.toString());
            tab.mouseClicked(760, 105, 0); // List
            tab.render(gfx, 0, 0, 0);
            assertTrue(drawn.contains("Market: 1 seller, avg 15 cr"), drawn.toString());

            // The market screen's panel stays on top of the dimmed background.
            mc.setScreen(new CustomMarketScreen(mc.player));
            // A pixel near the bottom-left corner of the frame must carry the panel's exact opaque
            // ARGB colour.
            assertEquals(0xFF2A2F38, mc.renderFrame(0).getRGB(13, 467));
        } finally {
            // Resets the shared static client state and the network hook so later tests start
            // clean.
            mc.setScreen(null);
            mc.player = null;
            mc.level = null;
            NetworkRegistry.toServer = null;
            ClientBrowseDataCache.setBrowseData(new CompoundTag());
        }
    }
}

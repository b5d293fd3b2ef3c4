/*
 * Drives full trade flows between two players on a TestServer by sending the mod's
 * client-to-server payloads and reading back the last server-to-client syncs each player received.
 * Each test first calls start(), which boots a server, joins Alice and Bob, stocks their market
 * inventories and clears the captured stderr; stop() closes the server after each test. Helpers
 * read the market inventories, the latest session and listing syncs, and the server-side
 * TradeData, so assertions cover both what clients were told and what the server holds. Stderr is
 * copied into a shared buffer for the whole class so assertNoViolation can prove no "[TRADE
 * INVARIANT]" line was logged.
 */
package com.example.examplemod.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.examplemod.TestServer;
import com.example.examplemod.TestServer.TestPlayer;
import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.trade.CoinFlipOverlayState.CoinSide;
import com.example.examplemod.trade.CoinFlipOverlayState.Status;
import com.example.examplemod.trade.TradeSession.SessionState;
import com.example.examplemod.trade.gui.TradeSessionScreen;
import com.example.examplemod.trade.network.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The trade jobs T1-T8: Alice lists, Bob joins, all through the mod's own payloads. */
class TradeJobsTest {
    /**
     * Bytes written to stderr since the last start(). It is static so the tee installed once for
     * the class can reach it, and every read and write locks it because printing may come from any
     * thread.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    /**
     * The console stderr as it was when the class loaded; the tee forwards each byte to it, and
     * restoreStderr puts it back.
     */
    private static final PrintStream STDERR = System.err;
    /**
     * Set by start(), which every test calls first; stop() closes it after each test.
     */
    private TestServer test;
    private TestPlayer alice, bob;

    /** Keeps a copy of stderr (where the invariant checker logs) to prove legal steps pass it. */
    @BeforeAll
    static void teeStderr() {
        // Each byte goes to both the console and LOG. Autoflush makes println output reach both at
        // once.
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                STDERR.write(b);
                synchronized (LOG) { LOG.write(b); }
            }
        }, true));
    }

    @AfterAll
    static void restoreStderr() {
        // Puts the console stream back so that later test classes do not write through the tee.
        System.setErr(STDERR);
    }

    @AfterEach
    void stop() {
        test.close();
    }

    private void start() {
        test = TestServer.start();
        alice = test.join("Alice");
        bob = test.join("Bob");
        // Baseline stock is 10 diamonds for Alice and 5 emeralds for Bob, so with every offer
        // returned holdings() reads (10, 0, 0, 5).
        market(alice).insertItem(new ItemStack(Items.DIAMOND, 10));
        market(bob).insertItem(new ItemStack(Items.EMERALD, 5));
        // Drops whatever was logged while the server booted and the players joined, so
        // assertNoViolation judges only the steps the test takes afterwards.
        synchronized (LOG) { LOG.reset(); }
    }

    private static void assertNoViolation() {
        // Any stderr line containing the checker's tag fails the test, whichever step produced it.
        synchronized (LOG) { assertFalse(LOG.toString().contains("[TRADE INVARIANT]"), "a legal step was called a violation"); }
    }

    private static MarketInventoryCapability market(TestPlayer p) {
        return MarketInventoryAttachment.getMarketInventory(p.player);
    }

    /**
     * Sums every market slot that holds the item. Items moved into an offer leave the market and
     * are not counted, which is how the tests see escrow: 10 diamonds less a 4-diamond offer reads
     * 6.
     */
    private static int count(TestPlayer p, Item item) {
        int n = 0;
        for (int i = 0; i < market(p).getSlots(); i++) {
            if (market(p).getStackInSlot(i).is(item)) n += market(p).getStackInSlot(i).getCount();
        }
        return n;
    }

    /**
     * Offers from the first market slot holding the item and then stops. When no slot holds the
     * item, no packet is sent.
     */
    private static void offer(TestPlayer p, Item item, int n) {
        for (int i = 0; i < market(p).getSlots(); i++) {
            if (market(p).getStackInSlot(i).is(item)) {
                p.send(new DepositToOfferC2S(i, n, true));
                return;
            }
        }
    }

    /**
     * Reads the last session sync that reached this player, so it reflects the state after the
     * most recently handled packet.
     */
    private static SyncTradeSessionS2C.SessionData session(TestPlayer p) {
        return p.last(SyncTradeSessionS2C.class).sessionData();
    }

    private static List<SyncTradeListingsS2C.ListingData> listings(TestPlayer p) {
        return p.last(SyncTradeListingsS2C.class).listings();
    }

    private TradeData data() {
        return TradeData.get(test.level());
    }

    /**
     * Lists with no item attached, then takes the listing id from the server-side session rather
     * than from a sync packet.
     */
    private UUID list(TestPlayer lister) {
        lister.send(new CreateTradeListingC2S("Swap", "gems for gems", ItemStack.EMPTY));
        return data().getPlayerSession(lister.player.getUUID()).getListingId();
    }

    /** Alice lists, Bob joins, Alice offers 4 diamonds and Bob 2 emeralds. */
    private UUID trade() {
        // Leaves the markets at (6, 0, 0, 3) in holdings() order, with the other 4 diamonds and 2
        // emeralds sitting in the two offers.
        UUID id = list(alice);
        bob.send(new JoinTradeListingC2S(id));
        offer(alice, Items.DIAMOND, 4);
        offer(bob, Items.EMERALD, 2);
        return id;
    }

    /**
     * The order is Alice's diamonds, Alice's emeralds, Bob's diamonds, Bob's emeralds, counted in
     * the market inventories only.
     */
    private List<Integer> holdings() {
        return List.of(count(alice, Items.DIAMOND), count(alice, Items.EMERALD), count(bob, Items.DIAMOND), count(bob, Items.EMERALD));
    }

    private void lockBoth() {
        alice.send(new LockOfferC2S(true));
        bob.send(new LockOfferC2S(true));
        // Checked through Alice's latest sync, which proves Bob's lock also reached the lister's
        // client.
        assertEquals(SessionState.BOTH_LOCKED, session(alice).state());
    }

    @Test
    void t1ListingShowsForOthersOpensPreparingAndCancelReturnsEscrow() {
        start();
        UUID id = list(alice);
        // Bob, who is not the lister, is shown the new listing with its name, description and
        // lister name.
        SyncTradeListingsS2C.ListingData shown = listings(bob).get(0);
        assertEquals(List.of("Swap", "gems for gems", "Alice"), List.of(shown.name(), shown.description(), shown.listerName()));
        assertEquals(id, shown.listingId());
        assertEquals(SessionState.PREPARING, session(alice).state());
        // A second listing from Alice while her first session is open must not add another entry
        // for Bob.
        alice.send(new CreateTradeListingC2S("Second", "", ItemStack.EMPTY));
        assertEquals(1, listings(bob).size());

        // Three of Alice's 10 diamonds go into her offer. Cancelling must give all 10 back and
        // remove her session.
        offer(alice, Items.DIAMOND, 3);
        assertEquals(3, session(alice).listerOfferItems().get(0).count());
        alice.send(new CancelTradeListingC2S(id));
        assertTrue(listings(bob).isEmpty());
        assertEquals(10, count(alice, Items.DIAMOND));
        assertNull(data().getPlayerSession(alice.player.getUUID()));
    }

    @Test
    void t2JoinShowsNegotiatingToBothAndTheListerSeesTheBuyersMarket() {
        start();
        UUID id = list(alice);
        bob.send(new JoinTradeListingC2S(id));
        // Joining moves both sides to NEGOTIATING, and each client gets the other side's market:
        // Alice sees Bob's 5 emeralds and Bob sees Alice's diamonds.
        assertEquals(SessionState.NEGOTIATING, session(alice).state());
        assertEquals(SessionState.NEGOTIATING, session(bob).state());
        assertEquals("Bob", session(alice).joinerName());
        assertEquals(5, session(alice).opponentMarketInventory().get(0).getCount());
        assertTrue(session(bob).opponentMarketInventory().get(0).is(Items.DIAMOND));
        // A joined listing no longer appears in Bob's browse list.
        assertTrue(listings(bob).isEmpty());
    }

    @Test
    void t3DepositWithdrawAndPlayerStackToMarket() {
        start();
        // Puts 7 gold in slot 3 of Bob's player inventory. The deposit empties that slot and moves
        // all 7 into his market.
        bob.player.getInventory().setItem(3, new ItemStack(Items.GOLD_INGOT, 7));
        bob.send(new DepositPlayerSlotToMarketC2S(3));
        assertTrue(bob.player.getInventory().getItem(3).isEmpty());
        assertEquals(7, count(bob, Items.GOLD_INGOT));
        trade();
        // Bob's offer now holds 2 emeralds and then 7 gold, in deposit order. That leaves his
        // market with 3 emeralds and no gold, which is what Alice is shown.
        offer(bob, Items.GOLD_INGOT, 7);
        assertEquals(6, count(alice, Items.DIAMOND));
        assertEquals(4, session(bob).listerOfferItems().get(0).count());
        SyncTradeSessionS2C.SessionData seen = session(alice);
        assertEquals(List.of(2, 7), seen.joinerOfferItems().stream().map(SyncTradeSessionS2C.OfferItem::count).toList());
        assertEquals(3, seen.opponentMarketInventory().stream().mapToInt(ItemStack::getCount).sum());

        // Index 1 is Bob's gold entry and index 0 is Alice's diamond entry. Withdrawing both
        // returns 10 diamonds and 7 gold to the markets, and Bob's view of Alice's market updates
        // to match.
        bob.send(new WithdrawFromOfferC2S(1));
        alice.send(new WithdrawFromOfferC2S(0));
        assertEquals(10, count(alice, Items.DIAMOND));
        assertEquals(7, count(bob, Items.GOLD_INGOT));
        assertTrue(session(bob).listerOfferItems().isEmpty());
        assertEquals(10, session(bob).opponentMarketInventory().get(0).getCount());
        assertNoViolation();
    }

    @Test
    void t4LockAndAcceptSwapsTheOffers() {
        start();
        UUID id = trade();
        lockBoth();
        // An accept from Bob alone leaves the session BOTH_LOCKED; the swap runs only after Alice
        // accepts too.
        bob.send(new AcceptTradeC2S());
        assertEquals(SessionState.BOTH_LOCKED, session(bob).state());
        alice.send(new AcceptTradeC2S());
        // Alice keeps 6 diamonds and gains Bob's 2 emeralds, while Bob gains Alice's 4 diamonds
        // and keeps 3 emeralds, giving (6, 2, 4, 3).
        assertEquals(List.of(6, 2, 4, 3), holdings());
        assertEquals(SessionState.COMPLETED, session(alice).state());
        assertEquals(SessionState.COMPLETED, session(bob).state());
        // A completed trade removes the session and marks the listing CLOSED.
        assertNull(data().getPlayerSession(bob.player.getUUID()));
        assertEquals(TradeListing.ListingState.CLOSED, data().getListing(id).getState());
        assertNoViolation();
    }

    @Test
    void t5DeclineUnlocksAndTheThirdEndsWithEscrowBack() {
        start();
        trade();
        lockBoth();
        // Bob's decline changes nothing. Only Alice's decline unlocks both offers and counts
        // towards her total.
        bob.send(new DeclineTradeC2S());
        assertEquals(SessionState.BOTH_LOCKED, session(alice).state());
        alice.send(new DeclineTradeC2S());
        assertEquals(SessionState.NEGOTIATING, session(bob).state());
        assertFalse(session(bob).listerOfferLocked() || session(bob).joinerOfferLocked());
        assertEquals(1, session(bob).listerDeclineCount());
        // Bob adds a third emerald, then Alice declines twice more. Her third decline closes the
        // session and returns every offer, restoring (10, 0, 0, 5).
        offer(bob, Items.EMERALD, 1);
        lockBoth();
        alice.send(new DeclineTradeC2S());
        lockBoth();
        alice.send(new DeclineTradeC2S());
        assertEquals(SessionState.CLOSED, session(bob).state());
        assertEquals(List.of(10, 0, 0, 5), holdings());
        assertNull(data().getPlayerSession(alice.player.getUUID()));
    }

    @Test
    void t6CoinFlipPaysBothOffersToTheWinner() {
        start();
        trade();
        lockBoth();
        // Bob asks for a flip and Alice refuses. A second request from Bob is then rejected, and
        // the state stays BOTH_LOCKED.
        bob.send(new RequestCoinflipC2S());
        assertEquals(SessionState.COINFLIP_REQUESTED, session(alice).state());
        assertEquals(alice.player.getUUID(), session(alice).coinFlipOverlay().requestedTo());
        alice.send(new DeclineCoinflipC2S());
        assertEquals(SessionState.BOTH_LOCKED, session(bob).state());
        bob.send(new RequestCoinflipC2S());
        assertEquals(SessionState.BOTH_LOCKED, session(bob).state());

        // Alice's trade decline reopens the offers and lifts the refused flip, so after relocking
        // she can request one herself.
        alice.send(new DeclineTradeC2S());
        lockBoth();
        alice.send(new RequestCoinflipC2S());
        // Alice accepting her own request does nothing, and neither does Bob choosing a side
        // before he approves, so the overlay stays REQUESTED.
        alice.send(new AcceptCoinflipC2S());
        bob.send(new ChooseCoinflipSideC2S(CoinSide.HEADS));
        assertEquals(Status.REQUESTED, session(bob).coinFlipOverlay().status());
        // Bob, as the player asked, approves. The overlay then waits in CHOOSING until sides are
        // picked.
        bob.send(new AcceptCoinflipC2S());
        assertEquals(SessionState.COINFLIP_CONFIRMED, session(bob).state());
        assertEquals(Status.CHOOSING, session(alice).coinFlipOverlay().status());
        alice.send(new ChooseCoinflipSideC2S(CoinSide.TAILS));
        bob.send(new ChooseCoinflipSideC2S(CoinSide.HEADS));
        // The winner is already fixed once the overlay turns ACTIVE, so the expected payout can be
        // worked out before ticking.
        assertEquals(Status.ACTIVE, session(alice).coinFlipOverlay().status());
        boolean aliceWon = session(alice).coinFlipOverlay().resultWinner().equals(alice.player.getUUID());
        // After 79 ticks the offers are still in escrow at (6, 0, 0, 3). Two ticks later the
        // result shows and the winner holds both offers: (10, 2, 0, 3) if Alice won, (6, 0, 4, 5)
        // if Bob did.
        test.tick(79);
        assertEquals(List.of(6, 0, 0, 3), holdings());
        test.tick(2);
        assertEquals(Status.RESULT, session(bob).coinFlipOverlay().status());
        assertEquals(aliceWon ? List.of(10, 2, 0, 3) : List.of(6, 0, 4, 5), holdings());
        // After 61 more ticks (142 since the overlay turned ACTIVE) the finished session is gone.
        test.tick(61);
        assertNull(data().getPlayerSession(alice.player.getUUID()));
    }

    @Test
    void t6ABuyerWhoLeavesDuringTheFlipTakesBackOnlyTheirOwnOffer() {
        start();
        trade();
        lockBoth();
        bob.send(new RequestCoinflipC2S());
        alice.send(new AcceptCoinflipC2S());
        alice.send(new ChooseCoinflipSideC2S(CoinSide.HEADS));
        // Bob leaves mid-flip. 150 ticks later his 2 emeralds are back in his market, while
        // Alice's 4 diamonds stay in her offer and her listing returns to PREPARING.
        bob.send(new LeaveTradeC2S());
        test.tick(150);
        assertEquals(List.of(6, 0, 0, 5), holdings());
        assertEquals(SessionState.PREPARING, data().getPlayerSession(alice.player.getUUID()).getState());
    }

    @Test
    void t7ChatReachesBothScreens() {
        start();
        trade();
        // Bob's whitespace-only message is not relayed, so each player receives exactly one chat
        // line, Alice's.
        alice.send(new TradeChatSendC2S("hi Bob"));
        bob.send(new TradeChatSendC2S("   "));
        for (TestPlayer p : List.of(alice, bob)) {
            assertEquals(1, p.all(TradeChatAppendS2C.class).size());
            assertEquals(List.of("Alice", "hi Bob"), List.of(p.last(TradeChatAppendS2C.class).senderName(), p.last(TradeChatAppendS2C.class).message()));
        }
        // Fills the client-side chat cache with 30 lines directly, with no server involved, to
        // check that a full box still draws its newest line on a 452-high screen.
        for (int i = 1; i <= 30; i++) {
            TradeSessionClientCache.appendChatMessage("Bob", "line " + i, i);
        }
        assertTrue(textOnScreen(bob, 452).contains("line 30"), "the newest line shows in a full chat box");
    }

    /** Renders the viewer's trade screen at that height, as their client would, and returns the strings drawn. */
    private static List<String> textOnScreen(TestPlayer viewer, int height) {
        // Creates a client player with the viewer's UUID and name in a fresh client level, since
        // the screen is built for mc.player.
        Minecraft mc = Minecraft.getInstance();
        mc.player = new LocalPlayer(mc.level = new ClientLevel(), viewer.player.getUUID(), viewer.player.getName().getString());
        List<String> drawn = new ArrayList<>();
        try {
            // Feeds the viewer's last session sync into the client cache that the screen reads
            // from.
            TradeSessionClientCache.updateSession(session(viewer));
            TradeSessionScreen screen = new TradeSessionScreen(mc.player);
            screen.init(mc, Minecraft.GUI_WIDTH, height);
            // Draws into an in-memory image. The overriding drawString records each string before
            // drawing it as usual.
            screen.render(new GuiGraphics(new BufferedImage(Minecraft.GUI_WIDTH, height, BufferedImage.TYPE_INT_ARGB)) {
                @Override
                public int drawString(Font font, String text, float x, float y, int color, boolean shadow) {
                    drawn.add(text);
                    return super.drawString(font, text, x, y, color, shadow);
                }
            }, 0, 0, 0);
        } finally {
            // Resets the client cache and the shared Minecraft instance even when rendering fails,
            // so later tests start without a client player or level.
            TradeSessionClientCache.clear();
            mc.player = null;
            mc.level = null;
        }
        return drawn;
    }

    @Test
    void t8KickBansForFiveMinutesAndLeaveReturnsEscrow() {
        start();
        UUID id = trade();
        // Kicking returns Bob's 2 emeralds, closes his side and puts Alice's listing back in
        // PREPARING.
        alice.send(new KickBuyerFromTradeC2S(session(alice).sessionId()));
        assertEquals(5, count(bob, Items.EMERALD));
        assertEquals(SessionState.CLOSED, session(bob).state());
        assertEquals(SessionState.PREPARING, session(alice).state());
        SyncTradeListingsS2C.ListingData shown = listings(bob).get(0);
        // The kick ban shows as just under five minutes: more than 290,000 ms and at most 300,000
        // ms remain, allowing for time elapsed in the test.
        assertTrue(shown.isBannedForPlayer() && shown.banRemainingMs() > 290_000 && shown.banRemainingMs() <= 300_000);
        // While Bob is banned his join is refused, and his client still shows CLOSED.
        bob.send(new JoinTradeListingC2S(id));
        assertEquals(SessionState.CLOSED, session(bob).state());
        String notice = "The listing was closed by its owner before your trade could be completed.";
        // A closed notice sent to Bob arrives in the joinerName field of his session sync.
        SyncTradeSessionS2C.sendClosedToPlayer(bob.player, id, TradeSession.CloseReason.LISTING_CLOSED, notice);
        assertEquals(notice, session(bob).joinerName());

        TestPlayer carol = test.join("Carol");
        market(carol).insertItem(new ItemStack(Items.IRON_INGOT, 8));
        // Carol joins, escrows 8 iron and leaves. She gets all 8 back, Alice's listing returns to
        // PREPARING, and Carol's ban lasts at most 60,000 ms, shorter than a kick's.
        carol.send(new JoinTradeListingC2S(id));
        offer(carol, Items.IRON_INGOT, 8);
        carol.send(new LeaveTradeC2S());
        assertEquals(8, count(carol, Items.IRON_INGOT));
        assertEquals(SessionState.PREPARING, session(alice).state());
        assertTrue(listings(carol).get(0).isBannedForPlayer() && listings(carol).get(0).banRemainingMs() <= 60_000);
        // Alice leaving her own listing returns her 4 diamonds and removes the listing from Bob's
        // view.
        alice.send(new LeaveTradeC2S());
        assertEquals(10, count(alice, Items.DIAMOND));
        assertTrue(listings(bob).isEmpty());
    }

    @Test
    void t8DisconnectExpiryAndShutdownReturnEscrow() throws Exception {
        start();
        trade();
        // Removing Bob from the player list acts as a disconnect: Alice's diamonds come back and
        // her side closes. On rejoining, Bob's market again holds all 5 emeralds.
        test.server.getPlayerList().remove(bob.player);
        assertEquals(10, count(alice, Items.DIAMOND));
        assertEquals(SessionState.CLOSED, session(alice).state());
        bob = test.join("Bob");
        assertEquals(5, count(bob, Items.EMERALD));

        trade();
        // Sets the private expiry time to 0 through reflection so the session is overdue. Within
        // 20 ticks the server expires it and returns both offers.
        var expires = TradeSession.class.getDeclaredField("expiresAtMs");
        expires.setAccessible(true);
        expires.set(data().getPlayerSession(bob.player.getUUID()), 0L);
        test.tick(20);
        assertEquals(List.of(10, 0, 0, 5), holdings());
        assertEquals(SessionState.CLOSED, session(bob).state());

        trade();
        // A weak reference lets the test see whether the old level can be collected once the
        // server restarts.
        WeakReference<ServerLevel> stopped = new WeakReference<>(test.level());
        test.restart();
        // After a restart no session or listing survives, and the rejoining players find every
        // offered item back in their markets.
        assertEquals(0, data().getSessionCount() + data().getListingCount());
        alice = test.join("Alice");
        bob = test.join("Bob");
        assertEquals(List.of(10, 0, 0, 5), holdings());
        test.tick(1);
        // Calls System.gc up to 50 times, 10 ms apart, stopping as soon as the old level has been
        // collected.
        for (int i = 0; i < 50 && stopped.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(stopped.get(), "the stopped world's level is let go");
    }
}

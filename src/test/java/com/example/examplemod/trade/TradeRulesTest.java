/*
 * Tests TradeSession, TradeOffer, CoinFlipOverlayState and TradeInvariantChecker directly, without
 * network payloads; only the save/load test starts a TestServer, for its registry access.
 * negotiating() builds a session with Alice as lister and Bob joined, each offering items, and
 * bothLocked() locks both offers on top of that. The tests then push the state machine with the
 * lister, the joiner and an unrelated stranger, checking which calls return true and which states
 * follow.
 */
package com.example.examplemod.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.examplemod.TestServer;
import com.example.examplemod.trade.CoinFlipOverlayState.CoinSide;
import com.example.examplemod.trade.CoinFlipOverlayState.Status;
import com.example.examplemod.trade.TradeSession.SessionState;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The rules the trade jobs rest on: session states, offers, the coin-flip overlay and the gates. */
class TradeRulesTest {
    /**
     * These are fresh random ids for each test instance. JUnit creates a new instance per test
     * method by default, so no test sees another test's ids.
     */
    private final UUID lister = UUID.randomUUID(), joiner = UUID.randomUUID(), stranger = UUID.randomUUID();

    private TradeSession negotiating() {
        TradeSession s = new TradeSession(UUID.randomUUID(), lister, "Alice");
        // The lister cannot join their own session as the buyer.
        assertFalse(s.joinBuyer(lister, "Alice"));
        assertTrue(s.joinBuyer(joiner, "Bob"));
        // Offers of 4 diamonds and 2 emeralds give both sides something to lock.
        s.getListerOffer().addItem(new ItemStack(Items.DIAMOND, 4));
        s.getJoinerOffer().addItem(new ItemStack(Items.EMERALD, 2));
        return s;
    }

    private TradeSession bothLocked() {
        TradeSession s = negotiating();
        // The lister locks first and then the joiner, which moves the session to BOTH_LOCKED.
        assertTrue(s.lockOffer(lister) && s.lockOffer(joiner));
        assertEquals(SessionState.BOTH_LOCKED, s.getState());
        return s;
    }

    @Test
    void lockingNeedsItemsAndBothSidesAndUnlockIsRefusedOnceBothLocked() {
        TradeSession s = new TradeSession(UUID.randomUUID(), lister, "Alice");
        s.joinBuyer(joiner, "Bob");
        // With an empty offer the lister cannot lock.
        assertFalse(s.lockOffer(lister));
        s = negotiating();
        // Only participants can lock, and locking twice fails.
        assertFalse(s.lockOffer(stranger));
        assertTrue(s.lockOffer(lister));
        assertFalse(s.lockOffer(lister));
        assertEquals(SessionState.LISTER_LOCKED, s.getState());
        // A locked offer refuses new items. Unlocking is still allowed while only one side is
        // locked, and it returns the state to NEGOTIATING.
        assertFalse(s.getListerOffer().addItem(new ItemStack(Items.DIAMOND, 1)));
        assertTrue(s.unlockOffer(lister));
        assertEquals(SessionState.NEGOTIATING, s.getState());
        assertTrue(s.lockOffer(joiner) && s.lockOffer(lister));
        assertEquals(SessionState.BOTH_LOCKED, s.getState());
        // Once both sides are locked neither can unlock. acceptTrade returns false for the
        // joiner's accept and true for the lister's, which completes the trade.
        assertFalse(s.unlockOffer(joiner));
        assertFalse(s.acceptTrade(joiner));
        assertTrue(s.acceptTrade(lister));
        assertEquals(SessionState.COMPLETED, s.getState());
    }

    @Test
    void declinesReopenTheOffersAndClearADeniedFlipUntilTheThird() {
        TradeSession s = bothLocked();
        // The joiner's decline neither counts nor ends anything, and it returns false.
        assertFalse(s.decline(joiner));
        // After the lister refuses the joiner's flip, the lister cannot request one either.
        assertTrue(s.requestCoinflip(joiner));
        assertTrue(s.declineCoinflip(lister));
        assertFalse(s.requestCoinflip(lister));
        // Each of the first two lister declines returns false, unlocks both offers, clears the
        // flip refusal and raises the count to 1 and then 2. The loop relocks for the next round.
        for (int i = 1; i <= 2; i++) {
            assertFalse(s.decline(lister));
            assertEquals(SessionState.NEGOTIATING, s.getState());
            assertFalse(s.getListerOffer().isLocked() || s.getJoinerOffer().isLocked() || s.isCoinflipDenied());
            assertEquals(i, s.getListerDeclineCount());
            assertTrue(s.lockOffer(lister) && s.lockOffer(joiner));
        }
        // The third decline returns true and ends the session as TERMINATED with DECLINED_MAX.
        assertTrue(s.decline(lister));
        assertEquals(SessionState.TERMINATED, s.getState());
        assertEquals(TradeSession.CloseReason.DECLINED_MAX, s.getCloseReason());
    }

    @Test
    void coinFlipRequestIsApprovedOnlyByTheOtherPlayer() {
        TradeSession s = bothLocked();
        // A stranger cannot request a flip. While the lister's request is pending, the joiner
        // cannot make another, the lister cannot answer their own, and nobody can unlock.
        assertFalse(s.requestCoinflip(stranger));
        assertTrue(s.requestCoinflip(lister));
        assertFalse(s.requestCoinflip(joiner));
        assertFalse(s.acceptCoinflip(lister) || s.declineCoinflip(lister));
        assertFalse(s.unlockOffer(lister) || s.unlockOffer(joiner));
        assertEquals(SessionState.COINFLIP_REQUESTED, s.getState());
        // Only the joiner, as the player asked, can approve. The offers stay locked, the overlay
        // waits in CHOOSING for the joiner, and approval can no longer be declined.
        assertTrue(s.acceptCoinflip(joiner));
        assertFalse(s.unlockOffer(joiner));
        assertEquals(SessionState.COINFLIP_CONFIRMED, s.getState());
        assertTrue(s.getListerOffer().isLocked() && s.getJoinerOffer().isLocked());
        assertEquals(Status.CHOOSING, s.getCoinFlipOverlay().getStatus());
        assertEquals(joiner, s.getCoinFlipOverlay().getRequestedTo());
        assertFalse(s.declineCoinflip(joiner));
    }

    @Test
    void removingTheBuyerReturnsToPreparingWithAFreshStart() {
        TradeSession s = negotiating();
        // Only the lister's side is locked when the buyer is removed.
        s.lockOffer(lister);
        // The session returns to PREPARING and unlocks the lister's offer, which keeps its 4
        // diamonds, while the joiner's offer starts empty.
        assertTrue(s.removeBuyer());
        assertEquals(SessionState.PREPARING, s.getState());
        assertFalse(s.getListerOffer().isLocked() || s.hasBuyer() || s.isParticipant(joiner));
        assertEquals(4, s.getListerOffer().getTotalItemCount());
        assertTrue(s.getJoinerOffer().isEmpty());
        // A second removal with no buyer returns false, and so does any removal after close().
        assertFalse(s.removeBuyer());
        s.close();
        assertFalse(s.removeBuyer());
    }

    @Test
    void removingTheBuyerClearsACoinFlipRequestOrDenialForTheNextBuyer() {
        TradeSession s = bothLocked();
        assertTrue(s.requestCoinflip(lister));
        // Removing the buyer while a flip is pending clears the acceptance flag, the overlay and
        // the requester.
        assertTrue(s.removeBuyer());
        assertFalse(s.getListerOffer().isCoinflipAccepted() || s.getCoinFlipOverlay().isActive());
        assertNull(s.getCoinflipRequesterId());

        // Each new buyer can request a flip even after the previous buyer's request was refused,
        // so a refusal does not carry over.
        for (UUID buyer : List.of(joiner, stranger)) {
            assertTrue(s.joinBuyer(buyer, "Buyer"));
            s.getJoinerOffer().addItem(new ItemStack(Items.EMERALD, 2));
            assertTrue(s.lockOffer(lister) && s.lockOffer(buyer));
            assertTrue(s.requestCoinflip(buyer));
            assertTrue(s.declineCoinflip(lister));
            s.removeBuyer();
        }
    }

    @Test
    void offersMergeLikeStacksAndRefuseChangesWhileLocked() {
        TradeOffer offer = new TradeOffer(lister);
        // Empty stacks are refused.
        assertFalse(offer.addItem(ItemStack.EMPTY));
        ItemStack stack = new ItemStack(Items.DIAMOND, 40);
        // Two stacks of 40 diamonds merge into one 80-diamond entry, beyond a diamond's 64 stack
        // limit, and the caller's stack keeps its count of 40. Adding an emerald makes 2 entries
        // and 81 items.
        assertTrue(offer.addItem(stack) && offer.addItem(new ItemStack(Items.DIAMOND, 40)));
        assertEquals(40, stack.getCount());
        offer.addItem(new ItemStack(Items.EMERALD, 1));
        assertEquals(2, offer.getEntries().size());
        assertEquals(81, offer.getTotalItemCount());
        offer.setLocked(true);
        // While the offer is locked, adding fails and removeItem gives an empty stack.
        assertFalse(offer.addItem(new ItemStack(Items.EMERALD, 1)));
        assertTrue(offer.removeItem(0).isEmpty());
        offer.setLocked(false);
        // An index past the entries gives an empty stack. Removing entry 0 returns all 80 diamonds
        // as one stack, and collectAllItems then yields the single emerald.
        assertTrue(offer.removeItem(2).isEmpty());
        ItemStack out = offer.removeItem(0);
        assertTrue(out.is(Items.DIAMOND));
        assertEquals(80, out.getCount());
        assertEquals(List.of(1), offer.collectAllItems().stream().map(ItemStack::getCount).toList());
    }

    @Test
    void overlayWinnerIsTheChooserOnAMatchAndTheRequesterOtherwise() {
        CoinFlipOverlayState o = new CoinFlipOverlayState();
        // A request to oneself or to null is refused, and a second request fails while one is
        // pending.
        assertFalse(o.request(lister, lister) || o.request(lister, null));
        assertTrue(o.request(lister, joiner));
        assertFalse(o.request(joiner, lister));
        // The requester cannot answer their own request, and sides cannot be chosen before
        // approval. The target's decline leaves the overlay inactive.
        assertFalse(o.approve(lister) || o.decline(lister));
        assertFalse(o.chooseSide(joiner, CoinSide.HEADS, CoinSide.HEADS, lister, null));
        assertTrue(o.decline(joiner));
        assertFalse(o.isActive());

        o.request(lister, joiner);
        assertTrue(o.approve(joiner));
        // After approval the request can no longer be declined, and the result cannot be shown
        // before a side is chosen.
        assertFalse(o.decline(joiner) || o.transitionToResult());
        // Only the player asked (the joiner) may choose. With the two sides given here differing,
        // the requester (the lister) wins.
        assertFalse(o.chooseSide(lister, CoinSide.HEADS, CoinSide.HEADS, lister, null));
        assertTrue(o.chooseSide(joiner, CoinSide.HEADS, CoinSide.TAILS, lister, null));
        assertEquals(lister, o.getResultWinner());
        // Moving to the result works once; a second call returns false.
        assertTrue(o.transitionToResult());
        assertFalse(o.transitionToResult());

        CoinFlipOverlayState match = new CoinFlipOverlayState();
        match.request(lister, joiner);
        match.approve(joiner);
        // With both sides TAILS the sides match, so the chooser (the joiner) wins.
        match.chooseSide(joiner, CoinSide.TAILS, CoinSide.TAILS, lister, null);
        assertEquals(joiner, match.getResultWinner());
        // Save and load are compared through toString. A status name that is not a Status value
        // loads as NONE.
        CompoundTag tag = match.save();
        CoinFlipOverlayState loaded = CoinFlipOverlayState.load(tag);
        assertEquals(match.toString(), loaded.toString());
        tag.putString("status", "SPINNING");
        assertEquals(Status.NONE, CoinFlipOverlayState.load(tag).getStatus());
    }

    @Test
    void gatesLetLegalStepsThroughAndStopTheOthers() {
        TradeSession prep = new TradeSession(UUID.randomUUID(), lister, "Alice");
        assertTrue(TradeInvariantChecker.canDeposit(prep, lister));
        assertFalse(TradeInvariantChecker.canDeposit(null, lister));
        assertFalse(TradeInvariantChecker.canWithdraw(prep, joiner));

        TradeSession s = negotiating();
        assertTrue(TradeInvariantChecker.canDeposit(s, joiner) && TradeInvariantChecker.canWithdraw(s, lister));
        assertFalse(TradeInvariantChecker.canDeposit(s, stranger));
        assertFalse(TradeInvariantChecker.canDecline(s, lister) || TradeInvariantChecker.canRequestCoinflip(s, lister));
        s.lockOffer(lister);
        assertFalse(TradeInvariantChecker.canDeposit(s, lister) || TradeInvariantChecker.canWithdraw(s, lister));
        assertTrue(TradeInvariantChecker.canDeposit(s, joiner));
        s.lockOffer(joiner);
        assertFalse(TradeInvariantChecker.canDeposit(s, joiner));
        assertTrue(TradeInvariantChecker.canDecline(s, lister) && TradeInvariantChecker.canRequestCoinflip(s, joiner));
        assertFalse(TradeInvariantChecker.canDecline(s, joiner) || TradeInvariantChecker.canRequestCoinflip(s, stranger));
        s.requestCoinflip(joiner);
        assertFalse(TradeInvariantChecker.canRequestCoinflip(s, lister) || TradeInvariantChecker.canDecline(s, lister));
        s.declineCoinflip(lister);
        assertFalse(TradeInvariantChecker.canRequestCoinflip(s, joiner));

        UUID id = UUID.randomUUID();
        assertTrue(TradeInvariantChecker.markClosing(id));
        assertFalse(TradeInvariantChecker.markClosing(id));
    }

    @Test
    void aSavedSessionLoadsWithItsOffersStateAndChat() {
        // A server is started only for its registry access, which save and load take as an
        // argument.
        try (TestServer test = TestServer.start()) {
            var registries = test.server.registryAccess();
            TradeSession s = negotiating();
            // Adding 96 more diamonds brings the lister's offer to 100.
            s.getListerOffer().addItem(new ItemStack(Items.DIAMOND, 96));
            s.lockOffer(lister);
            s.lockOffer(joiner);
            s.addChatMessage(joiner, "Bob", "deal?");
            // The joiner's request is stored on their own offer as an accepted flip and on the
            // overlay as requestedBy. No result exists yet.
            s.requestCoinflip(joiner);
            TradeSession loaded = TradeSession.load(s.save(registries), registries);
            assertEquals(List.of(s.getSessionId(), joiner, SessionState.COINFLIP_REQUESTED),
                    List.of(loaded.getSessionId(), loaded.getJoinerId(), loaded.getState()));
            assertEquals(100, loaded.getListerOffer().getTotalItemCount());
            assertTrue(loaded.getJoinerOffer().isLocked() && loaded.getJoinerOffer().isCoinflipAccepted());
            assertEquals(joiner, loaded.getCoinFlipOverlay().getRequestedBy());
            assertNull(loaded.getCoinflipResult());
            assertEquals("deal?", loaded.getChatLog().get(0).getMessage());

            // A session saved before anyone joined loads in PREPARING, with no joiner id and the
            // placeholder joiner name.
            TradeSession prep = TradeSession.load(new TradeSession(UUID.randomUUID(), lister, "Alice").save(registries), registries);
            assertEquals(List.of(SessionState.PREPARING, "Waiting for buyer..."), List.of(prep.getState(), prep.getJoinerName()));
            assertNull(prep.getJoinerId());
        }
    }
}

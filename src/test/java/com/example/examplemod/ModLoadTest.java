/*
 * Starts a server and checks that loading the mod registered its menu type, the market attachment,
 * its network payloads and the credits, market and marketdebug commands, and that a player who
 * joins is sent a SyncCreditsS2C with 0 credits.
 */
package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.network.BuyOrderC2S;
import com.example.examplemod.network.SyncCreditsS2C;
import com.example.examplemod.trade.network.SyncTradeSessionS2C;

import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class ModLoadTest {

    @Test
    void modLoadsWithItsRegistrationsPayloadsAndCommands() {
        try (TestServer test = TestServer.start()) {
            assertNotNull(ExampleMod.MARKET_MENU.get());
            assertNotNull(MarketInventoryAttachment.MARKET_INVENTORY.get());
            assertNotNull(NetworkRegistry.get(BuyOrderC2S.TYPE.id()));
            assertNotNull(NetworkRegistry.get(SyncTradeSessionS2C.TYPE.id()));
            // At least 40 payload types are expected in the registry.
            assertTrue(NetworkRegistry.entries().size() >= 40);
            for (String command : new String[] {"credits", "market", "marketdebug"}) {
                assertNotNull(test.server.getCommands().getDispatcher().getRoot().getChild(command), command);
            }

            TestServer.TestPlayer alice = test.join("Alice");
            // Joining pushes the balance at once, and a new player starts at 0.
            assertEquals(0L, alice.last(SyncCreditsS2C.class).credits());
        }
    }
}

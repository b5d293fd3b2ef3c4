/*
 * Runs the mod's client side against a TestServer over a real loopback socket. connect logs a
 * LocalPlayer in through a fresh ServerConnectionListener, and pump drives server ticks, the
 * listener and the client's queued tasks until a condition holds. The single test walks through
 * the credits sync, the inventory-icon deposit and the open-market packet. It then disconnects,
 * restarts the server on the same world and checks that the credits and market items come back.
 * Minecraft.getInstance is a shared singleton, so the finally block clears its screen, player and
 * level and the registry's toServer hook.
 */
package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.client.MarketIconButton;
import com.example.examplemod.marketplace.gui.CustomMarketScreen;
import com.example.examplemod.marketplace.network.OpenMarketScreenPacket;
import com.example.examplemod.network.SyncCreditsS2C;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** The client side of the mod, loaded by the same loader, playing over the programs' loopback connection. */
class HostProgramsTest {
    private TestServer test;
    /**
     * Replaced by every connect, so the listener from before the restart is closed before the next
     * one opens.
     */
    private ServerConnectionListener listener;
    private final Minecraft mc = Minecraft.getInstance();

    @Test
    void clientPlaysOverTheConnectionAndItsDataSurvivesARestart() throws Exception {
        test = TestServer.start();
        ModLoader.load(Dist.CLIENT);
        assertNotNull(MenuScreens.getConstructor(ExampleMod.MARKET_MENU.get()), "ClientSetup bound the market screen");
        try {
            ClientPacketListener client = connect("Alice");
            // These commands act on the server; the client sees their results only after pump has
            // run ticks and the connection.
            test.console("give Alice diamond 5");
            test.console("credits add Alice 7");
            pump(() -> mc.player.getInventory().getItem(0).is(Items.DIAMOND)); // inventory sync
            pump(() -> SyncCreditsS2C.ClientCreditsCache.getCredits() == 7); // S2C payload through its codec

            // The inventory screen with the market icon; the diamonds picked up and dropped on the icon.
            mc.keyPress(Minecraft.KEY_INVENTORY);
            InventoryScreen screen = (InventoryScreen) mc.screen;
            MarketIconButton icon = (MarketIconButton) screen.children().stream()
                .filter(MarketIconButton.class::isInstance).findFirst().orElseThrow();
            Slot slot = screen.getMenu().slots.stream().filter(s -> s.getItem().is(Items.DIAMOND)).findFirst().orElseThrow();
            // Clicks the middle of the diamond slot, measured from the screen's top-left corner;
            // the client picks up all 5 at once, and the server's copy follows after pump.
            mc.mouseClick(screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8, 0);
            assertEquals(5, mc.player.containerMenu.getCarried().getCount());
            pump(() -> alice().containerMenu.getCarried().getCount() == 5); // slot click reached the server
            mc.mouseClick(icon.getX() + 8, icon.getY() + 8, 0); // DepositCarriedToMarketC2S
            pump(() -> marketDiamonds() == 5);
            pump(() -> mc.player.containerMenu.getCarried().isEmpty());

            // The server's open-market packet shows the market screen.
            PacketDistributor.sendToPlayer(alice(), new OpenMarketScreenPacket());
            pump(() -> mc.screen instanceof CustomMarketScreen);

            // Waiting for the player list to empty makes sure the server has removed Alice before
            // the restart stops and saves it.
            client.disconnect();
            pump(() -> test.server.getPlayerList().getPlayerCount() == 0);
            listener.close();
            // Zeroing the client cache makes the later wait for 7 prove that the value was sent
            // again after the restart.
            SyncCreditsS2C.ClientCreditsCache.setCredits(0);

            // The server is stopped and booted again on the same world, so the credits and market
            // items must come back from saved data.
            test.restart();
            connect("Alice");
            pump(() -> SyncCreditsS2C.ClientCreditsCache.getCredits() == 7);
            assertEquals(5, marketDiamonds());
        } finally {
            // Cleanup runs even when an assertion fails; the listener is still null if connect
            // never ran.
            if (listener != null) listener.close();
            mc.setScreen(null);
            mc.player = null;
            mc.level = null;
            NetworkRegistry.toServer = null;
            test.close();
        }
    }

    /**
     * Each call opens a listener on port 0, meaning any free port, plus a new client level and
     * player; the server-side player appears only once pump has processed the login.
     */
    private ClientPacketListener connect(String name) throws Exception {
        listener = new ServerConnectionListener(test.server, 0);
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(mc.level, com.mojang.authlib.GameProfile.offline(name).getId(), name);
        ClientPacketListener client = new ClientPacketListener(mc,
            new Connection(new Socket(InetAddress.getLoopbackAddress(), listener.getPort())));
        client.login(name);
        pump(() -> alice() != null);
        return client;
    }

    /**
     * Null until the login reaches the server's player list.
     */
    private ServerPlayer alice() {
        return test.server.getPlayerList().getPlayerByName("Alice");
    }

    /**
     * Sums the diamond counts over all non-empty market stacks.
     */
    private int marketDiamonds() {
        return Arrays.stream(MarketInventoryAttachment.getMarketInventory(alice()).getNonEmptyStacks())
            .filter(s -> s.is(Items.DIAMOND)).mapToInt(ItemStack::getCount).sum();
    }

    /** Runs server ticks (with the listener's inventory sync) and the client's queued work until the condition holds. */
    private void pump(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with a 5 ms sleep each, so a condition that never holds fails after
        // about 2.5 seconds plus the work done; the final assert reports that failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            test.tick(1);
            listener.tick();
            mc.runAllTasks();
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }
}

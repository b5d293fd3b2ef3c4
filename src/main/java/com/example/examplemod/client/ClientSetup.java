/*
 * Runs only on the client and registers the screen factory for the market menu type, so that when
 * the server opens that menu the client builds a MarketScreen from the menu, player inventory and
 * title.
 */
package com.example.examplemod.client;

import com.example.examplemod.ExampleMod;
import com.example.examplemod.marketplace.gui.MarketScreen;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "swells_marketplace", value = Dist.CLIENT)
public class ClientSetup {

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // Binds the market menu type to its screen on the client side only.
        event.register(ExampleMod.MARKET_MENU.get(), (menu, inv, title) ->
                new MarketScreen(menu, inv, title));
    }
}

/*
 * Adds a market icon button to the player inventory screen each time that screen finishes
 * initialising on the client. The button goes just right of the first matching recipe-book-like
 * button, or else at a fixed offset from the screen's top-left corner.
 */
package com.example.examplemod.client;

import java.util.Optional;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "swells_marketplace", value = Dist.CLIENT)
public final class InventoryButtonHandler {

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Other screens are ignored, including other container screens.
        if (!(event.getScreen() instanceof InventoryScreen screen)) return;

        // Position next to recipe book button if possible, otherwise at a fixed offset
        int x = screen.getGuiLeft() + 104, y = screen.getGuiTop() + 4;

        // Matching is by simple class name only, and findFirst takes the first match in the
        // screen's child order.
        Optional<? extends GuiEventListener> rb = screen.children().stream()
                .filter(w -> w.getClass().getSimpleName().contains("RecipeBook") ||
                        w.getClass().getSimpleName().contains("ImageButton")).findFirst();
        // A match that is not a Button also falls back. Example: a button at x=100 with width 20
        // puts the icon at x=122, level with its top.
        if (rb.isPresent() && rb.get() instanceof Button b) {
            x = b.getX() + b.getWidth() + 2;
            y = b.getY();
        } else {
            x += 22; // fallback offset if no recipe button
        }

        event.addListener(new MarketIconButton(x, y));
    }
}

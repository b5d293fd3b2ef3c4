/*
 * A 16x16 icon button with two roles. A left click with an empty cursor opens the custom market
 * screen. Releasing a left click over it while a stack is held on the cursor sends a deposit
 * request to the server instead. Each frame, rendering reads the same carried-stack state to pick
 * a gold or white hover fill and to decide on the deposit tooltip. The tooltip is hidden briefly
 * after a deposit, using the timestamp stored on release.
 */
package com.example.examplemod.client;

import com.example.examplemod.marketplace.gui.CustomMarketScreen;
import com.example.examplemod.network.DepositCarriedToMarketC2S;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

public class MarketIconButton extends Button {
    public static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("swells_marketplace", "textures/gui/market_icon.png");

    /**
     * Starts at 0, so the suppression window has long passed when the button is created.
     */
    private long lastDepositTime = 0;
    private static final long TOOLTIP_SUPPRESS_MS = 500; // Don't show tooltip for 500ms after deposit

    public MarketIconButton(int x, int y) {
        super(x, y, 16, 16, Component.empty(), btn -> {
            var p = Minecraft.getInstance().player;
            // The press action does nothing while an item is carried; that case is handled in
            // mouseReleased.
            if (p != null && p.containerMenu.getCarried().isEmpty()) {
                Minecraft.getInstance().setScreen(new CustomMarketScreen(p));
            }
        }, DEFAULT_NARRATION);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Button 0 is the left mouse button.
        if (button == 0 && isValidClickButton(button)) {
            var p = Minecraft.getInstance().player;
            if (p != null && !p.containerMenu.getCarried().isEmpty()) {
                // Check if mouse is over this button
                if (this.clicked(mx, my)) {
                    depositCarriedItem();
                    lastDepositTime = System.currentTimeMillis();
                    return true; // Consume the event
                }
            }
        }
        // With an empty cursor, a different button, or the pointer outside the icon, the default
        // release handling runs.
        return super.mouseReleased(mx, my, button);
    }

    private void depositCarriedItem() {
        // The packet carries no fields, so the server side must work out which carried stack to
        // deposit.
        PacketDistributor.sendToServer(new DepositCarriedToMarketC2S());
    }

    private boolean isCarryingItem() {
        var p = Minecraft.getInstance().player;
        return p != null && !p.containerMenu.getCarried().isEmpty();
    }

    @Override protected void renderWidget(GuiGraphics gfx, int mouseX, int mouseY, float pt) {
        boolean isCarrying = isCarryingItem();
        boolean isHovered = isHoveredOrFocused();

        // Only show sell indicator (gold) when actually carrying an item
        if (isHovered && isCarrying) {
            // Semi-transparent gold fill
            gfx.fill(getX() - 2, getY() - 2, getX() + 18, getY() + 18, 0x80FFD700);
        } else if (isHovered && !isCarrying) {
            // Subtle highlight when hovering but not carrying
            gfx.fill(getX() - 1, getY() - 1, getX() + 17, getY() + 17, 0x40FFFFFF);
        }

        // Draws the whole 16x16 texture unscaled, on top of any hover fill drawn above.
        gfx.blit(ICON, getX(), getY(), 0, 0, 16, 16, 16, 16);

        // Only show tooltip if we haven't just deposited an item
        boolean recentlyDeposited = (System.currentTimeMillis() - lastDepositTime) < TOOLTIP_SUPPRESS_MS;
        // Example: a deposit at time t and a frame at t+300 gives 300 < 500, so no tooltip; at
        // t+600 it shows again.
        if (isHovered && !recentlyDeposited && isCarrying) {
            gfx.renderTooltip(
                    Minecraft.getInstance().font,
                    Component.literal("Deposit to Market"),
                    mouseX, mouseY
            );
        }
    }
}

// Stand-in for Button (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A clickable button: a left click (or Enter/Space while focused) runs its OnPress. */
public class Button extends AbstractWidget {
    public interface OnPress {
        void onPress(Button button);
    }

    public interface CreateNarration {
        Component createNarrationMessage(Supplier<Component> defaultMessage);
    }

    public static final CreateNarration DEFAULT_NARRATION = Supplier::get;

    protected final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration createNarration) {
        super(x, y, width, height, message);
        // createNarration is ignored here, while Minecraft keeps it for narration.
        this.onPress = onPress;
    }

    public void onPress() {
        onPress.onPress(this);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter, Space and keypad Enter press a focused button.
        if (active && visible && isFocused() && (keyCode == 257 || keyCode == 32 || keyCode == 335)) {
            onPress();
            return true;
        }
        return false;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Flat fills stand in for Minecraft's button sprite.
        int x0 = getX(), y0 = getY(), x1 = x0 + width, y1 = y0 + height;
        int border = isHoveredOrFocused() && active ? 0xFFFFFFFF : 0xFF000000;
        int face = !active ? 0xFF404040 : isHoveredOrFocused() ? 0xFF8080A0 : 0xFF6F6F6F;
        g.fill(x0, y0, x1, y1, border);
        g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, face);
        Font font = Minecraft.getInstance().font;
        int textColor = active ? 0xFFFFFFFF : 0xFFA0A0A0;
        g.drawCenteredString(font, getMessage(), x0 + width / 2, y0 + (height - 8) / 2, textColor);
    }
}

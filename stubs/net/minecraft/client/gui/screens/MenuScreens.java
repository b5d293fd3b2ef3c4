// Stand-in for MenuScreens (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** The client's table of menu type -> screen, filled by RegisterMenuScreensEvent. */
public final class MenuScreens {
    /**
     * Builds the screen of a menu (a MenuAccess screen). U is bounded by Screen alone so that a
     * plain lambda, as mods write it, can be typed.
     */
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);

        @SuppressWarnings("unchecked")
        default void fromPacket(Component title, MenuType<?> type, Minecraft minecraft, int containerId) {
            T menu = (T) type.create(containerId, minecraft.player.getInventory());
            U screen = create(menu, minecraft.player.getInventory(), title);
            minecraft.player.containerMenu = menu;
            minecraft.setScreen(screen);
            // The screen replaced here may have closed its own container on the way out.
            minecraft.player.containerMenu = menu;
        }
    }

    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {}

    public static synchronized void register(MenuType<?> type, ScreenConstructor<?, ?> constructor) {
        if (SCREENS.put(type, constructor) != null) {
            throw new IllegalStateException("Duplicate screen registration for " + type);
        }
    }

    public static synchronized ScreenConstructor<?, ?> getConstructor(MenuType<?> type) {
        return SCREENS.get(type);
    }

    /**
     * Opens the menu the server opened: builds the same menu through its type, makes it the
     * player's containerMenu and shows the screen registered for it. False if none is registered.
     */
    public static boolean create(MenuType<?> type, Minecraft minecraft, int containerId, Component title) {
        ScreenConstructor<?, ?> constructor = getConstructor(type);
        if (constructor == null) {
            org.slf4j.LoggerFactory.getLogger(MenuScreens.class).warn("No screen registered for menu type {}", type);
            return false;
        }
        constructor.fromPacket(title, type, minecraft, containerId);
        return true;
    }
}

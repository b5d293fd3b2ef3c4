// Stand-in for Minecraft (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ClickType;

/**
 * The client (one per JVM): the local player and level, the one open screen, the font, the
 * offscreen window, and a task queue that the client program drains on its main thread.
 */
public class Minecraft {
    public static final int GUI_WIDTH = 854;
    public static final int GUI_HEIGHT = 480;
    public static final int KEY_INVENTORY = 69;

    /** What the client sends to the server for the game's own actions (set by the client program). */
    public interface Hooks {
        void closeContainer(int containerId);

        /** A click on menu slot slotId (AbstractContainerMenu.clicked) of the open container. */
        void clickSlot(int containerId, int slotId, int button, ClickType clickType);
    }

    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Font font = new Font();

    private final Window window = new Window(GUI_WIDTH, GUI_HEIGHT, 1);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Hooks hooks = new Hooks() {
        @Override public void closeContainer(int containerId) {}
        @Override public void clickSlot(int containerId, int slotId, int button, ClickType clickType) {}
    };
    private int mouseX;
    private int mouseY;
    private Component lastActionBar;

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public Hooks hooks() {
        return hooks;
    }

    public void setHooks(Hooks hooks) {
        this.hooks = hooks;
    }

    /** Shows a screen (null: none). The old one is told it was removed; the new one is initialised. */
    public void setScreen(Screen newScreen) {
        Screen old = this.screen;
        if (old != null && old != newScreen) old.removed();
        this.screen = newScreen;
        if (newScreen != null) {
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    // ---- the client thread's task queue ----

    /** Queues the task to run on the client thread (at the next drain). */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs every queued task (and those they queue); the client program calls it each frame. */
    public int runAllTasks() {
        int n = 0;
        Runnable r;
        while ((r = tasks.poll()) != null) {
            r.run();
            n++;
        }
        return n;
    }

    // ---- messages ----

    /** A chat or action-bar message for this player: printed as "[chat] text" / "[actionbar] text". */
    public void showMessage(Component message, boolean actionBar) {
        if (actionBar) lastActionBar = message;
        System.out.println((actionBar ? "[actionbar] " : "[chat] ") + message.getString());
        System.out.flush();
    }

    // ---- a frame ----

    /** Renders one frame (the world's backdrop, then the screen) into a new GUI-sized image. */
    public BufferedImage renderFrame(float partialTick) {
        BufferedImage image = new BufferedImage(window.getGuiScaledWidth(), window.getGuiScaledHeight(), BufferedImage.TYPE_INT_ARGB);
        GuiGraphics gfx = new GuiGraphics(image);
        // No world is drawn: a sky colour when in a level, dark otherwise.
        gfx.fill(0, 0, image.getWidth(), image.getHeight(), level != null ? 0xFF7BA4D9 : 0xFF202020);
        if (screen != null) {
            screen.render(gfx, mouseX, mouseY, partialTick);
        } else if (lastActionBar != null) {
            gfx.drawCenteredString(font, lastActionBar, image.getWidth() / 2, image.getHeight() - 68, 0xFFFFFFFF);
        }
        gfx.close();
        return image;
    }

    // ---- input (GLFW key codes, GUI coordinates) ----

    public void mouseMove(double x, double y) {
        mouseX = (int) x;
        mouseY = (int) y;
        if (screen != null) screen.mouseMoved(x, y);
    }

    public void mousePress(double x, double y, int button) {
        mouseMove(x, y);
        if (screen != null) screen.mouseClicked(x, y, button);
    }

    public void mouseRelease(double x, double y, int button) {
        mouseMove(x, y);
        if (screen != null) screen.mouseReleased(x, y, button);
    }

    /** Press, then release at the same point. */
    public void mouseClick(double x, double y, int button) {
        mousePress(x, y, button);
        mouseRelease(x, y, button);
    }

    /** Press at (x1, y1), move in steps of at most 4 px with the button held, release at (x2, y2). */
    public void mouseDrag(double x1, double y1, double x2, double y2, int button) {
        mousePress(x1, y1, button);
        double dist = Math.hypot(x2 - x1, y2 - y1);
        int steps = Math.max(1, (int) Math.ceil(dist / 4));
        double px = x1, py = y1;
        for (int i = 1; i <= steps; i++) {
            double nx = x1 + (x2 - x1) * i / steps, ny = y1 + (y2 - y1) * i / steps;
            mouseMove(nx, ny);
            if (screen != null) screen.mouseDragged(nx, ny, button, nx - px, ny - py);
            px = nx;
            py = ny;
        }
        mouseRelease(x2, y2, button);
    }

    public void mouseScroll(double x, double y, double amount) {
        mouseMove(x, y);
        if (screen != null) screen.mouseScrolled(x, y, 0, amount);
    }

    /** A key press and release. With no screen open, E opens the inventory. */
    public void keyPress(int key) {
        if (screen != null) {
            screen.keyPressed(key, 0, 0);
        } else if (key == KEY_INVENTORY && player != null) {
            setScreen(new InventoryScreen(player));
        }
        if (screen != null) screen.keyReleased(key, 0, 0);
    }

    /** charTyped for each character of the text. */
    public void typeText(String text) {
        for (char c : text.toCharArray()) {
            if (screen != null) screen.charTyped(c, 0);
        }
    }
}

// Stand-in for Minecraft (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.server;

/** Work for MinecraftServer.tell: runs once the server's tick count reaches getTick(). */
public class TickTask implements Runnable {
    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.tick = tick;
        this.runnable = runnable;
    }

    public int getTick() {
        return tick;
    }

    @Override
    public void run() {
        runnable.run();
    }
}

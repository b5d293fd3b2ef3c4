// Stand-in for Minecraft (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;

/**
 * The server: one overworld saved under the world folder, the player list, the commands and the
 * server thread's work queue. The server program drives it: startServer(), then tickServer()
 * 20 times a second on one thread, saveAll() now and then, stopServer() at the end.
 */
public class MinecraftServer implements CommandSource {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Ticks between autosaves (5 minutes). */
    public static final int AUTOSAVE_INTERVAL = 6000;

    private final Path worldDir;
    private final ResourceManager resourceManager;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread serverThread;
    private volatile int tickCount;
    private volatile boolean running;
    private volatile Consumer<Component> consoleOutput = message -> System.out.println(message.getString());

    public MinecraftServer(Path worldDir, ResourceManager resourceManager) {
        this.worldDir = worldDir;
        this.resourceManager = resourceManager;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, worldDir));
        this.playerList = new PlayerList(this, worldDir);
        this.serverThread = Thread.currentThread();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILTIN;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isRunning() {
        return running;
    }

    /** Asks the server program to stop (the stop command): its tick loop ends, then stopServer(). */
    public void halt() {
        running = false;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs the work now when on the server thread, otherwise queues it for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Queues the work; a TickTask waits until the tick count reaches its tick. */
    public void tell(Runnable task) {
        tasks.add(task);
    }

    /** Runs the work on the server thread; the future completes after it ran. */
    public CompletableFuture<Void> submit(Runnable task) {
        if (isSameThread()) {
            try {
                task.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                return CompletableFuture.failedFuture(e);
            }
        }
        CompletableFuture<Void> future = new CompletableFuture<>();
        tasks.add(() -> {
            try {
                task.run();
                future.complete(null);
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
                throw e;
            }
        });
        return future;
    }

    /** Console output (standard output unless the program sets another). */
    public void setConsoleOutput(Consumer<Component> output) {
        this.consoleOutput = output;
    }

    @Override
    public void sendSystemMessage(Component message) {
        consoleOutput.accept(message);
    }

    /** The console as a command source: permission level 4, no entity. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld(), 4, "Server", this, null);
    }

    /** 4 for ops, 0 for everyone else. */
    public int getProfilePermissions(GameProfile profile) {
        return playerList.isOp(profile) ? 4 : 0;
    }

    /**
     * Makes this the current server, posts RegisterCommandsEvent (the mod's and the host's commands
     * go into getCommands()), ServerStartingEvent and ServerStartedEvent.
     */
    public void startServer() {
        serverThread = Thread.currentThread();
        ServerLifecycleHooks.setCurrentServer(this);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        running = true;
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
        LOGGER.info("Server started, world {}", worldDir);
    }

    /**
     * One tick: the count goes up, ServerTickEvent.Pre, the queued work that is due, then
     * ServerTickEvent.Post; every AUTOSAVE_INTERVAL ticks everything is saved.
     */
    public void tickServer() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        runAllTasks();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        if (tickCount % AUTOSAVE_INTERVAL == 0) {
            saveAll();
        }
    }

    /** Runs every queued task that is due (TickTasks whose tick is still ahead stay queued). */
    public void runAllTasks() {
        List<Runnable> notYet = new ArrayList<>();
        Runnable task;
        while ((task = tasks.poll()) != null) {
            if (task instanceof TickTask tickTask && tickTask.getTick() > tickCount) {
                notYet.add(task);
                continue;
            }
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task on server thread", e);
            }
        }
        tasks.addAll(notYet);
    }

    /** Writes every level's dirty SavedData and every online player's data. */
    public void saveAll() {
        for (ServerLevel level : levels.values()) {
            level.save();
        }
        playerList.saveAll();
        LOGGER.info("Saved the game");
    }

    /**
     * ServerStoppingEvent while the players are still online, then the final save, the players
     * removed (logged out), ServerStoppedEvent; the server is no longer current.
     */
    public void stopServer() {
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        runAllTasks();
        saveAll();
        for (var player : new ArrayList<>(playerList.getPlayers())) {
            playerList.remove(player);
        }
        for (ServerLevel level : levels.values()) {
            level.save();
        }
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        if (ServerLifecycleHooks.getCurrentServer() == this) {
            ServerLifecycleHooks.setCurrentServer(null);
        }
        LOGGER.info("Server stopped");
    }
}

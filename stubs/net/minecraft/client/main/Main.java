// Stand-in for the Minecraft client program (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

/**
 * The client: --name NAME --server host:port [--shots DIR]. Loads the mod's client side, logs in,
 * then runs 20 frames a second: the queued work (received frames) runs, one input line from
 * standard input is acted on (a "wait N" pauses input for N frames), the screen ticks and is
 * rendered. End of input does not stop it; "quit" does, or losing the server.
 */
public final class Main {
    private static final long FRAME_NANOS = 50_000_000L;

    private static Path shots = Path.of("run/shots");
    private static ClientPacketListener listener;
    private static int waitFrames;
    private static boolean quit;

    private Main() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        String name = "Player";
        String address = "localhost:25565";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--name" -> name = args[i + 1];
                case "--server" -> address = args[i + 1];
                case "--shots" -> shots = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        ModLoader.load(Dist.CLIENT);
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(mc.level, GameProfile.offline(name).getId(), name);
        int colon = address.lastIndexOf(':');
        Socket socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
        listener = new ClientPacketListener(mc, new Connection(socket));
        listener.login(name);
        System.out.println("[client] " + name + " connected to " + address);

        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread stdin = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) input.add(line);
            } catch (IOException e) {
                // no more input
            }
        }, "Client input");
        stdin.setDaemon(true);
        stdin.start();

        long next = System.nanoTime();
        while (!quit && listener.getDisconnectReason() == null) {
            try {
                frame(mc, input);
            } catch (RuntimeException e) {
                e.printStackTrace(); // a failing handler or screen is reported, the client goes on
            }
            next += FRAME_NANOS;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            else next = System.nanoTime();
        }
        if (!quit) System.out.println("[client] disconnected: " + listener.getDisconnectReason());
        System.exit(0);
    }

    /** One frame: received work, one input line (unless waiting), the screen's tick, rendering. */
    private static void frame(Minecraft mc, BlockingQueue<String> input) {
        mc.runAllTasks();
        if (waitFrames > 0) {
            waitFrames--;
        } else {
            String line = input.poll();
            if (line != null) {
                runLine(mc, line.trim());
                mc.runAllTasks();
            }
        }
        if (mc.screen != null) mc.screen.tick();
        mc.renderFrame(0f);
    }

    /** One input line acting on the current screen. */
    private static void runLine(Minecraft mc, String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.startsWith("/")) {
            listener.sendCommand(line);
            return;
        }
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "key" -> mc.keyPress(Integer.parseInt(w[1]));
            case "type" -> mc.typeText(line.substring(line.indexOf(' ') + 1));
            case "move" -> mc.mouseMove(num(w[1]), num(w[2]));
            case "click" -> mc.mouseClick(num(w[1]), num(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 0);
            case "drag" -> mc.mouseDrag(num(w[1]), num(w[2]), num(w[3]), num(w[4]), 0);
            case "scroll" -> mc.mouseScroll(num(w[1]), num(w[2]), num(w[3]));
            case "wait" -> waitFrames = Integer.parseInt(w[1]);
            case "shot" -> shot(mc, w[1]);
            case "quit" -> {
                listener.disconnect();
                quit = true;
            }
            default -> System.out.println("[input] unknown: " + line);
        }
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    /** Writes the current frame as a PNG (a relative name goes under the shots folder). */
    private static void shot(Minecraft mc, String file) {
        Path path = shots.resolve(file);
        try {
            if (path.getParent() != null) Files.createDirectories(path.getParent());
            ImageIO.write(mc.renderFrame(0f), "png", path.toFile());
            System.out.println("[shot] " + path);
        } catch (IOException e) {
            System.out.println("[shot] failed: " + e);
        }
    }
}

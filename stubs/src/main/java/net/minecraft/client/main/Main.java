// Stand-in for Minecraft's main class: a headless game that loads the mods as Fabric Loader does and plays
// the host's part for them (ticks, frames, chat commands, mouse and keys), driven by lines on standard input.
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.impl.client.rendering.hud.HudElementRegistryImpl;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_1041;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_7157;
import net.minecraft.class_746;

public final class Main {
    public static final int WIDTH = 854;
    public static final int HEIGHT = 480;
    private static final long TICK_MILLIS = 50L;
    private static final int WORLD_COLOR = 0xFF6F8FAF;

    private final class_310 client;
    private final Consumer<String> chat;
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final BufferedImage frame = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
    private double mouseX;
    private double mouseY;

    /// Starts the game in gameDir: loads the mods, then joins a world, which hands the mods the command dispatcher.
    public Main(Path gameDir, Consumer<String> chat) {
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
        this.chat = chat;
        this.client = new class_310(new class_1041(WIDTH, HEIGHT));
        FabricLoader loader = FabricLoader.getInstance();
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        client.field_1724 = new class_746(chat);
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157() {
        });
    }

    public static void main(String[] args) throws InterruptedException {
        Path gameDir = Path.of("");
        // Only --gameDir is read here and any other argument is ignored, while Minecraft's Main
        // parses many options such as the username and window size.
        for (int index = 0; index + 1 < args.length; index++) {
            if (args[index].equals("--gameDir")) {
                gameDir = Path.of(args[index + 1]);
            }
        }
        Main game = new Main(gameDir, System.out::println);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> readLines(lines), "stdin");
        reader.setDaemon(true);
        reader.start();

        long holdUntil = 0L;
        // Unlike the game, which renders frames apart from its 50 ms ticks, this loop draws one
        // frame per tick and takes input only as lines from standard input, where a "wait" line
        // holds back the later lines for the given seconds.
        while (true) {
            long tickStart = System.currentTimeMillis();
            while (tickStart >= holdUntil && !lines.isEmpty()) {
                String line = lines.poll().trim();
                if (line.equals("quit")) {
                    game.quit();
                    return;
                }
                if (line.startsWith("wait ")) {
                    holdUntil = tickStart + Math.round(Double.parseDouble(line.substring(5).trim()) * 1000.0D);
                } else {
                    game.input(line);
                }
            }
            game.tick();
            Thread.sleep(Math.max(1L, TICK_MILLIS - (System.currentTimeMillis() - tickStart)));
        }
    }

    private static void readLines(BlockingQueue<String> lines) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException exception) {
            System.err.println("Input closed: " + exception.getMessage());
        }
        lines.add("quit");
    }

    /// Handles one input line: a chat command, mouse or key input for the open screen, screenshot or disconnect.
    public void input(String line) {
        String[] words = line.trim().split("\\s+");
        class_437 screen = client.field_1755;
        try {
            if (line.startsWith("/")) {
                dispatcher.execute(line.substring(1), () -> client);
            } else if (words[0].equals("screenshot")) {
                Path file = Path.of(words[1]).toAbsolutePath();
                Files.createDirectories(file.getParent());
                ImageIO.write(frame, "png", file.toFile());
            } else if (words[0].equals("disconnect")) {
                ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_634(), client);
            } else if (words[0].equals("esc")) {
                if (screen != null) {
                    screen.method_25404(new class_11908(256, 1, 0));
                }
            } else if (words.length >= 3 && words[0].matches("click|drag|release|scroll")) {
                double x = Double.parseDouble(words[1]);
                double y = Double.parseDouble(words[2]);
                double offsetX = x - mouseX;
                double offsetY = y - mouseY;
                mouseX = x;
                mouseY = y;
                int button = words[0].equals("click") && words.length > 3 ? Integer.parseInt(words[3]) : 0;
                class_11909 click = new class_11909(x, y, new class_11910(button, 0));
                if (screen == null) {
                    return;
                }
                switch (words[0]) {
                    case "click" -> screen.method_25402(click, false);
                    case "drag" -> screen.method_25403(click, offsetX, offsetY);
                    case "release" -> screen.method_25406(click);
                    default -> screen.method_25401(x, y, 0.0D, Double.parseDouble(words[3]));
                }
            } else if (!line.isBlank()) {
                System.err.println("Unknown input: " + line);
            }
        } catch (CommandSyntaxException exception) {
            chat.accept(exception.getMessage());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /// One client tick: the end-of-tick event, then a frame.
    public void tick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        render();
    }

    /// The HUD elements, then the open screen: its background, then the screen itself.
    private void render() {
        Graphics2D world = frame.createGraphics();
        world.setColor(new java.awt.Color(WORLD_COLOR, true));
        world.fillRect(0, 0, WIDTH, HEIGHT);
        world.dispose();
        class_332 context = new class_332(client, frame);
        // The tick counter here always reports 1.0, where the game passes the partial tick of the
        // current frame.
        HudElementRegistryImpl.render(context, ignoreFreeze -> 1.0F);
        class_437 screen = client.field_1755;
        if (screen != null) {
            screen.method_25420(context, (int) mouseX, (int) mouseY, 1.0F);
            screen.method_25394(context, (int) mouseX, (int) mouseY, 1.0F);
        }
    }

    /// The last frame drawn.
    public BufferedImage frame() {
        return frame;
    }

    public void quit() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
    }
}

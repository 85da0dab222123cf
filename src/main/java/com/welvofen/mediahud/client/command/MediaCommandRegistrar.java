/*
 * Registers the client chat command tree under two roots, "media" and "m", built by the same
 * builder so both accept identical subcommands. Almost every leaf calls one MediaController method
 * that returns a message. feedback sends that text to the local player and returns 1 as the
 * command result. Theme colour commands parse a #RRGGBB argument here first and turn parse errors
 * into feedback. Rather than opening its screen inside the command, "ui" sets a tick countdown; an
 * end-of-tick listener decrements it and opens the MediaHudScreen when it reaches zero.
 */
package com.welvofen.mediahud.client.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.welvofen.mediahud.MediaHudMod;
import com.welvofen.mediahud.client.controller.MediaController;
import com.welvofen.mediahud.client.hud.HudInteractionController;
import com.welvofen.mediahud.client.hud.HudRenderer;
import com.welvofen.mediahud.client.hud.MediaHudScreen;
import com.welvofen.mediahud.state.FilterMode;
import com.welvofen.mediahud.state.HudTheme;
import com.welvofen.mediahud.state.HudThemeColorSlot;
import com.welvofen.mediahud.state.HudViewMode;
import com.welvofen.mediahud.state.PlaybackOrder;
import com.welvofen.mediahud.state.RenderMode;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class MediaCommandRegistrar {
    /**
     * Ticks left before the interaction overlay opens. It is written by the ui command and read by
     * the end-of-tick listener; 0 or less means nothing is pending.
     */
    private static volatile int interactionOverlayDelayTicks;

    /**
     * Static-only holder, never instantiated.
     */
    private MediaCommandRegistrar() {
    }

    /**
     * Each call adds another tick listener on the same static counter, so calling this a second
     * time would make the countdown drop twice per tick.
     */
    public static void register(
        MediaController controller,
        HudRenderer hudRenderer,
        HudInteractionController interactionController
    ) {
        // Both roots are built separately by the same builder, so /m is a full copy of /media
        // rather than a redirect, and any subcommand added in buildRoot appears under both.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(buildRoot("media", controller, hudRenderer, interactionController));
            dispatcher.register(buildRoot("m", controller, hudRenderer, interactionController));
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // This is the path on almost every tick; only a pending countdown gets past here.
            if (interactionOverlayDelayTicks <= 0) {
                return;
            }

            // The counter is decremented before the zero check, so with ui setting 2 the screen
            // opens at the end of the second tick after the command. If field_1755 already holds a
            // MediaHudScreen at that moment, no second screen is opened.
            interactionOverlayDelayTicks--;
            if (interactionOverlayDelayTicks == 0 && !(client.field_1755 instanceof MediaHudScreen)) {
                client.method_1507(new MediaHudScreen(hudRenderer, interactionController));
            }
        });
        MediaHudMod.LOGGER.info("Registered Media HUD client commands");
    }

    /**
     * rootName is used only as the literal itself and in the bare-root hint, so /media and /m each
     * print their own name.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildRoot(
        String rootName,
        MediaController controller,
        HudRenderer hudRenderer,
        HudInteractionController interactionController
    ) {
        // Brigadier enforces each integer range before any controller call, so /m volume 250 or /m
        // hud scale 40 is rejected by the parser; seek has only a lower bound of 0. Greedy string
        // arguments take the rest of the line, so load, probe and folder paths may contain spaces.
        // The root-level mode sets a RenderMode, while hud mode sets a HudViewMode. The theme
        // subtree is attached both here and under hud.
        return ClientCommandManager.literal(rootName)
            .then(ClientCommandManager.literal("show").executes(context -> feedback(controller.showHud())))
            .then(ClientCommandManager.literal("hide").executes(context -> feedback(controller.hideHud())))
            .then(ClientCommandManager.literal("toggle").executes(context -> feedback(controller.toggleHud())))
            .then(ClientCommandManager.literal("ui").executes(context -> {
                // The message returned by showHud is discarded; only the fixed line below is sent.
                controller.showHud();
                // Two ticks of delay, counted down by the tick listener. Repeating ui inside that
                // window just restarts the count at 2.
                interactionOverlayDelayTicks = 2;
                return feedback("Opened Media HUD interaction overlay");
            }))
            .then(ClientCommandManager.literal("hud")
                .then(ClientCommandManager.literal("scale")
                    .then(ClientCommandManager.argument("percent", IntegerArgumentType.integer(50, 200))
                        .executes(context -> feedback(controller.setHudScalePercent(
                            IntegerArgumentType.getInteger(context, "percent")
                        )))))
                .then(ClientCommandManager.literal("transparency")
                    .then(ClientCommandManager.argument("percent", IntegerArgumentType.integer(0, 80))
                        .executes(context -> feedback(controller.setHudTransparencyPercent(
                            IntegerArgumentType.getInteger(context, "percent")
                        )))))
                .then(buildThemeLiteral(controller))
                .then(ClientCommandManager.literal("mode")
                    .then(ClientCommandManager.literal("full")
                        .executes(context -> feedback(controller.setHudViewMode(HudViewMode.FULL))))
                    .then(ClientCommandManager.literal("compact")
                        .executes(context -> feedback(controller.setHudViewMode(HudViewMode.COMPACT))))))
            .then(buildThemeLiteral(controller))
            .then(ClientCommandManager.literal("play").executes(context -> feedback(controller.play())))
            .then(ClientCommandManager.literal("pause").executes(context -> feedback(controller.pause())))
            .then(ClientCommandManager.literal("stop").executes(context -> feedback(controller.stop())))
            .then(ClientCommandManager.literal("volume")
                .then(ClientCommandManager.argument("percent", IntegerArgumentType.integer(0, 200))
                    .executes(context -> feedback(controller.setVolumePercent(
                        IntegerArgumentType.getInteger(context, "percent")
                    )))))
            .then(ClientCommandManager.literal("next").executes(context -> feedback(controller.next())))
            .then(ClientCommandManager.literal("prev").executes(context -> feedback(controller.previous())))
            .then(ClientCommandManager.literal("refresh").executes(context -> feedback(controller.refreshLibrary())))
            .then(ClientCommandManager.literal("seek")
                .then(ClientCommandManager.argument("seconds", IntegerArgumentType.integer(0))
                    .executes(context -> feedback(controller.seekSeconds(
                        IntegerArgumentType.getInteger(context, "seconds")
                    )))))
            .then(ClientCommandManager.literal("loop")
                .executes(context -> feedback(controller.setLoopEnabled(!controller.store().snapshot().loopEnabled())))
                .then(ClientCommandManager.literal("on").executes(context -> feedback(controller.setLoopEnabled(true))))
                .then(ClientCommandManager.literal("off").executes(context -> feedback(controller.setLoopEnabled(false)))))
            .then(ClientCommandManager.literal("shuffle")
                .executes(context -> {
                    // SHUFFLE flips to SEQUENTIAL and any other order flips to SHUFFLE. The
                    // current value is read from the snapshot when the command runs, the same way
                    // bare loop flips loopEnabled.
                    PlaybackOrder nextOrder = controller.store().snapshot().playbackOrder() == PlaybackOrder.SHUFFLE
                        ? PlaybackOrder.SEQUENTIAL
                        : PlaybackOrder.SHUFFLE;
                    // The message returned by the controller becomes the chat feedback.
                    return feedback(controller.setPlaybackOrder(nextOrder));
                })
                .then(ClientCommandManager.literal("on").executes(context -> feedback(controller.setPlaybackOrder(PlaybackOrder.SHUFFLE))))
                .then(ClientCommandManager.literal("off").executes(context -> feedback(controller.setPlaybackOrder(PlaybackOrder.SEQUENTIAL))))
                .then(ClientCommandManager.literal("toggle").executes(context -> {
                    // Same flip as bare shuffle, offered as an explicit toggle subcommand.
                    PlaybackOrder nextOrder = controller.store().snapshot().playbackOrder() == PlaybackOrder.SHUFFLE
                        ? PlaybackOrder.SEQUENTIAL
                        : PlaybackOrder.SHUFFLE;
                    return feedback(controller.setPlaybackOrder(nextOrder));
                })))
            .then(ClientCommandManager.literal("load")
                .then(ClientCommandManager.argument("path", StringArgumentType.greedyString())
                    .executes(context -> feedback(controller.loadPath(
                        StringArgumentType.getString(context, "path")
                    )))))
            .then(ClientCommandManager.literal("probe")
                .then(ClientCommandManager.argument("path", StringArgumentType.greedyString())
                    .executes(context -> feedback(controller.probePath(
                        StringArgumentType.getString(context, "path")
                    )))))
            .then(ClientCommandManager.literal("folder")
                .then(ClientCommandManager.argument("path", StringArgumentType.greedyString())
                    .executes(context -> feedback(controller.setRootFolder(
                        StringArgumentType.getString(context, "path")
                    )))))
            .then(ClientCommandManager.literal("filter")
                .then(ClientCommandManager.literal("audio")
                    .executes(context -> feedback(controller.setFilterMode(FilterMode.AUDIO))))
                .then(ClientCommandManager.literal("video")
                    .executes(context -> feedback(controller.setFilterMode(FilterMode.VIDEO))))
                .then(ClientCommandManager.literal("both")
                    .executes(context -> feedback(controller.setFilterMode(FilterMode.BOTH)))))
            .then(ClientCommandManager.literal("wave")
                .then(ClientCommandManager.literal("resolution")
                    .then(ClientCommandManager.argument("grid", IntegerArgumentType.integer(3, 8))
                        .executes(context -> feedback(controller.setWaveformResolution(
                            IntegerArgumentType.getInteger(context, "grid")
                        ))))))
            .then(ClientCommandManager.literal("video")
                .then(ClientCommandManager.literal("resolution")
                    .then(ClientCommandManager.argument("pixels", IntegerArgumentType.integer(64, 2048))
                        .executes(context -> feedback(controller.setVideoResolution(
                            IntegerArgumentType.getInteger(context, "pixels")
                        ))))))
            .then(ClientCommandManager.literal("mosaic")
                .then(ClientCommandManager.literal("resolution")
                    .then(ClientCommandManager.argument("rows", IntegerArgumentType.integer(4, 160))
                        .executes(context -> feedback(controller.setMosaicResolution(
                            IntegerArgumentType.getInteger(context, "rows")
                        ))))))
            .then(ClientCommandManager.literal("itemmosaic")
                .then(ClientCommandManager.literal("resolution")
                    .then(ClientCommandManager.argument("rows", IntegerArgumentType.integer(4, 160))
                        .executes(context -> feedback(controller.setItemMosaicResolution(
                            IntegerArgumentType.getInteger(context, "rows")
                        ))))))
            .then(ClientCommandManager.literal("mode")
                .then(ClientCommandManager.literal("normal")
                    .executes(context -> feedback(controller.setRenderMode(RenderMode.NORMAL))))
                .then(ClientCommandManager.literal("waveform")
                    .executes(context -> feedback(controller.setRenderMode(RenderMode.WAVEFORM))))
                .then(ClientCommandManager.literal("dance")
                    .executes(context -> feedback(controller.setRenderMode(RenderMode.DANCE))))
                .then(ClientCommandManager.literal("mosaic")
                    .executes(context -> feedback(controller.setRenderMode(RenderMode.MOSAIC))))
                .then(ClientCommandManager.literal("itemmosaic")
                    .executes(context -> feedback(controller.setRenderMode(RenderMode.ITEM_MOSAIC)))))
            .then(ClientCommandManager.literal("pos")
                .then(ClientCommandManager.literal("reset")
                    .executes(context -> feedback(controller.resetHudPosition()))))
            .executes(context -> feedback("Media HUD ready. Use /" + rootName + " ui for drag mode."));
    }

    /**
     * Returns a new builder on each call. It is attached at the root and under hud, so /m theme
     * ... and /m hud theme ... share this subtree. Bare theme only describes the current theme
     * without changing it. Each literal is a lowercase run-together form of its HudTheme constant.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildThemeLiteral(MediaController controller) {
        return ClientCommandManager.literal("theme")
            .executes(context -> feedback(describeTheme(controller)))
            .then(ClientCommandManager.literal("classic")
                .executes(context -> feedback(controller.setHudTheme(HudTheme.CLASSIC))))
            .then(ClientCommandManager.literal("midnightpurple")
                .executes(context -> feedback(controller.setHudTheme(HudTheme.MIDNIGHT_PURPLE))))
            .then(ClientCommandManager.literal("bluemoon")
                .executes(context -> feedback(controller.setHudTheme(HudTheme.BLUE_MOON))))
            .then(ClientCommandManager.literal("hacker")
                .executes(context -> feedback(controller.setHudTheme(HudTheme.HACKER))))
            .then(ClientCommandManager.literal("sunset")
                .executes(context -> feedback(controller.setHudTheme(HudTheme.SUNSET))))
            .then(ClientCommandManager.literal("obsidian")
                .executes(context -> feedback(controller.setHudTheme(HudTheme.OBSIDIAN))))
            .then(ClientCommandManager.literal("rosegold")
                .executes(context -> feedback(controller.setHudTheme(HudTheme.ROSE_GOLD))))
            .then(ClientCommandManager.literal("frost")
                .executes(context -> feedback(controller.setHudTheme(HudTheme.FROST))))
            .then(ClientCommandManager.literal("custom")
                .executes(context -> feedback(controller.setHudTheme(HudTheme.CUSTOM))))
            .then(buildThemeColorLiteral(controller));
    }

    /**
     * Bare color lists the custom colours. The two gradient slots each get two spellings, with and
     * without an underscore, and both spellings map to the same HudThemeColorSlot.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildThemeColorLiteral(MediaController controller) {
        return ClientCommandManager.literal("color")
            .executes(context -> feedback(controller.describeCustomHudThemeColors()))
            .then(buildThemeColorSlotLiteral("gradientprimary", HudThemeColorSlot.GRADIENT_PRIMARY, controller))
            .then(buildThemeColorSlotLiteral("gradient_primary", HudThemeColorSlot.GRADIENT_PRIMARY, controller))
            .then(buildThemeColorSlotLiteral("gradientsecondary", HudThemeColorSlot.GRADIENT_SECONDARY, controller))
            .then(buildThemeColorSlotLiteral("gradient_secondary", HudThemeColorSlot.GRADIENT_SECONDARY, controller))
            .then(buildThemeColorSlotLiteral("main", HudThemeColorSlot.MAIN, controller))
            .then(buildThemeColorSlotLiteral("border", HudThemeColorSlot.BORDER, controller))
            .then(buildThemeColorSlotLiteral("button", HudThemeColorSlot.BUTTON, controller))
            .then(buildThemeColorSlotLiteral("text", HudThemeColorSlot.TEXT, controller));
    }

    /**
     * The slot literal itself has no executes, so a slot name with no hex value is rejected as an
     * incomplete command. The greedy argument passes the whole rest of the line to parseHexColor.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildThemeColorSlotLiteral(
        String literalName,
        HudThemeColorSlot slot,
        MediaController controller
    ) {
        return ClientCommandManager.literal(literalName)
            .then(ClientCommandManager.argument("hex", StringArgumentType.greedyString())
                .executes(context -> setThemeColor(controller, slot, StringArgumentType.getString(context, "hex"))));
    }

    /**
     * Only IllegalArgumentException is caught, whether it comes from parsing or from
     * setHudThemeColor. Its message becomes the chat feedback, and the command still returns 1.
     */
    private static int setThemeColor(MediaController controller, HudThemeColorSlot slot, String rawHex) {
        try {
            return feedback(controller.setHudThemeColor(slot, parseHexColor(rawHex)));
        } catch (IllegalArgumentException exception) {
            return feedback(exception.getMessage());
        }
    }

    /**
     * The custom colours are appended only when the current theme is CUSTOM. The hard-coded list
     * of names has to match the literals in buildThemeLiteral.
     */
    private static String describeTheme(MediaController controller) {
        String description = "HUD theme " + controller.store().snapshot().hudTheme().displayName()
            + " | available: classic, midnightpurple, bluemoon, hacker, sunset, obsidian, rosegold, frost, custom"
            + " | use /m theme color <slot> <hex>";
        if (controller.store().snapshot().hudTheme() == HudTheme.CUSTOM) {
            description += " | " + controller.describeCustomHudThemeColors();
        }
        return description;
    }

    /**
     * Accepts exactly six hex digits after trimming whitespace and stripping one leading '#'. For
     * example, " #FF8800 " becomes FF8800 and parses to 16746496. Null becomes an empty string and
     * fails the length check. No alpha byte is produced, so results stay within 0 to 0xFFFFFF.
     */
    private static int parseHexColor(String rawHex) {
        String normalized = rawHex == null ? "" : rawHex.trim();
        if (normalized.startsWith("#")) {
            normalized = normalized.substring(1);
        }

        // Length is checked before the digits, so "#FFF" shorthand and eight-digit values get the
        // same error.
        if (normalized.length() != 6) {
            throw new IllegalArgumentException("Invalid color. Use #RRGGBB");
        }

        // This per-character ASCII check is needed because Integer.parseInt would accept a leading
        // '+' and non-ASCII Unicode digits, which would otherwise pass the length test.
        for (int index = 0; index < normalized.length(); index++) {
            if (!isHexDigit(normalized.charAt(index))) {
                throw new IllegalArgumentException("Invalid color. Use #RRGGBB");
            }
        }

        // The checks above guarantee this parse succeeds, and six hex digits cannot overflow an
        // int.
        return Integer.parseInt(normalized, 16);
    }

    /**
     * Only ASCII digits and letters a to f are accepted, in either case.
     */
    private static boolean isHexDigit(char value) {
        return (value >= '0' && value <= '9')
            || (value >= 'a' && value <= 'f')
            || (value >= 'A' && value <= 'F');
    }

    /**
     * Sends the message through field_1724 only when that field is non-null; otherwise the message
     * is dropped silently. It always returns 1, so every command reports a result of 1 even when
     * the controller's message describes a failure.
     */
    private static int feedback(String message) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1724 != null) {
            minecraft.field_1724.method_7353(class_2561.method_43470(message), false);
        }

        return 1;
    }
}

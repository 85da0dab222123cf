package com.welvofen.mediahud.client.compat;

import com.welvofen.mediahud.MediaHudMod;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_10444;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1058;
import net.minecraft.class_10799;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5819;
import net.minecraft.class_811;

/// The game calls Media HUD makes, written against Minecraft 1.21.9/1.21.10 by their intermediary names.
@Environment(EnvType.CLIENT)
public final class MinecraftCompat {
    private MinecraftCompat() {
    }

    public static void registerHudElement(HudRenderCallback callback) {
        HudElementRegistry.addLast(
                class_2960.method_60655(MediaHudMod.MOD_ID, "hud"),
                (graphics, tickCounter) -> callback.render(graphics, tickCounter.method_60637(false))
        );
    }

    /// Since 1.21.6 the game draws the screen background before render(); drawing it again throws
    /// "Can only blur once per frame", so there is nothing left to do here.
    public static void renderInteractionBackground(class_437 screen, class_332 graphics, float partialTick) {
    }

    public static void pushPose(class_332 graphics) {
        GuiPoseCompat.pushPose(graphics);
    }

    public static void popPose(class_332 graphics) {
        GuiPoseCompat.popPose(graphics);
    }

    public static void translate(class_332 graphics, float x, float y) {
        GuiPoseCompat.translate(graphics, x, y);
    }

    public static void scale(class_332 graphics, float x, float y) {
        GuiPoseCompat.scale(graphics, x, y);
    }

    public static void blitSprite(class_332 graphics, class_1058 sprite, int x, int y, int width, int height) {
        graphics.method_52709(class_10799.field_56883, sprite, x, y, width, height);
    }

    /// The sprite of the stack's GUI item model, or null when the model has none.
    public static class_1058 resolveItemSprite(class_1799 stack) {
        class_10444 renderState = new class_10444();
        class_310.method_1551().method_65386().method_65598(renderState, stack, class_811.field_4317, null, null, 0);
        return renderState.method_65603(class_5819.method_43047());
    }

    public static int[] readNativeImagePixelsAbgr(class_1011 image) {
        return image.method_48463();
    }

    public static void writeNativeImagePixelsAbgr(class_1011 image, int[] pixelsAbgr, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.method_4305(x, y, pixelsAbgr[y * width + x]);
            }
        }
    }

    /// Reads a PNG from the loaded resource packs, or null when there is none; the caller closes the image.
    public static class_1011 loadResourceImage(String namespace, String path) {
        Optional<class_3298> resource = class_310.method_1551().method_1478().method_14486(class_2960.method_60655(namespace, path));
        if (resource.isEmpty()) {
            return null;
        }
        try (InputStream stream = resource.get().method_14482()) {
            return class_1011.method_4309(stream);
        } catch (IOException exception) {
            MediaHudMod.LOGGER.warn("Could not read {}:{}", namespace, path, exception);
            return null;
        }
    }

    public static class_1043 createDynamicTexture(String name, int width, int height) {
        return new class_1043(name, width, height, true);
    }

    /// Registers the texture under mediahud:<path> and returns that id.
    public static Object registerDynamicTexture(String path, class_1043 texture) {
        class_2960 id = class_2960.method_60655(MediaHudMod.MOD_ID, path);
        class_310.method_1551().method_1531().method_4616(id, texture);
        return id;
    }

    /// Draws the whole texture scaled into the given rectangle.
    public static void blitTexture(class_332 graphics, Object textureId, int x, int y, int width, int height, int textureWidth, int textureHeight) {
        graphics.method_25302(class_10799.field_56883, (class_2960) textureId, x, y, 0.0F, 0.0F, width, height,
                textureWidth, textureHeight, textureWidth, textureHeight);
    }

    public static void releaseTexture(Object textureId) {
        class_310.method_1551().method_1531().method_4615((class_2960) textureId);
    }

    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    public interface HudRenderCallback {
        void render(class_332 graphics, float partialTick);
    }
}

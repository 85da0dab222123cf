/*
 * Builds and caches small pixel rasters and average colours for palettes of item icons, so mosaics
 * can be drawn out of item textures; it also has helpers that draw a scaled item or a sprite. Each
 * pair of palettes forms one index space: grayscale entries come first, then colour entries, and
 * the lookups for sprites, images, match colours and swatches all split an index the same way.
 * Sprites, raw texture images, match colours and rasters are filled lazily into static arrays on
 * first use and never cleared; the prepare methods fill them all at once. Rasters box-average
 * source pixels into a square tile, weighted by alpha, and fall back to the swatch's fixed colour
 * when no pixel data can be read.
 */
package com.welvofen.mediahud.client.render;

import com.welvofen.mediahud.client.compat.MinecraftCompat;

import java.lang.reflect.Field;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1058;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_332;
import net.minecraft.class_7764;

/**
 * Holds only static state and helpers; the private constructor below keeps it from being
 * instantiated, and every cache lives in the static fields.
 */
@Environment(EnvType.CLIENT)
public final class ItemIconVisuals {
    /**
     * Largest tile edge, in pixels, for the plain mosaic; requests are clamped to 1..10, and the
     * raster cache's second dimension is this value plus one so a tile size can index it directly.
     */
    private static final int MAX_MOSAIC_TILE_PIXELS = 10;
    /**
     * Largest tile edge for the item mosaic; clamped requests fall in 1..18, so tiles can be
     * larger than a 16-pixel source and then repeat source pixels.
     */
    private static final int MAX_ITEM_MOSAIC_TILE_PIXELS = 18;
    /**
     * Reflective handle used by spriteImage; stays null if neither lookup in
     * resolveSpriteMipLevelsField succeeds.
     */
    private static Field spriteMipLevelsField;
    /**
     * Set before the first lookup attempt, so a failed lookup is cached as null and never retried.
     */
    private static boolean spriteMipLevelsResolved;

    /**
     * One stack per entry, created once at class load; every caller shares the same instances.
     */
    public static final class_1799[] WAVE_PALETTE = {
        stack(class_1802.field_8725),
        stack(class_1802.field_27063),
        stack(class_1802.field_8759),
        stack(class_1802.field_8477),
        stack(class_1802.field_8687),
        stack(class_1802.field_8695),
        stack(class_1802.field_8137)
    };

    /**
     * Colour entries of the plain mosaic; each rgb is 0xRRGGBB and is used when the item's sprite
     * or pixels can't be read. Its first nine entries repeat the grayscale palette, so combined
     * index 9 resolves to the same swatch as index 0.
     */
    public static final MosaicSwatch[] MOSAIC_PALETTE = {
        swatch(class_1802.field_8341, 0xE8E8E8),
        swatch(class_1802.field_20402, 0xF0ECE3),
        swatch(class_1802.field_8773, 0xD8DCE2),
        swatch(class_1802.field_27020, 0xE3DFDA),
        swatch(class_1802.field_8735, 0x9D9D97),
        swatch(class_1802.field_20389, 0x8E8E86),
        swatch(class_1802.field_8333, 0x474F52),
        swatch(class_1802.field_8704, 0x1D1D21),
        swatch(class_1802.field_8797, 0x121315),
        swatch(class_1802.field_8762, 0x835432),
        swatch(class_1802.field_8260, 0x985E3C),
        swatch(class_1802.field_8118, 0xA17C48),
        swatch(class_1802.field_8191, 0xD7CB8D),
        swatch(class_1802.field_20384, 0xD9C68A),
        swatch(class_1802.field_8156, 0xD1B1A1),
        swatch(class_1802.field_8686, 0xFED83D),
        swatch(class_1802.field_8385, 0xBA8524),
        swatch(class_1802.field_8494, 0xF5C842),
        swatch(class_1802.field_8771, 0xF9801D),
        swatch(class_1802.field_8043, 0xA2542F),
        swatch(class_1802.field_27071, 0xC97F62),
        swatch(class_1802.field_8197, 0xB02E26),
        swatch(class_1802.field_8353, 0x8F3D2E),
        swatch(class_1802.field_8793, 0xA22824),
        swatch(class_1802.field_8127, 0xF38BAA),
        swatch(class_1802.field_8853, 0xA06A72),
        swatch(class_1802.field_8508, 0xC74EBD),
        swatch(class_1802.field_8783, 0x95576C),
        swatch(class_1802.field_8411, 0x8932B8),
        swatch(class_1802.field_8715, 0x764656),
        swatch(class_1802.field_27064, 0xA970F4),
        swatch(class_1802.field_8737, 0x3C44AA),
        swatch(class_1802.field_8455, 0x4C3E5C),
        swatch(class_1802.field_8055, 0x1C4FD7),
        swatch(class_1802.field_8364, 0x3AB3DA),
        swatch(class_1802.field_8717, 0x748DAA),
        swatch(class_1802.field_8603, 0x6FEFD9),
        swatch(class_1802.field_8637, 0x169C9C),
        swatch(class_1802.field_8821, 0x576B6F),
        swatch(class_1802.field_20404, 0x64A89A),
        swatch(class_1802.field_8839, 0x80C71F),
        swatch(class_1802.field_8733, 0x2AD66D),
        swatch(class_1802.field_8120, 0x5E7C16),
        swatch(class_1802.field_8798, 0x677535),
        swatch(class_1802.field_28654, 0x5A6E3A),
        swatch(class_1802.field_8328, 0x7A3730),
        swatch(class_1802.field_8281, 0x2E1A47),
        swatch(class_1802.field_22018, 0x443A3B)
    };

    /**
     * Grayscale entries come first in the combined index space, so indices 0..8 land here and
     * 9..56 map to MOSAIC_PALETTE as index minus 9.
     */
    public static final MosaicSwatch[] MOSAIC_GRAYSCALE_PALETTE = {
        swatch(class_1802.field_8341, 0xE8E8E8),
        swatch(class_1802.field_20402, 0xF0ECE3),
        swatch(class_1802.field_8773, 0xD8DCE2),
        swatch(class_1802.field_27020, 0xE3DFDA),
        swatch(class_1802.field_8735, 0x9D9D97),
        swatch(class_1802.field_20389, 0x8E8E86),
        swatch(class_1802.field_8333, 0x474F52),
        swatch(class_1802.field_8704, 0x1D1D21),
        swatch(class_1802.field_8797, 0x121315)
    };

    /**
     * Colour entries of the item mosaic (43 of them); combined indices 9..51 map here as index
     * minus the grayscale length.
     */
    public static final MosaicSwatch[] ITEM_MOSAIC_PALETTE = {
        swatch(class_1802.field_8606, 0xE8E2D4),
        swatch(class_1802.field_8153, 0xE7E8E5),
        swatch(class_1802.field_8620, 0xC7CDD5),
        swatch(class_1802.field_8851, 0xB7BBC2),
        swatch(class_1802.field_8298, 0x696B73),
        swatch(class_1802.field_8665, 0x2E3137),
        swatch(class_1802.field_8245, 0xB68D68),
        swatch(class_1802.field_8745, 0x8A5A39),
        swatch(class_1802.field_8099, 0x7D5336),
        swatch(class_1802.field_8116, 0x6A4B2D),
        swatch(class_1802.field_8279, 0xC93A31),
        swatch(class_1802.field_8186, 0x8E2437),
        swatch(class_1802.field_8264, 0xA62C2B),
        swatch(class_1802.field_8725, 0xB22829),
        swatch(class_1802.field_8179, 0xE48725),
        swatch(class_1802.field_27022, 0xC67D5B),
        swatch(class_1802.field_20414, 0xD09A2C),
        swatch(class_1802.field_8397, 0xE2BE52),
        swatch(class_1802.field_8695, 0xD8B13D),
        swatch(class_1802.field_8183, 0xD8B03B),
        swatch(class_1802.field_8601, 0xD8A24A),
        swatch(class_1802.field_8861, 0xC3AF63),
        swatch(class_1802.field_8777, 0x7AB15A),
        swatch(class_1802.field_8687, 0x21C96B),
        swatch(class_1802.field_8408, 0x456E2C),
        swatch(class_1802.field_8662, 0x5B9B8F),
        swatch(class_1802.field_8434, 0x6AC7B8),
        swatch(class_1802.field_8477, 0x74E3DE),
        swatch(class_1802.field_8632, 0x2C91A3),
        swatch(class_1802.field_8273, 0x5FA7DE),
        swatch(class_1802.field_8759, 0x2854C5),
        swatch(class_1802.field_8345, 0x324DA8),
        swatch(class_1802.field_8634, 0x2E876E),
        swatch(class_1802.field_38746, 0x4BA6D8),
        swatch(class_1802.field_27063, 0xB374E8),
        swatch(class_1802.field_8233, 0x90507A),
        swatch(class_1802.field_8669, 0xC84CB4),
        swatch(class_1802.field_8330, 0xE58CA7),
        swatch(class_1802.field_8790, 0x7F2B35),
        swatch(class_1802.field_8075, 0x597F42),
        swatch(class_1802.field_8144, 0x584537),
        swatch(class_1802.field_23984, 0xB35238),
        swatch(class_1802.field_8137, 0xD4ECE7)
    };

    /**
     * First nine indices of the item mosaic's combined space; the same item stack can also appear
     * in the colour palette with a different fallback rgb.
     */
    public static final MosaicSwatch[] ITEM_MOSAIC_GRAYSCALE_PALETTE = {
        swatch(class_1802.field_8324, 0xF0EEE8),
        swatch(class_1802.field_8407, 0xE5E2D8),
        swatch(class_1802.field_8155, 0xD9D4CB),
        swatch(class_1802.field_8675, 0xCBCDD0),
        swatch(class_1802.field_8620, 0xB8BCC4),
        swatch(class_1802.field_8145, 0x73706A),
        swatch(class_1802.field_8054, 0x5A5B57),
        swatch(class_1802.field_8713, 0x26272B),
        swatch(class_1802.field_8794, 0x17181B)
    };

    /**
     * Single stacks exposed for other drawing code; like the palettes, they are built once and
     * shared.
     */
    public static final class_1799 DANCE_HEAD = stack(class_1802.field_8575);
    public static final class_1799 DANCE_TORSO = stack(class_1802.field_8643);
    public static final class_1799 DANCE_CORE = stack(class_1802.field_23984);
    public static final class_1799 DANCE_HIPS = stack(class_1802.field_8137);
    public static final class_1799 DANCE_LEFT_SHOULDER = stack(class_1802.field_8725);
    public static final class_1799 DANCE_RIGHT_SHOULDER = stack(class_1802.field_8759);
    public static final class_1799 DANCE_LEFT_KNEE = stack(class_1802.field_8687);
    public static final class_1799 DANCE_RIGHT_KNEE = stack(class_1802.field_8695);
    public static final class_1799 DANCE_LEFT_ARM = stack(class_1802.field_27063);
    public static final class_1799 DANCE_RIGHT_ARM = stack(class_1802.field_38746);
    public static final class_1799 DANCE_LEFT_FOOT = stack(class_1802.field_8285);
    public static final class_1799 DANCE_RIGHT_FOOT = stack(class_1802.field_8753);
    public static final class_1799 DANCE_ACCENT_LEFT = stack(class_1802.field_8075);
    public static final class_1799 DANCE_ACCENT_RIGHT = stack(class_1802.field_8144);

    /**
     * Lazy caches, null until their accessor first runs; each array is parallel to its palette,
     * and raster caches are indexed by combined index and then tile size.
     */
    private static class_1058[] mosaicSprites;
    private static class_1058[] grayscaleMosaicSprites;
    private static IconRaster[][] mosaicRasterCache;
    private static int[] mosaicMatchColors;
    private static int[] grayscaleMosaicMatchColors;
    private static class_1058[] itemMosaicSprites;
    private static class_1058[] grayscaleItemMosaicSprites;
    private static RawIconImage[] itemMosaicImages;
    private static RawIconImage[] grayscaleItemMosaicImages;
    private static IconRaster[][] itemMosaicRasterCache;
    private static int[] itemMosaicMatchColors;
    private static int[] grayscaleItemMosaicMatchColors;

    /**
     * Not instantiable; all members are static.
     */
    private ItemIconVisuals() {
    }

    /**
     * Pushes a pose so the translate and scale affect only this draw, and pops it afterwards. The
     * translate comes first, so x and y are in the caller's unscaled units; the item is then drawn
     * at the scaled origin. With scale 0.5, for example, it covers half its usual size, starting
     * at (x, y).
     */
    public static void renderScaledItem(class_332 graphics, class_1799 stack, float x, float y, float scale) {
        MinecraftCompat.pushPose(graphics);
        MinecraftCompat.translate(graphics, x, y);
        MinecraftCompat.scale(graphics, scale, scale);
        graphics.method_51445(stack, 0, 0);
        MinecraftCompat.popPose(graphics);
    }

    /**
     * Draws nothing when the combined index has no sprite (an out-of-range index gives null) or
     * when the target width or height is zero or less.
     */
    public static void renderMosaicSprite(class_332 graphics, int index, int x, int y, int width, int height) {
        class_1058 sprite = mosaicSprite(index);
        if (sprite == null || width <= 0 || height <= 0) {
            return;
        }
        MinecraftCompat.blitSprite(graphics, sprite, x, y, width, height);
    }

    /**
     * Clamps the tile size to 1..10 before looking it up, so 0 becomes 1 and 25 becomes 10, and
     * both share the cache entry of their clamped size. The index is used directly on the cache,
     * whose first dimension is 57.
     */
    public static IconRaster mosaicRaster(int index, int tilePixels) {
        int clampedTilePixels = Math.max(1, Math.min(MAX_MOSAIC_TILE_PIXELS, tilePixels));
        IconRaster[][] rasterCache = mosaicRasterCache();
        IconRaster cached = rasterCache[index][clampedTilePixels];
        if (cached != null) {
            return cached;
        }
        // The first request builds and stores the raster; later requests for the same index and
        // clamped size return that same object.
        IconRaster raster = buildMosaicRaster(index, clampedTilePixels);
        rasterCache[index][clampedTilePixels] = raster;
        return raster;
    }

    /**
     * Grayscale match colours cover indices 0..8; anything from 9 onward is shifted into the
     * colour array. If the shift falls outside that array, the swatch's fixed rgb is returned
     * instead.
     */
    public static int mosaicMatchRgb(int index) {
        int[] grayscaleColors = grayscaleMosaicMatchColors();
        if (index < grayscaleColors.length) {
            return grayscaleColors[index];
        }

        int[] colorColors = mosaicMatchColors();
        int colorIndex = index - grayscaleColors.length;
        return colorIndex >= 0 && colorIndex < colorColors.length ? colorColors[colorIndex] : resolveSwatch(index).rgb();
    }

    /**
     * Fills every lazy cache up front, so that later mosaicRaster and mosaicMatchRgb calls only
     * read arrays. The sprites are resolved before the match colours, which average those sprites.
     */
    public static void prepareMosaicCaches() {
        grayscaleMosaicSprites();
        mosaicSprites();
        grayscaleMosaicMatchColors();
        mosaicMatchColors();

        IconRaster[][] rasterCache = mosaicRasterCache();
        // Builds all 57 indices at each tile size from 1 to 10, skipping entries that already
        // exist. Slot 0 of each row is left empty because clamped sizes start at 1.
        for (int index = 0; index < rasterCache.length; index++) {
            for (int tilePixels = 1; tilePixels <= MAX_MOSAIC_TILE_PIXELS; tilePixels++) {
                if (rasterCache[index][tilePixels] == null) {
                    rasterCache[index][tilePixels] = buildMosaicRaster(index, tilePixels);
                }
            }
        }
    }

    /**
     * Same clamp-and-cache as mosaicRaster, but the limit is 18 and the cache has 52 rows for the
     * item palettes.
     */
    public static IconRaster itemMosaicRaster(int index, int tilePixels) {
        int clampedTilePixels = Math.max(1, Math.min(MAX_ITEM_MOSAIC_TILE_PIXELS, tilePixels));
        IconRaster[][] rasterCache = itemMosaicRasterCache();
        IconRaster cached = rasterCache[index][clampedTilePixels];
        if (cached != null) {
            return cached;
        }
        IconRaster raster = buildItemMosaicRaster(index, clampedTilePixels);
        rasterCache[index][clampedTilePixels] = raster;
        return raster;
    }

    /**
     * Mirrors mosaicMatchRgb for the item palettes: indices below 9 are grayscale, the rest shift
     * down by 9 into the colour array, and if that misses, the swatch rgb is used.
     */
    public static int itemMosaicMatchRgb(int index) {
        int[] grayscaleColors = grayscaleItemMosaicMatchColors();
        if (index < grayscaleColors.length) {
            return grayscaleColors[index];
        }

        int[] colorColors = itemMosaicMatchColors();
        int colorIndex = index - grayscaleColors.length;
        return colorIndex >= 0 && colorIndex < colorColors.length ? colorColors[colorIndex] : resolveItemMosaicSwatch(index).rgb();
    }

    /**
     * Warms the item mosaic's sprites, match colours and every raster for sizes 1..18. Match
     * colours for this mosaic also load texture images through itemMosaicMatchColors.
     */
    public static void prepareItemMosaicCaches() {
        grayscaleItemMosaicSprites();
        itemMosaicSprites();
        grayscaleItemMosaicMatchColors();
        itemMosaicMatchColors();

        IconRaster[][] rasterCache = itemMosaicRasterCache();
        for (int index = 0; index < rasterCache.length; index++) {
            for (int tilePixels = 1; tilePixels <= MAX_ITEM_MOSAIC_TILE_PIXELS; tilePixels++) {
                if (rasterCache[index][tilePixels] == null) {
                    rasterCache[index][tilePixels] = buildItemMosaicRaster(index, tilePixels);
                }
            }
        }
    }

    /**
     * Used only while the static palettes and stacks are initialised.
     */
    private static class_1799 stack(class_1792 item) {
        return new class_1799(item);
    }

    private static MosaicSwatch swatch(class_1792 item, int rgb) {
        return new MosaicSwatch(stack(item), rgb);
    }

    /**
     * Splits a combined index: below the grayscale length it reads the grayscale sprites;
     * otherwise it subtracts that length. A result past the colour array gives null rather than
     * throwing.
     */
    private static class_1058 mosaicSprite(int index) {
        class_1058[] grayscaleSprites = grayscaleMosaicSprites();
        if (index < grayscaleSprites.length) {
            return grayscaleSprites[index];
        }

        class_1058[] colorSprites = mosaicSprites();
        int colorIndex = index - grayscaleSprites.length;
        return colorIndex >= 0 && colorIndex < colorSprites.length ? colorSprites[colorIndex] : null;
    }

    /**
     * Resolved once; entries can be null when MinecraftCompat finds no sprite for an item, and
     * every reader treats null as "use the fallback colour".
     */
    private static class_1058[] mosaicSprites() {
        if (mosaicSprites == null) {
            mosaicSprites = resolveSprites(MOSAIC_PALETTE);
        }
        return mosaicSprites;
    }

    private static class_1058[] grayscaleMosaicSprites() {
        if (grayscaleMosaicSprites == null) {
            grayscaleMosaicSprites = resolveSprites(MOSAIC_GRAYSCALE_PALETTE);
        }
        return grayscaleMosaicSprites;
    }

    /**
     * Depends on mosaicSprites(), so calling this resolves the sprites first if needed.
     */
    private static int[] mosaicMatchColors() {
        if (mosaicMatchColors == null) {
            mosaicMatchColors = resolveMatchColors(MOSAIC_PALETTE, mosaicSprites());
        }
        return mosaicMatchColors;
    }

    private static int[] grayscaleMosaicMatchColors() {
        if (grayscaleMosaicMatchColors == null) {
            grayscaleMosaicMatchColors = resolveMatchColors(MOSAIC_GRAYSCALE_PALETTE, grayscaleMosaicSprites());
        }
        return grayscaleMosaicMatchColors;
    }

    private static class_1058[] itemMosaicSprites() {
        if (itemMosaicSprites == null) {
            itemMosaicSprites = resolveSprites(ITEM_MOSAIC_PALETTE);
        }
        return itemMosaicSprites;
    }

    private static class_1058[] grayscaleItemMosaicSprites() {
        if (grayscaleItemMosaicSprites == null) {
            grayscaleItemMosaicSprites = resolveSprites(ITEM_MOSAIC_GRAYSCALE_PALETTE);
        }
        return grayscaleItemMosaicSprites;
    }

    /**
     * Loads each item's texture file once; an entry stays null when no texture is found under
     * either the item or the block texture path.
     */
    private static RawIconImage[] itemMosaicImages() {
        if (itemMosaicImages == null) {
            itemMosaicImages = resolveImages(ITEM_MOSAIC_PALETTE);
        }
        return itemMosaicImages;
    }

    private static RawIconImage[] grayscaleItemMosaicImages() {
        if (grayscaleItemMosaicImages == null) {
            grayscaleItemMosaicImages = resolveImages(ITEM_MOSAIC_GRAYSCALE_PALETTE);
        }
        return grayscaleItemMosaicImages;
    }

    /**
     * For each entry, the loaded texture image takes priority over the sprite when computing the
     * average colour.
     */
    private static int[] itemMosaicMatchColors() {
        if (itemMosaicMatchColors == null) {
            itemMosaicMatchColors = resolveMatchColors(ITEM_MOSAIC_PALETTE, itemMosaicImages(), itemMosaicSprites());
        }
        return itemMosaicMatchColors;
    }

    private static int[] grayscaleItemMosaicMatchColors() {
        if (grayscaleItemMosaicMatchColors == null) {
            grayscaleItemMosaicMatchColors = resolveMatchColors(
                ITEM_MOSAIC_GRAYSCALE_PALETTE,
                grayscaleItemMosaicImages(),
                grayscaleItemMosaicSprites()
            );
        }
        return grayscaleItemMosaicMatchColors;
    }

    /**
     * Rows cover both palettes (9 + 48 = 57); columns run 0..10 so a tile size is its own column
     * index.
     */
    private static IconRaster[][] mosaicRasterCache() {
        if (mosaicRasterCache == null) {
            mosaicRasterCache = new IconRaster[MOSAIC_GRAYSCALE_PALETTE.length + MOSAIC_PALETTE.length][MAX_MOSAIC_TILE_PIXELS + 1];
        }
        return mosaicRasterCache;
    }

    /**
     * 9 + 43 = 52 rows and 19 columns, for tile sizes up to 18.
     */
    private static IconRaster[][] itemMosaicRasterCache() {
        if (itemMosaicRasterCache == null) {
            itemMosaicRasterCache = new IconRaster[ITEM_MOSAIC_GRAYSCALE_PALETTE.length + ITEM_MOSAIC_PALETTE.length][MAX_ITEM_MOSAIC_TILE_PIXELS + 1];
        }
        return itemMosaicRasterCache;
    }

    /**
     * Returns an array with the same length and order as the swatches; entries can be null.
     */
    private static class_1058[] resolveSprites(MosaicSwatch[] swatches) {
        class_1058[] sprites = new class_1058[swatches.length];
        for (int i = 0; i < swatches.length; i++) {
            sprites[i] = MinecraftCompat.resolveItemSprite(swatches[i].itemStack());
        }
        return sprites;
    }

    private static RawIconImage[] resolveImages(MosaicSwatch[] swatches) {
        RawIconImage[] images = new RawIconImage[swatches.length];
        for (int i = 0; i < swatches.length; i++) {
            images[i] = resolveItemTextureImage(swatches[i].itemStack());
        }
        return images;
    }

    /**
     * A swatch with no sprite keeps its fixed rgb as its match colour; otherwise the sprite's
     * alpha-weighted average is used, and that average can itself fall back to the rgb.
     */
    private static int[] resolveMatchColors(MosaicSwatch[] swatches, class_1058[] sprites) {
        int[] matchColors = new int[swatches.length];
        for (int i = 0; i < swatches.length; i++) {
            class_1058 sprite = sprites[i];
            matchColors[i] = sprite == null ? swatches[i].rgb() : averageSpriteRgb(sprite, swatches[i].rgb());
        }
        return matchColors;
    }

    /**
     * Tries the loaded image first, then the sprite, then the fixed rgb, so each entry always gets
     * a colour.
     */
    private static int[] resolveMatchColors(MosaicSwatch[] swatches, RawIconImage[] images, class_1058[] sprites) {
        int[] matchColors = new int[swatches.length];
        for (int i = 0; i < swatches.length; i++) {
            RawIconImage image = images[i];
            if (image != null) {
                matchColors[i] = averageImageRgb(image, swatches[i].rgb());
                continue;
            }

            class_1058 sprite = sprites[i];
            matchColors[i] = sprite == null ? swatches[i].rgb() : averageSpriteRgb(sprite, swatches[i].rgb());
        }
        return matchColors;
    }

    /**
     * Maps a combined index to its swatch, using the same split as mosaicSprite; index 9 returns
     * MOSAIC_PALETTE[0].
     */
    private static MosaicSwatch resolveSwatch(int index) {
        if (index < MOSAIC_GRAYSCALE_PALETTE.length) {
            return MOSAIC_GRAYSCALE_PALETTE[index];
        }
        return MOSAIC_PALETTE[index - MOSAIC_GRAYSCALE_PALETTE.length];
    }

    /**
     * Uses a solid tile of the fallback colour when the index has no sprite, so a raster is never
     * null.
     */
    private static IconRaster buildMosaicRaster(int index, int tilePixels) {
        class_1058 sprite = mosaicSprite(index);
        MosaicSwatch swatch = resolveSwatch(index);
        return sprite == null
            ? solidRaster(swatch.rgb(), tilePixels)
            : rasterizeSprite(sprite, swatch.rgb(), tilePixels);
    }

    /**
     * Same index split as mosaicSprite, applied to the item palettes.
     */
    private static class_1058 itemMosaicSprite(int index) {
        class_1058[] grayscaleSprites = grayscaleItemMosaicSprites();
        if (index < grayscaleSprites.length) {
            return grayscaleSprites[index];
        }

        class_1058[] colorSprites = itemMosaicSprites();
        int colorIndex = index - grayscaleSprites.length;
        return colorIndex >= 0 && colorIndex < colorSprites.length ? colorSprites[colorIndex] : null;
    }

    private static RawIconImage itemMosaicImage(int index) {
        RawIconImage[] grayscaleImages = grayscaleItemMosaicImages();
        if (index < grayscaleImages.length) {
            return grayscaleImages[index];
        }

        RawIconImage[] colorImages = itemMosaicImages();
        int colorIndex = index - grayscaleImages.length;
        return colorIndex >= 0 && colorIndex < colorImages.length ? colorImages[colorIndex] : null;
    }

    private static MosaicSwatch resolveItemMosaicSwatch(int index) {
        if (index < ITEM_MOSAIC_GRAYSCALE_PALETTE.length) {
            return ITEM_MOSAIC_GRAYSCALE_PALETTE[index];
        }
        return ITEM_MOSAIC_PALETTE[index - ITEM_MOSAIC_GRAYSCALE_PALETTE.length];
    }

    /**
     * Prefers the texture loaded from resources; it falls back to the atlas sprite and then to a
     * solid colour, in that order.
     */
    private static IconRaster buildItemMosaicRaster(int index, int tilePixels) {
        MosaicSwatch swatch = resolveItemMosaicSwatch(index);
        RawIconImage image = itemMosaicImage(index);
        if (image != null) {
            return rasterizeImage(image, swatch.rgb(), tilePixels);
        }

        class_1058 sprite = itemMosaicSprite(index);
        return sprite == null
            ? solidRaster(swatch.rgb(), tilePixels)
            : rasterizeSprite(sprite, swatch.rgb(), tilePixels);
    }

    /**
     * Each output pixel averages a block of source pixels. With a 16-pixel source and a tile of
     * 10, column 0 covers source x 0..1 and column 1 covers 1..3. With a tile of 18, column 0
     * covers 0..1 and column 1 covers 0..1 as well, so small sources get repeated pixels. The
     * max(..+1) keeps every block at least one pixel wide.
     */
    private static IconRaster rasterizeSprite(class_1058 sprite, int fallbackRgb, int tilePixels) {
        class_1011 image = spriteImage(sprite);
        // The sprite's pixels could not be reached through reflection, so a flat tile is returned
        // instead.
        if (image == null) {
            return solidRaster(fallbackRgb, tilePixels);
        }

        // Source pixels are ABGR, laid out row by row, with row stride equal to the image width.
        int[] source = MinecraftCompat.readNativeImagePixelsAbgr(image);
        int sourceWidth = image.method_4307();
        int sourceHeight = image.method_4323();
        int[] pixels = new int[tilePixels * tilePixels];
        for (int y = 0; y < tilePixels; y++) {
            int y0 = y * sourceHeight / tilePixels;
            int y1 = Math.max(y0 + 1, (y + 1) * sourceHeight / tilePixels);
            for (int x = 0; x < tilePixels; x++) {
                int x0 = x * sourceWidth / tilePixels;
                int x1 = Math.max(x0 + 1, (x + 1) * sourceWidth / tilePixels);
                pixels[y * tilePixels + x] = averageAbgr(source, sourceWidth, x0, x1, y0, y1);
            }
        }

        return new IconRaster(tilePixels, pixels);
    }

    /**
     * Same sampling as rasterizeSprite, but over pixels already copied into a RawIconImage. A
     * missing, empty or zero-sized image gives a solid tile.
     */
    private static IconRaster rasterizeImage(RawIconImage image, int fallbackRgb, int tilePixels) {
        if (image == null || image.width() <= 0 || image.height() <= 0 || image.pixelsAbgr().length == 0) {
            return solidRaster(fallbackRgb, tilePixels);
        }

        int sourceWidth = image.width();
        int sourceHeight = image.height();
        int[] source = image.pixelsAbgr();
        int[] pixels = new int[tilePixels * tilePixels];
        for (int y = 0; y < tilePixels; y++) {
            int y0 = y * sourceHeight / tilePixels;
            int y1 = Math.max(y0 + 1, (y + 1) * sourceHeight / tilePixels);
            for (int x = 0; x < tilePixels; x++) {
                int x0 = x * sourceWidth / tilePixels;
                int x1 = Math.max(x0 + 1, (x + 1) * sourceWidth / tilePixels);
                pixels[y * tilePixels + x] = averageAbgr(source, sourceWidth, x0, x1, y0, y1);
            }
        }

        return new IconRaster(tilePixels, pixels);
    }

    /**
     * Averages the whole sprite image and converts it to 0xRRGGBB. A null image, or an average
     * alpha of 0 (a fully transparent icon), returns the fallback instead.
     */
    private static int averageSpriteRgb(class_1058 sprite, int fallbackRgb) {
        class_1011 image = spriteImage(sprite);
        if (image == null) {
            return fallbackRgb;
        }

        int abgr = averageAbgr(MinecraftCompat.readNativeImagePixelsAbgr(image), image.method_4307(), 0, image.method_4307(), 0, image.method_4323());
        int alpha = (abgr >>> 24) & 0xFF;
        if (alpha == 0) {
            return fallbackRgb;
        }
        // Reorders the ABGR channels into RGB: red moves from the low byte to bits 16..23, and
        // blue moves down from bits 16..23 to the low byte.
        int r = abgr & 0xFF;
        int g = (abgr >>> 8) & 0xFF;
        int b = (abgr >>> 16) & 0xFF;
        return r << 16 | g << 8 | b;
    }

    /**
     * Whole-image version for loaded textures; the guard matches rasterizeImage, so malformed
     * images give the fallback.
     */
    private static int averageImageRgb(RawIconImage image, int fallbackRgb) {
        if (image == null || image.width() <= 0 || image.height() <= 0 || image.pixelsAbgr().length == 0) {
            return fallbackRgb;
        }

        int abgr = averageAbgr(image.pixelsAbgr(), image.width(), 0, image.width(), 0, image.height());
        int alpha = (abgr >>> 24) & 0xFF;
        if (alpha == 0) {
            return fallbackRgb;
        }
        int r = abgr & 0xFF;
        int g = (abgr >>> 8) & 0xFF;
        int b = (abgr >>> 16) & 0xFF;
        return r << 16 | g << 8 | b;
    }

    // Alpha-weighted average of an ABGR pixel block; transparent pixels don't tint the color.
    private static int averageAbgr(int[] source, int sourceWidth, int x0, int x1, int y0, int y1) {
        // Longs hold colour times alpha summed over the block, which a 16x16 block of 255·255
        // products would already push near the int range.
        long alpha = 0;
        long r = 0;
        long g = 0;
        long b = 0;
        int count = 0;

        for (int y = y0; y < y1; y++) {
            int row = y * sourceWidth;
            for (int x = x0; x < x1; x++) {
                int abgr = source[row + x];
                int sourceAlpha = (abgr >>> 24) & 0xFF;
                int sourceR = abgr & 0xFF;
                int sourceG = (abgr >>> 8) & 0xFF;
                int sourceB = (abgr >>> 16) & 0xFF;
                alpha += sourceAlpha;
                r += sourceR * (long) sourceAlpha;
                g += sourceG * (long) sourceAlpha;
                b += sourceB * (long) sourceAlpha;
                count++;
            }
        }

        // An empty block, where x0 >= x1 or y0 >= y1, yields 0, which callers read as fully
        // transparent.
        if (count == 0) {
            return 0;
        }

        // Alpha is the plain mean, while colour is divided by total alpha. For one opaque red
        // pixel and one transparent pixel: alpha is 510/... in fact 255/2 = 127, and red is
        // 255·255/255 = 255, so the colour stays full red at half opacity.
        int outAlpha = (int) (alpha / count);
        // A block with no opaque coverage returns 0 here, which also keeps the divisions below
        // from dividing by zero.
        if (alpha == 0) {
            return 0;
        }
        int outR = (int) (r / alpha);
        int outG = (int) (g / alpha);
        int outB = (int) (b / alpha);
        return outAlpha << 24 | outB << 16 | outG << 8 | outR;
    }

    /**
     * Converts 0xRRGGBB into opaque ABGR; for example 0xB02E26 becomes 0xFF262EB0.
     */
    private static IconRaster solidRaster(int rgb, int tilePixels) {
        int r = (rgb >>> 16) & 0xFF;
        int g = (rgb >>> 8) & 0xFF;
        int b = rgb & 0xFF;
        int abgr = 0xFF000000 | b << 16 | g << 8 | r;

        int[] pixels = new int[tilePixels * tilePixels];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = abgr;
        }
        return new IconRaster(tilePixels, pixels);
    }

    /**
     * Reads the array held in the reflected field of the object returned by sprite.method_45851(),
     * and takes its first entry. It returns null when the field is unresolved, the array is null
     * or empty, or access is refused.
     */
    private static class_1011 spriteImage(class_1058 sprite) {
        Field field = resolveSpriteMipLevelsField();
        if (field == null) {
            return null;
        }

        try {
            class_1011[] imagesByLevel = (class_1011[]) field.get(sprite.method_45851());
            return imagesByLevel == null || imagesByLevel.length < 1 ? null : imagesByLevel[0];
        } catch (IllegalAccessException ignored) {
            return null;
        }
    }

    // Derives "namespace" and "path" from a description id like "item.namespace.path".
    private static RawIconImage resolveItemTextureImage(class_1799 stack) {
        // The second indexOf starts after the first dot, so the two parts are always taken in
        // order. For "item.example.foo", namespace is "example" and path is "foo"; a trailing dot,
        // as in "item.example.", is rejected.
        String descriptionId = stack.method_7909().method_7876();
        int firstDot = descriptionId.indexOf('.');
        int secondDot = descriptionId.indexOf('.', firstDot + 1);
        if (firstDot < 0 || secondDot < 0 || secondDot + 1 >= descriptionId.length()) {
            return null;
        }

        String namespace = descriptionId.substring(firstDot + 1, secondDot);
        String path = descriptionId.substring(secondDot + 1);
        // The item texture path is tried before the block path, so the block path is loaded only
        // when no item texture exists.
        RawIconImage itemTexture = loadImage(namespace, "textures/item/" + path + ".png");
        if (itemTexture != null) {
            return itemTexture;
        }
        return loadImage(namespace, "textures/block/" + path + ".png");
    }

    /**
     * Keeps only the width, height and pixel array and closes the loaded image in finally. It is
     * closed even when reading the pixels throws.
     */
    private static RawIconImage loadImage(String namespace, String path) {
        class_1011 image = MinecraftCompat.loadResourceImage(namespace, path);
        if (image == null) {
            return null;
        }
        try {
            return new RawIconImage(image.method_4307(), image.method_4323(), MinecraftCompat.readNativeImagePixelsAbgr(image));
        } finally {
            image.close();
        }
    }

    /**
     * Runs its lookups only once; every later call returns the cached result, including null.
     */
    private static Field resolveSpriteMipLevelsField() {
        if (spriteMipLevelsResolved) {
            return spriteMipLevelsField;
        }
        spriteMipLevelsResolved = true;

        try {
            // Tries the field by its name first; failure is swallowed so the type-based search
            // below runs.
            Field field = class_7764.class.getDeclaredField("byMipLevel");
            field.setAccessible(true);
            spriteMipLevelsField = field;
            return spriteMipLevelsField;
        } catch (ReflectiveOperationException ignored) {
        }

        // The field name may be remapped; fall back to the first image-array field.
        for (Field field : class_7764.class.getDeclaredFields()) {
            // Takes the first declared field whose type is an array of the image class, in
            // declaration order. If setAccessible throws, the search moves on to the next match.
            if (field.getType().equals(class_1011[].class)) {
                try {
                    field.setAccessible(true);
                    spriteMipLevelsField = field;
                    return spriteMipLevelsField;
                } catch (RuntimeException ignored) {
                }
            }
        }

        // Nothing matched; null is cached, so spriteImage returns null from now on and every
        // raster falls back to swatch colours.
        return null;
    }

    /**
     * Pairs an icon stack with the 0xRRGGBB colour used when its pixels are unavailable.
     */
    @Environment(EnvType.CLIENT)
    public record MosaicSwatch(class_1799 itemStack, int rgb) {
    }

    /**
     * A square tile size pixels on a side; pixelsAbgr holds size·size ABGR values, row by row.
     */
    @Environment(EnvType.CLIENT)
    public record IconRaster(int size, int[] pixelsAbgr) {
    }

    /**
     * Pixel data copied out of a loaded texture; width and height describe the layout of
     * pixelsAbgr, which has no padding between rows.
     */
    @Environment(EnvType.CLIENT)
    private record RawIconImage(int width, int height, int[] pixelsAbgr) {
    }
}

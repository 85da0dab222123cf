// Stand-in for Minecraft 1.21.10 (intermediary names): no game, only what Media HUD and the stand-in game use.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/// An RGBA image in native memory; pixels are ABGR ints (little-endian RGBA).
public final class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * useStb is ignored; pixels live in a Java array, not in native memory as in the game.
     */
    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static class_1011 method_4309(InputStream stream) throws IOException {
        // ImageIO accepts formats beyond PNG, whereas the game's NativeImage reader checks for a
        // PNG header.
        BufferedImage source = ImageIO.read(stream);
        if (source == null) {
            throw new IOException("Could not load image");
        }
        class_1011 image = new class_1011(source.getWidth(), source.getHeight(), true);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = source.getRGB(x, y);
                image.pixels[y * image.width + x] = (argb & 0xFF00FF00) | ((argb >>> 16) & 0xFF) | ((argb & 0xFF) << 16);
            }
        }
        return image;
    }

    public int method_4307() {
        return width;
    }

    public int method_4323() {
        return height;
    }

    public void method_4305(int x, int y, int color) {
        checkAllocated();
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        pixels[y * width + x] = color;
    }

    public int[] method_48463() {
        checkAllocated();
        return pixels.clone();
    }

    @Override
    public void close() {
        pixels = null;
    }

    /// The pixels as an ARGB image, as the GPU would sample them.
    BufferedImage toBufferedImage() {
        checkAllocated();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int index = 0; index < pixels.length; index++) {
            int abgr = pixels[index];
            image.setRGB(index % width, index / width, (abgr & 0xFF00FF00) | ((abgr >>> 16) & 0xFF) | ((abgr & 0xFF) << 16));
        }
        return image;
    }

    private void checkAllocated() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
    }
}

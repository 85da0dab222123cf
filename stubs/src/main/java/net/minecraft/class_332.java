// Stand-in for Minecraft 1.21.10 (intermediary names): no game, only what Media HUD and the stand-in game use.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import org.joml.Matrix3x2fStack;

/// Paints into the stand-in game's frame with Java2D; every draw goes through the matrix stack's transform.
public class class_332 {
    private static final int TEXT_ASCENT = 7;

    private final class_310 client;
    private final Graphics2D graphics;
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);

    public class_332(class_310 client, BufferedImage frame) {
        this.client = client;
        this.graphics = frame.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    }

    public Matrix3x2fStack method_51448() {
        return matrices;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        prepare(color).fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        if ((color >>> 24) == 0) {
            return;
        }
        graphics.setFont(textRenderer.font);
        if (shadow) {
            int shadowColor = (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2);
            prepare(shadowColor).drawString(text.getString(), x + 1, y + 1 + TEXT_ASCENT);
        }
        prepare(color).drawString(text.getString(), x, y + TEXT_ASCENT);
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        method_51439(textRenderer, text, centerX - textRenderer.method_1727(text.getString()) / 2, y, color, true);
    }

    /// Item icons are blank placeholders: there is no game art here.
    public void method_51445(class_1799 stack, int x, int y) {
    }

    /**
     * The pipeline argument is ignored in this stub and the sprite's whole image is stretched over
     * the box, while the game renders through the pipeline it is given.
     */
    public void method_52709(RenderPipeline pipeline, class_1058 sprite, int x, int y, int width, int height) {
        BufferedImage image = sprite.method_45851().image().toBufferedImage();
        prepare(0xFFFFFFFF).drawImage(image, x, y, width, height, null);
    }

    public void method_25302(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        // In this stub an id draws nothing unless its texture holds an uploaded image, whereas the
        // game draws whatever texture is registered under the id.
        if (!(client.method_1531().method_4619(texture) instanceof class_1043 backed) || backed.uploaded == null) {
            return;
        }
        BufferedImage image = backed.uploaded;
        float scaleX = image.getWidth() / (float) textureWidth;
        float scaleY = image.getHeight() / (float) textureHeight;
        prepare(0xFFFFFFFF).drawImage(image, x, y, x + width, y + height,
            Math.round(u * scaleX), Math.round(v * scaleY),
            Math.round((u + regionWidth) * scaleX), Math.round((v + regionHeight) * scaleY), null);
    }

    private Graphics2D prepare(int color) {
        graphics.setTransform(new AffineTransform(matrices.m00(), matrices.m01(), matrices.m10(), matrices.m11(), matrices.m20(), matrices.m21()));
        graphics.setColor(new Color(color, true));
        return graphics;
    }
}

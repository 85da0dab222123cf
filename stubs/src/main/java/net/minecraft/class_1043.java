// Stand-in for Minecraft 1.21.10 (intermediary names): no game, only what Media HUD and the stand-in game use.
package net.minecraft;

import java.awt.image.BufferedImage;

/// A texture backed by a NativeImage; upload() copies the image to the "GPU", which the game then draws.
public class class_1043 extends class_1044 {
    private class_1011 image;
    BufferedImage uploaded;

    public class_1043(String name, int width, int height, boolean useStb) {
        this.image = new class_1011(width, height, useStb);
    }

    public class_1011 method_4525() {
        return image;
    }

    public void method_4524() {
        if (image != null) {
            uploaded = image.toBufferedImage();
        }
    }

    @Override
    public void close() {
        if (image != null) {
            image.close();
            image = null;
        }
        uploaded = null;
    }
}

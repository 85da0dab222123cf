// Stand-in for Minecraft 1.21.10 (intermediary names): no game, only what Media HUD and the stand-in game use.
package net.minecraft;

import java.awt.Font;
import java.awt.font.FontRenderContext;

/// The font: a small Java2D monospaced face standing in for the game's 9-pixel bitmap font.
public class class_327 {
    private static final FontRenderContext CONTEXT = new FontRenderContext(null, false, false);

    final Font font = new Font(Font.MONOSPACED, Font.PLAIN, 8);

    public int method_1727(String text) {
        return (int) Math.ceil(font.getStringBounds(text, CONTEXT).getWidth());
    }
}

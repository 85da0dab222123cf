package com.welvofen.mediahud.client.hud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/// An axis-aligned rectangle in HUD pixels; right and bottom are exclusive.
@Environment(EnvType.CLIENT)
public record HudRect(int left, int top, int right, int bottom) {
    public int width() {
        return right - left;
    }

    public int height() {
        return bottom - top;
    }

    public int centerX() {
        return (left + right) / 2;
    }

    public int centerY() {
        return (top + bottom) / 2;
    }

    public boolean contains(double x, double y) {
        return x >= left && x < right && y >= top && y < bottom;
    }

    public HudRect inset(int amount) {
        return new HudRect(left + amount, top + amount, right - amount, bottom - amount);
    }

    /// Maps a rectangle in the HUD's local space to the screen, as the pose's translate then scale does.
    public HudRect scaled(int originX, int originY, float scale) {
        return new HudRect(
                originX + Math.round(left * scale),
                originY + Math.round(top * scale),
                originX + Math.round(right * scale),
                originY + Math.round(bottom * scale)
        );
    }
}

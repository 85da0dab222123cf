/*
 * Stores the HUD's saved position and whether its panel is expanded; resolved turns it into an
 * on-screen position, using the default when nothing is stored.
 */
package com.welvofen.mediahud.state;

public record HudLayout(int x, int y, boolean panelExpanded) {
    public static HudLayout defaultLayout(int screenWidth) {
        // Places the HUD at 62% of the screen width but at least 24; a 1000-wide screen gives x
        // 620.
        return new HudLayout(Math.max(24, (int) (screenWidth * 0.62f)), 24, true);
    }

    /**
     * A negative coordinate marks the position as unset.
     */
    public boolean hasStoredPosition() {
        return x >= 0 && y >= 0;
    }

    public HudLayout resolved(int screenWidth, int screenHeight, int totalWidth, int totalHeight) {
        HudLayout fallback = defaultLayout(screenWidth);
        int effectiveX = hasStoredPosition() ? x : fallback.x();
        int effectiveY = hasStoredPosition() ? y : fallback.y();
        // Math.max keeps the upper bound at least 4, so a HUD wider than the screen pins to x 4
        // instead of giving an inverted range.
        int maxX = Math.max(4, screenWidth - totalWidth - 4);
        int maxY = Math.max(4, screenHeight - totalHeight - 4);
        return new HudLayout(clamp(effectiveX, 4, maxX), clamp(effectiveY, 4, maxY), panelExpanded);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }
}

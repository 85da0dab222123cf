/*
 * Holds the six colours of the custom HUD theme as 24-bit RGB values. Every construction path
 * masks components to RGB, so alpha bits never survive. withColor returns a copy with one slot
 * replaced and color reads one slot, both keyed by HudThemeColorSlot, so callers edit and read the
 * palette by slot rather than by field.
 */
package com.welvofen.mediahud.state;

public record HudCustomThemeColors(
        int gradientPrimary,
        int gradientSecondary,
        int main,
        int border,
        int button,
        int text
) {
    /**
     * Default palette used by defaults(); each constant is plain RGB with no alpha byte.
     */
    public static final int DEFAULT_GRADIENT_PRIMARY = 0x403027;
    public static final int DEFAULT_GRADIENT_SECONDARY = 0x241B15;
    public static final int DEFAULT_MAIN = 0x86D97A;
    public static final int DEFAULT_BORDER = 0xF4E6C7;
    public static final int DEFAULT_BUTTON = 0xA98A5E;
    public static final int DEFAULT_TEXT = 0xF4E6C7;

    /**
     * Compact constructor normalizes every component, so 0xFF86D97A is stored as 0x86D97A even
     * when a caller bypasses withColor.
     */
    public HudCustomThemeColors {
        gradientPrimary = normalizeRgb(gradientPrimary);
        gradientSecondary = normalizeRgb(gradientSecondary);
        main = normalizeRgb(main);
        border = normalizeRgb(border);
        button = normalizeRgb(button);
        text = normalizeRgb(text);
    }

    public static HudCustomThemeColors defaults() {
        return new HudCustomThemeColors(
                DEFAULT_GRADIENT_PRIMARY,
                DEFAULT_GRADIENT_SECONDARY,
                DEFAULT_MAIN,
                DEFAULT_BORDER,
                DEFAULT_BUTTON,
                DEFAULT_TEXT
        );
    }

    /**
     * Returns a new instance instead of mutating this one; the switch expression has no default,
     * so adding a slot fails to compile until a case is added here and in color.
     */
    public HudCustomThemeColors withColor(HudThemeColorSlot slot, int color) {
        int normalized = normalizeRgb(color);
        return switch (slot) {
            case GRADIENT_PRIMARY -> new HudCustomThemeColors(normalized, gradientSecondary, main, border, button, text);
            case GRADIENT_SECONDARY -> new HudCustomThemeColors(gradientPrimary, normalized, main, border, button, text);
            case MAIN -> new HudCustomThemeColors(gradientPrimary, gradientSecondary, normalized, border, button, text);
            case BORDER -> new HudCustomThemeColors(gradientPrimary, gradientSecondary, main, normalized, button, text);
            case BUTTON -> new HudCustomThemeColors(gradientPrimary, gradientSecondary, main, border, normalized, text);
            case TEXT -> new HudCustomThemeColors(gradientPrimary, gradientSecondary, main, border, button, normalized);
        };
    }

    public int color(HudThemeColorSlot slot) {
        return switch (slot) {
            case GRADIENT_PRIMARY -> gradientPrimary;
            case GRADIENT_SECONDARY -> gradientSecondary;
            case MAIN -> main;
            case BORDER -> border;
            case BUTTON -> button;
            case TEXT -> text;
        };
    }

    /**
     * Keeps only the low 24 bits: 0x12345678 becomes 0x345678 and -1 becomes 0xFFFFFF.
     */
    private static int normalizeRgb(int color) {
        return color & 0xFFFFFF;
    }
}

/*
 * Chooses between the full and compact HUD layouts.
 */
package com.welvofen.mediahud.state;

public enum HudViewMode {
    FULL,
    COMPACT;

    /**
     * Parsing ignores case; null, blank or unrecognized text falls back to FULL.
     */
    public static HudViewMode fromString(String value) {
        if (value == null || value.isBlank()) {
            return FULL;
        }

        try {
            return HudViewMode.valueOf(value.toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return FULL;
        }
    }

    public String displayName() {
        return this == COMPACT ? "compact" : "full";
    }
}

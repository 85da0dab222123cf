/*
 * Lists the HUD drawing styles; fromString upper-cases its input to match a constant and falls
 * back to WAVEFORM on null, blank or unknown text.
 */
package com.welvofen.mediahud.state;

public enum RenderMode {
    NORMAL,
    WAVEFORM,
    DANCE,
    MOSAIC,
    ITEM_MOSAIC;

    public static RenderMode fromString(String value) {
        if (value == null || value.isBlank()) {
            return WAVEFORM;
        }

        try {
            return RenderMode.valueOf(value.toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return WAVEFORM;
        }
    }
}

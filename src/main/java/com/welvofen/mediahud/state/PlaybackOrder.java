/*
 * Chooses sequential or shuffled play order; fromString upper-cases its input to match a constant,
 * so "shuffle" gives SHUFFLE, and falls back to SEQUENTIAL on null, blank or unknown text.
 */
package com.welvofen.mediahud.state;

public enum PlaybackOrder {
    SEQUENTIAL,
    SHUFFLE;

    public static PlaybackOrder fromString(String value) {
        if (value == null || value.isBlank()) {
            return SEQUENTIAL;
        }

        try {
            return PlaybackOrder.valueOf(value.toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return SEQUENTIAL;
        }
    }

    public String displayName() {
        return this == SHUFFLE ? "shuffle" : "sequential";
    }

    public String shortLabel() {
        return this == SHUFFLE ? "shuf" : "seq";
    }
}

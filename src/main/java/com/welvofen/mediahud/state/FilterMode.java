/*
 * Selects which media types a list admits; accepts tests one MediaType, and BOTH passes every
 * type.
 */
package com.welvofen.mediahud.state;

public enum FilterMode {
    AUDIO,
    VIDEO,
    BOTH;

    public boolean accepts(MediaType type) {
        return this == BOTH
                || (this == AUDIO && type == MediaType.AUDIO)
                || (this == VIDEO && type == MediaType.VIDEO);
    }

    /**
     * Null, blank or unknown names fall back to BOTH; matching ignores case, so "video" gives
     * VIDEO.
     */
    public static FilterMode fromString(String value) {
        if (value == null || value.isBlank()) {
            return BOTH;
        }
        try {
            return FilterMode.valueOf(value.toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return BOTH;
        }
    }
}

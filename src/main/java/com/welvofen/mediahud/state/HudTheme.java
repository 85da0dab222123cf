/*
 * Lists the HUD colour themes, each with a spaced display name. fromString parses user text and
 * commandName gives the joined lowercase form, so BLUE_MOON shows as "blue moon" and has command
 * name "bluemoon".
 */
package com.welvofen.mediahud.state;

public enum HudTheme {
    CLASSIC("classic"),
    MIDNIGHT_PURPLE("midnight purple"),
    BLUE_MOON("blue moon"),
    HACKER("hacker"),
    SUNSET("sunset"),
    OBSIDIAN("obsidian"),
    ROSE_GOLD("rose gold"),
    FROST("frost"),
    CUSTOM("custom");

    private final String displayName;

    HudTheme(String displayName) {
        this.displayName = displayName;
    }

    public static HudTheme fromString(String value) {
        if (value == null || value.isBlank()) {
            return CLASSIC;
        }

        // Trims, uppercases and turns hyphens and spaces into underscores, so "rose-gold" becomes
        // ROSE_GOLD; the explicit cases accept the forms without separators that commandName
        // produces.
        String normalized = value.trim().toUpperCase().replace('-', '_').replace(' ', '_');
        return switch (normalized) {
            case "MIDNIGHTPURPLE" -> MIDNIGHT_PURPLE;
            case "BLUEMOON" -> BLUE_MOON;
            case "ROSEGOLD" -> ROSE_GOLD;
            // Anything else must match a constant name after normalization, otherwise CLASSIC, as
            // for null or blank input.
            default -> {
                try {
                    yield HudTheme.valueOf(normalized);
                } catch (IllegalArgumentException ignored) {
                    yield CLASSIC;
                }
            }
        };
    }

    public String displayName() {
        return displayName;
    }

    public String commandName() {
        return name().toLowerCase().replace("_", "");
    }
}

/*
 * Names the six colour slots of a custom theme, each with a lowercase spaced label;
 * HudCustomThemeColors reads or replaces one colour per slot.
 */
package com.welvofen.mediahud.state;

public enum HudThemeColorSlot {
    GRADIENT_PRIMARY("gradient primary"),
    GRADIENT_SECONDARY("gradient secondary"),
    MAIN("main"),
    BORDER("border"),
    BUTTON("button"),
    TEXT("text");

    private final String displayName;

    HudThemeColorSlot(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}

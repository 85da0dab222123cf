// Stand-in for Minecraft 1.21.10 (intermediary names): no game, only what Media HUD and the stand-in game use.
package net.minecraft;

/// What an item model resolved to for one stack; the stand-in game has no item models, so no layers.
public class class_10444 {
    private class_1058 particleSprite;

    public class_10444() {
    }

    void clear() {
        particleSprite = null;
    }

    public class_1058 method_65603(class_5819 random) {
        return particleSprite;
    }
}

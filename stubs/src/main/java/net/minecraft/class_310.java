// Stand-in for Minecraft 1.21.10 (intermediary names): no game, only what Media HUD and the stand-in game use.
package net.minecraft;

import java.util.Optional;

/// The client: one window, one player, at most one open screen; textures and resources as the game keeps them.
public class class_310 {
    private static class_310 instance;

    public class_746 field_1724;
    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();
    private final class_1041 window;
    private final class_1060 textureManager = new class_1060();
    private final class_10442 itemModelManager = new class_10442();
    private final class_3300 resourceManager = id -> Optional
        .ofNullable(class_310.class.getClassLoader().getResource("assets/" + id.method_12836() + "/" + id.method_12832()))
        .map(class_3298::new);

    public class_310(class_1041 window) {
        this.window = window;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public void method_1507(class_437 screen) {
        if (field_1755 != null) {
            field_1755.method_25432();
        }
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, window.method_4486(), window.method_4502());
        }
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public class_3300 method_1478() {
        return resourceManager;
    }

    public class_10442 method_65386() {
        return itemModelManager;
    }
}

// Stand-in for Minecraft 1.21.10 (intermediary names): no game, only what Media HUD and the stand-in game use.
package net.minecraft;

public class class_1792 implements class_1935 {
    private final String translationKey;

    class_1792(String translationKey) {
        this.translationKey = translationKey;
    }

    public String method_7876() {
        return translationKey;
    }

    @Override
    public class_1792 method_8389() {
        return this;
    }
}

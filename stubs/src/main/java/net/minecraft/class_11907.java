// Stand-in for Minecraft 1.21.10 (intermediary names): no game, only what Media HUD and the stand-in game use.
package net.minecraft;

public interface class_11907 {
    int method_74228();

    default boolean method_74231() {
        return method_74228() == 256;
    }
}

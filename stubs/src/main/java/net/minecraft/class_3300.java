// Stand-in for Minecraft 1.21.10 (intermediary names): no game, only what Media HUD and the stand-in game use.
package net.minecraft;

@FunctionalInterface
public interface class_3300 extends class_5912 {
}

// Stand-in for Minecraft 1.21.10 (intermediary names): no game, only what Media HUD and the stand-in game use.
package net.minecraft;

public record class_11908(int comp_4795, int comp_4796, int comp_4797) implements class_11907 {
    @Override
    public int method_74228() {
        return comp_4795;
    }
}

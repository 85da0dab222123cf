// Stand-in for Minecraft 1.21.10 (intermediary names): no game, only what Media HUD and the stand-in game use.
package net.minecraft;

public class class_5250 implements class_2561 {
    private final String literal;

    class_5250(String literal) {
        this.literal = literal;
    }

    @Override
    public String getString() {
        return literal;
    }

    @Override
    public String toString() {
        return "literal{" + literal + "}";
    }
}

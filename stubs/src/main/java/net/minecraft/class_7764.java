// Stand-in for Minecraft 1.21.10 (intermediary names): no game, only what Media HUD and the stand-in game use.
package net.minecraft;

/// The pixels of one atlas sprite, per mipmap level.
public class class_7764 {
    private final class_1011[] field_40540;

    class_7764(class_1011 image) {
        this.field_40540 = new class_1011[] {image};
    }

    class_1011 image() {
        return field_40540[0];
    }
}

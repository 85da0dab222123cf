// Stand-in for Minecraft 1.21.10 (intermediary names): no game, only what Media HUD and the stand-in game use.
package net.minecraft;

import java.util.function.Consumer;

/// The player: the chat lines sent to it go to the stand-in game's chat output.
public class class_746 extends class_1657 {
    private final Consumer<String> chat;

    public class_746(Consumer<String> chat) {
        this.chat = chat;
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        chat.accept(message.getString());
    }
}

package com.welvofen.mediahud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.welvofen.mediahud.client.MediaHudClient;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediaHudStartTest {
    @Test
    void clientEntrypointRegistersMediaAndAliasCommands(@TempDir Path gameDir) throws CommandSyntaxException {
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
        List<String> chat = new ArrayList<>();
        class_310 client = new class_310(new class_1041(854, 480));
        client.field_1724 = new class_746(chat::add);

        new MediaHudClient().onInitializeClient();
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        FabricClientCommandSource source = () -> client;

        dispatcher.execute("media", source);
        dispatcher.execute("m", source);
        assertEquals(List.of("Media HUD ready. Use /media ui for drag mode.", "Media HUD ready. Use /m ui for drag mode."), chat);
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("media dance", source));
    }
}

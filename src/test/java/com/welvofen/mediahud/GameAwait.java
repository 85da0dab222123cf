package com.welvofen.mediahud;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.client.main.Main;

/// Ticks the stand-in game until a condition holds, for at most five seconds.
public final class GameAwait {
    private GameAwait() {
    }

    /**
     * Ticks before each check, so a condition that the tick itself brings about is seen at once.
     */
    public static void until(Main game, String what, BooleanSupplier condition) throws InterruptedException {
        for (int tick = 0; tick < 200; tick++) {
            game.tick();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25L);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /// The file's text, or "" while it does not exist.
    public static String read(Path file) {
        // Any IOException reads as empty text, not only a missing file.
        try {
            return Files.readString(file);
        } catch (IOException exception) {
            return "";
        }
    }
}

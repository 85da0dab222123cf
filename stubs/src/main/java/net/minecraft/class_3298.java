// Stand-in for Minecraft 1.21.10 (intermediary names): no game, only what Media HUD and the stand-in game use.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/// One resource of the loaded resource packs, here a file under assets/ on the class path.
public class class_3298 {
    private final URL location;

    public class_3298(URL location) {
        this.location = location;
    }

    public InputStream method_14482() throws IOException {
        return location.openStream();
    }
}

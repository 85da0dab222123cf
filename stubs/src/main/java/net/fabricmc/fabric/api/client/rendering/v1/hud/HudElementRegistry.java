// Stand-in for Fabric Loader / Fabric API, written from the calls Media HUD makes.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.fabricmc.fabric.impl.client.rendering.hud.HudElementRegistryImpl;
import net.minecraft.class_2960;

public interface HudElementRegistry {
    static void addLast(class_2960 id, HudElement element) {
        HudElementRegistryImpl.addLast(id, element);
    }
}

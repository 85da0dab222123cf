// Stand-in for Fabric Loader / Fabric API, written from the calls Media HUD makes.
package net.fabricmc.fabric.impl.client.rendering.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/// The HUD layers in drawing order; the game draws them every frame.
public final class HudElementRegistryImpl {
    private static final Map<class_2960, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistryImpl() {
    }

    public static synchronized void addLast(class_2960 id, HudElement element) {
        if (ELEMENTS.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate HUD element id " + id);
        }
        ELEMENTS.put(id, element);
    }

    public static synchronized void render(class_332 context, class_9779 tickCounter) {
        for (HudElement element : ELEMENTS.values()) {
            element.render(context, tickCounter);
        }
    }
}

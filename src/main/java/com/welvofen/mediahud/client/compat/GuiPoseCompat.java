/*
 * Thin static helpers that apply pose changes to a class_332 through the matrix stack from
 * method_51448, so callers pair pushPose and popPose around translate and scale calls.
 */
package com.welvofen.mediahud.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
final class GuiPoseCompat {
    private GuiPoseCompat() {
    }

    static void pushPose(class_332 graphics) {
        graphics.method_51448().pushMatrix();
    }

    static void popPose(class_332 graphics) {
        graphics.method_51448().popMatrix();
    }

    static void translate(class_332 graphics, float x, float y) {
        graphics.method_51448().translate(x, y);
    }

    static void scale(class_332 graphics, float x, float y) {
        graphics.method_51448().scale(x, y);
    }
}

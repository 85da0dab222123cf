/*
 * Full screen that hosts the interactive HUD: it draws the background, the renderer's interactive
 * view and a fixed hint line, and hands each mouse event to HudInteractionController.
 */
package com.welvofen.mediahud.client.hud;

import com.welvofen.mediahud.client.compat.MinecraftCompat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class MediaHudScreen extends class_437 {
    private final HudRenderer renderer;
    private final HudInteractionController interactionController;

    public MediaHudScreen(HudRenderer renderer, HudInteractionController interactionController) {
        super(class_2561.method_43470("Media HUD"));
        this.renderer = renderer;
        this.interactionController = interactionController;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The background is drawn first so the HUD and the hint text paint over it; the hint sits
        // at 12,12 in opaque white.
        MinecraftCompat.renderInteractionBackground(this, graphics, partialTick);
        this.renderer.renderInteractive(graphics, mouseX, mouseY, partialTick);
        graphics.method_51439(
                this.field_22793,
                class_2561.method_43470("Drag header, scroll library, click tracks/progress, ESC to close"),
                12,
                12,
                0xFFFFFFFF,
                false
        );
    }

    @Override
    public boolean method_25402(class_11909 event, boolean repeat) {
        // The controller gets x, y and button from the event, and the superclass sees the event
        // only when the controller returns false, so consumed clicks go no further; the drag and
        // release overrides below follow the same rule.
        return this.interactionController.mouseClicked(event.comp_4798(), event.comp_4799(), event.method_74245()) || super.method_25402(event, repeat);
    }

    @Override
    public boolean method_25403(class_11909 event, double dragX, double dragY) {
        return this.interactionController.mouseDragged(event.comp_4798(), event.comp_4799(), event.method_74245()) || super.method_25403(event, dragX, dragY);
    }

    @Override
    public boolean method_25406(class_11909 event) {
        return this.interactionController.mouseReleased(event.comp_4798(), event.comp_4799(), event.method_74245()) || super.method_25406(event);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Only the vertical amount reaches the controller; horizontal scrolling is left to the
        // superclass.
        return this.interactionController.mouseScrolled(mouseX, mouseY, verticalAmount) || super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }
}

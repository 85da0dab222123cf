/*
 * Contract for drawing a visualizer inside given HUD bounds from a media session snapshot,
 * available only on the client.
 */
package com.welvofen.mediahud.client.render.visualizer;

import com.welvofen.mediahud.client.hud.HudRect;
import com.welvofen.mediahud.state.MediaSessionSnapshot;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public interface VisualizerRenderer {
    /**
     * partialTick is passed through so implementations can interpolate motion between ticks.
     */
    void render(class_332 graphics, HudRect bounds, MediaSessionSnapshot snapshot, float partialTick);
}

package com.welvofen.mediahud.client.render.video;

import com.welvofen.mediahud.client.hud.HudRect;
import com.welvofen.mediahud.state.MediaSessionSnapshot;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

/// Draws one presenter mode into a fitted video content area.
@Environment(EnvType.CLIENT)
public interface VideoModeRenderer {
	/// Renders the current video snapshot inside the already-fitted content rectangle.
	void render(class_332 graphics, HudRect area, MediaSessionSnapshot snapshot, float partialTick);
}

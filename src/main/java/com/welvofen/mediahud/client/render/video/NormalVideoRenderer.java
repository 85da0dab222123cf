/*
 * Draws a bevelled panel and, inside it, the snapshot's current decoded video frame through one
 * texture surface registered under "video_preview". When that surface cannot draw a frame, it
 * shows a centered status label picked from the current item and playback status instead. The
 * renderer owns its surface, and close releases it.
 */
package com.welvofen.mediahud.client.render.video;

import com.welvofen.mediahud.client.hud.HudRect;
import com.welvofen.mediahud.state.MediaSessionSnapshot;
import com.welvofen.mediahud.state.MediaType;
import com.welvofen.mediahud.state.PlaybackStatus;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/// Normal video presenter that draws the decoded frames of the current snapshot.
@Environment(EnvType.CLIENT)
public final class NormalVideoRenderer implements VideoModeRenderer, AutoCloseable {
	/// Live texture surface that uploads the current decoded frame.
	private final VideoTextureSurface textureSurface;

	/// Creates the normal video presenter.
	public NormalVideoRenderer() {
		this.textureSurface = new VideoTextureSurface("video_preview");
	}

	/// Renders the current video frame inside the given content rectangle.
	@Override
	public void render(class_332 graphics, HudRect area, MediaSessionSnapshot snapshot, float partialTick) {
		// Frame, badge and labels go into the area shrunk by two pixels, which keeps them clear of
		// the one-pixel edge lines drawn on the outer rectangle.
		HudRect contentArea = area.inset(2);
		graphics.method_25294(area.left(), area.top(), area.right(), area.bottom(), 0xAA101820);
		// The top and left edges are light and the bottom and right edges dark, which gives a
		// raised bevel.
		graphics.method_25294(area.left(), area.top(), area.right(), area.top() + 1, 0xFF8B8B8B);
		graphics.method_25294(area.left(), area.bottom() - 1, area.right(), area.bottom(), 0xFF3B3B3B);
		graphics.method_25294(area.left(), area.top(), area.left() + 1, area.bottom(), 0xFF8B8B8B);
		graphics.method_25294(area.right() - 1, area.top(), area.right(), area.bottom(), 0xFF3B3B3B);
		graphics.method_25294(contentArea.left(), contentArea.top(), contentArea.right(), contentArea.bottom(), 0xCC16202B);

		// renderFrame returns false only when the snapshot's frame is not available, so the label
		// code below runs only in that case, and the Paused badge appears only over a drawn frame.
		if (this.textureSurface.renderFrame(graphics, contentArea, snapshot.videoFrameSnapshot())) {
			if (snapshot.playbackStatus() == PlaybackStatus.PAUSED) {
				graphics.method_25294(contentArea.left() + 2, contentArea.bottom() - 12, contentArea.left() + 42, contentArea.bottom() - 2, 0xAA101820);
				graphics.method_51439(class_310.method_1551().field_1772, class_2561.method_43470("Paused"), contentArea.left() + 6, contentArea.bottom() - 10, 0xFFE7D7B7, false);
			}

			return;
		}

		class_327 font = class_310.method_1551().field_1772;
		String label;
		// The null check must come first because the later branches call currentItem().type().
		if (snapshot.currentItem() == null) {
			label = "No video loaded";
		} else if (snapshot.currentItem().type() == MediaType.VIDEO && snapshot.playbackStatus() == PlaybackStatus.LOADING) {
			label = "Loading video...";
		} else if (snapshot.currentItem().type() == MediaType.VIDEO) {
			label = "Waiting for frame...";
		} else {
			label = "Normal video mode";
		}

		graphics.method_27534(font, class_2561.method_43470(label), contentArea.centerX(), contentArea.centerY() - 4, 0xFFF4E6C7);
	}

	/// Releases the live frame texture.
	@Override
	public void close() {
		// Calling close before any frame has been drawn does nothing, because the surface returns
		// early when it holds no texture.
		this.textureSurface.close();
	}
}

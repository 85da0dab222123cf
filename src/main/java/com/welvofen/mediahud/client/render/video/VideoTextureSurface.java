package com.welvofen.mediahud.client.render.video;

import com.welvofen.mediahud.client.compat.MinecraftCompat;
import com.welvofen.mediahud.client.hud.HudRect;
import com.welvofen.mediahud.state.VideoFrameSnapshot;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_332;

/// Owns one reusable live texture for decoded video frames.
@Environment(EnvType.CLIENT)
final class VideoTextureSurface implements AutoCloseable {
	/// Texture path used when registering the live frame texture.
	private final String texturePath;

	/// Registered texture id for the presenter surface.
	private Object textureId;

	/// Dynamic texture whose image is rewritten for live frame uploads.
	private class_1043 texture;

	/// Last uploaded frame id, or Long.MIN_VALUE when no frame is uploaded yet.
	private long uploadedFrameId;

	/// Current texture width in pixels.
	private int textureWidth;

	/// Current texture height in pixels.
	private int textureHeight;

	/// Creates a texture surface with stable registration under one path.
	VideoTextureSurface(String texturePath) {
		this.texturePath = texturePath;
		this.textureId = null;
		this.uploadedFrameId = Long.MIN_VALUE;
		this.textureWidth = 0;
		this.textureHeight = 0;
	}

	/// Uploads and draws one decoded frame when available, returning whether it was drawn.
	boolean renderFrame(class_332 graphics, HudRect area, VideoFrameSnapshot frameSnapshot) {
		if (!frameSnapshot.available()) {
			return false;
		}

		this.ensureTexture(frameSnapshot.width(), frameSnapshot.height());
		// Repeated frame ids skip the pixel copy and upload, so a still frame is uploaded once per
		// texture.
		if (this.uploadedFrameId != frameSnapshot.frameId()) {
			this.upload(frameSnapshot);
		}

		int drawWidth = area.width();
		// The frame is fitted to the width first and falls back to the height if too tall. For
		// example, a 1920x1080 frame in 200x100 gives 113 px tall, then clamps to 178x100 centered
		// 11 px in.
		int drawHeight = Math.max(1, Math.round(drawWidth * ((float) frameSnapshot.height() / frameSnapshot.width())));
		if (drawHeight > area.height()) {
			drawHeight = area.height();
			drawWidth = Math.max(1, Math.round(drawHeight * ((float) frameSnapshot.width() / frameSnapshot.height())));
		}

		int drawX = area.left() + ((area.width() - drawWidth) / 2);
		int drawY = area.top() + ((area.height() - drawHeight) / 2);
		MinecraftCompat.blitTexture(graphics, this.textureId, drawX, drawY, drawWidth, drawHeight, this.textureWidth, this.textureHeight);
		return true;
	}

	/// Allocates one dynamic texture when the dimensions change.
	private void ensureTexture(int width, int height) {
		// The texture is rebuilt only when the frame dimensions change.
		if (this.texture != null && this.textureWidth == width && this.textureHeight == height) {
			return;
		}

		// The old texture and its registration are released before replacement. The reset frame id
		// forces the next frame to upload into the new texture.
		this.close();
		this.texture = MinecraftCompat.createDynamicTexture("mediahud-video", width, height);
		this.textureWidth = width;
		this.textureHeight = height;
		this.uploadedFrameId = Long.MIN_VALUE;
		this.textureId = MinecraftCompat.registerDynamicTexture(this.texturePath, this.texture);
	}

	/// Copies the frame's ABGR pixels into the texture image and uploads it.
	private void upload(VideoFrameSnapshot frameSnapshot) {
		class_1011 pixels = this.texture.method_4525();
		// If the backing image is missing or mismatched, nothing is written and uploadedFrameId
		// stays unchanged, so the next call tries again.
		if (pixels == null || pixels.method_4307() != frameSnapshot.width() || pixels.method_4323() != frameSnapshot.height()) {
			return;
		}

		MinecraftCompat.writeNativeImagePixelsAbgr(pixels, frameSnapshot.pixelsAbgr(), frameSnapshot.width(), frameSnapshot.height());
		this.texture.method_4524();
		this.uploadedFrameId = frameSnapshot.frameId();
	}

	/// Releases the owned texture and any backing native image.
	@Override
	public void close() {
		// Calling close again is harmless, and ensureTexture relies on that.
		if (this.texture == null) return;

		if (this.textureId != null) {
			// The registration is released before the texture itself is closed.
			MinecraftCompat.releaseTexture(this.textureId);
			this.textureId = null;
		}

		this.texture.close();
		this.texture = null;
		this.textureWidth = 0;
		this.textureHeight = 0;
		this.uploadedFrameId = Long.MIN_VALUE;
	}
}

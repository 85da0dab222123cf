/*
 * Draws a small dancing figure built from item icons and filled rectangles over a lit backdrop,
 * driven by the current audio analysis. Each render call measures the time since the previous
 * frame and eases the stored energy, peak, sway, bounce and accent values toward targets derived
 * from the bar average and peak level. It then picks a blended pose from the wall-clock time. The
 * smoothed fields are the only state carried between frames, so each instance animates one figure.
 * Limb offsets come straight from the blended pose, while body position and the side accents use
 * the smoothed values.
 */
package com.welvofen.mediahud.client.render.visualizer;

import com.welvofen.mediahud.client.hud.HudRect;
import com.welvofen.mediahud.client.render.ItemIconVisuals;
import com.welvofen.mediahud.state.MediaSessionSnapshot;
import com.welvofen.mediahud.state.PlaybackStatus;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class DanceCharacterVisualizer implements VisualizerRenderer {
    // Key poses the character cycles through, blended with a smoother-step transition.
    private static final Pose[] POSES = {
            new Pose(-1.0F, 0.8F, -1.0F, -1.0F, 2.0F, -2.0F, 1.5F, -1.5F, -1.5F, 1.0F, -2.0F),
            new Pose(1.4F, 1.1F, -2.0F, -3.0F, 3.0F, 1.0F, -1.5F, 1.0F, 1.5F, -1.0F, 1.0F),
            new Pose(-0.7F, 0.4F, 1.0F, 1.5F, -2.0F, -2.0F, 1.0F, -1.0F, -1.0F, 1.0F, -1.0F),
            new Pose(1.1F, 1.3F, 2.0F, -2.0F, -2.0F, 1.5F, -2.0F, 0.5F, 2.0F, -0.5F, 2.0F)
    };

    /**
     * Eased values kept between frames; each moves a fraction of the way toward its target per
     * render, so sudden jumps in the audio turn into gradual motion.
     */
    private float smoothedEnergy;
    private float smoothedPeak;
    private float smoothedSway;
    private float smoothedBounce;
    private float smoothedAccent;
    /**
     * Zero marks that no frame has been drawn yet, which render replaces with a nominal 0.05
     * second step.
     */
    private long lastRenderMillis;

    @Override
    public void render(final class_332 graphics, final HudRect area, final MediaSessionSnapshot snapshot,
            final float partialTick) {
        final long now = System.currentTimeMillis();
        // The step is capped at 0.1 s so that after a pause the easing does not snap straight to
        // its target; e.g. a 60 ms gap gives 0.06 and an energy easing amount of 0.24.
        final float deltaSeconds = this.lastRenderMillis == 0L ? 0.05F : Math.min(0.1F,
                (now - this.lastRenderMillis) / 1000.0F);
        this.lastRenderMillis = now;

        final float average = average(snapshot.analysisSnapshot().bars());
        final float peak = snapshot.analysisSnapshot().peakLevel();
        final float idleFloor = snapshot.playbackStatus() == PlaybackStatus.PLAYING ? 0.10F : 0.05F;
        // The floor keeps the figure moving when the bars are empty or silent: 0.10 while playing,
        // 0.05 otherwise.
        final float targetEnergy = Math.max(idleFloor, average);
        this.smoothedEnergy = lerp(this.smoothedEnergy, targetEnergy, Math.min(1.0F, deltaSeconds * 4.0F));
        // The peak never eases toward less than the current energy, so beam brightness and icon
        // scale track at least the average level.
        this.smoothedPeak = lerp(this.smoothedPeak, Math.max(peak, this.smoothedEnergy), Math.min(1.0F, deltaSeconds * 3.2F));

        // Poses advance 0.80 per second at zero energy and 2.35 per second at energy 1.
        final float grooveSpeed = 0.80F + this.smoothedEnergy * 1.55F;
        final double posePhase = now / 1000.0D * grooveSpeed;
        // The integer part of the phase picks the current pose and the fraction blends toward the
        // next; e.g. phase 5.3 blends pose 1 into pose 2 by smootherStep(0.3) ≈ 0.163, so motion
        // lingers near each key pose.
        final int poseIndex = Math.floorMod((long) Math.floor(posePhase), POSES.length);
        final float transition = smootherStep((float) (posePhase - Math.floor(posePhase)));
        final Pose pose = interpolate(POSES[poseIndex], POSES[(poseIndex + 1) % POSES.length], transition);

        // Only these three pose values are scaled by the audio and eased; the limb offsets below
        // use the blended pose directly.
        final float targetSway = pose.sway() * (0.28F + this.smoothedEnergy * 0.34F);
        final float targetBounce = pose.bounce() * (0.20F + this.smoothedPeak * 0.30F);
        final float targetAccent = pose.accentX() * (0.40F + this.smoothedPeak * 0.18F);
        this.smoothedSway = lerp(this.smoothedSway, targetSway, Math.min(1.0F, deltaSeconds * 5.0F));
        this.smoothedBounce = lerp(this.smoothedBounce, targetBounce, Math.min(1.0F, deltaSeconds * 4.6F));
        this.smoothedAccent = lerp(this.smoothedAccent, targetAccent, Math.min(1.0F, deltaSeconds * 4.8F));

        // Drawn first so every later fill and icon lands on top of it.
        drawBackdrop(graphics, area, this.smoothedPeak, snapshot.hudOpacity());

        final float rigWidth = 40.0F;
        // The 40-pixel rig is centered horizontally and then shifted by the sway; bounce is
        // subtracted from y, so a positive value lifts the figure.
        final float anchorX = area.left() + (area.width() - rigWidth) * 0.5F + this.smoothedSway;
        final float centerY = area.centerY() - 6.0F - this.smoothedBounce;

        final float bodyScale = 0.74F;
        final float limbScale = 0.62F;
        final float footScale = 0.68F;
        final float coreScale = 0.52F + this.smoothedPeak * 0.08F;

        // A flat shadow bar under the feet, then connectors for neck, arms and legs, drawn before
        // the icons so the joint icons cover their ends.
        drawGlow(graphics, Math.round(anchorX + 20.0F), Math.round(centerY + 30.0F), 18, alpha(0x44321810, snapshot.hudOpacity()));
        drawConnector(graphics, anchorX + 19.0F, centerY + 8.0F, anchorX + 19.0F, centerY + 19.0F, alpha(0xAA6C583D, snapshot.hudOpacity()), 2);
        drawConnector(graphics, anchorX + 15.0F, centerY + 16.0F, anchorX + 1.0F + pose.leftArmX(), centerY + 16.0F + pose.leftArmY(), alpha(0xAA835D98, snapshot.hudOpacity()), 2);
        drawConnector(graphics, anchorX + 23.0F, centerY + 16.0F, anchorX + 35.0F + pose.rightArmX(), centerY + 16.0F + pose.rightArmY(), alpha(0xAA4D8BA2, snapshot.hudOpacity()), 2);
        drawConnector(graphics, anchorX + 19.0F, centerY + 23.0F, anchorX + 9.0F + pose.leftLegX(), centerY + 34.0F + pose.leftLegY(), alpha(0xAA4F6FA8, snapshot.hudOpacity()), 2);
        drawConnector(graphics, anchorX + 19.0F, centerY + 23.0F, anchorX + 29.0F + pose.rightLegX(), centerY + 34.0F + pose.rightLegY(), alpha(0xAAA48D37, snapshot.hudOpacity()), 2);

        ItemIconVisuals.renderScaledItem(graphics, ItemIconVisuals.DANCE_HEAD, anchorX + 12.0F, centerY - 2.0F, bodyScale);
        ItemIconVisuals.renderScaledItem(graphics, ItemIconVisuals.DANCE_TORSO, anchorX + 12.0F, centerY + 12.0F, bodyScale);
        ItemIconVisuals.renderScaledItem(graphics, ItemIconVisuals.DANCE_CORE, anchorX + 14.0F, centerY + 14.0F, coreScale);
        ItemIconVisuals.renderScaledItem(graphics, ItemIconVisuals.DANCE_HIPS, anchorX + 14.0F, centerY + 24.0F, 0.54F);
        ItemIconVisuals.renderScaledItem(graphics, ItemIconVisuals.DANCE_LEFT_SHOULDER, anchorX + 8.0F, centerY + 11.0F, 0.44F);
        ItemIconVisuals.renderScaledItem(graphics, ItemIconVisuals.DANCE_RIGHT_SHOULDER, anchorX + 24.0F, centerY + 11.0F, 0.44F);
        // Arms, knees and feet add the same pose offsets as their connector ends, so each limb
        // icon stays attached as the pose changes.
        ItemIconVisuals.renderScaledItem(graphics, ItemIconVisuals.DANCE_LEFT_ARM, anchorX + pose.leftArmX(), centerY + 12.0F + pose.leftArmY(), limbScale);
        ItemIconVisuals.renderScaledItem(graphics, ItemIconVisuals.DANCE_RIGHT_ARM, anchorX + 32.0F + pose.rightArmX(), centerY + 12.0F + pose.rightArmY(), limbScale);
        ItemIconVisuals.renderScaledItem(graphics, ItemIconVisuals.DANCE_LEFT_KNEE, anchorX + 8.0F + pose.leftLegX(), centerY + 28.0F + pose.leftLegY(), 0.40F);
        ItemIconVisuals.renderScaledItem(graphics, ItemIconVisuals.DANCE_RIGHT_KNEE, anchorX + 24.0F + pose.rightLegX(), centerY + 28.0F + pose.rightLegY(), 0.40F);
        ItemIconVisuals.renderScaledItem(graphics, ItemIconVisuals.DANCE_LEFT_FOOT, anchorX + 7.0F + pose.leftLegX(), centerY + 34.0F + pose.leftLegY(), footScale);
        ItemIconVisuals.renderScaledItem(graphics, ItemIconVisuals.DANCE_RIGHT_FOOT, anchorX + 25.0F + pose.rightLegX(), centerY + 34.0F + pose.rightLegY(), footScale);

        final float accentScale = 0.52F + this.smoothedPeak * 0.08F;
        // The two accents slide toward each other as smoothedAccent grows and apart when it goes
        // negative.
        ItemIconVisuals.renderScaledItem(graphics, ItemIconVisuals.DANCE_ACCENT_LEFT, area.left() + 4.0F + this.smoothedAccent, area.top() + 8.0F, accentScale);
        ItemIconVisuals.renderScaledItem(graphics, ItemIconVisuals.DANCE_ACCENT_RIGHT, area.right() - 20.0F - this.smoothedAccent, area.top() + 8.0F, accentScale);
    }

    /**
     * Fills the whole area, an 8-pixel floor strip along the bottom, and three 16-pixel beams at
     * the left, center and right whose alpha rises with the peak.
     */
    private void drawBackdrop(final class_332 graphics, final HudRect area, final float peak, final float opacity) {
        graphics.method_25294(area.left(), area.top(), area.right(), area.bottom(), alpha(0xCC17161F, opacity));
        graphics.method_25294(area.left(), area.bottom() - 8, area.right(), area.bottom(), alpha(0xCC3B2A1E, opacity));

        // Peak 0 gives alpha 34 and peak 0.5 gives 74; the cap of 150 only applies once the peak
        // exceeds about 1.45.
        final int beamAlpha = Math.min(150, 34 + Math.round(peak * 80.0F));
        fillColumn(graphics, area.left() + 7, area.top() + 2, area.bottom() - 10, 16, alpha((beamAlpha << 24) | 0x7747B7, opacity));
        fillColumn(graphics, area.centerX() - 8, area.top() + 2, area.bottom() - 10, 16, alpha((beamAlpha << 24) | 0x4CB398, opacity));
        fillColumn(graphics, area.right() - 23, area.top() + 2, area.bottom() - 10, 16, alpha((beamAlpha << 24) | 0xD79F44, opacity));
    }

    private void drawGlow(final class_332 graphics, final int centerX, final int centerY, final int radius, final int color) {
        graphics.method_25294(centerX - radius, centerY - 2, centerX + radius, centerY + 2, color);
    }

    /**
     * Fills the axis-aligned box spanning both endpoints, widened by thickness on the right and
     * bottom; a vertical or horizontal pair yields a bar of that thickness, a diagonal pair a
     * solid rectangle.
     */
    private void drawConnector(final class_332 graphics, final float fromX, final float fromY, final float toX,
            final float toY, final int color, final int thickness) {
        final int left = Math.round(Math.min(fromX, toX));
        final int top = Math.round(Math.min(fromY, toY));
        final int right = Math.round(Math.max(fromX, toX));
        final int bottom = Math.round(Math.max(fromY, toY));
        graphics.method_25294(left, top, right + thickness, bottom + thickness, color);
    }

    private void fillColumn(final class_332 graphics, final int left, final int top, final int bottom,
            final int width, final int color) {
        graphics.method_25294(left, top, left + width, bottom, color);
    }

    /**
     * Plain mean of the bars; an empty list gives 0, which the idle floor in render then replaces.
     */
    private float average(final List<Float> values) {
        if (values.isEmpty()) {
            return 0.0F;
        }
        float total = 0.0F;
        for (final float value : values) {
            total += value;
        }
        return total / values.size();
    }

    /**
     * The amount is clamped to 0..1, so callers may pass deltaSeconds times a rate without
     * overshooting.
     */
    private float lerp(final float current, final float target, final float amount) {
        return current + (target - current) * Math.max(0.0F, Math.min(1.0F, amount));
    }

    private float smootherStep(final float value) {
        final float clamped = Math.max(0.0F, Math.min(1.0F, value));
        // Quintic 6t^5 - 15t^4 + 10t^3 has zero slope and curvature at both ends, so consecutive
        // pose blends join without a visible jerk.
        return clamped * clamped * clamped * (clamped * (clamped * 6.0F - 15.0F) + 10.0F);
    }

    private Pose interpolate(final Pose from, final Pose to, final float amount) {
        return new Pose(
                lerp(from.sway(), to.sway(), amount),
                lerp(from.bounce(), to.bounce(), amount),
                lerp(from.leftArmX(), to.leftArmX(), amount),
                lerp(from.leftArmY(), to.leftArmY(), amount),
                lerp(from.rightArmX(), to.rightArmX(), amount),
                lerp(from.rightArmY(), to.rightArmY(), amount),
                lerp(from.leftLegX(), to.leftLegX(), amount),
                lerp(from.leftLegY(), to.leftLegY(), amount),
                lerp(from.rightLegX(), to.rightLegX(), amount),
                lerp(from.rightLegY(), to.rightLegY(), amount),
                lerp(from.accentX(), to.accentX(), amount));
    }

    // A color without an alpha byte is treated as fully opaque before applying the HUD opacity.
    private int alpha(final int color, final float opacity) {
        final int alpha = (color >>> 24) & 0xFF;
        final int effectiveAlpha = alpha == 0 ? 0xFF : alpha;
        // e.g. 0xCC (204) at opacity 0.5 gives 102 (0x66); the clamp keeps opacities above 1 or
        // below 0 within one byte.
        final int adjusted = Math.max(0, Math.min(255, Math.round(effectiveAlpha * opacity)));
        return (adjusted << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Pixel offsets for one key pose: sway, bounce and accentX are scaled by audio levels in
     * render, while the arm and leg pairs are added to joint positions.
     */
    @Environment(EnvType.CLIENT)
    private record Pose(
            float sway,
            float bounce,
            float leftArmX,
            float leftArmY,
            float rightArmX,
            float rightArmY,
            float leftLegX,
            float leftLegY,
            float rightLegX,
            float rightLegY,
            float accentX) {
    }
}

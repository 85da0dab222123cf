/*
 * Turns mouse input on the HUD screen into media commands and HUD moves. Each handler rebuilds the
 * layout frame from the renderer at the current window size, hit-tests its regions and reads state
 * from the store's snapshot. A header press starts a drag, left drags move the HUD, and a left
 * release ends it. A true return means the event was consumed.
 */
package com.welvofen.mediahud.client.hud;

import com.welvofen.mediahud.client.controller.MediaController;
import com.welvofen.mediahud.library.LibraryPanelEntry;
import com.welvofen.mediahud.state.MediaSessionStore;
import com.welvofen.mediahud.state.PlaybackOrder;
import com.welvofen.mediahud.state.PlaybackStatus;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class HudInteractionController {
    private final MediaController controller;
    private final MediaSessionStore store;
    private final HudRenderer renderer;
    private boolean dragging;
    /**
     * Cursor position minus the window's top-left at press time, so the grabbed point stays under
     * the cursor while dragging.
     */
    private int dragOffsetX;
    private int dragOffsetY;

    public HudInteractionController(MediaController controller, MediaSessionStore store, HudRenderer renderer) {
        this.controller = controller;
        this.store = store;
        this.renderer = renderer;
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button (0) acts, and nothing is consumed while the HUD is hidden.
        if (button != 0 || !this.store.snapshot().hudVisible()) {
            return false;
        }

        class_310 minecraft = class_310.method_1551();
        HudLayoutFrame frame = this.renderer.currentFrame(
                minecraft.method_22683().method_4486(),
                minecraft.method_22683().method_4502()
        );

        // Regions are tested in a fixed order and the first hit wins, so an overlapping area
        // resolves to the earlier control.
        if (frame.toggleButton().contains(mouseX, mouseY)) {
            this.controller.togglePanel();
            return true;
        }
        if (frame.prevButton().contains(mouseX, mouseY)) {
            this.controller.previous();
            return true;
        }
        if (frame.playButton().contains(mouseX, mouseY)) {
            if (this.store.snapshot().playbackStatus() == PlaybackStatus.PLAYING) {
                this.controller.pause();
            } else {
                this.controller.play();
            }
            return true;
        }
        if (frame.stopButton().contains(mouseX, mouseY)) {
            this.controller.stop();
            return true;
        }
        if (frame.nextButton().contains(mouseX, mouseY)) {
            this.controller.next();
            return true;
        }
        if (frame.shuffleButton().contains(mouseX, mouseY)) {
            PlaybackOrder nextOrder = this.store.snapshot().playbackOrder() == PlaybackOrder.SHUFFLE
                    ? PlaybackOrder.SEQUENTIAL
                    : PlaybackOrder.SHUFFLE;
            this.controller.setPlaybackOrder(nextOrder);
            return true;
        }
        if (frame.loopButton().contains(mouseX, mouseY)) {
            this.controller.setLoopEnabled(!this.store.snapshot().loopEnabled());
            return true;
        }
        if (frame.progress().contains(mouseX, mouseY)) {
            // Width is floored at 1 so a zero-width bar cannot divide by zero, and the ratio is
            // clamped to 0..1; with left 100 and width 200, a click at 150 gives 50 / 200 = 0.25.
            double progressWidth = Math.max(1, frame.progress().width());
            double ratio = Math.max(0.0, Math.min(1.0, (mouseX - frame.progress().left()) / progressWidth));
            this.controller.seekToRatio(ratio);
            return true;
        }
        if (this.store.snapshot().hudLayout().panelExpanded() && frame.panel().contains(mouseX, mouseY)) {
            // Entries line up with panelLine(index), and the first line under the cursor decides:
            // a selectable entry is selected and consumed, otherwise the loop stops and the click
            // falls through to the header test.
            List<LibraryPanelEntry> panelEntries = this.renderer.currentPanelEntries(frame);
            for (int index = 0; index < panelEntries.size(); index++) {
                HudRect lineRect = frame.panelLine(index);
                if (!lineRect.contains(mouseX, mouseY)) {
                    continue;
                }

                LibraryPanelEntry entry = panelEntries.get(index);
                if (entry.selectable()) {
                    this.controller.selectItem(entry.mediaItem(), true);
                    return true;
                }
                break;
            }
        }
        if (frame.header().contains(mouseX, mouseY)) {
            this.dragging = true;
            // With window left 40 and a click at x 55 the offset is 15, so a later drag to x 100
            // moves the HUD to x 85.
            this.dragOffsetX = (int) Math.round(mouseX) - frame.window().left();
            this.dragOffsetY = (int) Math.round(mouseY) - frame.window().top();
            return true;
        }
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double verticalAmount) {
        // Scrolling is handled only over the expanded panel of a visible HUD, and a zero amount is
        // ignored.
        if (!this.store.snapshot().hudVisible()
                || !this.store.snapshot().hudLayout().panelExpanded()
                || verticalAmount == 0.0) {
            return false;
        }

        class_310 minecraft = class_310.method_1551();
        HudLayoutFrame frame = this.renderer.currentFrame(
                minecraft.method_22683().method_4486(),
                minecraft.method_22683().method_4502()
        );
        if (!frame.panel().contains(mouseX, mouseY)) {
            return false;
        }

        // Negative amounts map to +1 and positive to -1; whether anything was consumed is whatever
        // scrollPanel reports.
        int delta = verticalAmount < 0.0 ? 1 : -1;
        return this.renderer.scrollPanel(frame, delta);
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button) {
        if (this.dragging && button == 0) {
            this.controller.moveHud(
                    (int) Math.round(mouseX) - this.dragOffsetX,
                    (int) Math.round(mouseY) - this.dragOffsetY
            );
            return true;
        }
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return false;
        }

        // Any left release ends a drag, but it is reported as consumed only if a drag was in
        // progress.
        boolean wasDragging = this.dragging;
        this.dragging = false;
        return wasDragging;
    }
}

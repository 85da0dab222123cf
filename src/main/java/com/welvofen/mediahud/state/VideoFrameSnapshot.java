/*
 * Holds one frame as width by height ints; available() accepts it only when both sides are
 * positive and the array has exactly width*height entries.
 */
package com.welvofen.mediahud.state;

public record VideoFrameSnapshot(int width, int height, int[] pixelsAbgr, long frameId) {
    private static final VideoFrameSnapshot EMPTY = new VideoFrameSnapshot(0, 0, new int[0], -1L);

    public static VideoFrameSnapshot empty() {
        return EMPTY;
    }

    public boolean available() {
        return width > 0 && height > 0 && pixelsAbgr.length == width * height;
    }
}

/*
 * Names the five states playback can be in, including loading and error.
 */
package com.welvofen.mediahud.state;

public enum PlaybackStatus {
    STOPPED,
    PLAYING,
    PAUSED,
    LOADING,
    ERROR
}

/*
 * Distinguishes audio from video media with two constants.
 */
package com.welvofen.mediahud.state;

public enum MediaType {
    AUDIO,
    VIDEO
}

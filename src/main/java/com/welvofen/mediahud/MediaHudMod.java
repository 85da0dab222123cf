/*
 * Fabric common entry point that only logs a start-up line; its MOD_ID and LOGGER are shared with
 * the client classes for their log output.
 */
package com.welvofen.mediahud;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MediaHudMod implements ModInitializer {
    public static final String MOD_ID = "mediahud";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("Initializing Media HUD core");
    }
}

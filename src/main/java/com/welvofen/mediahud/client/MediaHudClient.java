/*
 * Wires the client side together at start-up. It loads the saved config and seeds a session store
 * from it. The controller, HUD renderer and interaction controller are then built around that one
 * store, and the controller also gets the config repository, library service and ffmpeg backend.
 * The commands receive the controller, renderer and interaction controller. Two Fabric events hook
 * teardown: leaving a world stops playback, and client shutdown saves the current store snapshot
 * back to config before releasing each service.
 */
package com.welvofen.mediahud.client;

import com.welvofen.mediahud.MediaHudMod;
import com.welvofen.mediahud.client.command.MediaCommandRegistrar;
import com.welvofen.mediahud.client.controller.MediaController;
import com.welvofen.mediahud.client.hud.HudInteractionController;
import com.welvofen.mediahud.client.hud.HudRenderer;
import com.welvofen.mediahud.config.ConfigRepository;
import com.welvofen.mediahud.config.MediaConfig;
import com.welvofen.mediahud.library.MediaLibraryService;
import com.welvofen.mediahud.media.backend.FfmpegMediaBackend;
import com.welvofen.mediahud.media.backend.MediaBackend;
import com.welvofen.mediahud.state.MediaSessionSnapshot;
import com.welvofen.mediahud.state.MediaSessionStore;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

@Environment(EnvType.CLIENT)
public final class MediaHudClient implements ClientModInitializer {
    private ConfigRepository configRepository;
    private MediaLibraryService libraryService;
    private MediaBackend mediaBackend;
    private HudRenderer hudRenderer;

    @Override
    public void onInitializeClient() {
        this.configRepository = new ConfigRepository();
        this.libraryService = new MediaLibraryService();
        this.mediaBackend = new FfmpegMediaBackend();

        MediaConfig config = this.configRepository.load();
        // The same store instance is handed to the controller, renderer and interaction controller
        // below, so all three work on one session state.
        MediaSessionStore store = new MediaSessionStore(MediaSessionSnapshot.initial(config));
        MediaController controller = new MediaController(store, this.configRepository, this.libraryService, this.mediaBackend);
        this.hudRenderer = new HudRenderer(store);
        HudInteractionController interactionController = new HudInteractionController(controller, store, this.hudRenderer);

        controller.bootstrap(config);
        this.hudRenderer.register();
        MediaCommandRegistrar.register(controller, this.hudRenderer, interactionController);

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> controller.stopOnWorldExit());
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> this.shutdown(store));
        MediaHudMod.LOGGER.info("Media HUD client initialized");
    }

    private void shutdown(MediaSessionStore store) {
        // The config is rebuilt from the store's latest snapshot and saved before the repository
        // and the other services are shut down.
        this.configRepository.saveNow(MediaConfig.fromSnapshot(store.snapshot()));
        this.configRepository.shutdown();
        this.libraryService.shutdown();
        this.mediaBackend.shutdown();
        this.hudRenderer.close();
    }
}

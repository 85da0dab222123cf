/*
 * Stores MediaConfig as pretty-printed JSON in one file, by default mediahud.json in the Fabric
 * config directory. load returns defaults when the file is absent, empty, unreadable or malformed,
 * logging a warning for read and parse failures. saveDebounced hands a saveNow call to a named
 * Debouncer with a 250 ms delay. shutdown passes through to that debouncer.
 */
package com.welvofen.mediahud.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.welvofen.mediahud.MediaHudMod;
import com.welvofen.mediahud.util.Debouncer;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class ConfigRepository {
    private final Path configPath;
    private final Gson gson;
    private final Debouncer debouncer;

    public ConfigRepository() {
        this(FabricLoader.getInstance().getConfigDir().resolve("mediahud.json"));
    }

    /**
     * configPath should have a parent directory, because load and saveNow both create it before
     * touching the file.
     */
    public ConfigRepository(Path configPath) {
        this.configPath = configPath;
        this.gson = new GsonBuilder()
                .setPrettyPrinting()
                .disableHtmlEscaping()
                .create();
        this.debouncer = new Debouncer("mediahud-config-writer");
    }

    public MediaConfig load() {
        try {
            Files.createDirectories(configPath.getParent());
            if (!Files.exists(configPath)) {
                return MediaConfig.defaults();
            }

            try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
                MediaConfig loaded = gson.fromJson(reader, MediaConfig.class);
                // Gson returns null when the file holds no JSON value, such as an empty file, so
                // that case also falls back to defaults.
                return loaded == null ? MediaConfig.defaults() : loaded;
            }
        } catch (IOException | JsonParseException exception) {
            MediaHudMod.LOGGER.warn("Falling back to default config after load failure from {}", configPath, exception);
            return MediaConfig.defaults();
        }
    }

    public void saveDebounced(MediaConfig config) {
        // The lambda keeps a reference to config and serializes it when it runs, so edits made to
        // the same object before then are written too.
        debouncer.schedule(() -> saveNow(config), 250L);
    }

    public void saveNow(MediaConfig config) {
        try {
            Files.createDirectories(configPath.getParent());
            String json = gson.toJson(config);
            // Default options create or truncate the file, and a trailing line separator is
            // appended after the JSON.
            Files.writeString(configPath, json + System.lineSeparator(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            // Failures are logged but not rethrown, so callers cannot tell whether the write
            // succeeded.
            MediaHudMod.LOGGER.error("Failed to save config to {}", configPath, exception);
        }
    }

    public void shutdown() {
        debouncer.shutdown();
    }
}

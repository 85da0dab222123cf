/*
 * Turns path text into an absolute, normalized Path and keeps it only if it currently names an
 * existing directory or regular file. Both public methods share resolve, which rejects null, blank
 * or malformed input, so callers get an empty Optional instead of an exception.
 */
package com.welvofen.mediahud.util;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

public final class PathValidator {
    private PathValidator() {
    }

    public static Optional<Path> resolveExistingDirectory(String rawPath) {
        Optional<Path> resolved = resolve(rawPath);
        if (resolved.isEmpty()) {
            return Optional.empty();
        }

        Path path = resolved.get();
        return Files.isDirectory(path) ? Optional.of(path) : Optional.empty();
    }

    public static Optional<Path> resolveExistingFile(String rawPath) {
        Optional<Path> resolved = resolve(rawPath);
        if (resolved.isEmpty()) {
            return Optional.empty();
        }

        Path path = resolved.get();
        return Files.isRegularFile(path) ? Optional.of(path) : Optional.empty();
    }

    private static Optional<Path> resolve(String rawPath) {
        if (rawPath == null || rawPath.isBlank()) {
            return Optional.empty();
        }

        try {
            // Trimming makes " docs/x " resolve like "docs/x". Normalizing removes "." and ".."
            // segments, so "a/../b" becomes b under the working directory.
            return Optional.of(Paths.get(rawPath.trim()).toAbsolutePath().normalize());
        } catch (InvalidPathException ignored) {
            return Optional.empty();
        }
    }
}

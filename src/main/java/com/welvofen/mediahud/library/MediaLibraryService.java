/*
 * Walks a folder tree and turns it into a tree of LibraryNode entries, a flat list of every
 * MediaItem, and audio and video totals, returned as a LibrarySnapshot. scan runs scanBlocking on
 * one dedicated daemon thread, so concurrent scans queue and finish in the order they were
 * submitted; scanBlocking can also be called directly on the caller's thread. buildNode recurses
 * depth-first and drops subfolders with no media, while the root folder is always kept. shutdown
 * stops that worker thread.
 */
package com.welvofen.mediahud.library;

import com.welvofen.mediahud.state.LibraryNode;
import com.welvofen.mediahud.state.LibrarySnapshot;
import com.welvofen.mediahud.state.MediaItem;
import com.welvofen.mediahud.state.MediaType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class MediaLibraryService {
    /**
     * A single worker thread means two scans never run at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new LibraryThreadFactory());

    public CompletableFuture<LibrarySnapshot> scan(Path rootFolder) {
        // If the root cannot be listed, the UncheckedIOException thrown by buildNode completes the
        // returned future exceptionally instead of reaching the caller.
        return CompletableFuture.supplyAsync(() -> scanBlocking(rootFolder), executor);
    }

    public LibrarySnapshot scanBlocking(Path rootFolder) {
        NodeBuildResult rootResult = buildNode(rootFolder, true);
        // The count covers the flattened items of the whole tree, so a root holding 2 files plus a
        // subfolder holding 3 reports "Indexed 5 file(s)".
        String statusLine = "Indexed " + rootResult.allItems().size() + " file(s)";
        return new LibrarySnapshot(
                rootFolder.toString(),
                rootResult.node(),
                rootResult.allItems(),
                rootResult.audioCount(),
                rootResult.videoCount(),
                false,
                statusLine
        );
    }

    public void shutdown() {
        // shutdownNow interrupts a running scan and discards queued ones; later calls to scan are
        // rejected by the executor.
        executor.shutdownNow();
    }

    /**
     * forceKeep is true only for the root. There, a listing failure propagates and an empty result
     * is still returned as a node; for subfolders, a failure or no media yields an empty result
     * that the caller drops.
     */
    private NodeBuildResult buildNode(Path directory, boolean forceKeep) {
        List<Path> children;
        try (Stream<Path> listing = Files.list(directory)) {
            // Entries are sorted by lowercase name, so "A.mp3" and "a.mp3" compare equal and
            // traversal order does not depend on case or on the order the filesystem lists them.
            children = listing
                    .sorted(Comparator.comparing(path -> path.getFileName() == null
                            ? path.toString().toLowerCase()
                            : path.getFileName().toString().toLowerCase()))
                    .collect(Collectors.toList());
        } catch (IOException exception) {
            if (forceKeep) {
                throw new UncheckedIOException(exception);
            }
            return new NodeBuildResult(new LibraryNode(fileName(directory), directory, List.of(), List.of(), 0), List.of(), 0, 0);
        }

        List<LibraryNode> childNodes = new ArrayList<>();
        List<MediaItem> mediaItems = new ArrayList<>();
        List<MediaItem> flattened = new ArrayList<>();
        int audioCount = 0;
        int videoCount = 0;

        for (Path child : children) {
            // Files.isDirectory follows symbolic links by default, so a link to a folder is
            // scanned like a real folder.
            if (Files.isDirectory(child)) {
                NodeBuildResult childResult = buildNode(child, false);
                // Subfolders whose whole subtree holds no media are left out of both the tree and
                // the totals.
                if (childResult.node().mediaCount() > 0) {
                    childNodes.add(childResult.node());
                    flattened.addAll(childResult.allItems());
                    audioCount += childResult.audioCount();
                    videoCount += childResult.videoCount();
                }
                continue;
            }

            // Files for which fromPath yields no item are skipped. Because files and folders are
            // handled in one sorted loop, flattened mixes this folder's own files with subfolder
            // items in name order.
            MediaItem.fromPath(child).ifPresent(item -> {
                mediaItems.add(item);
                flattened.add(item);
            });
        }

        // Only this folder's direct files are counted here, because subtree totals were already
        // added in the loop above; every type other than AUDIO counts as video.
        for (MediaItem item : mediaItems) {
            if (item.type() == MediaType.AUDIO) {
                audioCount++;
            } else {
                videoCount++;
            }
        }

        // For example, 2 direct files plus one kept child with a mediaCount of 3 gives 5. Empty
        // children were never added, so they contribute nothing.
        int mediaCount = mediaItems.size() + childNodes.stream().mapToInt(LibraryNode::mediaCount).sum();
        if (!forceKeep && mediaCount == 0) {
            return new NodeBuildResult(new LibraryNode(fileName(directory), directory, List.of(), List.of(), 0), List.of(), 0, 0);
        }

        return new NodeBuildResult(
                new LibraryNode(fileName(directory), directory, childNodes, mediaItems, mediaCount),
                flattened,
                audioCount,
                videoCount
        );
    }

    /**
     * getFileName is null for a filesystem root such as "/", so the full path string is used as
     * the display name.
     */
    private static String fileName(Path path) {
        return path.getFileName() == null ? path.toString() : path.getFileName().toString();
    }

    /**
     * Carries a subtree's node, its flattened items and its audio and video totals upward, so a
     * parent can merge these without walking the tree again.
     */
    private record NodeBuildResult(
            LibraryNode node,
            List<MediaItem> allItems,
            int audioCount,
            int videoCount
    ) {
    }

    private static final class LibraryThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "mediahud-library-scan");
            // A daemon thread does not keep the JVM alive if a scan is still running at exit.
            thread.setDaemon(true);
            return thread;
        }
    }
}

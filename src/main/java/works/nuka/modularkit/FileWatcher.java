/*
 * Keeps loaded modules in step with a directory tree on disk. The constructor registers every
 * directory under the root with a WatchService and then starts a background thread. That thread
 * first records the module UUID for each entry directly in the root, then loops over watch events.
 * Created files are loaded, modified files are re-registered and loaded again, and deleted files
 * have their module unregistered through the recorded UUID. stop() ends the loop by interrupting
 * the thread and closing the service.
 */
package works.nuka.modularkit;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

import works.nuka.modularkit.ex.ModRegisterEx;
import works.nuka.modularkit.ex.ModSourceEx;
import works.nuka.modularkit.ex.ModUuidEx;

public class FileWatcher {

    /**
     * Shared by the registration in the constructor and the take() loop in watch(); stop() closes
     * it.
     */
    private final WatchService watchService;
    private final Thread watcherThread;

    private final ModularSource modularSource;
    private final Path path;
    private final String fileExtension;

    /**
     * Maps a file's path to the UUID of the module loaded from it. It is filled at startup and on
     * create or modify, and read on delete, when the file can no longer be read. Only watch()
     * touches it, so only the watcher thread uses it.
     */
    private final Map<Path, String> filePathsMap = new HashMap<>();

    /**
     * registerDirectories() runs before the thread starts, so directories present now are watched
     * before the first take(). An IOException here propagates and no thread is started.
     */
    protected FileWatcher(ModularSource modularSource, Path path, String fileExtension) throws IOException {
        this.modularSource = modularSource;
        this.path = path;
        this.fileExtension = fileExtension;
        this.watchService = FileSystems.getDefault().newWatchService();
        registerDirectories();

        // Checked exceptions from watch() are wrapped in a RuntimeException, which ends the
        // watcher thread as an uncaught exception.
        this.watcherThread = new Thread(() -> {
            try {
                watch();
            } catch (ModUuidEx | ModRegisterEx | IOException | ClassNotFoundException | ModSourceEx | InvocationTargetException | NoSuchMethodException | InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
        watcherThread.start();
    }

    /**
     * Files.walk includes the root itself and every nested directory. A directory that fails to
     * register is printed, and the rest are still registered.
     */
    private void registerDirectories() throws IOException {
        try (Stream<@NotNull Path> dirs = Files.walk(path)) {
            dirs.filter(Files::isDirectory)
                .forEach(dir -> {
                    try {
                        dir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                });
        }
    }

    /**
     * The first pass uses Files.list, so only direct children of the root are recorded. For
     * example, root/a.jar is recorded but root/sub/b.jar is not.
     */
    private void watch() throws ModUuidEx, ModRegisterEx, IOException, ClassNotFoundException, ModSourceEx, InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        try(Stream<@NotNull Path> paths = Files.list(path)) {
            paths.forEach(file -> {
                try {
                    ModularModule module = modularSource.getModuleForFile(file);
                    if(module != null) {
                        filePathsMap.put(file, module.getModuleConfig().getUuid());
                    }else {
                        System.err.println("Module " + file + " not found or valid");
                    }
                } catch (IOException | ModUuidEx e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e){
            throw new RuntimeException(e);
        }

        while (true) {
            WatchKey key;
            try {
                // Blocks until a key is signalled. stop() ends the loop, by an interrupt or by
                // closing the service.
                key = watchService.take();
            } catch (InterruptedException | ClosedWatchServiceException e) {
                Thread.currentThread().interrupt();
                return;
            }

            for (WatchEvent<?> event : key.pollEvents()) {
                WatchEvent.Kind<?> kind = event.kind();

                // An OVERFLOW event carries no path context, so there is nothing to resolve for
                // it.
                if (kind == StandardWatchEventKinds.OVERFLOW) {
                    continue;
                }

                // The context is relative to the directory of the key. For example, with key
                // root/sub and context b.jar, fullPath becomes root/sub/b.jar.
                Path changed = (Path) event.context();
                Path dir = (Path) key.watchable();
                Path fullPath = dir.resolve(changed);

                // A file that fails to load is printed and skipped, so the other changes are
                // still handled.
                try {
                    if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                        // A new directory is registered so that later changes inside it raise
                        // events on this same service.
                        if (Files.isDirectory(fullPath)) {
                            try {
                                fullPath.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else if (Files.isRegularFile(fullPath)) {
                            // A null result leaves the map unchanged for this path.
                            ModularModule module = modularSource.processFile(fullPath, fileExtension);
                            // The UUID of the module just loaded is recorded for its path.
                            if(module != null){
                                filePathsMap.put(fullPath, module.getModuleConfig().getUuid());
                            }
                        }
                    } else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                        // An already known module is registered again only if unregisterModule
                        // returns true. A failure in either call is printed, and the file is still
                        // processed below.
                        if(Files.isRegularFile(fullPath)){
                            ModularModule mod = modularSource.getModuleForFile(fullPath);
                            if(mod != null) {
                                try {
                                    if(modularSource.unregisterModule(mod)) modularSource.registerModule(mod);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // This runs for every modify event, including one on a directory. The map
                        // then holds the UUID of the freshly loaded module.
                        ModularModule loaded = modularSource.processFile(fullPath, fileExtension);
                        if(loaded != null) filePathsMap.put(fullPath, loaded.getModuleConfig().getUuid());
                    } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                        // A path never recorded yields no UUID, so its deletion is ignored.
                        String uuid = filePathsMap.get(fullPath);
                        ModularModule mod = null;
                        if(uuid != null) {
                           mod = modularSource.getModuleManager().findModuleByUUID(uuid);
                        }
                        if(mod != null) {
                            try {
                                modularSource.unregisterModule(mod);
                                // The entry is removed only after unregisterModule returns
                                // normally; if it throws, the entry stays.
                                filePathsMap.remove(fullPath);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // reset() returns false once the directory is no longer accessible. Only that
            // directory's key is dropped; the others are still watched.
            key.reset();
        }
    }

    /**
     * The interrupt wakes a blocked take() with InterruptedException, and closing makes a pending
     * or later take() throw ClosedWatchServiceException; either ends the loop. This method does
     * not wait for the thread to finish.
     */
    public void stop() {
        watcherThread.interrupt();
        try {
            watchService.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

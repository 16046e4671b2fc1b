/*
 * Thread-safe registry mapping a module's config UUID string to its instance. Adds and removes are
 * atomic, so one UUID never holds two modules.
 */
package works.nuka.modularkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the registered modules by UUID. A host's thread reads it while the watcher's thread
 * registers and unregisters, so the map is concurrent.
 */
public class ModuleManager {
    private final Map<String, ModularModule> modules = new ConcurrentHashMap<>();

    /**
     * Returns the registered module with this UUID, or null.
     */
    public ModularModule findModuleByUUID(String uuid) { return this.modules.get(uuid); }

    /**
     * Adds the module unless its UUID is registered already, and tells whether it was added.
     */
    boolean addModule(ModularModule module) {
        // putIfAbsent makes check and insert one step; UUID strings differing only in letter case
        // count as different keys.
        return this.modules.putIfAbsent(module.getModuleConfig().getUuid(), module) == null;
    }

    /**
     * Removes the module if it is the one registered under its UUID.
     */
    void removeModule(ModularModule module) {
        this.modules.remove(module.getModuleConfig().getUuid(), module);
    }
}

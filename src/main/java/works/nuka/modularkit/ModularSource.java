/*
 * Drives each module jar's lifecycle. processFile reads module.json from the jar, checks its UUID
 * and loads the named main class in its own class loader. registerModule then stores the module in
 * the ModuleManager and starts it. load processes the folder's direct entries once and then
 * creates the FileWatcher, handing it this source. unregisterModule reverses registration, firing
 * the stop event before removal.
 */
package works.nuka.modularkit;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import works.nuka.modularkit.events.ModuleStatus;
import works.nuka.modularkit.ex.ModRegisterEx;
import works.nuka.modularkit.ex.ModSourceEx;
import works.nuka.modularkit.ex.ModUuidEx;

/**
 * A folder of module files with one extension: loads each module in it, then keeps watching it.
 */
public class ModularSource {
    /**
     * The module's config, at the root of its jar.
     */
    private static final String CONFIG_NAME = "module.json";

    private final ModuleManager moduleManager = new ModuleManager();
    private final Path path;
    private final String fileExtension;
    private FileWatcher fileWatcher;

    public ModularSource(Path path, String fileExtension) {
        this.path = path;
        this.fileExtension = fileExtension;
    }

    public ModuleManager getModuleManager() { return this.moduleManager; }

    /**
     * Processes each file directly in the folder, then starts watching the folder tree.
     */
    public void load() throws IOException, ModSourceEx, ModUuidEx, ModRegisterEx, ClassNotFoundException, InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        // Files.list is not recursive. Any exception from one file ends the loop before the
        // watcher is created, so a jar without config stops load with no watching.
        try (Stream<Path> files = Files.list(this.path)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                processFile(file, this.fileExtension);
            }
        }
        this.fileWatcher = new FileWatcher(this, this.path, this.fileExtension);
    }

    /**
     * Stops watching the folder; the modules stay registered.
     */
    public void stop() {
        // The null check covers a source whose load was never called or threw before the watcher
        // existed.
        if (this.fileWatcher != null) this.fileWatcher.stop();
    }

    /**
     * Returns the registered module of a module file, or null where the path is no module file, has
     * no config, or its UUID is not registered.
     */
    public ModularModule getModuleForFile(Path file) throws IOException, ModUuidEx {
        if (!isModuleFile(file, this.fileExtension)) return null;
        ModuleConfigModel config = readConfig(file);
        // Unlike processFile, a jar without module.json yields null here, though a bad UUID still
        // throws ModUuidEx.
        return config == null ? null : this.moduleManager.findModuleByUUID(config.getUuid());
    }

    /**
     * Loads, registers and runs the module of a file. Returns null where the path is no module file
     * or its module is registered already.
     */
    public ModularModule processFile(Path file, String fileExtension) throws IOException, ModSourceEx, ModUuidEx, ModRegisterEx, ClassNotFoundException, InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        if (!isModuleFile(file, fileExtension)) return null;
        ModuleConfigModel config = readConfig(file);
        if (config == null) throw new ModSourceEx("No " + CONFIG_NAME + " in " + file);
        // Checked before any class loading, so a duplicate creates no loader or instance. Two
        // threads racing past this check still meet putIfAbsent in registerModule, which throws
        // ModRegisterEx.
        if (this.moduleManager.findModuleByUUID(config.getUuid()) != null) return null;

        // One loader per jar, with ModularSource's loader as parent, so ModularModule resolves to
        // the host's class and the cast below succeeds.
        URLClassLoader classLoader = new URLClassLoader(new URL[]{file.toUri().toURL()}, ModularSource.class.getClassLoader());
        ModularModule module = (ModularModule) classLoader.loadClass(config.getMainClass()).getDeclaredConstructor().newInstance();
        // The config is attached only after the constructor returns, so getModuleConfig fails
        // inside the constructor itself.
        module.setModuleConfigFile(new ModuleConfigFile(classLoader, config));
        registerModule(module);
        return module;
    }

    /**
     * Adds the module to the manager, sets it LOADED, then RUNNING, which runs its run event.
     */
    public void registerModule(ModularModule module) throws ModRegisterEx {
        if (!this.moduleManager.addModule(module)) {
            throw new ModRegisterEx("A module with UUID " + module.getModuleConfig().getUuid() + " is registered already");
        }
        // Both events fire on the calling thread, in order, while the module is already visible in
        // the manager.
        module.setModuleStatus(ModuleStatus.LOADED);
        module.setModuleStatus(ModuleStatus.RUNNING);
    }

    /**
     * Sets the module STOPPING, which runs its stop event, then STOPPED, removes it from the manager
     * and sets it UNLOADED. Returns false where the module is not registered.
     */
    public boolean unregisterModule(ModularModule module) {
        // An identity test: a different instance with the same UUID, or a module already removed,
        // returns false without firing any event.
        if (this.moduleManager.findModuleByUUID(module.getModuleConfig().getUuid()) != module) return false;
        module.setModuleStatus(ModuleStatus.STOPPING);
        module.setModuleStatus(ModuleStatus.STOPPED);
        // Removal comes after the stop event, so the module stays findable while it stops.
        // remove(key, value) leaves another instance under the same UUID alone.
        this.moduleManager.removeModule(module);
        module.setModuleStatus(ModuleStatus.UNLOADED);
        return true;
    }

    private static boolean isModuleFile(Path file, String fileExtension) {
        return Files.isRegularFile(file) && file.getFileName().toString().endsWith(fileExtension);
    }

    /**
     * Reads the config of a module file, or null where it has none.
     */
    private static ModuleConfigModel readConfig(Path file) throws IOException, ModUuidEx {
        ModuleConfigModel config;
        try (JarFile jar = new JarFile(file.toFile())) {
            ZipEntry entry = jar.getEntry(CONFIG_NAME);
            // A jar without the entry yields null; a file that is not a valid zip makes JarFile
            // throw an IOException.
            if (entry == null) return null;
            config = new ModuleConfigModel().serialize(new String(jar.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
        }
        try {
            // Only the format is checked. A missing uuid field gives null, which UUID.fromString
            // rejects with NullPointerException, so both cases become ModUuidEx.
            UUID.fromString(config.getUuid());
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new ModUuidEx("Invalid UUID " + config.getUuid() + " in " + file);
        }
        return config;
    }
}

/*
 * Pairs a module's parsed configuration with the URLClassLoader it came with; both are fixed at
 * construction and exposed only to this package and subclasses.
 */
package works.nuka.modularkit;

import java.net.URLClassLoader;

public class ModuleConfigFile {
    private final URLClassLoader classLoader;
    private final ModuleConfigModel moduleConfig;

    protected ModuleConfigFile(URLClassLoader classLoader, ModuleConfigModel moduleConfig) {
        this.classLoader = classLoader;
        this.moduleConfig = moduleConfig;
    }

    protected URLClassLoader getClassLoader() { return this.classLoader; }

    protected ModuleConfigModel getModuleConfig() { return this.moduleConfig; }
}

/*
 * Holds a module's lifecycle state. ModularSource attaches the config file and moves the status
 * through package-private setters, and each move to RUNNING or STOPPING fires the event the
 * subclass registered.
 */
package works.nuka.modularkit;

import works.nuka.modularkit.events.ModuleStatus;
import works.nuka.modularkit.events.RunEvent;

/**
 * Base of a module's main class, which needs a public no-argument constructor. The module sets
 * its run and stop events, typically in that constructor.
 */
public abstract class ModularModule {
    /**
     * Volatile because the watcher thread changes the status while a host thread reads it; every
     * module starts UNLOADED.
     */
    private volatile ModuleStatus moduleStatus = ModuleStatus.UNLOADED;
    private ModuleConfigFile moduleConfigFile;
    private RunEvent runEvent;
    private RunEvent stopEvent;

    /**
     * Throws NullPointerException until setModuleConfigFile has run, so a constructor may only
     * reference it inside event lambdas.
     */
    public ModuleConfigModel getModuleConfig() { return this.moduleConfigFile.getModuleConfig(); }

    public ModuleStatus getModuleStatus() { return this.moduleStatus; }

    /**
     * Sets the event that runs as the module starts (RUNNING).
     */
    public ModularModule setRunEvent(RunEvent runEvent) {
        this.runEvent = runEvent;
        return this;
    }

    /**
     * Sets the event that runs as the module stops (STOPPING).
     */
    public ModularModule setStopEvent(RunEvent stopEvent) {
        this.stopEvent = stopEvent;
        return this;
    }

    void setModuleConfigFile(ModuleConfigFile moduleConfigFile) { this.moduleConfigFile = moduleConfigFile; }

    /**
     * Sets the status, then runs the event that belongs to it, where one is set.
     */
    void setModuleStatus(ModuleStatus moduleStatus) {
        this.moduleStatus = moduleStatus;
        // The status is stored first, so an event sees its new status; LOADED, STOPPED and
        // UNLOADED pick no event.
        RunEvent event = moduleStatus == ModuleStatus.RUNNING ? this.runEvent
                : moduleStatus == ModuleStatus.STOPPING ? this.stopEvent : null;
        if (event != null) event.runEvent();
    }
}

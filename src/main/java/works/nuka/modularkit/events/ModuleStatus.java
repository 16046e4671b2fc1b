/*
 * Names the lifecycle states a module's status can take.
 */
package works.nuka.modularkit.events;

public enum ModuleStatus {
    RUNNING,
    STOPPING,
    STOPPED,
    LOADED,
    UNLOADED
}

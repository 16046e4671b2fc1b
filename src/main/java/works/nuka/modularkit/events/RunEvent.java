package works.nuka.modularkit.events;

/**
 * Interface for custom code execution.
 * */
public interface RunEvent {
    /**
     * Sole abstract method, so a lambda or method reference can implement it.
     */
    public void runEvent();
}

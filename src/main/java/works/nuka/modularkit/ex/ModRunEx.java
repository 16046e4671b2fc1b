/*
 * Checked exception extending Exception directly, outside the ModEx hierarchy.
 */
package works.nuka.modularkit.ex;

public class ModRunEx extends Exception {
    public ModRunEx() {
        super();
    }

    public ModRunEx(String message) {
        super(message);
    }
}

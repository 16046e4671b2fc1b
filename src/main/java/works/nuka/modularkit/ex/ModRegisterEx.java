/*
 * Checked exception extending Exception directly, so catching ModEx misses it.
 */
package works.nuka.modularkit.ex;

public class ModRegisterEx extends Exception {
    public ModRegisterEx() {
        super();
    }

    public ModRegisterEx(String message) {
        super(message);
    }
}

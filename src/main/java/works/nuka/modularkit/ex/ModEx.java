/*
 * Checked base exception that ModSourceEx and ModUuidEx extend.
 */
package works.nuka.modularkit.ex;

public class ModEx extends Exception {
    public ModEx() {
        super();
    }

    public ModEx(String message) {
        super(message);
    }
}

/*
 * Subtype of ModEx, so a handler catching ModEx also catches it.
 */
package works.nuka.modularkit.ex;

public class ModUuidEx extends ModEx {
    public ModUuidEx() {
        super();
    }

    public ModUuidEx(String message) {
        super(message);
    }
}

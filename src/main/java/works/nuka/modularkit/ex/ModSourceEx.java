/*
 * Subtype of ModEx, so a handler catching ModEx also catches it.
 */
package works.nuka.modularkit.ex;

public class ModSourceEx extends ModEx {
    public ModSourceEx() {
        super();
    }

    public ModSourceEx(String message) {
        super(message);
    }
}

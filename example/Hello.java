/*
 * Example module whose constructor chains both setters, printing a line on start and on stop.
 */
import works.nuka.modularkit.ModularModule;

/**
 * The hello module: says when it runs and when it stops.
 */
public class Hello extends ModularModule {
    public Hello() {
        setRunEvent(() -> System.out.println("Hello runs"))
                .setStopEvent(() -> System.out.println("Hello stops"));
    }
}

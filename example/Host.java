/*
 * Command-line host: calls load before any lookup, since it registers the jars and only then
 * starts watching. The lookup by a fixed UUID gives null when no jar declares it, and
 * System.in.read blocks until input so stop runs last.
 */
import java.nio.file.Path;

import works.nuka.modularkit.ModularModule;
import works.nuka.modularkit.ModularSource;

/**
 * A host: loads the module jars of the folder named by its argument, shows the hello module, and
 * watches the folder until a line is entered.
 */
public class Host {
    public static void main(String[] args) throws Exception {
        ModularSource source = new ModularSource(Path.of(args[0]), ".jar");
        source.load();
        ModularModule hello = source.getModuleManager().findModuleByUUID("0b5e6c1e-3f4a-4d2b-9c8e-1a2b3c4d5e6f");
        System.out.println(hello == null ? "No hello module"
                : hello.getModuleConfig().getName() + " " + hello.getModuleConfig().getVersion() + " " + hello.getModuleStatus());
        System.out.println("Watching " + args[0] + "; press Enter to stop.");
        System.in.read();
        source.stop();
    }
}

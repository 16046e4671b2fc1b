/*
 * Integration tests that build real module jars in temporary folders, point a ModularSource at
 * them and check loading, watching, restarting, unloading, config parsing and rejection of bad
 * jars. Each jar packs TestModule plus an optional module.json. Changes made after load reach the
 * source only through the watcher, so those tests poll with await.
 */
package works.nuka.modularkit;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import works.nuka.modularkit.events.ModuleStatus;
import works.nuka.modularkit.ex.ModRegisterEx;
import works.nuka.modularkit.ex.ModSourceEx;
import works.nuka.modularkit.ex.ModUuidEx;

class ModularSourceTest {
    /** Events of all test modules, as "run UUID" and "stop UUID". */
    static final List<String> EVENTS = new CopyOnWriteArrayList<>();
    static final String MAIN_CLASS = TestModule.class.getName();

    /** The main class packed into the test jars. */
    public static class TestModule extends ModularModule {
        public TestModule() {
            // getModuleConfig is only called when an event fires, after processFile has attached
            // the config file.
            setRunEvent(() -> EVENTS.add("run " + getModuleConfig().getUuid()))
                    .setStopEvent(() -> EVENTS.add("stop " + getModuleConfig().getUuid()));
        }
    }

    /**
     * Second folder, outside the watched one, where jars are built before being moved in.
     */
    @TempDir Path dir;
    @TempDir Path elsewhere;
    /**
     * A new random UUID per test instance keeps entries in EVENTS apart between tests.
     */
    final String uuid = UUID.randomUUID().toString();
    ModularSource source;

    @AfterEach
    void stopSource() {
        if (source != null) source.stop();
    }

    /** Writes a module jar; a null config leaves module.json out. */
    static Path jar(Path file, String config) throws IOException {
        // Copies the compiled TestModule class from the test class path into the jar under its
        // package path.
        String classFile = MAIN_CLASS.replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file));
             InputStream in = ClassLoader.getSystemResourceAsStream(classFile)) {
            out.putNextEntry(new ZipEntry(classFile));
            in.transferTo(out);
            if (config != null) {
                out.putNextEntry(new ZipEntry("module.json"));
                out.write(config.getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    static String config(String uuid) {
        return "{\"name\":\"Test\",\"uuid\":\"" + uuid + "\",\"mainClass\":\"" + MAIN_CLASS
                + "\",\"author\":\"Nuka\",\"description\":\"A test module\",\"version\":\"1.2\"}";
    }

    /**
     * Polls every 20 ms for up to ten seconds, failing the test if the condition is still false at
     * the deadline.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(20);
        }
    }

    ModularModule loadWithJar() throws Exception {
        jar(dir.resolve("test.jar"), config(uuid));
        source = new ModularSource(dir, ".jar");
        source.load();
        return source.getModuleManager().findModuleByUUID(uuid);
    }

    ModularModule moveJarIn() throws Exception {
        source = new ModularSource(dir, ".jar");
        source.load();
        // Built elsewhere and moved in, so it reaches the watched folder as a finished file after
        // load, and only the watcher can register it.
        Files.move(jar(elsewhere.resolve("test.jar"), config(uuid)), dir.resolve("test.jar"));
        await(() -> source.getModuleManager().findModuleByUUID(uuid) != null);
        return source.getModuleManager().findModuleByUUID(uuid);
    }

    @Test
    void loadsTheModulesOfAFolder() throws Exception {
        Path notes = Files.writeString(dir.resolve("notes.txt"), "no module");
        ModularModule module = loadWithJar();
        assertEquals(ModuleStatus.RUNNING, module.getModuleStatus());
        assertEquals(List.of("run " + uuid), EVENTS.stream().filter(e -> e.endsWith(uuid)).toList());
        // Same instance, since getModuleForFile reads the config again and looks its UUID up.
        assertSame(module, source.getModuleForFile(dir.resolve("test.jar")));
        assertNull(source.getModuleForFile(notes));
        assertNull(source.processFile(notes, ".jar"));
    }

    @Test
    void loadsAJarMovedIntoTheFolder() throws Exception {
        assertEquals(ModuleStatus.RUNNING, moveJarIn().getModuleStatus());
        assertTrue(EVENTS.contains("run " + uuid));
    }

    @Test
    void keepsWatchingAfterABadJarAndADeletedFolder() throws Exception {
        Files.createDirectory(dir.resolve("sub"));
        source = new ModularSource(dir, ".jar");
        source.load();
        // sub existed at load time and is deleted afterwards, and none.jar lacks module.json; the
        // later awaits show the watcher survives both.
        Files.delete(dir.resolve("sub"));
        Files.move(jar(elsewhere.resolve("none.jar"), null), dir.resolve("none.jar"));
        String first = UUID.randomUUID().toString();
        Files.move(jar(elsewhere.resolve("first.jar"), config(first)), dir.resolve("first.jar"));
        await(() -> source.getModuleManager().findModuleByUUID(first) != null);
        Files.move(jar(elsewhere.resolve("test.jar"), config(uuid)), dir.resolve("test.jar"));
        await(() -> source.getModuleManager().findModuleByUUID(uuid) != null);
    }

    @Test
    void restartsATouchedJar() throws Exception {
        ModularModule module = loadWithJar();
        // Pushing the modification time a minute ahead changes the jar without rewriting it; the
        // test expects a stop and then a new run.
        Files.setLastModifiedTime(dir.resolve("test.jar"), FileTime.fromMillis(System.currentTimeMillis() + 60_000));
        // indexOf gives -1 before any stop, so the first part alone would already hold after the
        // initial run; contains waits for the stop. Example: run, stop, run gives 2 > 1.
        await(() -> EVENTS.lastIndexOf("run " + uuid) > EVENTS.indexOf("stop " + uuid) && EVENTS.contains("stop " + uuid));
        assertEquals(ModuleStatus.RUNNING, module.getModuleStatus());
        assertSame(module, source.getModuleManager().findModuleByUUID(uuid));
    }

    @Test
    void unloadsADeletedJar() throws Exception {
        ModularModule module = moveJarIn();
        Files.delete(dir.resolve("test.jar"));
        await(() -> source.getModuleManager().findModuleByUUID(uuid) == null);
        assertEquals(ModuleStatus.UNLOADED, module.getModuleStatus());
        assertTrue(EVENTS.contains("stop " + uuid));
    }

    @Test
    void readsAllSixConfigFields() {
        ModuleConfigModel config = new ModuleConfigModel().serialize(config(uuid));
        assertEquals(List.of("Test", uuid, MAIN_CLASS, "Nuka", "A test module", "1.2"), List.of(config.getName(),
                config.getUuid(), config.getMainClass(), config.getAuthor(), config.getDescription(), config.getVersion()));
    }

    @Test
    void refusesAJarWithoutConfigOrWithABadUuid() throws Exception {
        // load is never called, so no watcher runs and processFile is driven directly.
        source = new ModularSource(dir, ".jar");
        Path noConfig = jar(dir.resolve("none.jar"), null);
        assertThrows(ModSourceEx.class, () -> source.processFile(noConfig, ".jar"));
        // getModuleForFile answers null where processFile throws for the same jar.
        assertNull(source.getModuleForFile(noConfig));
        Path badUuid = jar(dir.resolve("bad.jar"), config("not-a-uuid"));
        // not-a-uuid fails UUID.fromString, which readConfig turns into ModUuidEx for both
        // methods.
        assertThrows(ModUuidEx.class, () -> source.processFile(badUuid, ".jar"));
        assertThrows(ModUuidEx.class, () -> source.getModuleForFile(badUuid));
    }

    @Test
    void registersAUuidOnlyOnce() throws Exception {
        ModularModule module = loadWithJar();
        // The UUID is taken, so putIfAbsent fails and ModRegisterEx follows.
        assertThrows(ModRegisterEx.class, () -> source.registerModule(module));
        // A second jar with the same UUID is skipped before loading and yields null.
        assertNull(source.processFile(jar(elsewhere.resolve("twin.jar"), config(uuid)), ".jar"));
        assertTrue(source.unregisterModule(module));
        // The second call finds no module under the UUID, so the identity test fails.
        assertFalse(source.unregisterModule(module));
    }
}

/*
 * Loads each test class through one class loader that is built on first use and then shared, so
 * every test class sees the same emulator set-up and the same copy of the game's static state.
 * load reads the private emulator field of Headless and Common's private jad manifest by
 * reflection, starts the emulator with the default device and "--rms memory", and reads game.jad
 * into that manifest. setProperty later writes into the same manifest object.
 */
package unnamed;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Manifest;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.ClassPreprocessor;
import org.microemu.app.classloader.InstrumentationConfig;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs a test class as MicroEmulator runs the game: the unnamed classes, the test's own included,
 * are loaded through MicroEmulator's instrumentation (so Class.getResourceAsStream reaches the
 * MIDlet's resources), on a device set up as org.microemu.app.Headless does, with game.jad's
 * properties and the record stores in memory.
 */
public class MidpRunner extends BlockJUnit4ClassRunner {
    /**
     * Built once under the class lock in load; every later runner reuses it.
     */
    private static ClassLoader loader;
    /**
     * The manifest held by the emulator's Common, which load fills from game.jad.
     */
    private static Manifest jad;

    public MidpRunner(Class<?> test) throws Exception {
        // JUnit receives the class defined by the instrumented loader, so it runs that copy and
        // not the one the caller's loader found.
        super(load(test.getName()));
    }

    private static synchronized Class<?> load(String name) throws Exception {
        if (loader == null) {
            Headless headless = new Headless();
            // The emulator field is private, so it is reached by reflection.
            Field emulator = Headless.class.getDeclaredField("emulator");
            emulator.setAccessible(true);
            Common common = (Common) emulator.get(headless);
            List<String> args = new ArrayList<String>();
            args.add("--rms");
            args.add("memory");
            common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            Field field = Common.class.getDeclaredField("jad");
            field.setAccessible(true);
            jad = (Manifest) field.get(common);
            // The path is relative, so the tests must run from the directory holding game.jad.
            jad.read(new FileInputStream("game.jad"));
            final InstrumentationConfig config = new InstrumentationConfig();
            config.setEnhanceThreadCreation(true);
            loader = new ClassLoader(MidpRunner.class.getClassLoader()) {
                protected synchronized Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                    // The MidpRunner prefix also covers its anonymous inner classes such as
                    // MidpRunner$1; these and every class outside unnamed. are loaded by the
                    // parent.
                    if (!className.startsWith("unnamed.") || className.startsWith(MidpRunner.class.getName())) {
                        return super.loadClass(className, resolve);
                    }
                    // Checking findLoadedClass first matters because defineClass throws a
                    // LinkageError if it is asked to define the same name twice.
                    Class<?> loaded = findLoadedClass(className);
                    if (loaded == null) {
                        // The bytes are read from the parent as a resource, not loaded as a class,
                        // so this loader defines the class itself after instrumenting it.
                        InputStream in = getParent().getResourceAsStream(className.replace('.', '/') + ".class");
                        byte[] bytes = ClassPreprocessor.instrument(in, config);
                        loaded = defineClass(className, bytes, 0, bytes.length);
                    }
                    return loaded;
                }
            };
            // Resource lookups by the emulator then go through this loader.
            MIDletResourceLoader.classLoader = loader;
        }
        return loader.loadClass(name);
    }

    // Sets a property as the JAD would.
    public static void setProperty(String name, String value) {
        // The change affects only reads made after it; OnlineTest uses this to redirect
        // UNITYENTRYPOINT.
        jad.getMainAttributes().putValue(name, value);
    }
}

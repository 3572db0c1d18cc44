import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;
import org.microemu.log.StdOutAppender;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * JUnit runner that runs a test class inside MicroEmulator, plus the helpers such tests use.
 *
 * <p>The runner half runs in the ordinary class loader: it boots one headless emulator per JVM
 * (J2SE device with MicroEmulator's no-UI display, memory record stores) and, for every test
 * class, loads that class again through a new MIDletClassLoader over target/classes and
 * target/test-classes. So each test class sees fresh copies of the game classes (fresh statics),
 * the same copies the MIDlet it starts uses, and fresh, empty record stores. JUnit, MicroEmulator
 * and the JDK come from the parent loader.
 *
 * <p>The helper half (the static methods below) runs in the copy of this class that the
 * MIDletClassLoader loads for the test, so it can name game classes directly. The program is
 * started once per test class, by {@link #start()}, and stopped when the class ends; the tests
 * of one class share that running program, so put a test that needs a clean start in a class of
 * its own. Test classes must not run in parallel (the emulator's state is global).
 */
public class Emulator extends BlockJUnit4ClassRunner {
    /**
     * The one emulator of this JVM. It is built by the first test class's reload and reused by
     * every later class. Only read or written under reload's lock.
     */
    private static Common emulator;

    public Emulator(Class<?> testClass) throws InitializationError {
        // JUnit must scan the copy loaded by the MIDletClassLoader, so that the test methods it
        // calls use the same game classes and statics as the MIDlet the test starts.
        super(reload(testClass));
    }

    // ---- runner half: ordinary class loader ----

    private static synchronized Class<?> reload(Class<?> testClass) throws InitializationError {
        try {
            // Only the first test class boots MicroEmulator. Headless mode is set before anything
            // touches AWT, because AWT reads that property once.
            if (emulator == null) {
                System.setProperty("java.awt.headless", "true");
                quietLog();
                // Headless keeps its Common in a private field, so it is read by reflection from a
                // fresh Headless.
                Field field = Headless.class.getDeclaredField("emulator");
                field.setAccessible(true);
                emulator = (Common) field.get(new Headless());
                List<String> params = new ArrayList<String>();
                // "--rms memory" keeps record stores in memory; run still swaps in an empty store
                // manager for each class.
                params.add("--rms");
                params.add("memory");
                emulator.initParams(params, new DeviceEntry("Default device", null,
                        "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
                MIDletSystemProperties.setProperty("microedition.locale", "en");
            }
            MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
            config.setDelegationType("delegating");
            // Each path is found through a marker class at its root, so the run works wherever
            // Maven or an IDE put the output.
            config.addAppClassPath(classesDir("target/classes", "GMIDlet.class"));
            config.addAppClassPath(classesDir("target/test-classes", "Emulator.class"));
            MIDletClassLoader loader = new GameLoader(Emulator.class.getClassLoader());
            loader.configure(config, false);
            // Class preprocessing stays off for these MicroEmulator classes while the loader
            // defines the game and test classes.
            loader.disableClassPreporcessing(org.microemu.Injected.class);
            loader.disableClassPreporcessing(org.microemu.app.util.MIDletThread.class);
            loader.disableClassPreporcessing(org.microemu.app.util.MIDletTimer.class);
            loader.disableClassPreporcessing(org.microemu.app.util.MIDletTimerTask.class);
            // Loading by name through the new loader gives a new Class with its own statics,
            // distinct from testClass.
            return loader.loadClass(testClass.getName());
        } catch (Exception e) {
            // Any failure becomes an InitializationError, so JUnit reports this class as failed
            // and the other classes still run.
            throw new InitializationError(new Exception("cannot load " + testClass.getName()
                    + " in MicroEmulator (note: its class rewriter cannot read lambdas or method"
                    + " references; use anonymous classes)", e));
        }
    }

    // MicroEmulator logs every class it loads; keep errors only unless -Demulator.log=all.
    private static void quietLog() {
        if ("all".equals(System.getProperty("emulator.log"))) {
            return;
        }
        final StdOutAppender out = new StdOutAppender();
        // The replacement appender passes only ERROR and higher on to stdout.
        Logger.removeAllAppenders();
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                if (event.getLevel() >= LoggingEvent.ERROR) {
                    out.append(event);
                }
            }
        });
    }

    // The directory this class path entry came from (works from Maven and from an IDE).
    private static String classesDir(String fallback, String marker) {
        java.net.URL url = Emulator.class.getClassLoader().getResource(marker);
        // A jar: or other non-file URL has no directory to hand back, so the fallback relative
        // path is used.
        if (url != null && "file".equals(url.getProtocol())) {
            try {
                // The marker sits in the default package, so its parent directory is the class
                // path root.
                return new File(url.toURI()).getParent();
            } catch (java.net.URISyntaxException e) {
                // use the fallback
            }
        }
        return fallback;
    }

    /** Loads game and test classes itself; JUnit, MicroEmulator and the JDK from the parent. */
    private static final class GameLoader extends MIDletClassLoader {
        GameLoader(ClassLoader parent) {
            super(parent);
        }

        public boolean classLoadByParent(String name) {
            // JUnit, Hamcrest and MicroEmulator must come from the parent. That way the reloaded
            // test class sees the runner's @Test and the one booted emulator, and not second
            // copies. Anything not listed here or in MIDletClassLoader's own rule is defined anew
            // for each test class.
            return name.startsWith("org.junit.") || name.startsWith("junit.") || name.startsWith("org.hamcrest.")
                    || name.startsWith("org.microemu.") || name.startsWith("jdk.") || name.startsWith("sun.")
                    || super.classLoadByParent(name);
        }
    }

    /**
     * Runs the class with empty record stores and its own loader as the resource loader, then
     * stops the program the class started (through this class's MIDlet-side copy).
     */
    public void run(RunNotifier notifier) {
        ClassLoader loader = getTestClass().getJavaClass().getClassLoader();
        // A new store manager for each class: stores written by the previous class are gone.
        emulator.setRecordStoreManager(new MemoryRecordStoreManager());
        // Resource reads by the MIDlet go through this class's loader, so they find this class's
        // copies.
        MIDletResourceLoader.classLoader = loader; // global: test classes must not run in parallel
        try {
            super.run(notifier);
        } finally {
            try {
                // stop has to run in the loader's copy of Emulator, because only that copy's
                // GMIDlet.instance is the program this class started. A failing stop is printed,
                // not thrown, so it cannot hide the test results.
                loader.loadClass("Emulator").getMethod("stop").invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ---- helper half: the test's MIDletClassLoader ----

    /**
     * Starts GMIDlet through MicroEmulator's own start path (new MIDlet context, constructor,
     * startApp), as the host does. Returns once startApp has returned; the game's worker thread
     * then shows the trial form after its splash (about 2 s).
     */
    public static GMIDlet start() throws Exception {
        // Statics are fresh for each test class, so a non-null instance means start was already
        // called in this class.
        if (GMIDlet.instance != null) {
            throw new IllegalStateException("the program runs already: one start per test class");
        }
        // startMidlet is private in Common. A null MIDletAccess is passed, and a null result or no
        // instance counts as failure.
        Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, org.microemu.MIDletAccess.class);
        startMidlet.setAccessible(true);
        if (startMidlet.invoke(MIDletBridge.getMicroEmulator(), GMIDlet.class, null) == null
                || GMIDlet.instance == null) {
            throw new AssertionError("MicroEmulator could not start GMIDlet (see the log above)");
        }
        return GMIDlet.instance;
    }

    /** Ends the program: stops the game's worker thread and destroys the MIDlet. */
    public static void stop() throws Exception {
        GMIDlet midlet = GMIDlet.instance;
        if (midlet == null) {
            return;
        }
        midlet.exitGame(); // the worker loop ends and calls notifyDestroyed
        if (MainCanvas.thread != null) {
            // The join is bounded to 5 s so that a hung worker cannot stall the run; destroyApp
            // below is still attempted.
            MainCanvas.thread.join(5000);
        }
        // destroyApp runs only while the MIDlet still has a context; ExitTest treats a null
        // context as an ended program.
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
    }

    public static GMIDlet midlet() {
        return GMIDlet.instance;
    }

    public static GameScreen canvas() {
        return GMIDlet.instance.canvas;
    }

    static DisplayAccess displayAccess() {
        return MIDletBridge.getMIDletAccess(GMIDlet.instance).getDisplayAccess();
    }

    /** The Displayable the program's Display shows now. */
    public static Displayable current() {
        return displayAccess().getCurrent();
    }

    /** Fires the command labelled label of the current Displayable, the way a soft button does. */
    public static void command(String label) throws Exception {
        Displayable screen = current();
        // Displayable's getCommands is not public, so it is read by reflection. Only the first
        // command with a matching label is fired.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        for (Object c : (java.util.Vector<?>) getCommands.invoke(screen)) {
            if (((Command) c).getLabel().equals(label)) {
                displayAccess().commandAction((Command) c, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /**
     * Sends each key (press, then release) to the game canvas, as the host does, and waits until
     * the menu loop has taken it from keyEvent, handled it, repainted and gone back to its frame
     * pause. Outside the menu loop (a game running) it just gives the game 150 ms per key.
     */
    public static void press(int... keys) throws Exception {
        final GameScreen canvas = canvas();
        for (int key : keys) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
            long end = System.currentTimeMillis() + 5000;
            // The loop waits while keyEvent is still set, meaning the key was not taken yet. In
            // the menu loop (thread_state 3) it also waits until the worker is back in its frame
            // pause. It fails after 5 s.
            while (canvas.keyEvent != 0 || canvas.thread_state == 3 && !inFramePause()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the game did not handle key " + key + " within 5 s");
                }
                Thread.sleep(10);
            }
            // Outside the menu loop there is no pause to detect, so a fixed 150 ms wait stands in
            // for it.
            if (canvas.thread_state != 3) {
                Thread.sleep(150);
            }
        }
    }

    // Whether the worker thread waits in the menu loop's pauseLock.wait between frames.
    private static boolean inFramePause() {
        StackTraceElement[] stack = MainCanvas.thread.getStackTrace();
        int i = 0;
        // The top frames of a waiting thread are in java.lang.Object (wait). i > 0 requires at
        // least one such frame, and the first frame below them must be MainCanvas.run.
        while (i < stack.length && stack[i].getClassName().equals("java.lang.Object")) {
            i++;
        }
        return i > 0 && i < stack.length && stack[i].getClassName().equals("MainCanvas")
                && stack[i].getMethodName().equals("run");
    }

    /** Polls condition every 20 ms; fails the test if it is not true within timeoutMillis. */
    public static void waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        // A null answer counts as not yet true.
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms waiting for " + condition);
            }
            Thread.sleep(20);
        }
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        in.close();
        return out.toByteArray();
    }
}

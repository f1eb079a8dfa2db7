package com.lanmera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: runs a MIDlet in MicroEmulator 2.0.4 in-process and headless on a 640x360 resizable device.
 * Keys go through the emulator's own input method, so the MIDlet gets what the swing UI would deliver.
 */
public final class Emu {
    /** Key codes as Canvas.keyPressed receives them from MicroEmulator. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            STAR = '*', POUND = '#';
    /** One tick of the game's frame thread (GameCanvas.frameInterval). */
    public static final int FRAME_MS = 90;
    public static final int WIDTH = 640, HEIGHT = 360;

    private final MIDlet midlet;

    private Emu(MIDlet midlet) { this.midlet = midlet; }

    /** Starts the MIDlet with the system class loader and a memory record store. */
    public static Emu start(String midletClass) {
        return start(midletClass, null, false);
    }

    /**
     * Starts a MIDlet. rmsDir: null for a memory record store, else a folder that keeps the records between starts.
     * freshClasses: load the MIDlet's classes in a new MicroEmulator class loader (statics start anew, as on a real
     * restart; the test then cannot share the game's classes directly).
     */
    public static Emu start(String midletClass, final File rmsDir, boolean freshClasses) {
        return start(midletClass, rmsDir, freshClasses, WIDTH, HEIGHT);
    }

    /** Starts a MIDlet on a width x height screen (360 x 640: the device held upright). */
    public static Emu start(String midletClass, final File rmsDir, boolean freshClasses, int width, int height) {
        System.setProperty("java.awt.headless", "true");
        stopCurrent();
        Common common = new Common(context());
        if (rmsDir == null) {
            common.setRecordStoreManager(new MemoryRecordStoreManager());
        } else {
            rmsDir.mkdirs();
            common.setRecordStoreManager(new FileRecordStoreManager() {
                protected File getSuiteFolder() {
                    return rmsDir;
                }
            });
        }
        List<String> params = new ArrayList<String>(Arrays.asList("--resizableDevice", "" + width, "" + height));
        if (!freshClasses) {
            params.addAll(Arrays.asList("--appclassloader", "system"));
        }
        params.add(midletClass);
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        common.initMIDlet(true); // constructor and startApp run on this thread
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || !m.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MIDlet did not start: " + midletClass);
        }
        return new Emu(m);
    }

    private static EmulatorContext context() {
        return new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
    }

    /** Destroys the running MIDlet (if any), as closing the emulator would; its records stay in a file store. */
    public void stop() {
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            stopCurrent();
        }
    }

    private static void stopCurrent() {
        if (DeviceFactory.getDevice() != null && MIDletBridge.getMIDletAccess() != null) {
            try {
                MIDletBridge.getMIDletAccess().destroyApp(true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            DeviceFactory.getDevice().getInputMethod().dispose();
        }
    }

    public MIDlet midlet() { return midlet; }

    /** True while this MIDlet is the emulator's current one (false after notifyDestroyed or stop). */
    public boolean running() { return MIDletBridge.getCurrentMIDlet() == midlet; }

    /** A static field as the MIDlet's own class loader sees it (the way to look inside a freshClasses run). */
    public Object get(String className, String field) throws Exception {
        Field f = Class.forName(className, true, midlet.getClass().getClassLoader()).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    private DisplayAccess display() {
        MIDletContext c = MIDletBridge.getMIDletContext(midlet);
        MIDletAccess ma = c == null ? null : c.getMIDletAccess();
        return ma == null ? null : ma.getDisplayAccess();
    }

    /** The MIDlet's current Displayable, or null. */
    public Displayable current() {
        DisplayAccess da = display();
        return da == null ? null : da.getCurrent();
    }

    /** Turns the screen to width x height, as resizing the emulator's window does. */
    public void resize(int width, int height) throws Exception {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
        Field image = NoUiDisplayComponent.class.getDeclaredField("displayImage");
        image.setAccessible(true);
        image.set(DeviceImpl.getEmulatorContext().getDisplayComponent(), null);
        display().sizeChanged();
    }

    /** A finger down on the screen at x, y. */
    public void touch(int x, int y) { display().pointerPressed(x, y); }

    /** The finger up at x, y. */
    public void untouch(int x, int y) { display().pointerReleased(x, y); }

    private static J2SEButton button(int keyCode) {
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton b = (J2SEButton) e.nextElement();
            if (b.getKeyCode() == keyCode) {
                return b;
            }
        }
        return null;
    }

    private static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    /** Presses a key by the code keyPressed gets (UP.., FIRE, SOFT_*, '0'..'9', STAR, POUND, or any char code). */
    public void press(int keyCode) {
        J2SEButton b = button(keyCode);
        input().buttonPressed(b, b != null ? '\0' : (char) keyCode);
    }

    /** Releases a key; as in MicroEmulator, keyReleased reaches the canvas ~50 ms later. */
    public void release(int keyCode) {
        J2SEButton b = button(keyCode);
        input().buttonReleased(b, b != null ? '\0' : (char) keyCode);
    }

    /** Press, hold one frame, release, then wait two frames for the game to act on it. */
    public void tap(int... keyCodes) {
        for (int k : keyCodes) {
            press(k);
            frames(1);
            release(k);
            frames(2);
        }
    }

    public void waitMs(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public void frames(int n) { waitMs((long) n * FRAME_MS); }

    /** Polls every 20 ms until cond holds or timeoutMs passes; returns whether it held. */
    public boolean waitUntil(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            waitMs(20);
        }
        return true;
    }

    /**
     * A copy of the 640x360 screen as last painted, or null before the first paint. It is taken on the event thread
     * after the paints already asked for, so it never shows a half-drawn frame.
     */
    public BufferedImage screen() {
        final MutableImage img = DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
        if (img == null) {
            return null;
        }
        final BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        final CountDownLatch done = new CountDownLatch(1);
        Runnable copy = new Runnable() {
            public void run() {
                out.getGraphics().drawImage(((J2SEMutableImage) img).getImage(), 0, 0, null);
                done.countDown();
            }
        };
        DisplayAccess da = display();
        if (da == null) {
            copy.run();
        } else {
            da.getDisplay().callSerially(copy);
        }
        try {
            done.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** RGB (0xRRGGBB) of a screen pixel, or -1 before the first paint. */
    public int pixel(int x, int y) {
        BufferedImage s = screen();
        return s == null ? -1 : s.getRGB(x, y) & 0xFFFFFF;
    }

    /** Number of distinct colours on the screen: 1 (or 0) means nothing was drawn over the background. */
    public int colours() {
        BufferedImage s = screen();
        if (s == null) {
            return 0;
        }
        int[] px = s.getRGB(0, 0, s.getWidth(), s.getHeight(), null, 0, s.getWidth());
        return (int) Arrays.stream(px).map(p -> p & 0xFFFFFF).distinct().count();
    }
}

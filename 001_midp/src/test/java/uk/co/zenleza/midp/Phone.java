package uk.co.zenleza.midp;

import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts a MIDlet of the suite in MicroEmulator, headless and in-process, and uses
 * it as a user does, through the current screen's commands and the keys.
 */
public class Phone {

    private static final long TIMEOUT = 15000;

    private static AbstractMIDlet midlet;

    public static AbstractMIDlet start(String midletClass) throws Exception {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", System.getProperty("suite.jad"), midletClass });
        return midlet = until(() -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != null && m.getClass().getName().equals(midletClass) ? (AbstractMIDlet) m : null;
        });
    }

    /**
     * Waits until the worker is idle with the main screen shown: no dialog waiting, since a worker
     * that returns from one sets its state afterwards.
     */
    public static void home() throws Exception {
        for (int settled = 0; settled < 2; settled++) {
            Thread.sleep(100);
            until(() -> midlet.state == 1 && midlet.mainScreen.isShown() && !waitingForDialog());
        }
    }

    /** The worker's state: 1 idle, 1003 while a message such as a ring shows. */
    public static int state() {
        return midlet.state;
    }

    private static boolean waitingForDialog() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getMethodName().equals("showDialog"))
                    return true;
        return false;
    }

    /**
     * Starts the MIDlet behind its licence: at the licence prompt the project's own engineer
     * action "l" is applied, then the MIDlet is paused and started again, as the phone would.
     */
    public static AbstractMIDlet startLicensed(String midletClass) throws Exception {
        AbstractMIDlet midlet = start(midletClass);
        screen("Information");
        command("OK");
        screen("Licence");
        midlet.runEngineerAction("l");
        command("Back");
        home();
        restart();
        home();
        return midlet;
    }

    /** Pauses and starts the current MIDlet again, as the phone does on an interruption. */
    public static void restart() throws Exception {
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        // the new worker shows the home screen again after its first tick
        Thread.sleep(1500);
    }

    /** Polls the probe until it gives a non-null value other than false. */
    public static <T> T until(Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            T value = probe.call();
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            Thread.sleep(50);
        }
        fail("timed out waiting; current screen: " + describe(current()));
        return null;
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Waits until the current screen has the title given, and returns it. */
    public static Displayable screen(String title) throws Exception {
        return until(() -> {
            Displayable d = current();
            return d != null && title.equals(d.getTitle()) ? d : null;
        });
    }

    /** Waits until the current screen has the title given and shows the text given. */
    public static Displayable screen(String title, String part) throws Exception {
        return until(() -> {
            Displayable d = current();
            return d != null && title.equals(d.getTitle()) && text(d).contains(part) ? d : null;
        });
    }

    /** Waits until the current screen shows the text given. */
    public static Displayable shown(String part) throws Exception {
        return until(() -> text(current()).contains(part) ? current() : null);
    }

    /** The item labelled on the current form. */
    @SuppressWarnings("unchecked")
    public static <T extends Item> T item(String label) throws Exception {
        Form form = screen(Form.class);
        for (int i = 0; i < form.size(); i++)
            if (label.equals(form.get(i).getLabel()))
                return (T) form.get(i);
        fail("no item " + label + " on " + describe(form));
        return null;
    }

    /** Waits until the current screen is of the class given, and returns it. */
    public static <T> T screen(Class<T> type) throws Exception {
        return until(() -> type.isInstance(current()) ? type.cast(current()) : null);
    }

    /** Waits until the current screen's commands are exactly those labelled. */
    public static void menu(String... labels) throws Exception {
        List<String> wanted = new ArrayList<>();
        for (String label : labels)
            wanted.add(label);
        until(() -> {
            List<String> shown = labels(current());
            return shown.size() == wanted.size() && shown.containsAll(wanted);
        });
    }

    public static List<String> labels(Displayable d) throws Exception {
        List<String> labels = new ArrayList<>();
        for (Object c : commands(d))
            labels.add(((Command) c).getLabel());
        return labels;
    }

    private static Vector commands(Displayable d) throws Exception {
        Method getter = Displayable.class.getDeclaredMethod("getCommands");
        getter.setAccessible(true);
        return new Vector((Vector) getter.invoke(d));
    }

    /** Waits for the command labelled on the current screen, then selects it. */
    public static void command(String label) throws Exception {
        Object[] found = until(() -> {
            Displayable d = current();
            if (d != null)
                for (Object c : commands(d))
                    if (((Command) c).getLabel().equals(label))
                        return new Object[] { c, d };
            return null;
        });
        display().commandAction((Command) found[0], (Displayable) found[1]);
        handled();
    }

    /** Types the text into the first text field of the current form. */
    public static void enter(String text) throws Exception {
        Form form = screen(Form.class);
        for (int i = 0; i < form.size(); i++)
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(text);
                return;
            }
        fail("no text field on " + describe(form));
    }

    /**
     * Runs an action that waits for a dialog on a thread of its own, as the worker does; join
     * it before the next dialog, since both would wait on the same one.
     */
    public static Thread inBackground(Action action) {
        Thread thread = new Thread(() -> {
            try {
                action.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.start();
        return thread;
    }

    public interface Action {
        void run() throws Exception;
    }

    /** Presses the keys, each handled before the next. */
    public static void keys(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            display().keyPressed(keys.charAt(i));
            handled();
        }
    }

    /** Waits until the display's event thread has handled what was queued before. */
    private static void handled() throws InterruptedException {
        CountDownLatch handled = new CountDownLatch(1);
        display().getDisplay().callSerially(handled::countDown);
        handled.await(TIMEOUT, TimeUnit.MILLISECONDS);
    }

    /** The labels and texts of a form's string items, one a line. */
    public static String text(Displayable d) {
        StringBuilder text = new StringBuilder();
        if (d instanceof Form)
            for (int i = 0; i < ((Form) d).size(); i++) {
                Item item = ((Form) d).get(i);
                if (item.getLabel() != null)
                    text.append(item.getLabel()).append('\n');
                if (item instanceof StringItem && ((StringItem) item).getText() != null)
                    text.append(((StringItem) item).getText()).append('\n');
            }
        return text.toString();
    }

    private static String describe(Displayable d) {
        try {
            return d == null ? "none" : d.getClass().getSimpleName() + " '" + d.getTitle() + "' "
                    + labels(d) + " " + text(d);
        } catch (Exception e) {
            return String.valueOf(d);
        }
    }
}

/*
 * Boots the MM MIDlet once in MicroEmulator's headless launcher, then drives it through the shared
 * static display and form as a user would. Helpers find commands on the current screen by label,
 * fire them through DisplayAccess, and read form items by fixed index. Screens and the ticking
 * graph change on other threads, so every check waits by polling. Later tests rely on state left
 * by earlier ones, such as the bracketed allocation total, so name order matters and the exit test
 * must stay last.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

/**
 * Starts MM in MicroEmulator's headless device, as the emulator does, and uses it as a user
 * would: commands are found by their labels on the screen shown and fired through the display.
 * The tests run in the order of their numbers, and the one that exits runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MMTest {

    /**
     * Matches figures grouped in threes by spaces: "1 234 567" and "0" match, but "1234" does not.
     */
    private static final String FIGURE = "\\d{1,3}( \\d{3})*";
    /**
     * Set once in startEmulator and shared by all tests, since the emulator is started only once.
     */
    private static DisplayAccess display;
    private static Form form;

    @BeforeClass
    public static void startEmulator() throws Exception {
        // Set before any AWT class loads, so the emulator opens no window.
        System.setProperty("java.awt.headless", "true");
        // A memory record store and the system class loader let the emulator load MM from the test
        // classpath without files on disk.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MM"});
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The MIDlet starts asynchronously, so this waits for its form before caching it.
        await(() -> display.getCurrent() instanceof Form);
        form = (Form) display.getCurrent();
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, then asserts once more, so a timeout
     * fails the test rather than passing silently.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until the display has handled the screens set before this call. */
    private static void settle() throws InterruptedException {
        // A one-element array, because the lambda may only capture an effectively final variable
        // yet must set the flag.
        boolean [] done = new boolean [1];
        // callSerially queues behind pending display events, so the flag rises only after earlier
        // setCurrent calls are handled.
        display.getDisplay().callSerially(() -> done[0] = true);
        await(() -> done[0]);
    }

    private static Command command(int index) {
        // The index follows the current screen's command UI list, which fire walks in the same
        // order.
        return ((CommandUI) display.getCurrentUI().getCommandsUI().get(index)).getCommand();
    }

    private static void fire(String label) {
        for (int i = 0; i < display.getCurrentUI().getCommandsUI().size(); i++) {
            if (command(i).getLabel().equals(label)) {
                // Only the first command with a matching label fires, with the current screen as
                // source, as on a device.
                display.commandAction(command(i), display.getCurrent());
                return;
            }
        }
        fail("no command " + label);
    }

    /**
     * Fires the own command of the alert shown, waits for the form and returns the alert's title
     * and text.
     */
    private static String dismiss() throws InterruptedException {
        await(() -> display.getCurrent() instanceof Alert);
        Alert alert = (Alert) display.getCurrent();
        // Index 0 is taken to be the alert's own dismiss command.
        display.commandAction(command(0), alert);
        // Returns only once the form is back, so the caller's next step acts on the form.
        await(() -> display.getCurrent() == form);
        return alert.getTitle() + ": " + alert.getString();
    }

    private static String text(int index) {
        return ((StringItem) form.get(index)).getText();
    }

    private static long number(String figure) {
        // Strips grouping spaces: "512 000" gives 512000.
        return Long.parseLong(figure.replace(" ", ""));
    }

    private static long used() {
        // Item 2 reads like "1 234 567 (512 000)"; the part before " (" is the used byte count.
        return number(text(2).substring(0, text(2).indexOf(" (")));
    }

    private static void allocate(String size) {
        ((TextField) form.get(4)).setString(size);
        // The size is written into item 4 before firing, so the command reads the new value.
        fire("Распределить");
    }

    private static Image graph() {
        return ((ImageItem) form.get(3)).getImage();
    }

    /** Waits for the next tick, which hands the graph item a new image, and returns it. */
    private static Image tick() throws InterruptedException {
        Image old = graph();
        // Compares identity, not pixels, so it relies on each tick handing over a new Image
        // object.
        await(() -> graph() != old);
        return graph();
    }

    /** Counts the blue pixels of a column in its top rows. */
    private static int blue(Image image, int column, int rows) {
        int [] pixels = new int [rows];
        // A width of 1 with scan length 1 reads one column, top down, into one entry per row.
        image.getRGB(pixels, 0, 1, column, 0, 1, rows);
        int count = 0;
        for (int pixel : pixels) {
            // Alpha is masked off, so only pure blue RGB counts.
            count += (pixel & 0xFFFFFF) == 0x0000FF ? 1 : 0;
        }
        return count;
    }

    @Test
    public void test01StartShowsTheForm() {
        // Title, item labels and command labels are joined with ";" so one assert checks all of
        // them and their order.
        String shown = form.getTitle();
        for (int i = 0; i < form.size(); i++) {
            shown += ";" + form.get(i).getLabel();
        }
        for (int i = 0; i < display.getCurrentUI().getCommandsUI().size(); i++) {
            shown += ";" + command(i).getLabel();
        }
        assertEquals("MemoryManager;Всего (байт): ;Свободно (байт): ;Использованно (байт): ;;Размер: ;"
                + ";Распределить;Перераспределить;gc();О программе;Свернуть;Выход", shown);
        assertEquals(128, graph().getWidth());
        assertEquals("256000", ((TextField) form.get(4)).getString());
        assertEquals(" Авто gc()", ((ChoiceGroup) form.get(5)).getString(0));
    }

    @Test
    public void test02FiguresAreGroupedAndTheGraphGrowsAColumnATick() throws Exception {
        // A column holds a bar when it is blue above the bottom row, which every column draws.
        int [] bars = new int [2];
        // A bar is added on each of two ticks, so this holds only while the 128 columns are not
        // all filled.
        for (int t = 0; t < 2; t++) {
            Image image = tick();
            for (int column = 0; column < 128; column++) {
                bars[t] += blue(image, column, 63) > 0 ? 1 : 0;
            }
        }
        assertEquals(bars[0] + 1, bars[1]);
        assertTrue(text(0).matches(FIGURE));
        assertTrue(text(1).matches(FIGURE));
        assertTrue(text(2).matches(FIGURE + " \\(" + FIGURE + "\\)"));
    }

    @Test
    public void test03NewestBarIsFreeTimes64OverTotal() throws Exception {
        Image image = tick();
        // The newest bar is in column 127, and its height uses integer division: free 3 000 000 of
        // total 8 000 000 gives 24 blue pixels.
        assertEquals(number(text(1)) * 64 / number(text(0)), blue(image, 127, 64));
    }

    @Test
    public void test04AllocateAddsToTheBracketsAndAlertsOnErrors() throws Exception {
        allocate("256000");
        // Waits for a tick because the figures refresh only then.
        tick();
        assertTrue(text(2).endsWith("(256 000)"));
        allocate("256000");
        tick();
        assertTrue(text(2).endsWith("(512 000)"));
        // An empty size and an oversized one each raise an alert titled with the error's class.
        allocate("");
        assertTrue(dismiss().startsWith("Throwable: "));
        allocate("2147483647");
        assertTrue(dismiss().startsWith("OutOfMemoryError: "));
        tick();
        // Failed allocations leave the bracket at 512 000.
        assertTrue(text(2).endsWith("(512 000)"));
    }

    @Test
    public void test05ReleaseEmptiesTheBrackets() throws Exception {
        allocate("256000");
        // Releases every block held, including the three from earlier tests, so the bracket drops
        // to 0.
        fire("Перераспределить");
        tick();
        assertTrue(text(2).endsWith("(0)"));
    }

    @Test
    public void test06GcCollectsAReleasedBlock() throws Exception {
        // 50 000 000 bytes make the drop after gc stand out; the 40 000 000 threshold leaves room
        // for other heap changes.
        allocate("50000000");
        tick();
        long before = used();
        fire("Перераспределить");
        fire("gc()");
        tick();
        assertTrue(before - used() > 40000000);
    }

    @Test
    public void test07AutoGcCollectsWithinTwoTicks() throws Exception {
        ((ChoiceGroup) form.get(5)).setSelectedIndex(0, true);
        allocate("50000000");
        tick();
        long before = used();
        fire("Перераспределить");
        // No gc command is fired, so any drop must come from the auto option within two ticks.
        tick();
        tick();
        ((ChoiceGroup) form.get(5)).setSelectedIndex(0, false);
        assertTrue(before - used() > 40000000);
    }

    @Test
    public void test08AboutShowsTheTranslator() throws Exception {
        fire("О программе");
        assertEquals("О программе: Перевел Петров А. Б.(ТЕСТЕР)\nг. Городок, 2012", dismiss());
    }

    @Test
    public void test09StartAppRestoresTheScreenOfThePause() throws Exception {
        fire("Свернуть");
        // startApp is called from the paused state; settle lets the restored screen take effect.
        MIDletBridge.getMIDletAccess().startApp();
        settle();
        assertSame(form, display.getCurrent());
        fire("О программе");
        await(() -> display.getCurrent() instanceof Alert);
        Displayable alert = display.getCurrent();
        // Pausing while the alert shows must bring back the alert, not the form, on restart.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        settle();
        assertSame(alert, display.getCurrent());
        // The emulator makes an alert shown over itself its own next screen, so the host puts
        // the form back.
        display.setCurrent(form);
        // Waits for the form so the exit test starts from the main screen.
        await(() -> display.getCurrent() == form);
    }

    @Test
    public void test10ExitShowsTheLauncher() throws Exception {
        fire("Выход");
        // Exit hands control back to the emulator's launcher MIDlet, whose own titled screen
        // appears on a new display.
        await(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        DisplayAccess launcher = MIDletBridge.getMIDletAccess().getDisplayAccess();
        await(() -> launcher.getCurrent() != null && "Launcher".equals(launcher.getCurrent().getTitle()));
    }
}

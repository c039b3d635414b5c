/*
 * Robolectric tests of MainActivity, each in a fresh application, so preferences start empty. A
 * test seeds the saved printer and file through PrinterTestSupport, builds the activity, clicks
 * buttons or drawer items, and then checks the on-screen texts and the status log. Sending runs on
 * background threads, so tests poll with waitFor until sendFile is enabled again, which marks the
 * end of a send, and read what reached the shadow socket's output sink. status() flattens the log
 * into one string, so a whole sequence of messages is compared in one assert.
 */
package com.fenratix.bluetoothprinting;

import static com.fenratix.bluetoothprinting.PrinterTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The three buttons that a send greys out and re-enables together; assertButtons checks each
     * of them.
     */
    private static final int[] BUTTONS = {R.id.choosePrinter, R.id.chooseFile, R.id.sendFile};
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Permissions are granted before setup(), because setup() creates the activity and takes it
     * through its start-up lifecycle, which may read storage.
     */
    private void start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * The order matters: Bluetooth is turned on and the printer saved before the activity is
     * built, so it reads them at start-up. link then waits until MainActivity's printer holds a
     * socket and returns it.
     */
    private BluetoothSocket startSending(String file) throws Exception {
        bluetoothOn();
        savePrinter("RP4", file);
        start();
        activity.findViewById(R.id.sendFile).performClick();
        return link(MainActivity.class);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Renders each row through the adapter with a null convertView and appends '|' after each one,
     * so rows "A" and "B" give "A|B|" and an empty log gives "".
     */
    private String status() {
        ListAdapter adapter = activity.statusListView.getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.append(((TextView) adapter.getView(i, null, activity.statusListView)).getText()).append('|');
        }
        return rows.toString();
    }

    private void navigate(int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Runs the work the menu action posted to the main looper, such as showing a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the clock 100 times by 16 ms, about 1.6 s in all, calling computeScroll each time
     * so the drawer's slide finishes and its closed callbacks run.
     */
    private void closeDrawerAnimation() {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            activity.drawer.computeScroll();
        }
    }

    private String nextScreen() {
        // Takes the next intent the activity started, so a second call looks at the one after it.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private void assertButtons(boolean enabled, int colour) {
        for (int id : BUTTONS) {
            Button button = activity.findViewById(id);
            assertEquals(enabled, button.isEnabled());
            // colour is a resource id; it is resolved before it is compared with the button's text
            // colour.
            assertEquals(activity.getResources().getColor(colour), button.getCurrentTextColor());
        }
    }

    @Test
    public void showsTheChosenPrinterAndFile() {
        start();
        assertTrue(text(R.id.PrinterModel).contains("No printer Selected"));
        assertEquals("N/A", text(R.id.address));
        assertEquals("Warning: No printer selected|", status());

        savePrinter("RP4", "/storage/label.txt");
        // The printer is saved after start-up, so the new texts and the added status row show that
        // the screen reads the preferences again on resume.
        controller.pause().resume();
        assertEquals("Printer Model: RP4", text(R.id.PrinterModel));
        assertEquals("Printer Address: " + ADDRESS, text(R.id.address));
        assertEquals("Selected File: label.txt", text(R.id.fileslected));
        assertNotNull(((ImageView) activity.findViewById(R.id.connection_icon)).getDrawable());
        // The start-up warning stays in the log; the new printer row is added after it.
        assertEquals("Warning: No printer selected|New printer selected:\nRP4 " + ADDRESS + "|", status());
    }

    @Test
    public void startsReadyWithASavedPrinterAndShowsLongNamesAlone() {
        savePrinter("LongPrinterName", "/storage/label.txt");
        start();
        // This name is shown without the "Printer Model: " prefix that the short name RP4 gets.
        assertEquals("LongPrinterName", text(R.id.PrinterModel));
        controller.pause().resume();
        assertEquals("Ready to print|", status());
    }

    @Test
    public void choosesAFileFromTheStorage() throws Exception {
        File label = storageFile("labels/label.txt", "^XA^XZ");
        start();
        activity.findViewById(R.id.chooseFile).performClick();
        // Goes into labels/, back up through "..", in again, and then picks the file; picking a
        // file closes the dialog.
        choose("labels/", "..", "labels/", "label.txt");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("label.txt", prefs().getString("File_Selected", ""));
        assertEquals(label.getAbsolutePath(), prefs().getString("File_Selected_Path", ""));
        assertEquals("Selected File: label.txt", text(R.id.fileslected));

        storageFile("labels/other.txt", "");
        activity.findViewById(R.id.chooseFile).performClick();
        choose("labels/");
        // Cancelling the chooser must leave the earlier choice in both the preferences and the
        // screen.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        assertEquals(label.getAbsolutePath(), prefs().getString("File_Selected_Path", ""));
        assertEquals("Selected File: label.txt", text(R.id.fileslected));
    }

    @Test
    public void sendsTheFileToThePrinter() throws Exception {
        BluetoothSocket printer = startSending(storageFile("label.txt", "^XA^FDHello^FS^XZ").getPath());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.drawer.getDrawerLockMode(GravityCompat.START));
        assertButtons(false, R.color.Grey);

        // 17 is the length of "^XA^FDHello^FS^XZ" (3+3+5+3+3), so read returns once the whole file
        // has arrived.
        assertEquals("^XA^FDHello^FS^XZ", read(shadowOf(printer).getOutputStreamSink(), 17));
        // The button comes back on only when the send is over, so the status log is complete after
        // this.
        waitFor(() -> activity.findViewById(R.id.sendFile).isEnabled());
        assertEquals("Sending file to printer|Waiting for connection|Printer connected|Printer connection closed|",
                status());
        assertFalse(printer.isConnected());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.drawer.getDrawerLockMode(GravityCompat.START));
        assertButtons(true, R.color.secondaryTextColor);
    }

    @Test
    public void reportsAPrinterThatDoesNotAnswer() throws Exception {
        // The adapter stays off here, so the screen connects through the secure socket that
        // refusingPrinter has already closed, and the connect fails.
        refusingPrinter();
        savePrinter("RP4", storageFile("label.txt", "^XA^XZ").getPath());
        start();
        activity.findViewById(R.id.sendFile).performClick();
        waitFor(() -> activity.findViewById(R.id.sendFile).isEnabled());
        assertEquals("Sending file to printer|Waiting for connection|Error: Could not connect to the printer|",
                status());
    }

    @Test
    public void reportsAFileThatIsGone() throws Exception {
        BluetoothSocket printer = startSending("/storage/gone.txt");
        waitFor(() -> activity.findViewById(R.id.sendFile).isEnabled());
        assertEquals("Sending file to printer|Waiting for connection|Printer connected|Error: File not found|"
                + "Printer connection closed|", status());
        // The link opened, but no bytes reached the printer because the file could not be read.
        assertEquals(0, shadowOf(printer).getOutputStreamSink().available());
    }

    @Test
    public void leavingTheScreenClosesThePrinterLink() throws Exception {
        BluetoothSocket printer = startSending(storageFile("label.txt", "^XA^XZ").getPath());
        waitFor(() -> status().contains("Printer connected"));
        // Pausing while linked must close the socket at once; the closed message arrives later
        // from the background work.
        controller.pause();
        assertFalse(printer.isConnected());
        waitFor(() -> status().contains("Printer connection closed"));
    }

    @Test
    public void statusLogSkipsBlankMessagesAndClearEmptiesIt() {
        start();
        // A message of only spaces adds no row.
        activity.setstatus("  ");
        assertEquals("Warning: No printer selected|", status());
        navigate(R.id.nav_clear);
        assertEquals("", status());
    }

    @Test
    public void drawerOpensScreensOnceClosedAndShowsDialogs() {
        start();
        activity.drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, the choice starts no screen yet; the screen starts only once
        // closeDrawerAnimation has let the drawer finish closing.
        navigate(R.id.nav_selectbtprinter);
        assertNull(shadowOf(activity).getNextStartedActivity());
        closeDrawerAnimation();
        assertEquals(select_bt_printer.class.getName(), nextScreen());

        activity.drawer.openDrawer(GravityCompat.START, false);
        navigate(R.id.nav_terminal);
        closeDrawerAnimation();
        assertEquals(Terminal.class.getName(), nextScreen());

        // The disclaimer and source code items show dialogs straight away, with no drawer to close
        // first.
        navigate(R.id.nav_disclaimer);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.disclaimer, shadowOf(dialog).getMessage().toString());
        assertEquals("Accept", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        navigate(R.id.nav_sourcecode);
        assertEquals(activity.sourcecode, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        activity.findViewById(R.id.choosePrinter).performClick();
        assertEquals(select_bt_printer.class.getName(), nextScreen());
    }

    @Test
    public void backClosesAnOpenDrawerFirst() {
        start();
        activity.drawer.openDrawer(GravityCompat.START, false);
        // The first back press only closes the open drawer and leaves the screen running; the
        // second one finishes it.
        activity.onBackPressed();
        closeDrawerAnimation();
        assertFalse(activity.drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** A pipe that hands over "Hello", then "World": the reads of the file come in two parts. */
    private static File fileReadInParts() throws Exception {
        // The temporary file is deleted so that mkfifo can create a named pipe under the same
        // name, which requires a mkfifo command on the host.
        File pipe = File.createTempFile("parts", "");
        pipe.delete();
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        // The writer blocks opening the pipe until the reader opens it, then writes "Hello", waits
        // 300 ms and writes "World", so a single read gets only the first five bytes.
        new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(pipe)) {
                out.write("Hello".getBytes());
                Thread.sleep(300);
                out.write("World".getBytes());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        // A pipe reports length 0, so length is overridden to 10, the size of "HelloWorld", for
        // readers that size their buffer from it.
        return new File(pipe.getPath()) {
            public long length() {
                return 10;
            }
        };
    }

    @Test
    public void fullyReadFileToBytesJoinsAFileReadInParts() throws Exception {
        start();
        // Each screen's fullyReadFileToBytes must keep reading past the first short read to return
        // all ten bytes.
        assertEquals("HelloWorld", new String(activity.fullyReadFileToBytes(fileReadInParts())));
        Terminal terminal = Robolectric.buildActivity(Terminal.class).setup().get();
        assertEquals("HelloWorld", new String(terminal.fullyReadFileToBytes(fileReadInParts())));
    }
}

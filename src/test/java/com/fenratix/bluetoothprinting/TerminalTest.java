/*
 * Robolectric tests of the Terminal screen, which connects to the saved printer, sends typed text
 * and files, and prints events and replies into a coloured terminal window. connect() runs the
 * usual order: Bluetooth on, printer saved, screen built, connect clicked, then waiting for the
 * socket through link and for the "Connected" line. Output is checked on the shadow socket's
 * output sink and input is fed through its input stream feeder. colourOf reads the foreground
 * colour span on a line, and assertSending checks that the send controls follow the connection
 * state.
 */
package com.fenratix.bluetoothprinting;

import static com.fenratix.bluetoothprinting.PrinterTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class TerminalTest {
    private ActivityController<Terminal> controller;
    private Terminal activity;
    private BluetoothSocket printer;

    /**
     * The printer is saved before the screen is built, because the screen reads it at start-up.
     */
    private void start(String file) {
        savePrinter("RP4", file);
        controller = Robolectric.buildActivity(Terminal.class).setup();
        activity = controller.get();
    }

    private void connect(String file) throws Exception {
        bluetoothOn();
        start(file);
        click(R.id.connectPrinter);
        printer = link(Terminal.class);
        // The socket can exist before the background connect has finished, so the test also waits
        // for the terminal to report the connection.
        waitFor(() -> terminal().endsWith("Connected\n"));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(String text) {
        ((EditText) activity.findViewById(R.id.stringToSend)).setText(text);
    }

    private String terminal() {
        return ((TextView) activity.findViewById(R.id.terminalwindow)).getText().toString();
    }

    /**
     * Uses the last occurrence of the line and the first colour span covering its first character;
     * with no span there, indexing the empty array throws.
     */
    private int colourOf(String line) {
        Spanned text = (Spanned) ((TextView) activity.findViewById(R.id.terminalwindow)).getText();
        int at = text.toString().lastIndexOf(line);
        return text.getSpans(at, at + 1, ForegroundColorSpan.class)[0].getForegroundColor();
    }

    private void assertSending(boolean enabled) {
        for (int id : new int[] {R.id.chooseFile, R.id.sendFile, R.id.send}) {
            Button button = activity.findViewById(id);
            assertEquals(enabled, button.isEnabled());
            assertEquals(activity.getResources().getColor(enabled ? R.color.secondaryTextColor : R.color.Grey),
                    button.getCurrentTextColor());
        }
        // The connect button's label shows what a click would do next, so "Disconnect" goes with
        // enabled send controls.
        assertEquals(enabled ? "Disconnect" : "Connect",
                ((Button) activity.findViewById(R.id.connectPrinter)).getText().toString());
    }

    @Test
    public void connectsToThePrinterAndDisconnects() throws Exception {
        bluetoothOn();
        start("/storage/label.txt");
        assertEquals("Printer Model: RP4", ((TextView) activity.findViewById(R.id.PrinterModel)).getText().toString());
        assertEquals("Not connected\n", terminal());
        assertSending(false);

        click(R.id.connectPrinter);
        printer = link(Terminal.class);
        waitFor(() -> terminal().endsWith("Connected\n"));
        // Each event is a separate line ending in a newline, so the whole history can be compared
        // as one string.
        assertEquals("Not connected\nConnecting to " + ADDRESS + "\nConnected\n", terminal());
        assertTrue(printer.isConnected());
        assertSending(true);

        click(R.id.connectPrinter);
        assertFalse(printer.isConnected());
        assertTrue(terminal().endsWith("\nDisconnected\n"));
        assertSending(false);
    }

    @Test
    public void showsAMissingPrinterInRed() {
        // Nothing is saved in this fresh application, so the screen starts with no printer.
        controller = Robolectric.buildActivity(Terminal.class).setup();
        activity = controller.get();
        assertEquals("No printer selected\n", terminal());
        assertEquals(Color.RED, colourOf("No printer selected"));
    }

    @Test
    public void leavingTheScreenClosesTheLinkAndUpClosesIt() throws Exception {
        connect("/storage/label.txt");
        controller.pause();
        assertFalse(printer.isConnected());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sendsTypedTextWithHexBytesAndCrLf() throws Exception {
        connect("/storage/label.txt");
        type("AB<0x41>");
        click(R.id.send);
        // The terminal shows the typed text as written, with "\r\n" added by the CR switch,
        // followed by its own line break.
        assertEquals("AB<0x41>\r\n\n", terminal().substring(terminal().lastIndexOf("AB")));
        assertEquals(Color.MAGENTA, colourOf("AB<0x41>"));
        // The printer gets "<0x41>" as the single byte 'A', plus CR LF: five bytes in all.
        assertEquals("ABA\r\n", read(shadowOf(printer).getOutputStreamSink(), 5));

        ((Switch) activity.findViewById(R.id.addCR)).setChecked(false);
        type("");
        // With the CR switch off, sending an empty line puts no bytes on the link, as the check on
        // the sink shows.
        click(R.id.send);
        type("Z");
        ((EditText) activity.findViewById(R.id.stringToSend)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("Z", read(shadowOf(printer).getOutputStreamSink(), 1));
        assertEquals(0, shadowOf(printer).getOutputStreamSink().available());
    }

    @Test
    public void sendKeyDoesNothingUntilConnected() {
        start("/storage/label.txt");
        type("Z");
        ((EditText) activity.findViewById(R.id.stringToSend)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        // Without a link the keyboard send neither writes nor logs anything.
        assertEquals("Not connected\n", terminal());
    }

    @Test
    public void processHexCharactersTurnsEachSequenceIntoOneByte() {
        start("/storage/label.txt");
        assertArrayEquals("plain text".getBytes(), activity.ProcessHexCharacters("plain text"));
        // "\r\n" here are real control characters, not escapes, and they pass through as 0x0D
        // 0x0A; each "<0x..>" group becomes one byte, so "<0xff>" gives 0xFF.
        assertArrayEquals(new byte[] {'a', 0x41, (byte) 0xFF, 'b', 0x0D, 0x0A},
                activity.ProcessHexCharacters("a<0x41><0xff>b\r\n"));
        // Groups that are not complete two-digit hex, such as "<0xZZ>", "<0x4" or "<2", are kept
        // as the same plain bytes.
        assertArrayEquals("1<2 <0xZZ> <0x4".getBytes(), activity.ProcessHexCharacters("1<2 <0xZZ> <0x4"));
    }

    @Test
    public void showsWhatThePrinterSendsBackInBlack() throws Exception {
        connect("/storage/label.txt");
        shadowOf(printer).getInputStreamFeeder().write("OK 42".getBytes());
        waitFor(() -> terminal().contains("OK 42"));
        // Data from the printer goes on its own line in black, while typed text shows in magenta.
        assertTrue(terminal().endsWith("\nOK 42\n"));
        assertEquals(Color.BLACK, colourOf("OK 42"));
    }

    @Test
    public void bothReadListenersAreTold() throws Exception {
        connect("/storage/label.txt");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Field terminalPrinter = Terminal.class.getDeclaredField("mBTPrinter");
        terminalPrinter.setAccessible(true);
        ((BluetoothPrinter) terminalPrinter.get(null)).addBluetoothPrinterListener(main);
        shadowOf(printer).getInputStreamFeeder().write("OK".getBytes());
        waitFor(() -> terminal().endsWith("\nOK\n"));
        assertTrue(main.returnedPrinterInformation.startsWith("OK"));
    }

    @Test
    public void choosesAFileAndSendsItOverTheOpenLink() throws Exception {
        String path = storageFile("labels/label.txt", "^XA^XZ").getAbsolutePath();
        // The link is opened with a different saved file, so the file sent can only be the one
        // chosen on this screen.
        connect("/storage/other.txt");
        click(R.id.chooseFile);
        choose("labels/", "label.txt");
        assertEquals("Selected File: label.txt",
                ((TextView) activity.findViewById(R.id.fileslected)).getText().toString());
        assertEquals(path, prefs().getString("File_Selected_Path", ""));

        click(R.id.sendFile);
        assertEquals("^XA^XZ", read(shadowOf(printer).getOutputStreamSink(), 6));
        waitFor(() -> terminal().endsWith("\nSending file\nFile Sent\n"));
    }

    @Test
    public void sendingAFileReportsNoLinkAndAMissingFile() throws Exception {
        bluetoothOn();
        start("/storage/gone.txt");
        // With no link open, sending a file reports a failed connection instead of opening one.
        click(R.id.sendFile);
        waitFor(() -> terminal().endsWith("\nError: Could not connect to the printer\n"));

        click(R.id.connectPrinter);
        printer = link(Terminal.class);
        waitFor(() -> terminal().endsWith("Connected\n"));
        click(R.id.sendFile);
        waitFor(() -> terminal().endsWith("\nSending file\nError: File not found\n"));
    }

    @Test
    public void aFailedWriteReportsDisconnected() throws Exception {
        connect("/storage/label.txt");
        // Closing the sink makes the next write fail; the screen must then close the socket,
        // report the loss and disable sending.
        shadowOf(printer).getOutputStreamSink().close();
        type("X");
        click(R.id.send);
        waitFor(() -> terminal().endsWith("\nDisconnected\n"));
        assertFalse(printer.isConnected());
        assertSending(false);
    }

    @Test
    public void aFailedReadReportsDisconnected() throws Exception {
        AtomicBoolean lost = new AtomicBoolean();
        // Bluetooth stays off here, so the screen uses this secure socket; it is given a device
        // and an input stream that fails on demand.
        BluetoothSocket socket = secureSocket();
        ReflectionHelpers.setField(socket, "mDevice", device(ADDRESS, "RP4"));
        ReflectionHelpers.setField(shadowOf(socket), "inputStream", new InputStream() {
            public int read() throws IOException {
                throw new IOException("link lost");
            }

            // available() reports 0 until lost is set and then throws, so the connection can come
            // up first and fail afterwards.
            public int available() throws IOException {
                if (lost.get()) {
                    read();
                }
                return 0;
            }
        });
        start("/storage/label.txt");
        click(R.id.connectPrinter);
        waitFor(() -> terminal().endsWith("\nConnected\n"));
        lost.set(true);
        waitFor(() -> terminal().endsWith("\nDisconnected\n"));
        assertFalse(socket.isConnected());
        assertSending(false);
    }
}

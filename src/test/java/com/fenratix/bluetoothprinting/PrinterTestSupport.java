/*
 * Static helpers shared by the Robolectric tests. They write a saved printer and file into the
 * "MyPref" preferences, make shadow Bluetooth devices and sockets, and reach the socket a screen's
 * static mBTPrinter holds through reflection. They also drive the main looper and the file chooser
 * dialog. waitFor is the meeting point with background threads: link and read both poll through
 * it, so tests wait only as long as the work takes.
 */
package com.fenratix.bluetoothprinting;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.Callable;

/** Plays the printer and the radio for the tests, through Robolectric's Bluetooth shadows. */
class PrinterTestSupport {
    static final String ADDRESS = "00:11:22:AA:BB:CC";

    /**
     * Robolectric returns a device for any address; a null name is allowed, and the tests use it
     * for unnamed devices.
     */
    static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * With the adapter off BluetoothPrinter falls back to the secure socket, which Robolectric
     * hands out as one socket per test: this is it.
     */
    static BluetoothSocket secureSocket() throws Exception {
        return device(ADDRESS, "RP4").createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** A printer that refuses the link. */
    static void refusingPrinter() throws Exception {
        // Closing the socket before any screen uses it makes that screen's later connect on it
        // fail.
        secureSocket().close();
    }

    /** The link a screen's BluetoothPrinter opens, once it has made it (the adapter on). */
    static BluetoothSocket link(Class<?> screen) throws Exception {
        // Both fields are read with get(null), so mBTPrinter has to be a static field of the
        // screen class; a missing field throws NoSuchFieldException.
        Field printer = screen.getDeclaredField("mBTPrinter");
        Field socket = BluetoothPrinter.class.getDeclaredField("mBluetoothSocket");
        printer.setAccessible(true);
        socket.setAccessible(true);
        // The printer object may not exist yet, or may not have stored a socket, until its
        // background connect gets that far.
        waitFor(() -> socket.get(printer.get(null)) != null);
        return (BluetoothSocket) socket.get(printer.get(null));
    }

    static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    static void savePrinter(String model, String filePath) {
        // File_Selected keeps only the name, so "/storage/label.txt" gives "label.txt". commit
        // writes before returning, so a screen built afterwards reads these values.
        prefs().edit().putString("Printer_Model", model).putString("Printer_Connection", "Bluetooth")
                .putString("Printer_Address", ADDRESS).putString("File_Selected", new File(filePath).getName())
                .putString("File_Selected_Path", filePath).commit();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    }

    static File storageFile(String path, String content) throws Exception {
        // Paths are relative to the shadow external storage directory; mkdirs covers nested paths
        // such as "labels/label.txt", and an existing file is overwritten.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes());
        }
        return file;
    }

    /** Runs the main looper until the condition holds, while background threads do their part. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 600 rounds of idling the looper and sleeping 25 ms, about 15 s plus idle time;
        // after that the final assert fails with a message.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        assertTrue("condition not reached", condition.call());
    }

    static String read(InputStream sink, int length) throws Exception {
        // Nothing is read until at least length bytes are waiting, so the test never sees a
        // partial message.
        waitFor(() -> sink.available() >= length);
        byte[] bytes = new byte[length];
        sink.read(bytes, 0, length);
        return new String(bytes);
    }

    static void send(Context context, String action, BluetoothDevice device) {
        // device may be null, as for ACTION_DISCOVERY_FINISHED; idling delivers the broadcast to
        // the screen's receivers before returning.
        context.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickRow(ListView list, int position) {
        // Builds a fresh view for the row and passes the position as the id, then idles so any
        // work the click posted runs.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String rows(ListView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Uses each item's toString, ending each with '|', so "RP4\nADDRESS" rows compare as
            // one string.
            text.append(list.getAdapter().getItem(i)).append('|');
        }
        return text.toString();
    }

    /** The list of the file chooser that is showing: picks the rows with these texts in turn. */
    static void choose(String... names) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The ListView is looked up once, so each pick must refill the same list rather than open
        // a new dialog.
        ListView list = find(dialog.getWindow().getDecorView());
        for (String name : names) {
            int row = 0;
            // Looks for the first row whose item equals the name; the assert lists every row when
            // the name is missing.
            while (row < list.getCount() && !name.equals(list.getAdapter().getItem(row))) {
                row++;
            }
            assertTrue(name + " not in " + rows(list), row < list.getCount());
            clickRow(list, row);
        }
    }

    private static ListView find(View view) {
        // A depth-first search of the view tree that returns the first ListView it meets, or null
        // when there is none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = find(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}

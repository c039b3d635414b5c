/*
 * Robolectric tests of select_bt_printer, the screen that lists bonded devices, searches for
 * others and saves the one picked. Bluetooth events are fed to the screen as broadcasts through
 * send, and the bonded set is seeded on the shadow adapter before each build. Rows read as a model
 * code, a newline and the address, and the model code is cut out of the device name. A saved pick
 * is checked both in the preferences and by building MainActivity to see it shown.
 */
package com.fenratix.bluetoothprinting;

import static com.fenratix.bluetoothprinting.PrinterTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.LinkedHashSet;

@RunWith(RobolectricTestRunner.class)
public class SelectPrinterTest {
    private static final String FOUND = "00:11:22:33:44:55";
    private ActivityController<select_bt_printer> controller;
    private select_bt_printer activity;

    private void start(BluetoothDevice... bonded) {
        if (controller != null) {
            // The earlier screen is destroyed before a new one is built, so only one screen is
            // alive to receive the broadcasts that follow.
            controller.pause().stop().destroy();
        }
        // A LinkedHashSet keeps the argument order, and the expected rows rely on that order.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(bonded)));
        controller = Robolectric.buildActivity(select_bt_printer.class).setup();
        activity = controller.get();
    }

    private ListView list() {
        return activity.findViewById(R.id.paired_bt_list);
    }

    /**
     * The two header lines are joined with " / " so they compare as one string with lines(int,
     * int), which builds the same form from string resources.
     */
    private String lines() {
        return ((TextView) activity.findViewById(R.id.line1_select_bt_printer)).getText() + " / "
                + ((TextView) activity.findViewById(R.id.line2_select_bt_printer)).getText();
    }

    private String lines(int line1, int line2) {
        return activity.getString(line1) + " / " + activity.getString(line2);
    }

    private void search() {
        activity.findViewById(R.id.search_printer).performClick();
    }

    private void assertSearching(boolean searching) {
        assertEquals(searching, BluetoothAdapter.getDefaultAdapter().isDiscovering());
        FloatingActionButton button = activity.findViewById(R.id.search_printer);
        // While searching, the button shows the cancel icon and the progress bar is visible;
        // otherwise the search icon shows and the bar is invisible, not gone.
        assertEquals(searching ? R.drawable.bt_search_cancel : R.drawable.bt_search,
                shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(searching ? View.VISIBLE : View.INVISIBLE,
                activity.findViewById(R.id.working_progress_bar).getVisibility());
    }

    private void assertSavedAndClosed(String model, String address) {
        assertEquals(model, prefs().getString("Printer_Model", ""));
        assertEquals("Bluetooth", prefs().getString("Printer_Connection", ""));
        assertEquals(address, prefs().getString("Printer_Address", ""));
        assertTrue(activity.isFinishing());
        // A new MainActivity must show the saved model, which shows the pick was written where
        // that screen reads it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Printer Model: " + model, ((TextView) main.findViewById(R.id.PrinterModel)).getText().toString());
    }

    @Test
    public void listsBondedDevicesByModelCode() {
        start(device(ADDRESS, "xRP4-01"), device("00:11:22:00:00:02", null), device("00:11:22:00:00:03", "PM43c"));
        // A device with no name is listed as "Unknown " with a trailing space; "xRP4-01" is cut to
        // "RP4" and "PM43c" to "PM43".
        assertEquals("RP4\n" + ADDRESS + "|Unknown \n00:11:22:00:00:02|PM43\n00:11:22:00:00:03|", rows(list()));
    }

    @Test
    public void cutsTheSameModelCodeInTheListOnATapAndOnABond() {
        bluetoothOn();
        // Pairs of a device name and the model code expected from it; "Printer9" is kept whole,
        // while "Office PC" gives "PC".
        String[][] names = {{"xRP4-01", "RP4"}, {"PR2-1", "PR2"}, {"PR3", "PR3"}, {"RL4 x", "RL4"},
                {"PC43d", "PC43"}, {"PM43c", "PM43"}, {"Printer9", "Printer9"},
                {"Office PC", "PC"}};
        for (String[] name : names) {
            BluetoothDevice printer = device(ADDRESS, name[0]);
            start(printer);
            assertEquals(name[1] + "\n" + ADDRESS + "|", rows(list()));
            clickRow(list(), 0);
            // The device name is the assert message, so a failure shows which pair broke.
            assertEquals(name[0], name[1], prefs().getString("Printer_Model", ""));

            // The preferences are cleared and the screen rebuilt with no bonded devices, so the
            // save that follows can only come from the bond broadcast.
            prefs().edit().clear().commit();
            start();
            shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
            send(activity, BluetoothDevice.ACTION_BOND_STATE_CHANGED, printer);
            assertEquals(name[0], name[1], prefs().getString("Printer_Model", ""));
        }
    }

    @Test
    public void searchAddsEachFoundDeviceOnceAndCancels() {
        bluetoothOn();
        start(device(ADDRESS, "RP4"));
        search();
        assertSearching(true);
        assertEquals(lines(R.string.line1_select_bt_printer_searching, R.string.line2_select_bt_printer_searching),
                lines());
        send(activity, BluetoothDevice.ACTION_FOUND, device(FOUND, "PC43"));
        // A second report of the same address adds no row.
        send(activity, BluetoothDevice.ACTION_FOUND, device(FOUND, "PC43"));
        send(activity, BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:66", null));
        assertEquals("RP4\n" + ADDRESS + "|PC43\n" + FOUND + "|Unknown \n00:11:22:33:44:66|", rows(list()));

        // Pressing again cancels the search and drops the found rows, leaving only the bonded one.
        search();
        assertSearching(false);
        assertEquals(lines(R.string.line1_select_bt_printer, R.string.line2_select_bt_printer), lines());
        assertEquals("RP4\n" + ADDRESS + "|", rows(list()));

        search();
        // Discovery ending on its own shows the finished text and hides the progress bar.
        send(activity, BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        assertEquals(lines(R.string.line1_select_bt_printer_searching_finished,
                R.string.line2_select_bt_printer_searching_finished), lines());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.working_progress_bar).getVisibility());
    }

    @Test
    public void pickingABondedPrinterSavesItAndCloses() {
        bluetoothOn();
        start(device(ADDRESS, "xRP4-01"));
        clickRow(list(), 0);
        assertSavedAndClosed("RP4", ADDRESS);
    }

    @Test
    public void pickingAFoundPrinterBondsThenSavesIt() {
        bluetoothOn();
        start();
        search();
        BluetoothDevice found = device(FOUND, "PC43");
        // This makes createBond succeed, so tapping the found device bonds it at once.
        shadowOf(found).setCreatedBond(true);
        send(activity, BluetoothDevice.ACTION_FOUND, found);
        clickRow(list(), 0);
        assertSearching(false);
        assertEquals(lines(R.string.line1_select_bt_printer_pairing, R.string.line2_select_bt_printer_pairing),
                lines());
        assertEquals(BluetoothDevice.BOND_BONDED, found.getBondState());
        // Bonding alone does not save or close the screen; that waits for the bond state broadcast
        // below.
        assertFalse(activity.isFinishing());

        send(activity, BluetoothDevice.ACTION_BOND_STATE_CHANGED, found);
        assertSavedAndClosed("PC43", FOUND);
    }

    @Test
    public void asksForBluetoothWhenItIsOff() {
        // Bluetooth is left off, so both the search and the tap only show a toast, two toasts in
        // all, and nothing is saved.
        start(device(ADDRESS, "RP4"));
        search();
        assertEquals("Please turn Bluetooth On", ShadowToast.getTextOfLatestToast());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        clickRow(list(), 0);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("", prefs().getString("Printer_Model", ""));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void upClosesTheScreenAndStopsTheSearch() {
        bluetoothOn();
        start();
        search();
        // The home item closes the screen and also cancels the search that was started.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertTrue(activity.isFinishing());
    }
}

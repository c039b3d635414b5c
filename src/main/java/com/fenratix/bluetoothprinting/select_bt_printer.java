/*
 * Lets the user pick a Bluetooth printer and saves its model, connection type and address in the
 * "MyPref" shared preferences. Bonded devices are listed on create and resume, the search button
 * toggles discovery, blReceiver appends newly found devices and mReceiver restores the search
 * controls when discovery ends. Tapping a list entry saves it at once if it is already bonded;
 * otherwise it starts bonding, and DeviceBondedReceiver saves the printer when the bond completes.
 * Every list entry uses the "name\naddress" format that the click listener parses back apart.
 */
package com.fenratix.bluetoothprinting;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

/**
 * Every save path writes the three preference keys with commit(), reads them back into pmodel,
 * pconnection and paddress, refreshes the labels and then calls finish().
 */
public class select_bt_printer extends AppCompatActivity {

    /**
     * Spinner shown only while discovery is running; bt_discover shows it, and every path that
     * stops discovery hides it.
     */
    private ProgressBar waitcircle;
    /**
     * Toggle button: shows the bt_search icon when idle and bt_search_cancel while discovering, so
     * the same tap both starts and cancels a search.
     */
    private FloatingActionButton bt_search_button;

    // declare TextViews
    private TextView lbl_printer, lbl_address, lbl_status_line_one, lbl_status_line_two;

    // declare Bluetooth Adaptor
    private BluetoothAdapter mBTAdapter;
    /**
     * Backs the visible list. Each entry is a short name, a newline, and then the 17-character MAC
     * address. The click listener depends on that layout.
     */
    private ArrayAdapter<String> mBTArrayAdapter;
    private ListView mDevicesListView;
    public String BT_Name, Address;
    /**
     * Holds only devices reported by ACTION_FOUND during discovery, never entries from the bonded
     * list. The click listener searches it for the BluetoothDevice to bond with.
     */
    public ArrayList<BluetoothDevice> arrayListBluetoothDevices;

    /**
     * Working copies of the saved printer settings. They are reloaded from preferences after every
     * write so the labels show what was actually stored.
     */
    String pmodel = "";
    String pconnection = "";
    String paddress = "";

    /**
     * Set by the click listener when it starts a bond request and cleared when the tapped device
     * is already bonded. mReceiver reads it to choose between the pairing and the search-finished
     * status text.
     */
    public boolean pairing = false;

    final BroadcastReceiver blReceiver = new BroadcastReceiver() {    // adds each newly discovered device to the list
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Entries look like "name\naddress", so a matching address is found at an index above
            // 0; a result above 0 therefore marks the device as already listed, and it is skipped.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                boolean newDevice = true;
                for (int ii = 0; ii < mBTArrayAdapter.getCount(); ii++) {
                    String item = mBTArrayAdapter.getItem(ii);
                    int seek = item.indexOf(device.getAddress());
                    if (seek > 0) {
                        newDevice = false;
                    }
                }
                if (newDevice) {
                    // The device object is kept next to its text entry because a later tap must
                    // call createBond on this exact BluetoothDevice.
                    arrayListBluetoothDevices.add(device);

                    if (device.getName() == null) {
                        // A nameless device is shown as "Unknown " with a trailing space before
                        // the newline; the click listener's fallback then yields BT_Name "Unknown
                        // ".
                        mBTArrayAdapter.add("Unknown \n" + device.getAddress());
                        mBTArrayAdapter.notifyDataSetChanged();
                    } else {
                        mBTArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                    }
                mBTArrayAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    // updates the search button and status lines once discovery has finished
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Discovery can end on its own or through cancelDiscovery, and both cases arrive here,
            // so the icon and spinner are reset in either case.
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                bt_search_button.setImageResource(R.drawable.bt_search);
                waitcircle.setVisibility(View.INVISIBLE);

                if (pairing) {
                    lbl_status_line_one.setText(getResources().getString(R.string.line1_select_bt_printer_pairing));
                    lbl_status_line_two.setText(getResources().getString(R.string.line2_select_bt_printer_pairing));
                } else {
                    lbl_status_line_one.setText(getResources().getString(R.string.line1_select_bt_printer_searching_finished));
                    lbl_status_line_two.setText(getResources().getString(R.string.line2_select_bt_printer_searching_finished));
                }
            }
        }
    };

    /**
     * Finishes the flow started by the click listener's createBond call. It reacts only to the
     * BOND_BONDED state, then names, lists and saves the device and closes the activity.
     */
    final BroadcastReceiver DeviceBondedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {

                    // Shortens the device name to a model code. The first prefix found, in the
                    // order RP, PR2, PR3, RL, PC, PM, wins, so a name containing both "RP" and
                    // "PR2" gives an RP code.
                    if (device.getName() == null) {
                        BT_Name = "Unknown";
                    } else if (device.getName().indexOf("RP") >= 0) {
                        int start = device.getName().indexOf("RP");
                        // Three characters from the match, capped at the name length. Example:
                        // "XRP4 Printer" has "RP" at 1, end = min(4, 12) = 4, which gives "RP4". A
                        // name ending in "RP" gives just "RP".
                        int end = Math.min(start + 3, device.getName().length());
                        BT_Name = device.getName().substring(start, end);
                    } else if (device.getName().indexOf("PR2") >= 0) {
                        int start = device.getName().indexOf("PR2");
                        // No cap is needed here because the matched text "PR2" is itself three
                        // characters long, so start + 3 never passes the end of the name.
                        int end = start + 3;
                        BT_Name = device.getName().substring(start, end);
                    } else if (device.getName().indexOf("PR3") >= 0) {
                        int start = device.getName().indexOf("PR3");
                        int end = start + 3;
                        BT_Name = device.getName().substring(start, end);
                    } else if (device.getName().indexOf("RL") >= 0) {
                        int start = device.getName().indexOf("RL");
                        int end = Math.min(start + 3, device.getName().length());
                        BT_Name = device.getName().substring(start, end);
                    } else if (device.getName().indexOf("PC") >= 0) {
                        int start = device.getName().indexOf("PC");
                        // PC and PM codes keep four characters. For example "PC43t" gives index 0
                        // and end min(4, 5) = 4, which yields "PC43".
                        int end = Math.min(start + 4, device.getName().length());
                        BT_Name = device.getName().substring(start, end);
                    } else if (device.getName().indexOf("PM") >= 0) {
                        int start = device.getName().indexOf("PM");
                        int end = Math.min(start + 4, device.getName().length());
                        BT_Name = device.getName().substring(start, end);
                    } else {
                        BT_Name = device.getName();
                    }

                    // Appends the newly bonded device to the list, but finish() below closes the
                    // activity right after.
                    mBTArrayAdapter.add(BT_Name + "\n" + device.getAddress());
                    mBTArrayAdapter.notifyDataSetChanged();

                    pconnection = "Bluetooth";
                    paddress = device.getAddress();

                    // Every branch of this chain, the fallback included, leaves pmodel equal to
                    // BT_Name.
                    if (BT_Name.equals("RP2")) {
                        pmodel = "RP2";
                    } else if (BT_Name.equals("RP4")) {
                        pmodel = "RP4";
                    } else if (BT_Name.equals("PR2")) {
                        pmodel = "PR2";
                    } else if (BT_Name.equals("PR3")) {
                        pmodel = "PR3";
                    } else if (BT_Name.equals("RL3")) {
                        pmodel = "RL3";
                    } else if (BT_Name.equals("RL4")) {
                        pmodel = "RL4";
                    } else if (BT_Name.equals("PC43")) {
                        pmodel = "PC43";
                    } else if (BT_Name.equals("PM43")) {
                        pmodel = "PM43";
                    } else {
                        pmodel = BT_Name;
                    }

                    // commit() writes synchronously, so the read-back below already sees the new
                    // values.
                    SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedpreferences.edit();

                    editor.putString("Printer_Model", pmodel);
                    editor.putString("Printer_Connection", pconnection);
                    editor.putString("Printer_Address", device.getAddress());
                    editor.commit();

                    // Reloads from preferences so the labels show the stored values. paddress ends
                    // up as the bonded device's address.
                    pmodel = sharedpreferences.getString("Printer_Model", "");
                    pconnection = sharedpreferences.getString("Printer_Connection", "");
                    paddress = sharedpreferences.getString("Printer_Address", "");

                    if (pmodel.equals("")) {
                        lbl_printer.setText("No printer Selected");
                        lbl_address.setText("N/A");
                    } else {
                        // Models longer than 8 characters are shown bare; shorter ones get the
                        // "Printer Model: " prefix. The same rule is used in onCreate and in the
                        // click listener.
                        if (pmodel.length() > 8) {
                            lbl_printer.setText(pmodel);
                        } else {
                            lbl_printer.setText("Printer Model: " + pmodel);
                        }
                        lbl_address.setText("Printer Address: " + paddress);
                    }
                    finish();
                }
            }
        }
    };

    /**
     * Handles a tap on a list entry by taking the name and MAC back out of the entry text. It then
     * saves the printer directly if it is already bonded, or asks the system to bond with it.
     */
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            if (!mBTAdapter.isEnabled()) {
                Toast.makeText(getBaseContext(), "Please turn Bluetooth On", Toast.LENGTH_SHORT).show();
                return;
            }
            if (mBTAdapter.isDiscovering()) {
                // Discovery is stopped before bonding or saving. The UI reset is done here as well
                // as in mReceiver, which also runs once discovery finishes.
                mBTAdapter.cancelDiscovery();                                  //   Cancel Discovery ...
                bt_search_button.setImageResource(R.drawable.bt_search);
                waitcircle.setVisibility(View.INVISIBLE);
            }
            String str = ((TextView) v).getText().toString();
            // A Bluetooth MAC in "XX:XX:XX:XX:XX:XX" form is exactly 17 characters and always ends
            // the entry, so the last 17 characters are the address.
            String MACaddress_plain = str.substring(str.length() - 17);

            if (str.indexOf("RP") >= 0) {
                int start = str.indexOf("RP");
                // Here the bound is the newline position, not the string length, so the name part
                // cannot run into the address. For "RP4\n00:11:22:33:44:55", start 0 and end
                // min(3, 3) = 3 give "RP4".
                int end = Math.min(start + 3, str.indexOf("\n"));
                BT_Name = str.substring(start, end);
            } else if (str.indexOf("PR2") >= 0) {
                int start = str.indexOf("PR2");
                int end = start + 3;
                BT_Name = str.substring(start, end);
            } else if (str.indexOf("PR3") >= 0) {
                int start = str.indexOf("PR3");
                int end = start + 3;
                BT_Name = str.substring(start, end);
            } else if (str.indexOf("RL") >= 0) {
                int start = str.indexOf("RL");
                int end = Math.min(start + 3, str.indexOf("\n"));
                BT_Name = str.substring(start, end);
            } else if (str.indexOf("PC") >= 0) {
                int start = str.indexOf("PC");
                int end = Math.min(start + 4, str.indexOf("\n"));
                BT_Name = str.substring(start, end);
            } else if (str.indexOf("PM") >= 0) {
                int start = str.indexOf("PM");
                int end = Math.min(start + 4, str.indexOf("\n"));
                BT_Name = str.substring(start, end);
            } else {
                // Fallback for names without a known prefix: everything before the newline. An
                // entry that starts with a newline (start 0) leaves BT_Name at its previous value.
                int start = str.indexOf("\n");
                if (start > 0) {
                    BT_Name = str.substring(0, start);
                }
            }

            boolean unpaired = true;
            // The bonded set, not the list text, decides the branch, because bonded and discovered
            // entries look the same on screen.
            Set<BluetoothDevice> pairedDevices = mBTAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                if (device.getAddress().equals(MACaddress_plain)) {
                    unpaired = false;
                    pairing = false;
                }
            }

            if (unpaired) {   // if unpaired is true then try to pair with the selected device.

                pairing = true;

                try {
                    lbl_status_line_one.setText(getResources().getString(R.string.line1_select_bt_printer_pairing));
                    lbl_status_line_two.setText(getResources().getString(R.string.line2_select_bt_printer_pairing));

                    // Only devices from this session's discovery can be bonded. If the tapped
                    // address is not in arrayListBluetoothDevices, no bond request is made and the
                    // status text stays on pairing.
                    for (int i = 0; i < arrayListBluetoothDevices.size(); i++) {
                        BluetoothDevice bl = arrayListBluetoothDevices.get(i);
                        if (bl.getAddress().equals(MACaddress_plain)) {
                            // createBond is called through reflection, and any reflective failure,
                            // such as a missing method or an invocation error, falls into the
                            // catch and shows "Pairing failed".
                            Class<?> cl = Class.forName("android.bluetooth.BluetoothDevice");
                            Class<?>[] par = {};
                            Method method = cl.getMethod("createBond", par);
                            method.invoke(bl);

                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                }
                            }, 5000);
                            // Stops at the first device with a matching address, so a bond is
                            // requested at most once per tap. Completion is reported later through
                            // ACTION_BOND_STATE_CHANGED.
                            break;
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Pairing failed", Toast.LENGTH_LONG).show();
                }
            }

            if (!unpaired) { // if it is false then we can continue to connect to the selected device.
                pconnection = "Bluetooth";
                paddress = "BT_ADDRESS";

                // Every branch of this chain, the fallback included, leaves pmodel equal to
                // BT_Name.
                if (BT_Name.equals("RP2")) {
                    pmodel = "RP2";
                } else if (BT_Name.equals("RP4")) {
                    pmodel = "RP4";
                } else if (BT_Name.equals("PR2")) {
                    pmodel = "PR2";
                } else if (BT_Name.equals("PR3")) {
                    pmodel = "PR3";
                } else if (BT_Name.equals("RL3")) {
                    pmodel = "RL3";
                } else if (BT_Name.equals("RL4")) {
                    pmodel = "RL4";
                } else if (BT_Name.equals("PC43")) {
                    pmodel = "PC43";
                } else if (BT_Name.equals("PM43")) {
                    pmodel = "PM43";
                } else {
                    pmodel = BT_Name;
                }

                SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();

                editor.putString("Printer_Model", pmodel);
                editor.putString("Printer_Connection", pconnection);
                // The stored address is the MAC taken from the entry text. The read-back below
                // then replaces the paddress value set above.
                editor.putString("Printer_Address", MACaddress_plain);
                editor.commit();

                pmodel = sharedpreferences.getString("Printer_Model", "");
                pconnection = sharedpreferences.getString("Printer_Connection", "");
                paddress = sharedpreferences.getString("Printer_Address", "");

                if (pmodel.equals("")) {
                    lbl_printer.setText("No printer Selected");
                    lbl_address.setText("N/A");
                } else {
                    if (pmodel.length() > 8) {
                        lbl_printer.setText(pmodel);
                    } else {
                        lbl_printer.setText("Printer Model: " + pmodel);
                    }
                    lbl_address.setText("Printer Address: " + paddress);
                }
                // Closes the picker only on the already-bonded path. When a bond was requested,
                // DeviceBondedReceiver calls finish() once bonding succeeds.
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_bt_printer);

        lbl_printer = findViewById(R.id.PrinterModel);
        lbl_address = findViewById(R.id.Address);
        lbl_status_line_one = findViewById(R.id.line1_select_bt_printer);
        lbl_status_line_two = findViewById(R.id.line2_select_bt_printer);

        bt_search_button = findViewById(R.id.search_printer);
        waitcircle = findViewById(R.id.working_progress_bar);

        mBTArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        // Default Bluetooth adapter; the rest of the class calls it without a null check.
        mBTAdapter = BluetoothAdapter.getDefaultAdapter(); // get a handle on the bluetooth radio

        arrayListBluetoothDevices = new ArrayList<BluetoothDevice>();

        mDevicesListView = findViewById(R.id.paired_bt_list);
        mDevicesListView.setAdapter(mBTArrayAdapter); // assign model to view
        mDevicesListView.setOnItemClickListener(mDeviceClickListener);

        // Register for discovery and bonding broadcasts
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(mReceiver, filter);

        this.registerReceiver(DeviceBondedReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        this.registerReceiver(blReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

        // ACTION_FOUND results are delivered only with location permission on Android 6 and later.
        // Request code 1 is not handled anywhere in this class.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }

        // An empty model means no printer has been chosen yet.
        SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);

        pmodel = sharedpreferences.getString("Printer_Model", "");
        pconnection = sharedpreferences.getString("Printer_Connection", "");
        paddress = sharedpreferences.getString("Printer_Address", "");

        if (pmodel.equals("")) {
            lbl_printer.setText("No printer Selected");
            lbl_address.setText("N/A");
        } else {
            if (pmodel.length() > 8) {
                lbl_printer.setText(pmodel);
            } else {
                lbl_printer.setText("Printer Model: " + pmodel);
            }
            lbl_address.setText("Printer Address: " + paddress);
        }

        waitcircle.setVisibility(View.INVISIBLE);

        // for the 'back button on the toolbar'
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Fills the list with bonded devices so they can be picked without running a search.
        show_paired_devices();

        bt_search_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bt_discover(view);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up button stops any running discovery before closing, so the radio is not
        // left scanning.
        if (id == android.R.id.home) {
            if (mBTAdapter.isDiscovering()) {                                   //   Cancel Discovery ...
                mBTAdapter.cancelDiscovery();
            }
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the list from the adapter's bonded devices. It shortens names with the same prefix
     * rules as DeviceBondedReceiver, so every entry matches the format the click listener parses.
     * Clearing first keeps repeated calls from onResume and bt_discover from creating duplicates.
     */
    private void show_paired_devices() {
        String combo;
        // collect list of paired devices from cache into the local devices array
        final Set<BluetoothDevice> pairedDevices = mBTAdapter.getBondedDevices();

        mBTArrayAdapter.clear();
        mBTArrayAdapter.notifyDataSetChanged();
        for (BluetoothDevice device : pairedDevices) {
            if (device.getName() == null) {
                // A null name is listed as "Unknown " followed by the address, the same form
                // blReceiver uses.
                mBTArrayAdapter.add("Unknown \n" + device.getAddress());
                mBTArrayAdapter.notifyDataSetChanged();
            } else if (device.getName().indexOf("RP") >= 0) {
                int start = device.getName().indexOf("RP");
                int end = Math.min(start + 3, device.getName().length());
                String output = device.getName().substring(start, end);

                combo = output + "\n" + device.getAddress();
                mBTArrayAdapter.add(combo);
                mBTArrayAdapter.notifyDataSetChanged();
            } else if (device.getName().indexOf("PR2") >= 0) {
                int start = device.getName().indexOf("PR2");
                // A fixed three-character window is enough here because the match "PR2" is itself
                // three characters long.
                int end = start + 3;
                String output = device.getName().substring(start, end);

                combo = output + "\n" + device.getAddress();
                mBTArrayAdapter.add(combo);
                mBTArrayAdapter.notifyDataSetChanged();
            } else if (device.getName().indexOf("PR3") >= 0) {
                int start = device.getName().indexOf("PR3");
                int end = start + 3;
                String output = device.getName().substring(start, end);

                combo = output + "\n" + device.getAddress();
                mBTArrayAdapter.add(combo);
                mBTArrayAdapter.notifyDataSetChanged();
            } else if (device.getName().indexOf("RL") >= 0) {
                int start = device.getName().indexOf("RL");
                int end = Math.min(start + 3, device.getName().length());
                String output = device.getName().substring(start, end);

                combo = output + "\n" + device.getAddress();
                mBTArrayAdapter.add(combo);
                mBTArrayAdapter.notifyDataSetChanged();
            } else if (device.getName().indexOf("PC") >= 0) {
                int start = device.getName().indexOf("PC");
                // Four characters for PC and PM models, capped at the name length. A name that
                // ends in "PM4" therefore stays "PM4".
                int end = Math.min(start + 4, device.getName().length());
                String output = device.getName().substring(start, end);

                combo = output + "\n" + device.getAddress();
                mBTArrayAdapter.add(combo);
                mBTArrayAdapter.notifyDataSetChanged();
            } else if (device.getName().indexOf("PM") >= 0) {
                int start = device.getName().indexOf("PM");
                int end = Math.min(start + 4, device.getName().length());
                String output = device.getName().substring(start, end);

                combo = output + "\n" + device.getAddress();
                mBTArrayAdapter.add(combo);
                mBTArrayAdapter.notifyDataSetChanged();
            } else {
                combo = device.getName() + "\n" + device.getAddress();
                mBTArrayAdapter.add(combo);
                mBTArrayAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Toggles discovery. It cancels and restores the idle UI if a search is running, refuses with
     * a toast if Bluetooth is off, and otherwise relists bonded devices before starting a new
     * search.
     */
    private void bt_discover(View view) {

        if (mBTAdapter.isDiscovering()) {            // to stop searching
            mBTAdapter.cancelDiscovery();
            bt_search_button.setImageResource(R.drawable.bt_search);
            waitcircle.setVisibility(View.INVISIBLE);
            lbl_status_line_one.setText(getResources().getString(R.string.line1_select_bt_printer));
            lbl_status_line_two.setText(getResources().getString(R.string.line2_select_bt_printer));
            // Relisting after a cancel removes the discovered entries blReceiver added, leaving
            // only bonded devices on screen.
            show_paired_devices();
        } else if (mBTAdapter.isEnabled()) {   // Check Bluetooth is On
            // show_paired_devices clears the adapter as well, so discovered entries from an
            // earlier search are dropped before new results arrive.
            mBTArrayAdapter.clear();

            show_paired_devices();

            // discover new devices
            mBTAdapter.startDiscovery();
            bt_search_button.setImageResource(R.drawable.bt_search_cancel);
            waitcircle.setVisibility(View.VISIBLE);
            lbl_status_line_one.setText(getResources().getString(R.string.line1_select_bt_printer_searching));
            lbl_status_line_two.setText(getResources().getString(R.string.line2_select_bt_printer_searching));
        } else {
            Toast.makeText(getApplicationContext(), "Please turn Bluetooth On", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Discovery is cancelled before the receivers are removed, because no receiver would be
        // left to reset the UI once it finished.
        if (mBTAdapter.isDiscovering()) {
            mBTAdapter.cancelDiscovery();
        }
        unregisterReceiver(DeviceBondedReceiver);
        unregisterReceiver(mReceiver);

        unregisterReceiver(blReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Registers the same three receivers that onPause removed, so found, finished and bond
        // events are handled only while the activity is in the foreground.
        this.registerReceiver(DeviceBondedReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        this.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        this.registerReceiver(blReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));


        // Rebuilds the bonded list and resets the status lines, which picks up devices bonded
        // while the activity was paused.
        show_paired_devices();
        lbl_status_line_one.setText(getResources().getString(R.string.line1_select_bt_printer));
        lbl_status_line_two.setText(getResources().getString(R.string.line2_select_bt_printer));
        super.onResume();
    }
}

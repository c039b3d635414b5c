/*
 * Lets the user pick a Bluetooth printer and a file, then sends the file's raw bytes to that
 * printer and logs each step in a scrolling status list. The printer model, address, connection
 * type and chosen file persist in the MyPref shared preferences: onCreate and onResume load them
 * into fields and labels, and the file chooser commits a new pick back. The send button locks the
 * drawer and buttons, sets Printing and starts ConnectionTask. That task connects, writes, closes
 * and reports each step as a numeric progress code that becomes status text, and its onPostExecute
 * unlocks the screen and clears Printing. Printer listeners are added in onResume and removed in
 * onPause, which also closes any open connection.
 */
package com.fenratix.bluetoothprinting;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obsez.android.lib.filechooser.ChooserDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the navigation callback and both BluetoothPrinter listener interfaces, so the
 * activity is itself the listener that it registers with the printer object.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,BluetoothPrinter.OnReadListener, BluetoothPrinter.OnConnectionStateListener {
    /**
     * Request codes handed to requestPermissions along with the write and read storage
     * permissions.
     */
    static final Integer WRITE_EXST = 0x3;
    static final Integer READ_EXST = 0x4;

    /**
     * Static, so every instance of this activity shares one printer object; each onCreate replaces
     * it with one bound to the new activity.
     */
    private static BluetoothPrinter mBTPrinter = null;
    CustomListAdapter adapter;
    ListView statusListView;
    /**
     * Rows behind the status list; setstatus appends to it, clearStatus empties it, and both build
     * a fresh adapter over the same list.
     */
    public ArrayList<ListModel> statusListViewArray = new ArrayList<>();
    ImageView connection_icon;
    DrawerLayout drawer;
    ProgressBar progressBar;
    /**
     * Copies of the MyPref keys, reloaded in onCreate and onResume; ConnectionTask connects to
     * paddress and reads the file at pathfromfile.
     */
    String pmodel = "";
    String pconnection = "";
    String paddress = "";
    String appintro = "";
    String file="";
    String pathfromfile = "";
    int clickedNavItem = 0;
    private BluetoothAdapter mBTAdapter;
    /**
     * Set from the model name in onCreate and onResume: RP2 and PR2 give 384, PR3 and RL3 give
     * 576, and every other name, listed or not, gives 832.
     */
    private int m_printHeadWidth = 384;
    byte[] printData = {0};

    String printerstatus = "";
    String querytype = "";
    /**
     * True from sendFileToPrinter until onPostExecute; onResume checks it so that coming back to
     * the screen during a send leaves the controls locked.
     */
    boolean Printing = false;
    /**
     * Grows by every chunk onReadEvent receives; it is written only on the UI thread.
     */
    String returnedPrinterInformation = "";
    String disclaimer = "This software is provided \"AS IS\" and any expressed or implied warranties, \n" +
                        "including, but not limited to, the implied warranties of merchantability \n" +
                        "and fitness for a particular purpose are disclaimed. In no event shall\n" +
                        "the author, regents or contributors be liable for any direct, indirect, incidental,\n" +
                        "special, exemplary, or consequential damages (including, but not limited to,\n" +
                        "procurement of substitute goods or services; loss of use, data, or profits;\n" +
                        "or business interruption) however caused and on any theory of liability, \n" +
                        "whether in contract, strict liability, or tort (including negligence or \n" +
                        "otherwise) arising in any way out of the use of this software, even if \n" +
                        "advised of the possibility of such damage.";

    String sourcecode = "This software uses some classes and libraries writen by different\npeople and given away for free. Here I want to thank them for\n" +
            "writting these libraries\n" +
            "Android file chooser by Alex Sample\n"+
            "https://github.com/alexsample/android-file-chooser";

    ProgressBar waitcircle;

    private TextView lbl_printer;
    private TextView lbl_address;
    private TextView lbl_fileSelected;

    private Button btChooseFile;
    private Button btSelectPrinter;
    private Button btSendPrinter;

    /**
     * Views must be bound before the saved state is shown, and mBTPrinter is created here so that
     * it exists when onResume registers listeners on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        lbl_printer        = findViewById(R.id.PrinterModel);
        lbl_address        = findViewById(R.id.address);
        lbl_fileSelected   = findViewById(R.id.fileslected);
        connection_icon    = findViewById(R.id.connection_icon);
        drawer             = findViewById(R.id.drawer_layout);
        waitcircle         = findViewById(R.id.working_progress_bar);

        btChooseFile       = findViewById(R.id.chooseFile);
        btSelectPrinter    = findViewById(R.id.choosePrinter);
        btSendPrinter      = findViewById(R.id.sendFile);

        askForPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITE_EXST);
        askForPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, READ_EXST);

        adapter         = new CustomListAdapter( this, statusListViewArray, getResources() );
        statusListView = findViewById( R.id.statuslist );
        statusListView.setAdapter( adapter );

        // The default adapter is used by ConnectionTask to turn the saved address string into a
        // remote device.
        mBTAdapter = BluetoothAdapter.getDefaultAdapter();
        // File_Selected and File_Selected_Path are written by fileChooser; onResume reads every key
        // again.
        SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        pmodel      = sharedpreferences.getString("Printer_Model", "");
        pconnection = sharedpreferences.getString("Printer_Connection", "");
        paddress    = sharedpreferences.getString("Printer_Address", "");
        appintro    = sharedpreferences.getString("First_Time_Use" , "");
        // With no pick yet the file name defaults to None, so the label reads "Selected File:
        // None", and the path defaults to empty.
        file        = sharedpreferences.getString("File_Selected", "None");
        pathfromfile= sharedpreferences.getString("File_Selected_Path", "");

        // An empty model means no printer has been saved: a warning row is logged, the address
        // reads N/A, and the file label is not set in this branch.
        if (pmodel.equals(""))
        {
            lbl_printer.setText("No printer Selected");
            setstatus("Warning: No printer selected");
            lbl_address.setText("N/A");
        }
        else {
            // Names longer than eight characters are shown bare; a short code such as RP4 becomes
            // "Printer Model: RP4".
            if (pmodel.length() > 8) {
                lbl_printer.setText(pmodel);
            } else {
                lbl_printer.setText("Printer Model: " + pmodel);
            }
            lbl_address.setText("Printer Address: "+paddress);
            lbl_fileSelected.setText("Selected File: "+file);
            // The icon changes only for the Bluetooth connection type; any other value keeps the
            // image from the layout.
            if (pconnection.equals("Bluetooth")) {connection_icon.setImageResource(R.drawable.bluetooth);}
            setstatus("Ready to print");

            if (pmodel.equals("RP4")) {
                m_printHeadWidth = 832;
            } else if (pmodel.equals("RP2")) {
                m_printHeadWidth = 384;
            } else if (pmodel.equals("PR2")) {
                m_printHeadWidth = 384;
            } else if (pmodel.equals("PR3")) {
                m_printHeadWidth = 576;
            } else if (pmodel.equals("RL3")) {
                m_printHeadWidth = 576;
            } else if (pmodel.equals("RL4")) {
                m_printHeadWidth = 832;
            } else if (pmodel.equals("PC43")) {
                m_printHeadWidth = 832;
            } else if (pmodel.equals("PM43")) {
                m_printHeadWidth = 832;
            } else {
                m_printHeadWidth = 832;
            }
        }
        // The spinner stays hidden until sendFileToPrinter shows it.
        waitcircle.setVisibility(View.INVISIBLE);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The activity is passed as context and as both the read and the connection listener.
        mBTPrinter = new BluetoothPrinter(this, MainActivity.this, MainActivity.this);

        btChooseFile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fileChooser(v);
            }
        });

        btSelectPrinter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When this activity comes back to the front, onResume reloads the MyPref keys,
                // which is how a changed address shows up as "New printer selected".
                Intent i = new Intent(MainActivity.this, select_bt_printer.class);
                startActivity(i);
            }
        });

        btSendPrinter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendFileToPrinter();
            }
        });
    }

    /**
     * On a pick, the full path and the chosen File's name are committed to MyPref and copied into
     * the fields at once, so a send made right afterwards uses the new file.
     */
    private void fileChooser(View view){
        new ChooserDialog(this)
                .titleFollowsDir(true)
                .withRowLayoutView(R.layout.li_row_textview_for_files)
                .withChosenListener(new ChooserDialog.Result() {
                    @Override
                    public void onChoosePath(String pathtofile, File dir) {
                        SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putString("File_Selected_Path", pathtofile);
                        editor.putString("File_Selected", dir.getName());
                        // commit writes synchronously, so the next onResume, which reads these
                        // keys again, sees the new values.
                        editor.commit();
                        lbl_fileSelected.setText("Selected File: "+dir.getName());
                        file = dir.getName();
                        pathfromfile = pathtofile;
                    }
                })
                .withOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dialog.cancel();
                    }
                })
                .build()
                .show();
    }


    /**
     * Asks only while the permission is not granted; whether or not a rationale is due, the same
     * request is made, and the user's answer arrives later through the framework.
     */
    private void askForPermission(String permission, Integer requestCode) {

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                //This is called if user has denied the permission before
                //In this case I am just asking the permission again
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only when the drawer is closed does it leave the
        // activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
   }

    @Override
    protected void onResume()
    {

        // The address from before the reload is kept so that a change made in another screen is
        // logged once.
        String ppaddress = paddress;
        SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);

        // The drawer and buttons are unlocked here as well as in onPostExecute, unless a send is
        // still running; onPostExecute then undoes the lock from sendFileToPrinter.
        if (!Printing) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        pmodel  = sharedpreferences.getString("Printer_Model", "");
        pconnection  = sharedpreferences.getString("Printer_Connection", "");
        paddress  = sharedpreferences.getString("Printer_Address", "");

        file  = sharedpreferences.getString("File_Selected", "None");
        pathfromfile = sharedpreferences.getString("File_Selected_Path", "");
        // The first onResume after onCreate sees the same address onCreate loaded and logs
        // nothing.
        if (!ppaddress.equals(paddress))
        {
            setstatus("New printer selected:\n"+pmodel+" "+paddress);
        }

        // Same label and head-width logic as onCreate, run again because the stored printer may
        // have changed while the activity was away.
        if (pmodel.equals("")) {
            lbl_printer.setText("Warning: No printer Selected");
            lbl_address.setText("N/A");
        } else {
            if (pmodel.length() > 8) {
                lbl_printer.setText(pmodel);
            } else {
                lbl_printer.setText("Printer Model: " + pmodel);
            }
            lbl_address.setText("Printer Address: "+paddress);
            lbl_fileSelected.setText("Selected File: "+file);
            if (pconnection.equals("Bluetooth")) {connection_icon.setImageResource(R.drawable.bluetooth);}

            if (pmodel.equals("RP4")) {
                m_printHeadWidth = 832;
            } else if (pmodel.equals("RP2")) {
                m_printHeadWidth = 384;
            } else if (pmodel.equals("PR2")) {
                m_printHeadWidth = 384;
            } else if (pmodel.equals("PR3")) {
                m_printHeadWidth = 576;
            } else if (pmodel.equals("RL3")) {
                m_printHeadWidth = 576;
            } else if (pmodel.equals("RL4")) {
                m_printHeadWidth = 832;
            } else if (pmodel.equals("PC43")) {
                m_printHeadWidth = 832;
            } else if (pmodel.equals("PM43")) {
                m_printHeadWidth = 832;
            } else {
                m_printHeadWidth = 832;
            }
        }
        // Added on every resume and removed on every pause, so the printer reaches this activity
        // only while it is in front.
        addPrinterReadListener();
        addPrinterConnectionListener();

        // Skipped during a send, so the grey, disabled buttons set by sendFileToPrinter stay that
        // way until onPostExecute.
        if (!Printing) {
            btSelectPrinter.setEnabled(true);
            btChooseFile.setEnabled(true);
            btSendPrinter.setEnabled(true);

            btSelectPrinter.setTextColor(getResources().getColor(R.color.secondaryTextColor));
            btChooseFile.setTextColor(getResources().getColor(R.color.secondaryTextColor));
            btSendPrinter.setTextColor(getResources().getColor(R.color.secondaryTextColor));
        }
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        try {
            // Any open connection is closed on leaving the screen; printer exceptions are only
            // printed, so super.onPause and listener removal still run.
            if (mBTPrinter.isConnected()) {
                mBTPrinter.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
        removePrinterReadListener();
        removePrinterConnectionListener();
    }


    /**
     * Clear and the two dialogs act at once, while printer selection and the terminal are deferred
     * through clickedNavItem until the drawer has finished closing.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Reset so that an item other than the two launch items leaves nothing for onDrawerClosed
        // to start.
        clickedNavItem = 0;
        if (id == R.id.nav_selectbtprinter)
        {
            clickedNavItem = 1;
        }
        // This is a new if rather than an else-if, but a printer-selection id matches none of this
        // chain, so the value 1 set above stands.
        if (id == R.id.nav_terminal)
        {
            clickedNavItem = 2;
        }
        else if (id == R.id.nav_clear) {
            clearStatus();
        }
        else if (id == R.id.nav_disclaimer)
        {
            // Both dialogs cannot be cancelled, and their Accept handler is empty; pressing it
            // just dismisses the dialog.
            AlertDialog.Builder disclaimerDialog = new AlertDialog.Builder(this);
            disclaimerDialog.setTitle("Disclaimer");
            disclaimerDialog.setMessage(disclaimer)
                    .setCancelable(false)
                    .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                        }
                    });
            AlertDialog alert = disclaimerDialog.create();
            alert.show();
        }
        else if (id == R.id.nav_sourcecode)
        {
            AlertDialog.Builder sourceCodeDialog = new AlertDialog.Builder(this);
            sourceCodeDialog.setTitle("Code Acknowledgements");
            sourceCodeDialog.setMessage(sourcecode)
                    .setCancelable(false)
                    .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                        }
                    });
            AlertDialog alert = sourceCodeDialog.create();
            alert.show();
        }
        drawer.closeDrawer(GravityCompat.START);
// The chosen screen is started only once the drawer has closed.
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                // Each selection adds a listener, so it removes itself once the drawer has closed.
                drawer.removeDrawerListener(this);
                // For example, choosing Terminal sets 2; once the drawer has closed, this resets
                // the field to 0 and starts Terminal, so a later close starts nothing.
                if (clickedNavItem == 1) {
                    clickedNavItem = 0;
                    Intent i = new Intent( MainActivity.this, select_bt_printer.class );
                    startActivity(i);
                } else if (clickedNavItem == 2) {
                    clickedNavItem = 0;
                    Intent i = new Intent( MainActivity.this, Terminal.class );
                    startActivity(i);
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        // Returning true tells the navigation view to show the item as selected.
        return true;

   }

    private void sendFileToPrinter(){
        // The log is cleared first, so the status list holds only this send's steps.
        clearStatus();
        setstatus("Sending file to printer");
        // Locks the drawer closed and greys out the buttons so no other action can start during
        // the send; ConnectionTask.onPostExecute reverses each of these steps.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        btSelectPrinter.setEnabled(false);
        btChooseFile.setEnabled(false);
        btSendPrinter.setEnabled(false);
        btSelectPrinter.setTextColor(getResources().getColor(R.color.Grey));
        btChooseFile.setTextColor(getResources().getColor(R.color.Grey));
        btSendPrinter.setTextColor(getResources().getColor(R.color.Grey));
        querytype = "SENDFILE";
        Printing = true;
        waitcircle.setVisibility(View.VISIBLE);

        // The two string arguments are not read by doInBackground, which takes paddress and
        // pathfromfile from the activity's fields.
        new ConnectionTask().execute("", "");
    }

    /**
     * doInBackground does the blocking connect, sleeps and write off the UI thread and publishes
     * numeric codes; onProgressUpdate turns them into status rows on the UI thread, and
     * onPostExecute restores the controls whatever string is returned.
     */
    public class ConnectionTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                // An invalid address or a failed connect throws into the outer catch, which closes
                // the printer if it is connected and returns DISCONNECTED without adding a status
                // row.
                mBTPrinter.connect(mBTAdapter.getRemoteDevice(paddress));
// give the connection time to come up
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                publishProgress(0);
                // At most 1.5 s plus 4 s, 5.5 s in all, passes before the second check gives up
                // with code 2.
                if (!mBTPrinter.isConnected()) {
// not connected yet, wait another 4 seconds
                    try {
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (mBTPrinter.isConnected()) {
                    publishProgress(1);
                    File fileName = new File(pathfromfile);
                    // A missing file closes the connection and logs "File not found" and then, two
                    // seconds later, "Printer connection closed".
                    if (!fileName.exists()) {
                        mBTPrinter.close();
                        publishProgress(6);
                        try {
                            Thread.sleep( 2000 );
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        publishProgress(4);
                    }
                    // The whole file is read into memory and handed to the printer in one
                    // writebytes call.
                    byte[] fileData = fullyReadFileToBytes(fileName);
                    // A write that throws skips the wait and close and logs code 5; the task still
                    // returns CONNECTED, since that result reports only that the link came up.
                    try{
                        mBTPrinter.writebytes(fileData);
                        try {
                            Thread.sleep( 3000 );
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mBTPrinter.close();
                        publishProgress(4);
                    }catch (Exception e) {
                        e.printStackTrace();
                        publishProgress(5);
                    }
                    return "CONNECTED";
                } else {
                    publishProgress(2);
                    return "DISCONNECTED";
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                if (mBTPrinter.isConnected()) {
                    mBTPrinter.close();
                }
                return "DISCONNECTED";
            }
        }
        @Override
        protected void onPreExecute() {}

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Each code adds exactly one row; a code outside 0 to 6 adds nothing.
            if (values[0] == 0) {
                setstatus( "Waiting for connection" );
            }
            if (values[0] == 1) {
                setstatus("Printer connected");
            }
            if (values[0] == 2) {
                setstatus("Error: Could not connect to the printer");
            }
            if (values[0] == 3) {
                setstatus("Sending file");
            }
            if (values[0] == 4) {
                setstatus("Printer connection closed");
            }
            if (values[0] == 5) {
                setstatus("Error: Could not send the file");
            }
            if (values[0] == 6) {
                setstatus("Error: File not found");
            }
        }
        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after any result, so the locks from sendFileToPrinter are
            // released and Printing cleared even after a failed connection.
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            waitcircle.setVisibility(View.INVISIBLE);
            btSelectPrinter.setEnabled(true);
            btChooseFile.setEnabled(true);
            btSendPrinter.setEnabled(true);
            btSelectPrinter.setTextColor(getResources().getColor(R.color.secondaryTextColor));
            btChooseFile.setTextColor(getResources().getColor(R.color.secondaryTextColor));
            btSendPrinter.setTextColor(getResources().getColor(R.color.secondaryTextColor));
            btSendPrinter.setText(R.string.sendFile);
            Printing = false;
        }
    }

    @Override
    public void onConnectionStateEvent(BluetoothPrinter.ConnectionState connectionState, String deviceAddress, String deviceName) {
        connectionState.toString();
    }

    /**
     *  Reads all the bytes of the input file; a single input stream read()
     *  does not guarantee it.
     */
    byte[] fullyReadFileToBytes(File file) throws IOException {
        // The size is taken once, before reading, and sizes both the result and the scratch
        // buffer.
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        // Scratch buffer for the later reads; sized to the whole file, so any remainder fits in
        // it.
        byte[] tmpBuff = new byte[size];
        FileInputStream fis = new FileInputStream(file);
        try {

            int read =fis.read(bytes, 0, size);
            if (read < size) {
                // For example, if a 1000-byte file returns 600 bytes on the first read, the loop
                // reads the remaining 400 into tmpBuff and copies them into bytes at offset 600.
                int remain = size - read;
                while (remain > 0) {
                    read = fis.read(tmpBuff, 0, remain);
                    System.arraycopy(tmpBuff, 0, bytes, size - remain, read);
                    remain -= read;
                }
            }
        }  catch (IOException e){
            // The failure goes back to the caller, and finally closes the stream first.
            throw e;
        } finally {
            fis.close();
        }

        return bytes;
    }

    public void setstatus(String status)
    {
        // Text that is empty or only whitespace is dropped, so no blank rows appear.
        if (status.trim().length()>0)
        {
            ListModel statusRow = new ListModel();
                statusRow.setStatus(status);
            statusListViewArray.add(statusRow);

            // A new adapter is set on every call rather than notifying the old one; it wraps the
            // same ArrayList.
            adapter = new CustomListAdapter( this, statusListViewArray, getResources() );
            statusListView.setAdapter( adapter );
            // Posted to the list's message queue so that the scroll runs after the new adapter has
            // been applied; the 100 ms sleep happens on the UI thread.
            statusListView.post(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch(InterruptedException ex)
                    {
                        ex.printStackTrace();
                    }
// Select the last row so it will scroll into view
                    statusListView.smoothScrollToPosition( statusListViewArray.size()-1);
                }
            });
        }
    }

// Clears the status list
    public void clearStatus()
    {
        // Emptied in place, so the list the adapters share stays the same object.
        statusListViewArray.clear();
        adapter =new CustomListAdapter( this, statusListViewArray, getResources() );
        statusListView.setAdapter( adapter );
        statusListView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch(InterruptedException ex) {
                    ex.printStackTrace();
                }
// Select the last row so it will scroll into view
                statusListView.smoothScrollToPosition( statusListViewArray.size()-1);
            }
        });
   }

    /**
     * Exceptions from the printer are swallowed here and in the other three listener helpers, so a
     * failed add or remove leaves no trace.
     */
    private void addPrinterReadListener() {
        try {
            mBTPrinter.addBluetoothPrinterListener(MainActivity.this);
        } catch (Exception e) {
        }
    }

    private void removePrinterReadListener() {
        try {
            mBTPrinter.removeBluetoothPrinterListener(MainActivity.this);
        } catch (Exception e) {
        }
    }

    private void addPrinterConnectionListener() {
        try {
            mBTPrinter.addBluetoothConnectionListener(MainActivity.this);
        } catch (Exception e) {
        }
    }

    private void removePrinterConnectionListener() {
        try {
            mBTPrinter.removeBluetoothConnectionListener(MainActivity.this);
        } catch (Exception e) {
        }
    }

    @Override
    public void onReadEvent(int length, final byte[] bytes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String strReceived = new String(bytes);
                returnedPrinterInformation += strReceived;
            }
        });
    }
}

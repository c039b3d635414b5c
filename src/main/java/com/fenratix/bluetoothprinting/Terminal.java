/*
 * Runs a Bluetooth printer terminal screen: it reads the saved printer model, address and chosen
 * file from the "MyPref" shared preferences, connects to the printer by address through a shared
 * BluetoothPrinter, and then sends typed text or a whole file as raw bytes. Text passes through
 * ProcessHexCharacters, which turns "<0xHH>" sequences into single bytes; files are read fully in
 * a background ConnectionTask. Printer callbacks arrive through onReadEvent and
 * onConnectionStateEvent, which hop to the UI thread and append coloured lines to the terminal
 * view through setstatus. onResume registers both listeners and onPause closes the link and
 * removes them, so every resume starts with the send buttons disabled until a "Connected" state
 * arrives.
 */
package com.fenratix.bluetoothprinting;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.obsez.android.lib.filechooser.ChooserDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class Terminal extends AppCompatActivity
        implements BluetoothPrinter.OnReadListener, BluetoothPrinter.OnConnectionStateListener {

    static final Integer WRITE_EXST = 0x3;
    static final Integer READ_EXST = 0x4;

    String pmodel = "";
    String pconnection = "";
    String paddress = "";
    String appintro = "";
    ProgressBar progressBar;
    String file = "";
    String pathfromfile = "";
    ProgressBar waitcircle;
    private TextView lbl_printer;
    private TextView lbl_address;
    private TextView lbl_fileSelected;

    private Button btChooseFile;
    private Button btConnect;
    private Button btSendPrinter;
    private Button btSendString;
    private Switch addCR;
    private EditText strText;
    private TextView terminalWindow;

    private BluetoothAdapter m_BTAdapter;//Local bluetooth adapter

    /**
     * Static, so it outlives a single activity instance, but onCreate replaces it each time,
     * passing this activity three times to the constructor.
     */
    private static BluetoothPrinter mBTPrinter = null;

    int clickedNavItem = 0;
    private int m_printHeadWidth = 384;

    private String workingDirectory;
    byte[] printData = {0};
    /**
     * Set only by onConnectionStateEvent; it gates the keyboard send action in strText.
     */
    private boolean btConnected = false;

    DrawerLayout drawer;
    ImageView connection_icon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terminal);

        lbl_printer = findViewById(R.id.PrinterModel);
        lbl_address = findViewById(R.id.address);
        lbl_fileSelected = findViewById(R.id.fileslected);

        waitcircle = findViewById(R.id.working_progress_bar);

        terminalWindow = findViewById(R.id.terminalwindow);

        btChooseFile = findViewById(R.id.chooseFile);
        btConnect = findViewById(R.id.connectPrinter);
        btSendPrinter = findViewById(R.id.sendFile);
        btSendString = findViewById(R.id.send);
        strText = findViewById(R.id.stringToSend);
        addCR = findViewById(R.id.addCR);

        SharedPreferences settings = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);

        pmodel = settings.getString("Printer_Model","");
        pconnection = settings.getString("Printer_Connection","");
        paddress = settings.getString("Printer_Address","");
        appintro = settings.getString("First_Time_Use","");
        // "None" is the default shown in the file label when no file has been chosen yet.
        file = settings.getString("File_Selected","None");
        pathfromfile = settings.getString("File_Selected_Path","");

        waitcircle.setVisibility(ProgressBar.INVISIBLE);

        m_BTAdapter = BluetoothAdapter.getDefaultAdapter();
        mBTPrinter = new BluetoothPrinter(this, this, this);

        if (pmodel.equals("")) {
            lbl_printer.setText("No printer Selected");
            setstatus( "No printer selected" , Color.RED);
            lbl_address.setText("N/A");
        }
        else {
            // Models longer than eight characters are shown alone; shorter ones get a prefix, so
            // "RP58" shows as "Printer Model: RP58".
            if (pmodel.length()>8) lbl_printer.setText(pmodel); else lbl_printer.setText("Printer Model: "+ pmodel);
            lbl_address.setText("Printer Address: " + paddress);
            lbl_fileSelected.setText("Selected File: " + file);
            setstatus("Not connected", Color.BLUE);
        }
        // Sending stays disabled until onConnectionStateEvent reports "Connected", which
        // re-enables these buttons and their colours.
        btChooseFile.setEnabled(false);
        btSendPrinter.setEnabled(false);
        btSendString.setEnabled(false);
        btChooseFile.setTextColor(getResources().getColor(R.color.Grey));
        btSendPrinter.setTextColor(getResources().getColor(R.color.Grey));
        btSendString.setTextColor(getResources().getColor(R.color.Grey));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        addCR.setChecked(true);
        terminalWindow.setMovementMethod(new ScrollingMovementMethod());

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        btConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectPrinter();
            }
        });

        btSendString.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendString();
            }
        });


        btSendPrinter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFileToPrinter();
            }
        });

         btChooseFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileChooser(v);
            }
        });


        // The keyboard Send action works only while connected, mirroring the disabled send button.
        strText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (btConnected) {
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        sendString();
                    }
                }
                // Returning false leaves the event unconsumed, so the default editor handling
                // still runs.
                return false;
            }
        });


    }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id=item.getItemId();
            // The home arrow enabled in onCreate simply closes this screen.
            if (id == android.R.id.home) {
                finish();
            }
            return super.onOptionsItemSelected(item);
        }

           private void fileChooser(View v) {
               new ChooserDialog(this)
                              .titleFollowsDir(true)
                              .withRowLayoutView(R.layout.li_row_textview_for_files)
                              .withChosenListener(new ChooserDialog.Result() {
                                  @Override
                                  public void onChoosePath(String path, File pathFile) {
                                      SharedPreferences settings = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
                                      SharedPreferences.Editor editor = settings.edit();
                                      editor.putString("File_Selected_Path", path);
                                      editor.putString("File_Selected", pathFile.getName());
                                      // commit writes synchronously, so the values are stored
                                      // before onResume can read them again.
                                      editor.commit();
                                      lbl_fileSelected.setText("Selected File: " + pathFile.getName());
                                      file = pathFile.getName();
                                      pathfromfile = path;
                                  }
                              })
                              .withOnCancelListener(new DialogInterface.OnCancelListener() {
                                  @Override
                                  public void onCancel(DialogInterface dialog) {
                                      dialog.cancel();
                                  }
                              })
                              .build()
                              .show();
           }


    private void sendFileToPrinter(){

        // The progress circle is hidden again in ConnectionTask.onPostExecute, whatever the
        // result.
        waitcircle.setVisibility(View.VISIBLE);
        // The two empty arguments are not read by doInBackground.
        new ConnectionTask().execute( "", "");

    }

    private void connectPrinter(){

        // The branch is chosen from the button's current label, which onConnectionStateEvent and
        // onResume set; the state change itself comes back through that listener rather than being
        // set here.
        if (btConnect.getText().equals("Disconnect")) {
            try {
                mBTPrinter.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                setstatus("Connecting to " + paddress, Color.BLUE);
                // getRemoteDevice throws IllegalArgumentException for a malformed address, such as
                // the empty default when no printer was saved, which lands in the catch below.
                mBTPrinter.connect( m_BTAdapter.getRemoteDevice( paddress ));
            } catch (Exception e) {
                e.printStackTrace();
                setstatus("Error: Could not connect to the printer", Color.RED);
            }
        }
    }

    /**
     * Send content of string
     */

    private void sendString(){
        String styledText = strText.getText().toString();

        if(styledText.length() > 0) {
            // The CR/LF is appended before hex processing, so it is sent as the two bytes 0x0D
            // 0x0A.
            if (addCR.isChecked()) {  //add the CR/LF before converting to bytes
                styledText += "\r\n";
            }
            byte[] printBlob = ProcessHexCharacters(styledText);
            // Echoes the outgoing text in magenta; the hex sequences appear literally, not as
            // converted bytes.
            setstatus(styledText,Color.MAGENTA );
            mBTPrinter.writebytes(printBlob);
        }

    }

    //converts a string that may contain hex sequences like <0x41> (which results in the byte 0x41, "A"). Allows to send hex bytes on their own
    byte[] ProcessHexCharacters(String input) {


        // Works in two passes: the first counts output bytes to size the array, the second fills
        // it. Example: "A<0x1B>B" (8 chars) counts 'A', the sequence and 'B' as 3 and yields 0x41,
        // 0x1B, 0x42. A partial sequence such as a trailing "<0x1" fails isHexSequence and is sent
        // as its literal characters.
        int count = 0;
        int i = 0;
        int j = 0;

        //first iterate to find out what size output string will be, counting each hex sequence as one byte
        for (i = 0; i < input.length(); i++) {
            // A whole six-char "<0xHH>" sequence is skipped by the i += 5 plus the loop's i++, and
            // counts as one byte. Any other '<' is an ordinary char.
            if (isHexSequence(input, i)) {
                i += 5;
            }
            count++;
        }
        //now step through again  and put it out
        i = 0;
        // The size must match the second pass exactly. Both passes step over a sequence the same
        // way, so j ends equal to count.
        byte[] stringBytes = new byte [count];
        // Holds one converted byte; a two-digit value above 0x7F wraps to a negative Java byte
        // with the same bit pattern.
        byte ba;

        while (i < input.length()) {

            //look for the start of a hex sequence
                if (isHexSequence(input, i)) {
                    //found One of the set
                    String tempStr = input.substring(i + 3, i + 5);
                    // The regex check guarantees both chars are hex digits, so each digit is
                    // 0..15. Example: "1B" gives (1 << 4) + 11 = 27 = 0x1B; "FF" gives 255, stored
                    // as (byte) -1, i.e. 0xFF.
                    ba = (byte) ((Character.digit(tempStr.charAt(0), 16) << 4) + Character.digit(tempStr.charAt(1), 16));
                    stringBytes[j] = ba;
                    i += 5;
                } else {
                    // Plain characters keep only their low 8 bits, so chars above U+00FF do not
                    // come out as their UTF-8 bytes.
                    stringBytes[j] = (byte) input.charAt(i);

                }
                i++;
            j++;


            }

         return stringBytes;
        }

    // True where a whole "<0xHH>" sequence starts at index i.
    private static boolean isHexSequence(String input, int i) {
        // The length check comes first so substring cannot run past the end. The pattern allows
        // "0x" or "0X" and hex digits of either case, and needs the closing '>'.
        return input.length() >= i + 6 && input.substring(i, i + 6).matches("<0[xX]\\p{XDigit}{2}>");
    }


    /**
     * Display the status on the screen, set the color red for errors, blue for status and received data in black
     * @param message text to append
     * @param colour colour of the appended text
     */

    private void setstatus (String message, int colour){

        // The span runs from the old end of the text to the new end, so it colours this message
        // and its newline and leaves earlier lines untouched.
        int start = terminalWindow.getText().length();
        terminalWindow.append(message + '\n');
        int end = terminalWindow.getText().length();
        // The cast relies on the TextView's text being editable, which append makes it.
        Spannable spannableText = (Spannable) terminalWindow.getText();
        spannableText.setSpan(new ForegroundColorSpan(colour), start, end, 0);

        // The layout is null before the view has been measured, as during onCreate, so no scroll
        // happens then.
        final Layout layout = terminalWindow.getLayout();
        if(layout != null){
            // Distance from the bottom of the visible area to the bottom of the last line; e.g.
            // line bottom 500, scrollY 100, height 300 gives 100, so the view scrolls down 100 px.
            // A zero or negative delta means the last line is already visible.
            int scrollDelta = layout.getLineBottom(terminalWindow.getLineCount() - 1)
                    - terminalWindow.getScrollY() - terminalWindow.getHeight();
            if(scrollDelta > 0)
                terminalWindow.scrollBy(0, scrollDelta);
        }

    }

    /**
     * Background task that sends the selected file to the connected printer
     */

    public class ConnectionTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected String doInBackground(String... params) {
            try {

                if (mBTPrinter.isConnected()) {
                    publishProgress(1);

                    //convert the file selected to print to a byte array and send it.

                    File initialFile = new File(pathfromfile);
                    // Reads the path saved by the file chooser; an empty or stale path ends here
                    // with code 6.
                    if (!initialFile.exists()) {
                        publishProgress(6);
                        return "DISCONNECTED";
                    }
                    //send the byte array to the printer
                    byte[] b = fullyReadFileToBytes(initialFile);
                    try {
                        mBTPrinter.writebytes(b);
                    } catch (Exception e) {
                        e.printStackTrace();
                        publishProgress(5);
                        return "DISCONNECTED";
                    }

                    return "FILESENT";
                } else {
                    publishProgress(2);
                    return "DISCONNECTED";
                }
            } catch (Exception e) {
                e.printStackTrace();
                publishProgress(5);
            }
            return "DISCONNECTED";
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            if (values[0] == 0) { setstatus("Waiting for connection", Color.BLUE); }
            if (values[0] == 1) { setstatus("Sending file", Color.BLUE); }
            if (values[0] == 2) { setstatus("Error: Could not connect to the printer", Color.BLUE); }
            if (values[0] == 3) { setstatus("Sending file", Color.BLUE); }
            if (values[0] == 4) { setstatus("Printer connection closed", Color.BLUE); }
            if (values[0] == 5) { setstatus("Error: Could not send the file", Color.BLUE); }
            if (values[0] == 6) { setstatus("Error: File not found", Color.BLUE); }
        }

        @Override
        protected void onPostExecute(String result) {
            waitcircle.setVisibility(View.INVISIBLE);
            // Only success adds a closing line; failures were already reported by a progress code.
            if (result.equals("FILESENT")) {setstatus("File Sent", Color.BLUE);}
        }
    }

    /**
     * Any exception from registering or removing a listener is caught and ignored, so onResume and
     * onPause carry on regardless.
     */
    private void addPrinterReadListener() { try { 	mBTPrinter.addBluetoothPrinterListener(this);
    	} catch (Exception  e) { }
    }
    private void removePrinterReadListener() { try { 	mBTPrinter.removeBluetoothPrinterListener(this);
    	} catch (Exception  e) { }
    }

    private void addPrinterConnectionListener() {
        try { 	mBTPrinter.addBluetoothConnectionListener(this);
    	} catch (Exception  e) { }
    }
    private void removePrinterConnectionListener() { try { 	mBTPrinter.removeBluetoothConnectionListener(this);
    	} catch (Exception  e) { }
    }

    @Override
    public void onReadEvent( int length, final byte[] buffer )
    {
        // setstatus changes views, so the update is posted to the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                // Only the first length bytes of the buffer are decoded, using the platform
                // default charset.
                String readMessage = new String(buffer, 0, length);
                setstatus(readMessage, Color.BLACK);
            }
        });
    }
    @Override
    public void onConnectionStateEvent( final BluetoothPrinter.ConnectionState state, String deviceAddress, String deviceName )
    {
        runOnUiThread(new Runnable() {
            public void run() {
                setstatus(state.toString(), Color.BLUE);
                // Only a state whose text is exactly "Connected" enables sending; every other
                // state disables the buttons and clears btConnected.
                if(state.toString().equals("Connected")) {
                    btChooseFile.setEnabled(true);
                    btSendPrinter.setEnabled(true);
                    btSendString.setEnabled(true);
                    btSendString.setTextColor(getResources().getColor(R.color.secondaryTextColor));
                    btChooseFile.setTextColor(getResources().getColor(R.color.secondaryTextColor));
                    btSendPrinter.setTextColor(getResources().getColor(R.color.secondaryTextColor));
                    btConnect.setText(getString(R.string.disConnectPrinter));
                    btConnected = true;
                }
                else
                {
                    btChooseFile.setEnabled(false);
                    btSendPrinter.setEnabled(false);
                    btSendString.setEnabled(false);
                    btSendString.setTextColor(getResources().getColor(R.color.Grey));
                    btChooseFile.setTextColor(getResources().getColor(R.color.Grey));
                    btSendPrinter.setTextColor(getResources().getColor(R.color.Grey));
                    btConnect.setText(getString(R.string.connectPrinter));
                    btConnected = false;
                }

            }
        });
    }

    @Override
    protected void onResume() {

        // Preferences are read again because the printer or file may have changed while this
        // screen was hidden.
        SharedPreferences settings = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);

        pmodel = settings.getString("Printer_Model","");
        pconnection = settings.getString("Printer_Connection","");
        paddress = settings.getString("Printer_Address","");
        file = settings.getString("File_Selected","None");
        pathfromfile = settings.getString("File_Selected_Path","");

        if (pmodel.equals("")) {
            lbl_printer.setText("Warning: No printer Selected");
            lbl_address.setText("N/A");
        }
        else {
            if (pmodel.length()>8) lbl_printer.setText(pmodel); else lbl_printer.setText("Printer Model: "+ pmodel);
            lbl_address.setText("Printer Address: " + paddress);
            lbl_fileSelected.setText("Selected File: " + file);
        }


        //Buttons
        btChooseFile.setEnabled(false);
        btSendPrinter.setEnabled(false);
        btSendString.setEnabled(false);
        btSendString.setTextColor(getResources().getColor(R.color.Grey));
        btChooseFile.setTextColor(getResources().getColor(R.color.Grey));
        btSendPrinter.setTextColor(getResources().getColor(R.color.Grey));
        btConnect.setText(getString(R.string.connectPrinter));


        // These pair with the removals in onPause, so the listeners are registered only while the
        // screen is in the foreground.
        addPrinterReadListener();
        addPrinterConnectionListener();

        super.onResume();
    }
    @Override
    protected void onPause() {
        try {
            // The link is closed whenever the screen leaves the foreground; the user has to
            // reconnect after returning.
            if (mBTPrinter.isConnected()) {
                mBTPrinter.close();
            }
        } catch (Exception e) {e.printStackTrace();}
        super.onPause();
        removePrinterReadListener();
        removePrinterConnectionListener();

    }

    /**
     * Read the selected file to byte
     * @param file file to read
     * @return the file content
     * @throws IOException if the file cannot be read
     */
    byte[] fullyReadFileToBytes(File file) throws IOException {
        // The buffer is sized from file.length() cast to int. If the first read returns fewer
        // bytes, the loop reads the rest into temp and copies each chunk to offset size -
        // remaining. Example: size 1000 and a first read of 600 leave 400 remaining; that chunk is
        // copied to offsets 600..999.
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        byte[] temp = new byte[size];
        FileInputStream fis = new FileInputStream(file);
        try {
            int count = fis.read(bytes, 0, size);
            if (count < size) {
                //read the remaining part and append it
                int tempCount;
                for (int remaining = size - count; remaining > 0; remaining -= tempCount) {
                    tempCount = fis.read(temp, 0, remaining);
                    System.arraycopy(temp, 0, bytes, size - remaining, tempCount);
                }
            }
        } catch (IOException ex) {
            throw ex;
        } finally {
            // The stream is closed in finally, so it is released on both success and failure.
            fis.close();
        }
        return bytes;
    }


}

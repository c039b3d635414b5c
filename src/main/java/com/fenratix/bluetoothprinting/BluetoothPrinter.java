/*
 * Manages one RFCOMM connection to a remote Bluetooth device and passes its events to listeners.
 * connect() opens the socket on a background thread, then starts a ConnectedThread that polls the
 * input stream and hands each chunk to both read listener slots, while writebytes() sends on the
 * same socket from the caller's thread. The field mBluetoothSocket is shared by the caller, the
 * connect thread and close(). Most I/O failures close the socket and report Disconnected through
 * notifyConnectionStateEvent, which also records the state returned by getConnectionState(). A
 * connection listener set before connect() receives the Connected event.
 */
package com.fenratix.bluetoothprinting;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothPrinter {
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int MESSAGE_READ = 2;
    private static final int CONNECTING_STATUS = 3;
    /**
     * Used by both branches of createBluetoothSocket, so the reflective and the fallback socket
     * target the same service record.
     */
    private static final UUID BTMODULEUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public enum ConnectionState {
        Connected,
        Disconnected
    }

    public interface OnConnectionStateListener {
        void onConnectionStateEvent(ConnectionState connectionState, String DeviceAddress, String DeviceName);
    }

    public interface OnReadListener {
        void onReadEvent(int readlen, byte[] readbuf);
    }

    private final String TAG = "BluetoothPrinter";

    private OnConnectionStateListener mOnConnectionStateListener = null;
    /**
     * Two read slots are kept so that a MainActivity and a Terminal can both receive the same
     * incoming data, since notifyReadEvent calls each one that is non-null.
     */
    private MainActivity mOnReadListener = null;
    private Terminal mOnReadListenerT = null;
    private BluetoothSocket mBluetoothSocket = null;
    /**
     * Starts as Disconnected in the first two constructors and afterwards changes only inside
     * notifyConnectionStateEvent.
     */
    private ConnectionState mConnectionState = null;

    /**
     * Assigned only after a successful connect; close() does not touch it.
     */
    private ConnectedThread mConnectedThread;

    public BluetoothPrinter(
            Context context,
            OnConnectionStateListener onConnectionStateListener,
            MainActivity onReadListener) {

        mOnConnectionStateListener = onConnectionStateListener;
        mOnReadListener = onReadListener;
        mBluetoothSocket = null;
        mConnectionState = ConnectionState.Disconnected;
    }

    public BluetoothPrinter(
            Terminal context,
            Terminal onConnectionStateListener,
            Terminal onReadListener) {

        mOnConnectionStateListener = onConnectionStateListener;
        mOnReadListenerT = onReadListener;
        mBluetoothSocket = null;
        mConnectionState = ConnectionState.Disconnected;
    }

    public BluetoothPrinter(
            MainActivity context,
            Terminal onConnectionStateListener,
            Terminal onReadListener) {
    }

    public void addBluetoothPrinterListener(MainActivity listener) {
        mOnReadListener = listener;
    }

    public void removeBluetoothPrinterListener(MainActivity listener) {
        mOnReadListener = null;
    }

    public void addBluetoothConnectionListener(MainActivity listener) {
        mOnConnectionStateListener = listener;
    }

    public void removeBluetoothConnectionListener(MainActivity listener) {
        mOnConnectionStateListener = null;
    }

    public void addBluetoothPrinterListener(Terminal listener) {
        mOnReadListenerT = listener;
    }

    public void removeBluetoothPrinterListener(Terminal listener) {
        mOnReadListenerT = null;
    }

    public void addBluetoothConnectionListener(Terminal listener) {
        mOnConnectionStateListener = listener;
    }

    public void removeBluetoothConnectionListener(Terminal listener) {
        mOnConnectionStateListener = null;
    }

    /**
     * Writes the whole buffer synchronously, and silently drops it when no socket exists. Any
     * exception, including a null buffer failing on buffer.length, closes the socket and reports
     * Disconnected. The field stays non-null, so isConnected() then depends on the socket's own
     * state.
     */
    public void writebytes(byte[] buffer) {
        if (mBluetoothSocket != null) {
            try {
                OutputStream outStream = mBluetoothSocket.getOutputStream();
                outStream.write(buffer, 0, buffer.length);
            } catch (Exception e) {
                try {
                    mBluetoothSocket.close();
                } catch (IOException e1) {
                }
                notifyConnectionStateEvent(ConnectionState.Disconnected, "", "");
            }
        }
    }

    public boolean isConnected() {
        // Checks for null first, so it returns false before connect() and after close(), which
        // nulls the field.
        return (mBluetoothSocket != null && mBluetoothSocket.isConnected());
    }

    public BluetoothDevice getBluetoothDevice() {
        if (mBluetoothSocket != null) {
            return mBluetoothSocket.getRemoteDevice();
        }
        return null;
    }

    public ConnectionState getConnectionState() {
        return this.mConnectionState;
    }

    /**
     * Stores the state before calling the listener so a listener that queries getConnectionState()
     * sees the new value. It runs on whichever thread triggers it, often a background thread.
     */
    private void notifyConnectionStateEvent(ConnectionState connectionState, String DeviceAddress, String DeviceName) {
        this.mConnectionState = connectionState;

        if (mOnConnectionStateListener != null) {
            mOnConnectionStateListener.onConnectionStateEvent(connectionState, DeviceAddress, DeviceName);
        }
    }

    /**
     * Listeners receive the full 1024-byte array, of which only the first readlen bytes are valid.
     * For example, with 300 bytes read, indexes 300 to 1023 stay zero.
     */
    private void notifyReadEvent(int readlen, byte[] readbuf) {
        if (mOnReadListener != null) {
            mOnReadListener.onReadEvent(readlen, readbuf);
        }
        if (mOnReadListenerT != null) {
            mOnReadListenerT.onReadEvent(readlen, readbuf);
        }

    }

    /**
     * Reader thread bound to one socket; its loop is the only place incoming data is read.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the input and output streams, using temp objects because member streams are final
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        /**
         * Polls available() instead of blocking in read(), so the loop spins continuously while no
         * data arrives.
         */
        public void run() {

            byte[] buffer;
            int readlen;
            final int RXTIMEOUT = 100;

            // Keep listening to the InputStream while connected
            while (true) {
                try {
                    // Read from the InputStream
                    if (mmInStream.available() != 0) {
                        // A fresh array per chunk lets a listener keep the previous buffer without
                        // it being overwritten.
                        buffer = new byte[1024];
                        // Wait briefly so the rest of the incoming data can arrive
                        SystemClock.sleep(RXTIMEOUT);
                        // Caps the read at the buffer size. For example, with 1500 bytes pending
                        // it reads 1024 now and the remaining 476 on a later pass.
                        readlen = Math.min(mmInStream.available(), buffer.length);
                        readlen = mmInStream.read(buffer, 0, readlen);
                        notifyReadEvent(readlen, buffer);
                    }
                } catch (IOException e) {
                    try {
                        mmSocket.close();
                    } catch (IOException e2) {
                    }
                    notifyConnectionStateEvent(ConnectionState.Disconnected, "", "");
                    // The only way out of the loop, taken after any IOException from available()
                    // or read().
                    break;
                }
            }
        }

        // Sends data to the remote device
        public void write(String input) {
            // getBytes() uses the platform default charset.
            byte[] bytes = input.getBytes();           //converts the String into bytes
            try {
                mmOutStream.write(bytes);
            } catch (IOException e) {

                try {
                    mmSocket.close();
                } catch (IOException e2) {
                }
                notifyConnectionStateEvent(ConnectionState.Disconnected, "", "");
            }

        }

        // Shuts down the connection
        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Tries the insecure RFCOMM factory via reflection. Any failure there (missing method, access
     * or invocation error) is logged and falls through to the standard secure factory, whose
     * IOException is the only one passed to the caller.
     */
    private BluetoothSocket createBluetoothSocket(BluetoothDevice device) throws IOException {
        try {
            final Method m = device.getClass().getMethod(
                    "createInsecureRfcommSocketToServiceRecord", UUID.class);
            return (BluetoothSocket) m.invoke(device, BTMODULEUUID);
        } catch (Exception e) {
            Log.e(TAG, "Could not create Insecure RFComm Connection", e);
        }
        return device.createRfcommSocketToServiceRecord(BTMODULEUUID);
    }

    /**
     * Returns immediately; success or failure is reported only through the connection listener,
     * from the new thread.
     */
    public void connect(final BluetoothDevice device) {

        new Thread() {
            public void run() {
                boolean fail = false;
                try {
                    mBluetoothSocket = createBluetoothSocket(device);
                } catch (IOException e) {
                    Log.d(TAG, "Socket creation failed");
                    notifyConnectionStateEvent(ConnectionState.Disconnected, "", "");
                    return;
                }
                try {
                    mBluetoothSocket.connect();
                } catch (IOException e) {
                    // Keeps the reader thread from starting on a socket that never connected.
                    fail = true;
                    try {
                        mBluetoothSocket.close();
                        // Sits inside the try after close(), so if close() itself throws, only a
                        // log line is written and no Disconnected event is sent.
                        notifyConnectionStateEvent(ConnectionState.Disconnected, "", "");
                    } catch (IOException e2) {
                        Log.d(TAG, "Socket creation failed");
                    }
                }

                if (fail == false) {
                    // The reader starts before the Connected notification, so read events may
                    // reach listeners before they hear about the connection.
                    mConnectedThread = new ConnectedThread(mBluetoothSocket);
                    mConnectedThread.start();

                    // give a notice to the listener
                    notifyConnectionStateEvent(ConnectionState.Connected,
                            mBluetoothSocket.getRemoteDevice().getAddress(),
                            mBluetoothSocket.getRemoteDevice().getName());
                }
            }
        }.start();
    }

    /**
     * If no socket exists, the NullPointerException is swallowed and the sleep is skipped. After a
     * real close, the caller's thread is blocked for about one second. In either case, the field
     * is cleared and Disconnected is reported.
     */
    public void close() {
        try {
            mBluetoothSocket.close();
            Thread.sleep(1000);
        } catch (Exception e) {
        }
        mBluetoothSocket = null;
        notifyConnectionStateEvent(ConnectionState.Disconnected, "", "");
    }
}

/*
 * Runs a classic Bluetooth serial link to a sensor on two background threads and turns the
 * incoming byte stream into messages for subclasses. doConnect resolves the configured address and
 * starts a ConnectThread, which blocks in socket.connect() and on success hands the socket to
 * connected(). connected() then starts a ConnectedThread that reads into a buffer and calls the
 * subclass hooks getMessageLength, isValidMessage, findMessageStart and processMessage. The
 * instance lock guards the two thread fields, and onCleared closes the socket of whichever thread
 * is current so that its blocking call fails and the thread ends. The volatile connected flag is
 * set by activate, cleared by deactivate and stopConnection, and read by subclasses before they
 * notify the listener.
 */
package com.torrolix.and.gliderun.domain.service.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.AbstractSensor;
import com.torrolix.and.gliderun.domain.service.sensor.ConnectionType;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;
import com.torrolix.and.gliderun.domain.service.sensor.SensorState;
import com.torrolix.and.util.Logs;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public abstract class BluetoothSensor extends AbstractSensor {
    private static final String TAG = BluetoothSensor.class.getSimpleName();
    /**
     * Volatile because it is written from whichever thread calls activate, deactivate or
     * stopConnection and read on the ConnectedThread inside subclass processMessage. It gates
     * listener callbacks only, not the socket.
     */
    protected volatile boolean connected;
    private BluetoothAdapter adapter;
    /**
     * The current connection attempt, or null. It is read and replaced under the instance lock,
     * and a running ConnectThread compares itself with it to learn whether it was cancelled.
     */
    private ConnectThread connectThread;
    /**
     * The current reading thread, or null. onCleared closes its socket and drops the reference.
     */
    private ConnectedThread connectedThread;
    /**
     * Taken from the config once and passed to getRemoteDevice on each doConnect.
     */
    final String address;

    public BluetoothSensor(TrackSensor config, BluetoothAdapter adapter, SensorHost listener) {
        super(config, listener);
        this.address = config.address;
        this.adapter = adapter;
    }

    /**
     * Every caller is synchronized, so this runs under the instance lock. Closing a socket makes a
     * connect() or read() blocked on it throw IOException, which is how both threads are stopped.
     * Because the field is cleared before the lock is released, a cancelled ConnectThread later
     * sees connectThread != this and skips stopConnection. Close failures are only logged, and the
     * reference is dropped either way.
     */
    private void onCleared() {
        if (connectThread != null) {
            try {
                connectThread.socket.close();
            } catch (IOException e) {
                Logs.logFormattedError(TAG, "Unable to close bluetooth socket.", e);
            }
            connectThread = null;
        }

        if (connectedThread != null) {
            try {
                connectedThread.socket.close();
            } catch (IOException e) {
                Logs.logFormattedError(TAG, "ongoing connection close failed", e);
            }
            connectedThread = null;
        }
    }

    /***
     * Creates an insecure serial port socket, falling back to a secure one.
     *
     * @return BluetoothSocket
     * @throws IOException
     */
    @SuppressLint("NewApi")
    public static BluetoothSocket createSocket(final BluetoothDevice device)
        throws IOException {

        // From Gingerbread on, the public insecure method is called directly. Older releases call
        // createInsecureRfcommSocket(int) by reflection with argument 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return device.createInsecureRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        } else {
            try {
                Method m = device.getClass().getMethod(
                    "createInsecureRfcommSocket", int.class);
                m.setAccessible(true);
                return (BluetoothSocket) m.invoke(device, 1);
            } catch (SecurityException e) {
            } catch (NoSuchMethodException e) {
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }

        // Reached only when the reflective call throws one of the caught exceptions. The secure
        // socket uses the same service UUID.
        return device.createRfcommSocketToServiceRecord(
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /**
     * Any previous attempt or live link is torn down first, so the sensor owns at most one socket
     * at a time. A createSocket failure surfaces as IOException from the ConnectThread
     * constructor; in that case no thread starts and the state goes back to waiting.
     */
    private synchronized void connect(BluetoothDevice device) {
        // Cancel any thread attempting to make a connection
        onCleared();

        try {
            // Start the thread to connect with the given device
            connectThread = new ConnectThread(device);
            connectThread.start();
            setState(SensorState.CONNECTING);
        } catch (IOException e) {
            updateWaitingState();
        }
    }

    /**
     * Does nothing and leaves the state unchanged when the adapter is missing or off, or when
     * getRemoteDevice rejects the address. Otherwise the attempt continues on a ConnectThread and
     * this call returns at once.
     */
    @Override
    public final void doConnect() {
        // Bluetooth unavailable or disabled
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }

        try {
            connect(adapter.getRemoteDevice(address));
        } catch (IllegalArgumentException e) {
            // Invalid address, nothing to connect to
        }
    }

    @Override
    public final void disconnect() {
        stopConnection();
    }

    /**
     * Called from ConnectThread.run once the socket is connected. connectThread was already nulled
     * there, so onCleared does not close the socket being handed over. If getInputStream fails,
     * the socket is closed here because no thread owns it yet.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        onCleared();

        try {
            connectedThread = new ConnectedThread(socket);
            // CONNECTED is set before the thread starts; the thread itself moves the state on to
            // ACTIVE.
            setState(SensorState.CONNECTED);
            connectedThread.start();
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException e2) {
                Logs.logFormattedError(TAG, "Unable to close bluetooth socket.", e2);
            }
            updateWaitingState();
        }
    }

    /**
     * This is the shared exit for disconnect and for a failed current ConnectThread. With no
     * connection open it only clears the flag and updates the state, because onCleared skips null
     * threads.
     */
    public final synchronized void stopConnection() {
        onCleared();
        connected = false;
        updateWaitingState();
    }

    /**
     * activate and deactivate only switch listener reporting through the connected flag; they
     * neither open nor close the socket.
     */
    @Override
    public final void activate() {
        connected = true;
    }

    @Override
    public final void deactivate() {
        connected = false;
    }

    @Override
    public final ConnectionType getConnectionType() {
        return ConnectionType.BT;
    }

    /**
     * A positive value makes ConnectedThread collect exactly that many bytes per message. Zero or
     * less switches to a 128-byte buffer that is checked after every read, with processMessage's
     * return value deciding how much to shift out.
     */
    public abstract int getMessageLength();

    @Override
    public final int getUpdateIntervalMillis() {
        return 1000;
    }

    /**
     * Must return the index where a message begins, or -1; the bytes from that index on are moved
     * to the buffer start.
     */
    public abstract int findMessageStart(byte[] bytes);

    /**
     * Decides whether a message starts at index 0 of the buffer.
     */
    public abstract boolean isValidMessage(byte[] bytes);

    /**
     * Returns the number of bytes consumed, which is used only in variable-length mode. Throwing a
     * RuntimeException skips the message instead of ending the thread.
     */
    public abstract int processMessage(byte[] bytes);

    @Override
    public final boolean isRunnable() {
        return true;
    }

    /**
     * Owns the socket from creation until it either fails and closes it, or hands it to
     * connected().
     */
    final class ConnectThread extends Thread {

        final BluetoothSocket socket;
        private final BluetoothDevice device;

        public ConnectThread(BluetoothDevice device) throws IOException {

            setName("ConnectThread-" + device.getName());

            this.device = device;
            // createSocket may throw, which aborts construction before any thread exists.
            socket = createSocket(device);
        }

        @Override
        public final void run() {
            // Without an adapter, discovery cannot be cancelled, so the attempt is abandoned
            // through stopConnection.
            if (adapter == null) {
                stopConnection();
                return;
            }

            // Cancel discovery before connecting
            adapter.cancelDiscovery();
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                socket.connect();
            } catch (IOException e) {
                // The socket is closed here because nothing else owns it yet. stopConnection runs
                // only if this thread is still the current attempt, so an attempt cancelled by
                // onCleared, whose close caused this exception, does not tear down its
                // replacement.
                updateWaitingState();
                try {
                    socket.close();
                } catch (IOException e2) {
                    Logs.logFormattedError(TAG, "Unable to close bluetooth socket.", e2);
                }
                synchronized (BluetoothSensor.this) {
                    if (connectThread == this) {
                        stopConnection();
                    }
                }
                return;
            }

            // Reset the ConnectThread because we're done
            synchronized (BluetoothSensor.this) {
                // Must be cleared before calling connected(), whose onCleared would otherwise
                // close this very socket.
                connectThread = null;
            }

            // Start the connected thread
            connected(socket, device);
        }
    }

    final class ConnectedThread extends Thread {

        final BluetoothSocket socket;
        private final InputStream inputStream;

        public ConnectedThread(BluetoothSocket socket) throws IOException {

            this.socket = socket;
            inputStream = socket.getInputStream();
        }

        @Override
        public final void run() {

            int dataLength = 0;
            // Decided once per connection. For example, 16 gives a 16-byte buffer and -1 gives 128
            // bytes.
            int messageLength = getMessageLength();
            if (messageLength > 0) {
                dataLength = messageLength;
            } else {
                dataLength = 128;
            }
            byte[] data = new byte[dataLength];

            // Keep listening to the InputStream while connected
            setState(SensorState.ACTIVE);
            // Each pass of the outer loop starts a fresh message at index 0. The loop ends only
            // through an IOException, which includes end of stream.
            while (true) {
                try {

                    int readIndex = 0;

                    while (true) {
                        // Fills only the free tail of the buffer. In fixed-length mode the inner
                        // loop keeps reading until readIndex equals messageLength.
                        int bytesRead = inputStream.read(data, readIndex, data.length - readIndex);

                        if (bytesRead == -1) {
                            // Turning end of stream into an IOException routes it to the same exit
                            // as a broken socket.
                            throw new IOException("EOF reached.");
                        }

                        readIndex += bytesRead;

                        // In variable-length mode every read triggers a check, however few bytes
                        // arrived.
                        if ((readIndex == messageLength) || (messageLength <= 0)) {
                            // Check if we have a valid message
                            if (!isValidMessage(data)) {
                                int startIndex = findMessageStart(data);
                                // Breaking out of the inner loop makes the outer loop restart with
                                // readIndex 0.
                                if (startIndex == -1) {
                                    // No message start found, drop the buffer
                                    break;
                                } else {
                                    // Misaligned data, move the new message to the buffer start
                                    int overlapDataLength = Math.max(0, readIndex - startIndex);
                                    // Example with 16-byte messages: a start found at index 5
                                    // moves bytes 5 to 15 to 0 to 10 and sets readIndex to 11, so
                                    // the next read fetches the missing 5 bytes.
                                    System.arraycopy(data, startIndex, data, 0, overlapDataLength);
                                    readIndex = overlapDataLength;
                                }
                            } else {
                                try {

                                    // Receives the whole buffer, not only the bytes read so far.
                                    int dataConsumed = processMessage(data);

                                    // If we are not using a fixed length message, shift the remaining data in the AFTER data is processed and consumed
                                    if (messageLength <= 0) {
                                        // Example: with 100 bytes read and 70 consumed, 30 bytes
                                        // are copied to the front and readIndex becomes 30. A
                                        // return of data.length or more gives 0 and empties the
                                        // buffer.
                                        int overlapDataLength = Math.max(0, readIndex - dataConsumed);
                                        System.arraycopy(data, dataConsumed, data, 0, overlapDataLength);
                                        readIndex = overlapDataLength;
                                    } else {
                                        // A fixed-length message is fully consumed, so reading
                                        // restarts at index 0.
                                        break;
                                    }
                                } catch (IllegalArgumentException e) {
                                    // Invalid data in message, skip it
                                    if (messageLength > 0) {
                                        // In fixed-length mode the bad message is discarded. In
                                        // variable-length mode nothing is shifted and reading
                                        // continues after readIndex.
                                        break;
                                    }
                                } catch (RuntimeException e) {
                                    // Unexpected failure processing the message, skip it
                                    if (messageLength > 0) {
                                        break;
                                    }
                                }

                            }
                        }
                    }
                } catch (IOException e) {
                    // The thread ends here, and this class starts no reconnect.
                    updateWaitingState();
                    break;
                }
            }
        }

    }
}

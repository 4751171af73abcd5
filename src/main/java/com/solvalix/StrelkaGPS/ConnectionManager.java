/*
 * Callers set their listeners, call connect() with a device address, send() text and finally
 * stop(). The socket, its output stream and the stopped flag are shared by the caller's thread,
 * the connect worker and the reader thread, and socket and output change only under this object's
 * lock. Every report from a worker goes through one main-looper Handler, so listeners get them in
 * posting order. A link that ends by itself falls back to state 1, while stop() sets state 0 and
 * silences the workers.
 */
package com.solvalix.StrelkaGPS;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Serial (SPP) link to a paired Bluetooth device over an RFCOMM socket. connect() opens the
 * socket on a worker thread, a reader thread hands each received line (CR and LF stripped) to the
 * DataListener, and send() writes text to the socket. All listener calls arrive on the main
 * thread. States: 0 none, 1 started, 2 connecting, 3 connected.
 */
public class ConnectionManager {

    /**
     * Service record looked up on the remote device by createRfcommSocketToServiceRecord; the
     * device must advertise it or the connect attempt fails.
     */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    static final int STATE_NONE = 0;
    static final int STATE_LISTEN = 1;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;

    public interface StateListener {
        void onStateChanged(int state);
    }

    public interface LineListener {
        void onNewConnection(String name, String address);

        void onStarted();
    }

    public interface DisconnectListener {
        void onConnected(String name, String address);

        void onDisconnected();

        void onConnectionFailed();
    }

    public interface DataListener {
        void onDataReceived(byte[] data, String message);
    }

    private BluetoothAdapter adapter;
    private Handler handler;
    private StateListener stateListener;
    private LineListener lineListener;
    private DisconnectListener disconnectListener;
    private DataListener dataListener;

    BluetoothSocket socket = null;
    private OutputStream output = null;
    /**
     * Volatile because worker threads write it through setState outside the lock.
     */
    private volatile int state = STATE_NONE;
    // Raised by stop(), so the closing socket's error is not reported as a dropped link.
    private volatile boolean stopped = false;

    public ConnectionManager(Context context) {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isAvailable() {
        return adapter != null;
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    public void setLineListener(LineListener listener) {
        lineListener = listener;
    }

    public void setDisconnectListener(DisconnectListener listener) {
        disconnectListener = listener;
    }

    public void setDataListener(DataListener listener) {
        dataListener = listener;
    }

    public void prepare() {
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Makes the link ready to connect. Only the outgoing side is used: the device is the server.
     */
    public void start(boolean isAndroid) {
        stopped = false;
        setState(STATE_LISTEN);
    }

    public synchronized void connect(final String address) {
        // A call during a running attempt is ignored. A call while connected closes the current
        // socket first, and the old reader then finds socket != s and exits without reporting a
        // drop.
        if (adapter == null || address == null || state == STATE_CONNECTING)
            return;
        closeSocket();
        // Cleared again so that an earlier stop() does not make the worker discard the new socket.
        stopped = false;
        setState(STATE_CONNECTING);
        Thread connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket s = null;
                try {
                    BluetoothDevice device = adapter.getRemoteDevice(address);
                    s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    adapter.cancelDiscovery();
                    s.connect();
                    // Checked under the lock because stop() may run while s.connect() blocks; the
                    // fresh socket is then closed and nothing is reported.
                    synchronized (ConnectionManager.this) {
                        if (stopped) {
                            s.close();
                            return;
                        }
                        socket = s;
                        output = s.getOutputStream();
                        setState(STATE_CONNECTED);
                    }
                    // The reader starts only after socket holds s, so its later socket != s check
                    // can tell a replaced link from its own.
                    startReader(s);
                    final String name = device.getName();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (disconnectListener != null)
                                disconnectListener.onConnected(name, address);
                        }
                    });
                } catch (Exception e) {
                    try {
                        if (s != null) s.close();
                    } catch (IOException e2) {
                    }
                    // A failure after stop() is dropped silently; otherwise the state returns to 1
                    // and onConnectionFailed is posted.
                    if (stopped)
                        return;
                    setState(STATE_LISTEN);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (disconnectListener != null)
                                disconnectListener.onConnectionFailed();
                        }
                    });
                }
            }
        }, "ConnectionManager-connect");
        connectThread.setDaemon(true);
        connectThread.start();
    }

    private void startReader(final BluetoothSocket s) {
        Thread readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                try {
                    InputStream input = s.getInputStream();
                    int b;
                    // Reads byte by byte until end of stream: LF ends a line, CR is dropped, and
                    // any other byte is buffered. For example, the bytes O, K, CR, LF post one
                    // line "OK". A last line with no LF is never posted.
                    while ((b = input.read()) >= 0) {
                        if (b == 0x0A) {
                            // toByteArray returns a copy, so reset() does not touch the bytes a
                            // posted Runnable still holds.
                            final byte[] data = line.toByteArray();
                            line.reset();
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    if (dataListener != null)
                                        dataListener.onDataReceived(data, new String(data));
                                }
                            });
                        } else if (b != 0x0D) {
                            line.write(b);
                        }
                    }
                } catch (IOException e) {
                }
                // Stays quiet when stop() ran or connect() replaced this socket; only the reader
                // of the current socket closes it and reports the drop.
                synchronized (ConnectionManager.this) {
                    if (stopped || socket != s)
                        return;
                    closeSocket();
                }
                setState(STATE_LISTEN);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (disconnectListener != null)
                            disconnectListener.onDisconnected();
                    }
                });
            }
        }, "ConnectionManager-read");
        readerThread.setDaemon(true);
        readerThread.start();
    }

    /**
     * Writes the text, followed by CR LF when crlf is set. Nothing is sent while not connected.
     */
    public synchronized void send(String data, boolean crlf) {
        // Runs under the lock, so it cannot interleave with closeSocket() clearing output. A null
        // text is ignored too.
        if (state != STATE_CONNECTED || output == null || data == null)
            return;
        try {
            // With crlf set, "AT" goes out as the four bytes A, T, CR, LF.
            output.write((crlf ? data + "\r\n" : data).getBytes());
            output.flush();
        } catch (IOException e) {
            // Only logged and the state is left as is; a dead link is reported by the reader once
            // its read fails.
            AppLogger.logError(e, 1010, 3002);
        }
    }

    public synchronized void stop() {
        // Set before the close, so the workers that wake on the closed socket see it and report
        // nothing.
        stopped = true;
        closeSocket();
        setState(STATE_NONE);
    }

    private synchronized void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
        socket = null;
        output = null;
    }

    private void setState(final int newState) {
        // The field changes at once on the calling thread, but the listener hears of it later on
        // the main thread, so the value it gets may already be out of date.
        state = newState;
        post(new Runnable() {
            @Override
            public void run() {
                if (stateListener != null)
                    stateListener.onStateChanged(newState);
            }
        });
    }

    private void post(Runnable r) {
        // Created lazily when prepare() was never called, so posts from any thread still reach the
        // main thread.
        if (handler == null)
            handler = new Handler(Looper.getMainLooper());
        handler.post(r);
    }
}

/*
 * Opens an RFCOMM connection to a PEL instrument, bridges it to the native helper, and tears it
 * down again. connectTo runs a ConnectThread on a single-thread executor and waits for it. It then
 * wraps the socket in a MessageChannel, registers that channel as the native Bluetooth listener
 * and asks the native side to configure the instrument. On success it returns a Device named by
 * the instrument. connectTo(BluetoothAddress) and disconnect both hold the PELFunctions class
 * lock, so their native calls never overlap.
 */
package com.raldanex.pel.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.raldanex.pel.R;
import com.raldanex.pel.devices.AbstractCommunicator;
import com.raldanex.pel.devices.ConnectedDeviceRepositoryFactory;
import com.raldanex.pel.devices.Device;
import com.raldanex.pel.peljni.PELBluetoothListener;
import com.raldanex.pel.peljni.PELFunctions;
import com.raldanex.pel.spi.Factory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Communicates with a device over a Bluetooth socket.
 */
public class BtCommunicator extends AbstractCommunicator<BluetoothAddress>
{
    private static final String LOG_TAG = "PEL BluetoothComm";

    private final ScheduledExecutorService executor;

    public BtCommunicator(PELFunctions pelFunctions, Context context)
    {
        super(pelFunctions, context);
        executor = Executors.newScheduledThreadPool(1);
    }

    @Override
    public Device<BluetoothAddress> connectTo(BluetoothAddress address) throws IOException
    {
        synchronized(PELFunctions.class) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if(adapter == null) {
                throw new IOException("Device does not have a Bluetooth stack");
            }
            BluetoothDevice device = adapter.getRemoteDevice(address.toString());

            ConnectThread connector = new ConnectThread(device);
            Future<Boolean> result = executor.submit(connector);

            try {
                // get() blocks until ConnectThread.call returns. A false result means connect
                // threw an IOException and the socket was already closed.
                if(!result.get()) {
                    Log.d("PELJNI_Java", "Bluetooth connection failed no response");
                    throw new IOException(
                            context.getString(R.string.connection_failed_message_no_response));
                }

                BluetoothSocket socket = connector.getSocket();
                MessageChannel mChannel = new MessageChannel(socket);
                // The channel is registered before configureViaBluetooth is called, so its
                // writeBytes and readBytes are in place when configuration starts.
                nativeHelper.setBTListener(mChannel);
                int response = nativeHelper.configureViaBluetooth();

                // Only 200 counts as success, and any other code closes the socket and throws.
                // Codes 10 and 15 get user-facing messages. Any other value, such as 42, is logged
                // and thrown with an empty message.
                if(response != 200) {
                    // Set up did not work, so close socket
                    connector.cancel();
                    String message = "";
                    switch(response) {
                        case 10:
                            Log.d("PELJNI_Java", "Bluetooth connection failed no response 10");
                            message = context.getString(R.string.connection_failed_message_no_response);
                            break;
                        case 15:
                            Log.d("PELJNI_Java", "Bluetooth unknown instrument");
                            message = context.getString(R.string.connection_failed_message_unknown_instrument);
                            break;
                        default:
                            Log.w(LOG_TAG, "Unexpected bluetooth response: " +
                                    response);
                            break;
                    }
                    throw new IOException(message);
                }

                String name = nativeHelper.getPELInstrumentName();
                return new Device<BluetoothAddress>(name, address);
            } catch(InterruptedException e) {
                connector.cancel();
                throw new IOException("Network error; could not connect to " + address);
            } catch(ExecutionException e) {
                Log.e(LOG_TAG, "Encountered exception trying to connect", e);
                throw new IOException("Unknown error", e);
            }
        }
    }

    @Override
    public Device<BluetoothAddress> connectTo(Device<BluetoothAddress> device) throws IOException
    {
        try {
            // On failure the error is prefixed with a message naming the device, using the address
            // text when the name is empty.
            return connectTo(device.getAddress());
        } catch(IOException e) {
            String deviceName = device.getName();
            if(deviceName.isEmpty()) {
                deviceName = device.getAddress().toString();
            }
            throw new IOException(
                    context.getString(R.string.connection_failed_message,
                            deviceName) + "\n" + e.getMessage());
        }
    }

    @Override
    public void disconnect() throws IOException
    {
        // Cancels native realtime activity, clears the connected device in the repository, then
        // has the native helper close the socket. All of this runs under the same class lock as
        // connectTo.
        synchronized(PELFunctions.class) {
            nativeHelper.cancelPELRealtime();
            
            ConnectedDeviceRepositoryFactory connectedDeviceFactory = 
                    Factory.getFactory(ConnectedDeviceRepositoryFactory.class);
            
            connectedDeviceFactory.create().setConnectedDevice(null);
            nativeHelper.closeBTSocket();
        }
    }

    /**
     * Note that despite the name, this is *not* a {@link java.nio} message
     * channel.
     */
    private static final class MessageChannel implements PELBluetoothListener
    {
        private final BluetoothSocket btSocket;
        private final InputStream in;
        private final OutputStream out;

        /**
         * @throws IOException
         *             if the socket cannot be converted to streams
         */
        private MessageChannel(BluetoothSocket socket) throws IOException
        {
            // The socket is kept for closeBTSocket. The streams are fetched once here and reused
            // for every read and write.
            this.btSocket = socket;

            in = socket.getInputStream();
            out = socket.getOutputStream();
        }

        @Override
        public void writeBytes(byte[] message)
        {
            try {
                // Write failures are logged, not rethrown, since writeBytes declares no exception.
                out.write(message);
                out.flush();
            } catch(IOException e) {
                Log.e(LOG_TAG, "Failed to communicate with Bluetooth PEL device", e);
            }
        }

        @Override
        public byte[] readBytes()
        {
            try {
                byte[] input = new byte[1024];

                // Wait briefly for data to arrive
                int waited = 0;
                final int maxSleepMillis = 50;
                final int sleepTimeMillis = 15;
                // Polls every 15 ms while nothing is available and under 50 ms has been counted.
                // waited goes 0, 15, 30, 45, 60, so there are at most four sleeps, about 60 ms. At
                // most 1024 bytes are then read per call.
                while(in.available() == 0 && waited < maxSleepMillis) {
                    waited += sleepTimeMillis;
                    Thread.sleep(sleepTimeMillis);
                }

                if(in.available() == 0) {
                    return new byte[0];
                }

                int length = in.read(input);
                // Subarray it, you want what you pass out of here to be as
                // compact as possible
                return length == -1 ? new byte[0] : Arrays.copyOf(input, length);
            } catch(IOException e) {
                Log.e(LOG_TAG, "Failed to read from Bluetooth PEL device", e);
            } catch(InterruptedException e) {
                Log.w(LOG_TAG, "Interrupted while Bluetooth communicating -- may have been cancelled", e);
            }
            // I/O errors and interruption both end with an empty array, the same result as no data
            // arriving.
            return new byte[0];
        }

        @Override
        public boolean closeBTSocket()
        {
            try {
                btSocket.close();
                return true;
            } catch(IOException e) {
                Log.w(LOG_TAG, "Could not close Bluetooth socket", e);
                return false;
            }
        }

        @Override
        public boolean isBTSocketOpen()
        {
            // Always reports the socket as open
            return true;
        }
    }
}

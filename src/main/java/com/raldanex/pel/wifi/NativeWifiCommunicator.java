/*
 * Connects to and disconnects from a PEL device through the native helper, turning its result
 * codes into a Device or an IOException. connectTo(WifiAddress) makes the native call, and
 * connectTo(Device) wraps it and adds the device's name to the error. disconnect clears the
 * connected device in the repository and then closes the native link. Each native call holds the
 * PELFunctions class monitor, the same lock NativeWifiScanner.scan takes, so these calls and a
 * scan never run at once.
 */
package com.raldanex.pel.wifi;

import android.content.Context;
import android.util.Log;

import com.raldanex.pel.R;
import com.raldanex.pel.devices.AbstractCommunicator;
import com.raldanex.pel.devices.ConnectedDeviceRepositoryFactory;
import com.raldanex.pel.devices.Device;
import com.raldanex.pel.peljni.PELFunctions;
import com.raldanex.pel.spi.Factory;

import java.io.IOException;

/**
 * Communicator that encapsulates the connection logic for connecting to a
 * PEL device over WiFi through the native JNI layer.
 */
public class NativeWifiCommunicator extends AbstractCommunicator<WifiAddress> {
    private final String TAG = "PEL " + NativeWifiCommunicator.class.getName();

    public NativeWifiCommunicator(PELFunctions helper, Context context) {
        super(helper, context);
    }

    @Override
    public Device<WifiAddress> connectTo(WifiAddress addressable) throws IOException {
        synchronized (PELFunctions.class) {
            int resultCode = nativeHelper.connectToIP(addressable.getIP().getHostAddress(), addressable.getPort(), addressable.getProtocol().getValue());

            // 200 is the only success code; the device is named after the instrument name the
            // native layer reports.
            if (resultCode == 200) {
                // Connected Successfully
                String name = nativeHelper.getPELInstrumentName();
                return new Device<>(name, addressable);
            }

            String errorMessage = "";
            switch (resultCode) {
                case 0: {
                    errorMessage = context.getString(R.string.connection_failed_message_no_ip_access);
                    break;
                }
                case 10: {
                    errorMessage = context.getString(R.string.connection_failed_message_no_response);
                    break;
                }
                case 15: {
                    errorMessage = context.getString(R.string.connection_failed_message_unknown_instrument);
                    break;
                }
                // Any other code is only logged, so the IOException below carries an empty
                // message.
                default: {
                    Log.w(TAG, "Unexpected IP response: " + resultCode);
                }
            }

            throw new IOException(errorMessage);
        }
    }

    @Override
    public Device<WifiAddress> connectTo(Device<WifiAddress> device) throws IOException {
        try {
            return connectTo(device.getAddress());
        } catch (IOException e) {
            String name = device.getName();
            if (name.isEmpty()) name = device.getAddress().toString();

            throw new IOException(context.getString(R.string.connection_failed_message, name) + "\n" + e.getMessage());
        }
    }

    @Override
    public void disconnect() throws IOException {
        synchronized (PELFunctions.class) {
            Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create().setConnectedDevice(null);
            nativeHelper.disconnectWiFiPEL();
        }
    }
}

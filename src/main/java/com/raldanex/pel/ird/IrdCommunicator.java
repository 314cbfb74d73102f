/*
 * Opens and closes WiFi links to PEL devices through a native helper. connectTo with an address
 * calls the native IRD connect, and on status 200 builds a Device named from the instrument;
 * otherwise it maps the status to a localized IOException. The Device overload delegates to it and
 * prefixes the failure with the device's name. disconnect clears the shared connected-device
 * record and then drops the native link. Both connect and disconnect lock on PELFunctions.class,
 * so their native calls run one at a time.
 */
package com.raldanex.pel.ird;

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
 * A Communicator for WiFi-connected PEL devices
 */
public class IrdCommunicator extends AbstractCommunicator<IrdAddress> {

    private final String TAG = "PEL " + IrdCommunicator.class.getName();

    public IrdCommunicator(PELFunctions nativeHelper, Context context) {
        super(nativeHelper, context);
    }

    @Override
    public Device<IrdAddress> connectTo(IrdAddress address)
            throws IOException {
        // Holds the class lock across the connect call and the name query so no other locked
        // native call can run between them.
        synchronized (PELFunctions.class) {
            int connectViaIRDResult = nativeHelper.connectViaIRD(address.getIP().getHostAddress(),
                    address.getSerial(), address.getPassword());

            // Status 200 is the only success value; every other status falls through to an
            // exception.
            if (200 == connectViaIRDResult) {
                // connected successfully
                String name = nativeHelper.getPELInstrumentName();
                return new Device<IrdAddress>(name, address);
            }
            else {
                // Stays empty for status codes not listed below, so those throw an IOException
                // with an empty message after the warning is logged.
                String failureMessage = "";
                switch (connectViaIRDResult) {
                    case 0:
                        // IRD not connected
                        failureMessage =
                                context.getString(R.string.ird_connection_failed_message_no_ird_connection);
                        break;
                    case 2:
                        // no response from IRD
                        failureMessage =
                                context.getString(R.string.ird_connection_failed_message_no_ird_response);
                        break;
                    case 3:
                        // no response from instrument
                        failureMessage =
                                context.getString(R.string.ird_connection_failed_message_no_instrument);
                        break;
                    case 6:
                        // no PEL in listing on WiFi connection
                        failureMessage =
                                context.getString(R.string.ird_connection_failed_message_no_pel_listing);
                        break;
                    case 7:
                        // PEL connected but password rejected
                        failureMessage =
                                context.getString(R.string.ird_connection_failed_message_wrong_password);
                        break;
                    case 10:
                        // PEL found but no response to connect request
                        failureMessage =
                                context.getString(R.string.ird_connection_failed_message_no_response);
                        break;
                    case 15:
                        // PEL found but is not a supported instrument
                        failureMessage =
                                context.getString(R.string.connection_failed_message_unknown_instrument);
                        break;
                    default:
                        // Logging the raw status keeps unlisted codes visible, since the message
                        // thrown for them carries no text.
                        Log.w(TAG, "Unexpected IRD response: " + connectViaIRDResult);
                        break;
                }
                throw new IOException(failureMessage);
            }
        }
    }

    @Override
    public Device<IrdAddress> connectTo(Device<IrdAddress> device)
            throws IOException {
        try {
            // Reuses the address overload; only its IOException is caught and rewrapped here.
            return connectTo(device.getAddress());
        } catch (IOException e) {
            String name = device.getName();
            // An empty device name falls back to the IP text from IrdAddress.toString so the
            // message still identifies the target.
            if (name.isEmpty()) {
                name = device.getAddress().toString();
            }

            // Builds the final text as the formatted connection-failed line with the name, a
            // newline, then the specific reason from the inner exception, which is empty for
            // unlisted status codes.
            throw new IOException(context.getString(R.string.connection_failed_message, name)
                    + "\n" + e.getMessage());
        }
    }

    @Override
    public void disconnect() throws IOException {
        synchronized (PELFunctions.class) {
            // Clears the repository's connected device before the native disconnect, inside the
            // same lock as connect.
            Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create()
                    .setConnectedDevice(null);
            nativeHelper.disconnectWiFiPEL();
        }
    }
}

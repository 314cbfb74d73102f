/*
 * Confirmation dialog for disconnecting the current instrument. Confirming looks up the connected
 * device in the repository, gets a communicator from CommunicatorFactory for the class of the
 * device's address, and disconnects it; the repository is then cleared and the optional
 * DisconnectCallback is notified. Declining only dismisses the dialog.
 */
package com.raldanex.pel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.raldanex.pel.devices.Address;
import com.raldanex.pel.devices.Communicator;
import com.raldanex.pel.devices.CommunicatorFactory;
import com.raldanex.pel.devices.ConnectedDeviceRepository;
import com.raldanex.pel.devices.ConnectedDeviceRepositoryFactory;
import com.raldanex.pel.devices.Device;
import com.raldanex.pel.spi.Factory;
import com.raldanex.pel.util.Optional;

import java.io.IOException;

public class FragmentDisconnect extends DialogFragment 
{
    /**
     * Implemented by the host so it can react once the connected device has been cleared.
     */
    public interface DisconnectCallback
    {
        public void onDisconnect();
    }

    private static final String LOG_TAG = "PEL FragmentDisconnect";
    private DisconnectCallback mCallback;
    
    public void setCallback(DisconnectCallback callback)
    {
        this.mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        Dialog alertDialog = new AlertDialog.Builder(getActivity())
            .setTitle(getString(R.string.disconnect_instrument_title))
            .setMessage(getString(R.string.disconnect_instrument_message))
            .setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        dismiss();
                    }
                }
            )
            .setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        onDisconnect();
                    }
                }
            )
            .create();
        // A tap outside the dialog does not close it.
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }
    
    @Override
    public void onDetach() 
    {
        super.onDetach();
    }
    
    private void onDisconnect()
    {
        final ConnectedDeviceRepository connectedDeviceRepository =
            Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create();
        // With no connected device the communicator step is skipped, but the repository is still
        // cleared and the callback still runs.
        final Optional<Device<? extends Address>> optDevice = connectedDeviceRepository.getConnectedDevice();
        
        if (optDevice.isPresent())
        {
            final Device<? extends Address> device = optDevice.get();
            // The communicator is chosen from the runtime class of the device's address, not from
            // the device object.
            final Communicator communicator = 
                Factory.getFactory(CommunicatorFactory.class).createFor
                (
                    device.getAddress().getClass(),
                    getActivity()
                );
            try
            {
                communicator.disconnect();
            }
            catch (IOException e)
            {
                // A failed disconnect is only logged and does not stop the clearing that follows.
                Log.e(LOG_TAG, "communicator IOException", e); 
            }
        }
        // Cleared in every case, so the instrument counts as disconnected even when disconnect
        // threw.
        connectedDeviceRepository.setConnectedDevice(null);
        // setCallback is optional, so the callback may be null here.
        if (mCallback != null)
        {
            mCallback.onDisconnect();
        }
    }   
}

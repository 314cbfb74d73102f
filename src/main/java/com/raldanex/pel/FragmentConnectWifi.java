/*
 * Builds the Wi-Fi connect tab: a fixed list with a search entry and an add-instrument entry, and
 * an available-instruments list that is filled after a scan. The search entry works out the
 * phone's subnet and opens a scan dialog, whose answer scanDevices validates before opening a
 * ScanProgressFragment; its UiScanCallback sorts the found devices by name and lists them. Tapping
 * a listed device, or confirming a manually entered address, goes through connectDevice, whose
 * UiConnectionCallback saves the device and makes it the connected one. Both callbacks hand their
 * UI work to workQueue, which the fragment pauses in onPause and resumes in onResume, and a
 * connection error dialog is closed after 15 seconds by timer.
 */
package com.raldanex.pel;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.raldanex.pel.database.DataAccessObject;
import com.raldanex.pel.devices.Address;
import com.raldanex.pel.devices.ConnectedDeviceRepositoryFactory;
import com.raldanex.pel.devices.Device;
import com.raldanex.pel.spi.Factory;
import com.raldanex.pel.util.ConnectivityHelper;
import android.util.Patterns;
import com.raldanex.pel.util.Schedulers;
import com.raldanex.pel.util.WorkQueue;
import com.raldanex.pel.wifi.ConnectionAddFragment;
import com.raldanex.pel.wifi.ConnectionScanFragment;
import com.raldanex.pel.wifi.ScanProgressFragment;
import com.raldanex.pel.wifi.WifiAddress;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class FragmentConnectWifi extends Fragment
{
    private static final String TAG_SCAN = "scan";
    private static final String TAG_ADD = "add";
    private static final String TAG_ENABLE_WIFI_OR_DATA = "enable_wifi_or_data";
    private static final String TAG_CONNECT = "connect";
    private static final String TAG_ERROR = "error";

    /**
     * Every callback submits its UI step here rather than running it directly, so that work
     * follows the pause and resume calls made from the fragment's lifecycle methods.
     */
    private final WorkQueue workQueue = new WorkQueue();
    /**
     * Used only by autoDismissDialog; the dismissal it schedules is still passed to workQueue
     * instead of running on the timer's thread.
     */
    private final ScheduledExecutorService timer = Schedulers.newTimer();

    private View mView;
    private DataAccessObject mDao;

    /**
     * Kept from onCreateView so scan results that arrive later can inflate their rows with the
     * same inflater.
     */
    private LayoutInflater mInflater;

    /**
     * mLayoutAvailableList is created in code and nested inside mLayoutAvailable below its header,
     * so populateScannedDevices can clear and refill it without removing the header.
     */
    private LinearLayout mLayoutConnect, mLayoutAvailable, mLayoutAvailableList;
    private Activity mActivity;
    private Context mContext;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // mContext is the application context and is used only to construct the
        // available-instruments container.
        mActivity = getActivity();
        mContext = mActivity.getApplicationContext();
        mInflater = inflater;
        // Inflated with no parent; the view returned from this method is attached to the container
        // by the fragment framework.
        mView = inflater.inflate(R.layout.fragment_tab_connect_wifi, null);

        // Used only once a connection succeeds, to record the connected device.
        mDao = new DataAccessObject(getActivity());

        mLayoutConnect = mView.findViewById(R.id.layout_connect_instrument);
        RelativeLayout header = (RelativeLayout) inflater.inflate(R.layout.list_header, null);
        TextView tvHeader = header.findViewById(R.id.text_view_title);
        tvHeader.setText(getString(R.string.list_header_connect_wifi));
        mLayoutConnect.addView(header);

        RelativeLayout searchInstruments = (RelativeLayout) inflater.inflate(R.layout.list_item, null);
        TextView searchText = searchInstruments.findViewById(R.id.text_view_title);
        searchText.setText(getString(R.string.list_item_connect_search_instruments));
        searchInstruments.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WifiManager wm = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
                String ipAddress = Formatter.formatIpAddress(wm.getDhcpInfo().ipAddress);
                int lastDotIndex = ipAddress.lastIndexOf(".");
                // With no dot, lastIndexOf gives -1; clamping to 0 keeps the substring end index
                // from going negative.
                if (lastDotIndex <= 0)
                {
                    lastDotIndex = 0;
                }
                String networkAddress = ipAddress.substring(0, lastDotIndex < ipAddress.length() ? (lastDotIndex + 1) : lastDotIndex) + "0";
                final ConnectionScanFragment scanFrag = new ConnectionScanFragment();
                scanFrag.setIpAddress(networkAddress);
                scanFrag.setNoticeDialogListener(new ConnectionScanFragment.NoticeDialogListener()
                {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog, String ipAddress, String port)
                    {
                        // The dialog returns raw text; scanDevices does the IP and port
                        // validation.
                        scanDevices(ipAddress, port);
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog)
                    {
                    }
                });
                scanFrag.show(getFragmentManager(), TAG_SCAN);
            }
        });
        mLayoutConnect.addView(searchInstruments);

        RelativeLayout addNewInstrument = (RelativeLayout) inflater.inflate(R.layout.list_item, null);
        TextView addText = addNewInstrument.findViewById(R.id.text_view_title);
        addText.setText(getString(R.string.list_item_connect_add_instrument));
        addNewInstrument.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ConnectionAddFragment addFrag = new ConnectionAddFragment();
                addFrag.setNoticeDialogListener(new ConnectionAddFragment.NoticeDialogListener()
                {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog, String ipAddress, String port, WifiAddress.Protocol protocol)
                    {
                        // Connects only when Wi-Fi or mobile data is on and both the IP and the
                        // port are valid; any other case falls to the else branch.
                        if ((ConnectivityHelper.isWirelessEnabled(getActivity()) || ConnectivityHelper.isMobileEnabled(getActivity()))
                                && Patterns.IP_ADDRESS.matcher(ipAddress).matches()
                                && isUdpValid(port))
                        {
                            try
                            {
                                // The device starts with an empty name and uses the protocol
                                // picked in the dialog, whereas scanDevices always uses UDP.
                                Device<WifiAddress> newDevice = new Device<WifiAddress>
                                    (
                                        "",
                                        new WifiAddress
                                        (
                                            InetAddress.getByName(ipAddress),
                                            Integer.parseInt(port),
                                            protocol
                                        )
                                    );
                                connectDevice(newDevice);
                            }
                            catch (UnknownHostException e)
                            {
                                // A string the pattern accepts is a literal IP address, which
                                // InetAddress only checks for format and never looks up, so this
                                // exception is treated as impossible.
                                throw new AssertionError("Address " + ipAddress + " was incorrectly validated by pattern " + Patterns.IP_ADDRESS );
                            }                        
                        }
                        else
                        {
                            // Input errors are reported before connectivity, so the
                            // enable-Wi-Fi-or-data prompt appears only when both the IP and the
                            // port are valid; a bad IP hides a bad port.
                            if (!Patterns.IP_ADDRESS.matcher(ipAddress).matches())
                            {
                                ErrorFragment errorFragment = new ErrorFragment();
                                errorFragment.setMessage(getString(R.string.ip_address_error));
                                errorFragment.show(getFragmentManager(), TAG_ERROR);                               
                            }
                            else if (!isUdpValid(port))
                            {
                                ErrorFragment errorFragment = new ErrorFragment();
                                errorFragment.setMessage(getString(R.string.port_error));
                                errorFragment.show(getFragmentManager(), TAG_ERROR);
                            }
                            else
                            {
                                new EnableWifiOrDataFragment().show(getFragmentManager(), TAG_ENABLE_WIFI_OR_DATA);
                            }
                        }
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog)
                    {
                    }
                });
                addFrag.show(getFragmentManager(), TAG_ADD);
            }
        });
        mLayoutConnect.addView(addNewInstrument);

        mLayoutAvailable = mView.findViewById(R.id.layout_available_instruments);
        RelativeLayout availableHeader = (RelativeLayout) inflater.inflate(R.layout.list_header, null);
        TextView availHeader = availableHeader.findViewById(R.id.text_view_title);
        availHeader.setText(getString(R.string.list_header_available_instruments));
        mLayoutAvailable.addView(availableHeader);

        mLayoutAvailableList = new LinearLayout(mContext);
        mLayoutAvailableList.setOrientation(LinearLayout.VERTICAL);       
        mLayoutAvailableList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mLayoutAvailable.addView(mLayoutAvailableList);

        return mView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Paired with the pause in onPause, so UI work from the scan and connection callbacks is
        // submitted to a queue whose state follows the fragment's visibility.
        this.workQueue.resume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        this.workQueue.pause();
    }

    private void populateScannedDevices
    (
        List<Device<WifiAddress>> devices,
        LayoutInflater inflater,
        LinearLayout layoutToAdd
    )
    {
        // Clearing first makes each completed scan replace the previous results instead of
        // appending to them.
        layoutToAdd.removeAllViews();
        for (final Device<WifiAddress> device : devices)
        {
            RelativeLayout deviceItem = (RelativeLayout)inflater.inflate(R.layout.list_item_detailed, null);
            TextView deviceName = deviceItem.findViewById(R.id.text_view_title);
            TextView deviceAddress = deviceItem.findViewById(R.id.text_view_subtitle);
            deviceName.setText(device.getName());
            deviceAddress.setText(device.getAddress().getIP().getHostAddress());
            layoutToAdd.addView(deviceItem);
            // Connectivity is checked when the row is tapped, not when the list was built, so
            // turning Wi-Fi off after a scan still leads to the enable prompt.
            deviceItem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    boolean isWifiEnabled = ConnectivityHelper.isWirelessEnabled(getActivity());
                    boolean isDataEnabled = ConnectivityHelper.isMobileEnabled(getActivity());

                    if (isWifiEnabled || isDataEnabled)
                    {
                        connectDevice(device);
                    }
                    else
                    {
                        //wifi and data is turned off, show UI to turn them on
                        new AutoConnectionEnableWifiOrDataFragment().show(getFragmentManager(), TAG_ENABLE_WIFI_OR_DATA);
                    }
                }
            });
        }       
    }

    private void connectDevice(Device<WifiAddress> device)
    {
        // The callback is given the dialog it belongs to, so it can dismiss it whether the
        // connection succeeds or fails.
        final ConnectionProgressFragment<WifiAddress> connectFragment = new ConnectionProgressFragment<WifiAddress>();
        connectFragment.setDevice(device);
        connectFragment.setCallback(new UiConnectionCallback(connectFragment));
        connectFragment.show(getFragmentManager(), TAG_CONNECT);
    }

    private void scanDevices(final String ipAddress, final String port)
    {
        final ScanProgressFragment scanFrag = new ScanProgressFragment();
        try
        {
            // Scans always use UDP. The IP is tested first, so when both inputs are bad only the
            // IP error is shown.
            if (Patterns.IP_ADDRESS.matcher(ipAddress).matches() && isUdpValid(port))
            {
                final WifiAddress deviceAddress = new WifiAddress
                (
                    InetAddress.getByName(ipAddress),
                    Integer.parseInt(port),
                    WifiAddress.Protocol.UDP
                );
                scanFrag.setAddress(deviceAddress);
                scanFrag.setCallback(new UiScanCallback(scanFrag));
                scanFrag.show(getFragmentManager(), TAG_SCAN);
            }
            else if (!Patterns.IP_ADDRESS.matcher(ipAddress).matches())
            {
                ErrorFragment errorFragment = new ErrorFragment();
                errorFragment.setMessage(getString(R.string.ip_address_error));
                errorFragment.show(getFragmentManager(), TAG_ERROR);
            }
            else if (!isUdpValid(port))
            {
                ErrorFragment errorFragment = new ErrorFragment();
                errorFragment.setMessage(getString(R.string.port_error));
                errorFragment.show(getFragmentManager(), TAG_ERROR);
            }
        }
        catch (UnknownHostException e)
        {
            // Only printed; no dialog is shown in this case.
            e.printStackTrace();
        }
    }

    private List<Device<WifiAddress>> sortDevices(final Set<Device<WifiAddress>> devices)
    {
        // The set is copied into a list so it can be sorted. Collections.sort is stable, so
        // devices with equal names keep the set's iteration order, and String.compareTo is
        // case-sensitive, so "Zeta" sorts before "alpha".
        final ArrayList<Device<WifiAddress>> sortedDevices = new ArrayList<Device<WifiAddress>>(devices);
        Collections.sort
        (
            sortedDevices,
            new Comparator<Device<WifiAddress>>()
            {
                @Override
                public int compare(Device<WifiAddress> lhs, Device<WifiAddress> rhs)
                {
                    return lhs.getName().compareTo(rhs.getName());
                }
            }
        );
        return sortedDevices;
    }
    
    private void autoDismissDialog(final DialogFragment dialog)
    {
        // Runs after 15 seconds on the timer thread, which does not touch the dialog itself but
        // submits the dismissal to workQueue alongside the other UI steps.
        timer.schedule(
            new Runnable()
            {
                @Override
                public void run()
                {
                    workQueue.submit(new Runnable()
                    {
                        public void run()
                        {
                            dialog.dismiss();
                        }
                    });
                }
            },
            15L,
            TimeUnit.SECONDS);
    }
    
    /**
     * Each instance is bound to one ScanProgressFragment so the result handlers can close that
     * progress dialog.
     */
    private final class UiScanCallback implements ScanProgressFragment.ScanCallback
    {
        private final DialogFragment dialog;

        private UiScanCallback(DialogFragment dialog)
        {
            this.dialog = dialog;
        }

        @Override
        public void onScanComplete(final Set<Device<WifiAddress>> devices)
        {
            workQueue.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is closed before the list is sorted and rebuilt.
                    dialog.dismiss();
                    final List<Device<WifiAddress>> sortedDevices = sortDevices(devices);
                    populateScannedDevices(sortedDevices, mInflater, mLayoutAvailableList);
                }
            });
        }

        @Override
        public void onScanFailed(final IOException exception)
        {
            workQueue.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    dialog.dismiss();
                    ErrorFragment scanError = new ErrorFragment();
                    scanError.setMessage(exception.getMessage());
                    // Shown with a null tag, unlike the other error dialogs, which use TAG_ERROR
                    // or TAG_CONNECT_ERROR.
                    scanError.show(getFragmentManager(), null);
                }
            });
        }
    }

    private final class UiConnectionCallback implements ConnectionProgressFragment.ConnectionCallback
    {
        /**
         * A tag separate from TAG_ERROR, used for the connection error dialog that is
         * auto-dismissed.
         */
        private static final String TAG_CONNECT_ERROR = "connect_error";
        private final DialogFragment dialog;

        private UiConnectionCallback(DialogFragment dialog)
        {
            this.dialog = dialog;
        }

        @Override
        public void onConnect(final Device<? extends Address> device)
        {
            workQueue.submit(new Runnable()
            {
                public void run()
                {
                    dialog.dismiss();
                    // The device is saved and set as the connected device before leaving the
                    // screen; the activity then goes back and selects navigation item index 1.
                    mDao.addDevice(device);
                    Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create().setConnectedDevice(device);
                    getActivity().onBackPressed();
                    ((ActivityMain) getActivity()).getSupportActionBar().setSelectedNavigationItem(1);
                }
            });
        }

        @Override
        public void onFail(final String error)
        {
        	workQueue.submit(new Runnable()
        	{
        		public void run()
        		{
	        		dialog.dismiss();
	        		ErrorFragment connectionError = new ErrorFragment();
	        		connectionError.setMessage(error);
	        		connectionError.show(getFragmentManager(), TAG_CONNECT_ERROR);
            		// Connection errors, unlike the other error dialogs here, close themselves 15
            		// seconds after being shown.
            		autoDismissDialog(connectionError);
        		}
        	});
        }
    }

    /**
     * The regex allows 1 to 5 digits, so parseInt can never overflow, and the range check then
     * keeps 1 to 65535: "0" and "00000" fail the range, "65536" passes the regex but fails the
     * range, and "" or "80a" fail the regex. It is applied to every port, including those for a
     * non-UDP protocol.
     */
    private final boolean isUdpValid(final String port)
    {
        if (!Pattern.matches("\\d{1,5}", port))
        {
            return false;
        }
        final int portAsInt = Integer.parseInt(port);
        return (0 < portAsInt && portAsInt <= 65535);
    }
}

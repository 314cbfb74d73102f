/*
 * Builds the connect tab, where the user adds an instrument by URL, serial and password or taps a
 * recently connected instrument to reconnect. Adding checks the input, requires wifi or mobile
 * data, and resolves the host on a background AsyncTask. It then builds a Device and opens a
 * ConnectionProgressFragment, whose callback either saves the device and leaves the tab, or shows
 * an error that closes itself after 15 seconds. Callbacks that touch the UI are queued on a
 * WorkQueue that onResume resumes and onPause pauses. The recent list is rebuilt from the data
 * access object on every resume, newest connection first.
 */
package com.raldanex.pel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.raldanex.pel.database.DataAccessObject;
import com.raldanex.pel.devices.Address;
import com.raldanex.pel.devices.ConnectedDeviceRepositoryFactory;
import com.raldanex.pel.devices.Device;
import com.raldanex.pel.ird.ConnectionAddFragment;
import com.raldanex.pel.ird.IrdAddress;
import com.raldanex.pel.spi.Factory;
import com.raldanex.pel.util.ConnectivityHelper;
import com.raldanex.pel.util.Schedulers;
import com.raldanex.pel.util.WorkQueue;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * Holds the views, the DAO and the queue that all the dialogs and callbacks below share, so
 * everything runs against this fragment's current activity.
 */
public class FragmentConnectIrd extends Fragment {

    /**
     * Fragment manager tags for the dialogs this class shows.
     */
    private static final String TAG_CONNECT = "connect";
    private static final String TAG_ADD = "add";
    private static final String TAG_ERROR = "error";
    private static final String TAG_ENABLE_WIFI_OR_DATA = "enable_wifi_or_data";

    /**
     * Used only by autoDismissDialog to fire a delayed task; that task does not touch the dialog
     * itself but hands the dismissal to workQueue.
     */
    private final ScheduledExecutorService timer = Schedulers.newTimer();
    /**
     * Paused in onPause and resumed in onResume; any UI work from async callbacks or the timer
     * goes through it rather than running directly.
     */
    private final WorkQueue workQueue = new WorkQueue();

    private DataAccessObject mDao;
    private Activity mActivity;
    private Context mContext;

    private View mView;
    private LinearLayout mLayoutConnect;
    private LinearLayout mLayoutAvailable;
    private LinearLayout mLayoutAvailableList;

    private LayoutInflater mInflater;

    /**
     * Replaced with a fresh list on each populateRecentDevices call, so it is null until the first
     * onResume.
     */
    private List<Device<IrdAddress>> recentDevices;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mActivity = getActivity();
        mContext = mActivity.getApplicationContext();
        mInflater = inflater;
        mView = inflater.inflate(R.layout.fragment_tab_connect_data, null);
        // Reads and writes the saved device history used by the recent list and by a successful
        // connect.
        mDao = new DataAccessObject(getActivity());

        // Connect instrument
        mLayoutConnect = mView.findViewById(R.id.layout_connect_instrument);

        // Static header and an "add instrument" row for the connect section; these are built once
        // here and are not rebuilt on resume.
        RelativeLayout headerLayout = (RelativeLayout) inflater.inflate(R.layout.list_header, null);
        TextView headerTitle = headerLayout.findViewById(R.id.text_view_title);
        headerTitle.setText(getString(R.string.list_header_connect_ird));
        mLayoutConnect.addView(headerLayout);

        RelativeLayout addLayout = (RelativeLayout) inflater.inflate(R.layout.list_item, null);
        TextView addTitle = addLayout.findViewById(R.id.text_view_title);
        addTitle.setText(getString(R.string.list_item_connect_add_instrument));
        addLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConnectionAddFragment dialog = new ConnectionAddFragment();
                dialog.setNoticeDialogListener(new ConnectionAddFragment.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog, String url, String serial, String pwd) {

                        // Validate user input
                        boolean isValidSerial = isValidMinAscii(serial, 1);
                        boolean isValidPwd = isValidMinAscii(pwd, 1);
                        // Serial and password must both be all ASCII and non-blank after trimming;
                        // the URL is not checked here, so a bad URL shows up later as a failed DNS
                        // lookup.
                        if (!isValidSerial || !isValidPwd) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getString(R.string.validation_error_title))
                                    .setMessage(getString(R.string.validation_error_message))
                                    .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Do nothing
                                        }
                                    })
                                    .show();
                            return;
                        }

                        // Require wifi or mobile data, then look up the host and connect
                        if (!(ConnectivityHelper.isWirelessEnabled(getActivity()) || ConnectivityHelper.isMobileEnabled(getActivity()))) {
                            // With neither wifi nor mobile data enabled, the lookup would fail
                            // anyway, so the user is asked to turn one on and nothing is started.
                            DialogFragment enableDialog = new EnableWifiOrDataFragment();
                            enableDialog.show(getFragmentManager(), TAG_ENABLE_WIFI_OR_DATA);
                            return;
                        }
                        // The argument order url, serial, pwd must match the params[0..2] reads in
                        // doInBackground.
                        FragmentConnectIrd.DnsLookupAndConnectTask dnsLookupTask = new FragmentConnectIrd.DnsLookupAndConnectTask();
                        dnsLookupTask.execute(url, serial, pwd);
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                        // NOOP
                    }
                });
                dialog.show(getFragmentManager(), TAG_ADD);
            }
        });
        mLayoutConnect.addView(addLayout);

        // Available instruments
        mLayoutAvailable = mView.findViewById(R.id.layout_available_instruments);

        RelativeLayout contentLayout = (RelativeLayout) inflater.inflate(R.layout.list_header, null);
        TextView contentTitle = contentLayout.findViewById(R.id.text_view_title);
        contentTitle.setText(getString(R.string.list_header_available_instruments));
        mLayoutAvailable.addView(contentLayout);

        mLayoutAvailableList = new LinearLayout(mContext);
        mLayoutAvailableList.setOrientation(LinearLayout.VERTICAL);
        mLayoutAvailableList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mLayoutAvailable.addView(mLayoutAvailableList);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The queue is resumed before the list is rebuilt, so callbacks held back while paused can
        // run against a live fragment.
        workQueue.resume();
        populateRecentDevices(mInflater);
    }

    @Override
    public void onPause() {
        super.onPause();
        workQueue.pause();
    }

    /**
     * The callback is bound to this same progress dialog, so success or failure dismisses exactly
     * the dialog shown here.
     */
    private void connectDevice(Device<IrdAddress> device) {
        ConnectionProgressFragment dialogFragment = new ConnectionProgressFragment();
        dialogFragment.setDevice(device);
        dialogFragment.setCallback(new UiConnectionCallback(dialogFragment));
        dialogFragment.show(getFragmentManager(), TAG_CONNECT);
    }

    private List<Device<IrdAddress>> sortDevices(Set<Device<IrdAddress>> recentDevices) {
        List<Device<IrdAddress>> sortedDevices = new ArrayList<Device<IrdAddress>>(recentDevices);

        // Sort alphabetically
        Collections.sort(sortedDevices, new Comparator<Device<IrdAddress>>() {
            @Override
            public int compare(Device<IrdAddress> lhs, Device<IrdAddress> rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });

        return sortedDevices;
    }

    /**
     * Closes the dialog 15 seconds after the call; if the fragment is paused when the timer fires,
     * the dismissal waits in workQueue.
     */
    private void autoDismissDialog(final DialogFragment dialog) {
        timer.schedule(new Runnable() {
            @Override
            public void run() {
                workQueue.submit(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });
            }
        }, 15, TimeUnit.SECONDS);
    }

    /**
     * Rebuilds the recent list from scratch: reload from the DAO, sort newest first, clear the
     * section, then either hide it or add a header and one row per device.
     */
    private void populateRecentDevices(LayoutInflater inflater) {
        // Get recently connected devices
        updateRecentDevices();
        sortDevicesByDateDesc(recentDevices);

        // Clear any views from before
        mLayoutAvailable.removeAllViews();

        // Show or hide content
        if (recentDevices.size() == 0) {
            // An empty history hides the whole section, header included, rather than showing an
            // empty list.
            mLayoutAvailable.setVisibility(View.GONE);
        }
        else {
            mLayoutAvailable.setVisibility(View.VISIBLE);

            // Header
            RelativeLayout headerLayout = (RelativeLayout) inflater.inflate(R.layout.list_header, null);
            TextView headerTitle = headerLayout.findViewById(R.id.text_view_title);
            headerTitle.setText(getString(R.string.list_header_available_instruments));
            mLayoutAvailable.addView(headerLayout);

            // Add to UI
            for (final Device<IrdAddress> device : recentDevices) {
                // Each row shows the device name as its title and the address's toString as its
                // subtitle.
                RelativeLayout contentLayout = (RelativeLayout) inflater.inflate(R.layout.list_item_detailed, null);
                TextView contentTitle = contentLayout.findViewById(R.id.text_view_title);
                TextView contentSubtitle = contentLayout.findViewById(R.id.text_view_subtitle);
                contentTitle.setText(device.getName());
                contentSubtitle.setText(device.getAddress().toString());
                mLayoutAvailable.addView(contentLayout);

                // Each listener captures its own final device, so tapping a row reconnects that
                // row's device.
                contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        connectDevice(device);
                    }
                });
            }
        }
    }

    /**
     * Copies the DAO result into a new ArrayList, so the in-place sort below reorders this list
     * only.
     */
    private void updateRecentDevices() {
        recentDevices = new ArrayList<Device<IrdAddress>>();
        for (Device<IrdAddress> device : mDao.getRecentDevices(IrdAddress.class)) {
            recentDevices.add(device);
        }
    }

    /**
     * Sorts in place, newest last connection first. For example, with A connected yesterday, B
     * today and C never, the order becomes B, A, C.
     */
    private void sortDevicesByDateDesc(List<Device<IrdAddress>> devices) {
        // Sort by date descending
        Collections.sort(devices, new Comparator<Device<? extends Address>>() {
            @Override
            public int compare(Device<? extends Address> lhs, Device<? extends Address> rhs) {
                DateTime epoch = new DateTime(0);
                // A missing connection time counts as the epoch, so such devices sort after every
                // device that has a date; comparing rhs to lhs gives the descending order.
                return rhs.getLastConnectionDateTime().or(epoch).compareTo(lhs.getLastConnectionDateTime().or(epoch));
            }
        });
    }

    /**
     * canEncode checks every character fits US-ASCII, and the trimmed length check rejects
     * whitespace-only input. With length 1, "ab" passes, while "  " fails after trimming and "é"
     * fails encoding.
     */
    private boolean isValidMinAscii(String s, int length) {
        return Charset.forName("US-ASCII").newEncoder().canEncode(s) && s.trim().length() >= length;
    }

    /**
     * Receives the connect result, possibly off the UI thread, and queues all dialog and
     * navigation work on workQueue.
     */
    private final class UiConnectionCallback implements ConnectionProgressFragment.ConnectionCallback {
        private static final String TAG_CONNECT_ERROR = "connect_error";
        private final DialogFragment dialog;
        private UiConnectionCallback(DialogFragment dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onConnect(final Device<? extends Address> device) {
            // The order matters: dismiss the progress dialog, save the device to history, mark it
            // as the connected device, then navigate away from this tab.
            workQueue.submit(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    mDao.addDevice(device);
                    // Registers the device through the factory-created repository so code outside
                    // this fragment can reach the live connection.
                    Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create().setConnectedDevice(device);
                    // Go back to connect instrument tab
                    getActivity().onBackPressed();
                    ((ActivityMain) getActivity()).getSupportActionBar().setSelectedNavigationItem(1);
                }
            });
        }

        @Override
        public void onFail(final String msg) {
            // Swaps the progress dialog for an error dialog showing msg, which then closes itself
            // through autoDismissDialog.
            workQueue.submit(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    ErrorFragment dialogError = new ErrorFragment();
                    dialogError.setMessage(msg);
                    dialogError.show(getFragmentManager(), TAG_CONNECT_ERROR);
                    autoDismissDialog(dialogError);
                }
            });
        }
    }

    /**
     * Resolves the entered host off the UI thread behind a modal progress dialog, then either
     * connects or reports a bad URL.
     */
    private class DnsLookupAndConnectTask extends AsyncTask<String, Void, InetAddress> {
        /**
         * Built when the task is constructed, so the task must be created while the fragment is
         * attached to an activity.
         */
        private ProgressDialog mDialog = new ProgressDialog(getActivity());
        /**
         * Set in doInBackground and read in onPostExecute to build the Device once the host
         * resolves.
         */
        String address;
        String serial;
        String password;

        @Override
        protected void onPreExecute() {
            // Not cancelable, so the user cannot dismiss the dialog while the lookup is running.
            mDialog.setCancelable(false);
            mDialog.setTitle(getString(R.string.config_communication_ird_server_url_dns_lookup_title));
            mDialog.setMessage(getString(R.string.config_communication_ird_server_url_dns_lookup_message));
            mDialog.show();
        }

        @Override
        protected InetAddress doInBackground(String... params) {
            address = params[0];
            serial = params[1];
            password = params[2];
            try {
                // getByName may block on a network DNS query, which is why it runs in
                // doInBackground.
                return InetAddress.getByName(address);
            }
            catch (UnknownHostException e) {
                // An unresolvable host becomes null, which onPostExecute treats as a bad URL.
                return null;
            }
        }

        @Override
        protected void onPostExecute(final InetAddress result) {
            // Goes through workQueue, so a lookup that ends while the screen is away is handled
            // when it returns.
            workQueue.submit(new Runnable() {
                @Override
                public void run() {
                    if (result != null) {
                        // Connect
                        connectDevice(new Device<IrdAddress>(serial, new IrdAddress(result, serial, password)));
                    }
                    else {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.validation_error_title))
                                .setMessage(getString(R.string.validation_error_message_url))
                                .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Do nothing
                                    }
                                })
                                .show();
                    }

                    // Runs after either branch, so the progress dialog closes whether the lookup
                    // succeeded or failed.
                    mDialog.dismiss();
                }
            });
        }
    }
}

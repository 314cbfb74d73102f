/*
 * Shows live readings from the connected device in a paged view and tracks whether the connection
 * is still alive. onCreateView looks up the connected device once, builds the pager and shows
 * either the connected or the not-connected layout. onResume starts a watch whose callbacks store
 * phasors and frame values, then hand them to the pager adapter on the UI thread and refresh it
 * with the font and run preferences. Each refresh restarts a one-minute timeout; if it fires, the
 * lost-connection banner appears, polling stops and the repository's connected device is cleared.
 * Stale values survive detach through RealTimeState only while that banner is visible.
 */
package com.raldanex.pel;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.raldanex.pel.config.State;
import com.raldanex.pel.database.FireBaseManager;
import com.raldanex.pel.devices.Address;
import com.raldanex.pel.devices.Communicator;
import com.raldanex.pel.devices.CommunicatorFactory;
import com.raldanex.pel.devices.ConnectedDeviceRepository;
import com.raldanex.pel.devices.ConnectedDeviceRepositoryFactory;
import com.raldanex.pel.devices.Device;
import com.raldanex.pel.devices.FrameValues;
import com.raldanex.pel.devices.Phasor;
import com.raldanex.pel.devices.RealtimeListener;
import com.raldanex.pel.realtime.RealTimeOptions;
import com.raldanex.pel.realtime.RealTimePagerAdapter;
import com.raldanex.pel.realtime.RealTimeState;
import com.raldanex.pel.realtime.ScreenConfig;
import com.raldanex.pel.spi.Factory;
import com.raldanex.pel.util.Optional;
import com.raldanex.pel.util.Schedulers;

import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class FragmentRealTime extends Fragment {

    /**
     * Set in onPageSelected: true only when the frame reports a motor view and the pager sits on
     * its last page.
     */
    public static boolean IsMotorvaluesPageShown;
    /**
     * Handle from the communicator's watch; cancelled on pause and detach, and restarted on
     * resume.
     */
    private Future<?> mFutureUpdateRealTime;
    /**
     * Pending disconnect timeout; replaced on every startTimeoutCheck call so only one is
     * scheduled at a time.
     */
    private ScheduledFuture<?> mScheduledDisconnectUpdateFuture;
    private boolean isLargeSizeScreen = false;
    private View mView;

    private FragmentManager mChildFragmentManager;
    private RealTimePagerAdapter mPagerAdapter;

    private ViewPager mPager;

    /**
     * Becomes true on the first updateRealTime call and is never reset; read through isUpdated.
     */
    private boolean mHasUpdatedBefore = false;

    private ProgressBar mProgressBar;
    private LinearLayout mLostConnection;

    /**
     * Latest values from the watch callbacks or from RealTimeState; onDetach saves them when the
     * banner is visible.
     */
    private Set<Phasor> mPhasors;
    private FrameValues mFrameValues;

    /**
     * Looked up once per view creation; an empty value keeps polling from starting in onResume.
     */
    private Optional<Device<? extends Address>> device;

    /**
     * Cancels with interruption, so a timeout task that is running may be interrupted; both fields
     * may be null before polling first starts.
     */
    private void cancelPollingAndDisconnectCheck() {
        if (mFutureUpdateRealTime != null) {
            mFutureUpdateRealTime.cancel(true);
        }
        if (mScheduledDisconnectUpdateFuture != null) {
            mScheduledDisconnectUpdateFuture.cancel(true);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_tab_realtime, null);

        mProgressBar = mView.findViewById(R.id.progress_bar);
        mLostConnection = mView.findViewById(R.id.lost_connection);

        device = Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create()
                .getConnectedDevice();

        // The adapter must exist before updateLayout so it can receive the large-screen flag.
        setupPager();

        if (device.isPresent()) {
            setRealTimeVisibility(true);
            updateLayout(this.getResources().getConfiguration());
        } else {
            setRealTimeVisibility(false);
        }

        return mView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private Communicator<?> mCommunicator;

    public void updateRealTimeView() {

        if (device.isPresent()) {
            // Polling starts only while State holds no original configuration; otherwise the view
            // stays on whatever it last showed.
            if (State.getInstance().getOriginalPelConfiguration() == null) {
                // Armed before watching so the timeout also covers a device that never sends a
                // first update.
                startTimeoutCheck();

                Device<? extends Address> devicePresent = device.get();

                // The communicator implementation is chosen by the runtime class of the device's
                // address.
                mCommunicator = Factory.getFactory(CommunicatorFactory.class)
                        .createFor(devicePresent.getAddress().getClass(), getActivity());

                mFutureUpdateRealTime = mCommunicator.watch(new RealtimeListener() {
                    @Override
                    public void onPhasorUpdate(final Set<Phasor> phasors) {
                        // Stored before the activity check, so the value is kept even if the
                        // fragment has already been detached.
                        mPhasors = phasors;
                        // A callback already in flight can arrive after the fragment is detached.
                        Activity activity = getActivity();
                        if (activity == null) return;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mPagerAdapter.setPhasor(phasors);
                                updateRealTime();
                            }
                        });
                    }

                    @Override
                    public void onFrameUpdate(final FrameValues values) {
                        // Null frames are dropped, leaving the previous values and the pending
                        // timeout untouched.
                        if (values == null) return;

                        mFrameValues = values;
                        Activity activity = getActivity();
                        if (activity == null) return;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mPagerAdapter.setRealTimeValues(values);
                                updateRealTime();
                            }
                        });
                    }
                });
            }
        }
    }

    public boolean isUpdated() {
        return mHasUpdatedBefore;
    }

    /**
     * Only switches to large mode; a smaller configuration leaves the earlier setting as it was.
     */
    private void updateLayout(Configuration newConfig) {

        if (ScreenConfig.isLargeScreen(newConfig)) {
            isLargeSizeScreen = true;

            if (mPagerAdapter != null) {
                mPagerAdapter.setIsLargeScreen(true);
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Both values are non-null only if onDetach saved them with the banner showing, so the
        // banner is shown again over the stale readings.
        mPhasors = RealTimeState.getPhasors();
        mFrameValues = RealTimeState.getFrameValues();

        if (mPhasors != null && mFrameValues != null) {
            setRealTimeVisibility(true);

            mLostConnection.setVisibility(View.VISIBLE);
            mPagerAdapter.setPhasor(mPhasors);
            mPagerAdapter.setRealTimeValues(mFrameValues);
            updateRealTime();
        }


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling and the timeout while hidden; onResume starts a fresh watch.
        cancelPollingAndDisconnectCheck();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(device.isPresent()) {
            updateRealTimeView();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Saves the readings only when the connection was lost, so a healthy session is not later
        // restored as stale data.
        if (mLostConnection.getVisibility() == View.VISIBLE) {
            RealTimeState.setPhasors(mPhasors);
            RealTimeState.setFrameValues(mFrameValues);
        } else {
            RealTimeState.setPhasors(null);
            RealTimeState.setFrameValues(null);
        }

        cancelPollingAndDisconnectCheck();
    }

    public void updateRealTime() {
        mHasUpdatedBefore = true;

        // The spinner stays until the first update of any kind arrives.
        mProgressBar.setVisibility(View.GONE);

        if (mPagerAdapter != null) {

            Activity activity = getActivity();

            if (activity != null) {
                SharedPreferences sharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences(activity);

                // The preference holds the enum's integer value, defaulting to NORMAL; an
                // unmatched value leaves the adapter's font unchanged.
                int fontOrdinal = sharedPreferences.getInt(activity
                                .getString(R.string.menu_real_time_view_font_key),
                        RealTimeOptions.FONT.NORMAL.getValue());

                for (RealTimeOptions.FONT font : RealTimeOptions.FONT.values()) {
                    if (font.getValue() == fontOrdinal) {
                        mPagerAdapter.setFont(font);
                        break;
                    }
                }

                // Read the same way as the font, defaulting to START.
                int runOrdinal = sharedPreferences.getInt(
                        activity.getString(R.string.menu_run_key),
                        RealTimeOptions.RUN.START.getValue());

                for (RealTimeOptions.RUN run : RealTimeOptions.RUN.values()) {
                    if (run.getValue() == runOrdinal) {
                        mPagerAdapter.setRun(run);
                        break;
                    }
                }

                // Pixels per density-independent pixel, e.g. 2.0 on a display with density 2.0.
                float pxInOneDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        1, getResources().getDisplayMetrics());

                mPagerAdapter.setPxInOneDp(pxInOneDp);
                mPagerAdapter.notifyDataSetChanged();

                // Keeps the page index in range when the page count shrinks, e.g. from item 3 with
                // the count dropping to 3 it moves to item 2.
                if (mPager.getCurrentItem() > mPagerAdapter.getCount() - 1) {
                    mPager.setCurrentItem(mPagerAdapter.getCount() - 1);
                }
            }
        }
        // Each update pushes the disconnect deadline back another minute.
        startTimeoutCheck();
    }

    /**
     * Synchronized because the watch callbacks and the UI thread can both reach this method.
     */
    public synchronized void startTimeoutCheck() {


        // Once the banner is visible no new timeout is armed, so the lost state lasts until the
        // view is recreated.
        if (mLostConnection.getVisibility() != View.VISIBLE) {
            mLostConnection.setVisibility(View.INVISIBLE);

            if (mScheduledDisconnectUpdateFuture != null) {
                mScheduledDisconnectUpdateFuture.cancel(true);
            }

            // Scheduled below with a one-minute initial delay and period; the first run cancels
            // its own future, so it fires only once.
            Runnable updater = new Runnable() {
                @Override
                public void run() {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            mLostConnection.setVisibility(View.VISIBLE);

                            ConnectedDeviceRepository repository = Factory
                                    .getFactory(ConnectedDeviceRepositoryFactory.class).create();

                            // Stops polling before clearing the device, so no callback arrives
                            // after the repository reports no connection.
                            cancelPollingAndDisconnectCheck();
                            repository.setConnectedDevice(null);
                        }
                    });
                }
            };

            // setup timeout
            mScheduledDisconnectUpdateFuture = Schedulers
                    .scheduleWithFixedDelay(updater, 1, 1, TimeUnit.MINUTES);
        }
    }

    /**
     * The connected and not-connected layouts are mutually exclusive: exactly one is visible.
     */
    private void setRealTimeVisibility(boolean visible) {
        FrameLayout connect = mView.findViewById(R.id.view_connected_instrument);
        LinearLayout noConnect = mView.findViewById(R.id.view_no_connected_instrument);

        if (visible) {
            connect.setVisibility(View.VISIBLE);
            noConnect.setVisibility(View.GONE);
        } else {
            connect.setVisibility(View.GONE);
            noConnect.setVisibility(View.VISIBLE);
        }
    }

    private void setupPager() {
        mPager = mView.findViewById(R.id.pager);
        mChildFragmentManager = getChildFragmentManager();

        mPagerAdapter = new RealTimePagerAdapter(mChildFragmentManager);
        mPager.setAdapter(mPagerAdapter);


        // Tracks whether the motor page, always the last page when present, is on screen.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                Log.e("This has MotorView", String.valueOf(mFrameValues.HasMotorView()));
                Log.e("RealtimeFragment", "current " + mPager.getCurrentItem());
                Log.e("RealtimeFragment", "Total " + mPagerAdapter.getCount());
                if(mFrameValues.HasMotorView()&&mPager.getCurrentItem()==mPagerAdapter.getCount()-1)
                {
                    IsMotorvaluesPageShown = true;
                }else{
                    IsMotorvaluesPageShown = false;
                }
                // The motor event is counted once, then IsMotorAlgorithmLoggable is cleared; it is
                // counted only if the motor frequency preference has been stored.
                if (mFrameValues.HasMotorView() &&mPager.getCurrentItem() ==mPagerAdapter.getCount()-1&& ApplicationPel.IsMotorAlgorithmLoggable){
                    //Setting this to false stops a Motor Info call being placed twice in a row
                    if(PreferenceManager.getDefaultSharedPreferences(getActivity()).contains(getString(R.string.motor_freq_is_60_key))) {
                        ApplicationPel.IsMotorAlgorithmLoggable = false;
                        Log.e("RealtimeFragment", "this is the motor view");
                        FireBaseManager.IncrementMotorValues();
                    }
                }
                // Rebinds pages so they can react to the changed motor-page flag.
                mPagerAdapter.notifyDataSetChanged();
            }
        });

    }
}

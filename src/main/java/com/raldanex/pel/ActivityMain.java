/*
 * Main screen of the app: it builds three action-bar tabs (connect, real-time and tools), and
 * keeps a separate fragment back stack for each tab, keyed by tab tag. On every launch it
 * reconciles a usage counter stored in local SharedPreferences with a per-device Firestore
 * document, and adds the difference to a global counter, with the added total capped at 20. The
 * options menu opens dialog fragments, and closing the real-time option dialogs refreshes the
 * real-time fragment. When the user leaves the tools tab or presses back on it, the instrument
 * configuration built from the preference screens is compared with the one last read from the
 * instrument. If they differ, a dialog offers to write it, and the write runs in an AsyncTask
 * whose result is handled through a WorkQueue.
 */
package com.raldanex.pel;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.raldanex.pel.config.State;
import com.raldanex.pel.cron.ReaperReceiver;
import com.raldanex.pel.database.FireBaseManager;
import com.raldanex.pel.devices.Address;
import com.raldanex.pel.devices.Communicator;
import com.raldanex.pel.devices.CommunicatorFactory;
import com.raldanex.pel.devices.Configurator;
import com.raldanex.pel.devices.ConnectedDeviceRepositoryFactory;
import com.raldanex.pel.devices.Device;
import com.raldanex.pel.menu.AboutFragment;
import com.raldanex.pel.menu.HelpFragment;
import com.raldanex.pel.menu.PhasorRotationOptionsFragment;
import com.raldanex.pel.menu.PrivacyPolicyFragment;
import com.raldanex.pel.menu.RealTimeFontOptionsFragment;
import com.raldanex.pel.menu.RealTimeMotorOptionsFragment;
import com.raldanex.pel.menu.RealTimeRunOptionsFragment;
import com.raldanex.pel.peljni.PELConfigInstrument;
import com.raldanex.pel.spi.Factory;
import com.raldanex.pel.util.Optional;
import com.raldanex.pel.util.User;
import com.raldanex.pel.util.WorkQueue;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Implements the connect fragment's callbacks, so the connect fragment can start auto-connect
 * after recent devices load and can clear the saved configuration on disconnect.
 */
public class ActivityMain extends AppCompatActivity implements FragmentConnect.OnRecentDevicesLoaded, FragmentConnect.OnPELDisconnected {

    private final String TAG = "PEL ActivityMain";

    /**
     * These tab tags serve two purposes: they are the fragment tags given to the FragmentManager,
     * and they are the keys of mFragmentsStack. The same value therefore finds both a tab's
     * visible fragment and its back stack.
     */
    private final String TAG_CONNECT = "connect";
    private final String TAG_REAL_TIME = "realTime";
    private final String TAG_TOOLS = "tools";

    /**
     * Counter value read from the device's Firestore document. It is set only when that document
     * exists, and otherwise keeps its earlier value.
     */
    private int PersonalCounterFB;
    /**
     * Local copy of the counter, read from the "PersonalCounter" key of the "MySharedPref" file in
     * onCreate.
     */
    private int PersonalCounterSP;

    /**
     * Fragment tags under which the option and information dialogs are shown.
     */
    private static final String TAG_MENU_OPTIONS_PHASOR = "menuOptionsPhasor";
    private static final String TAG_MENU_OPTIONS_REAL_TIME = "menuOptionsRealTime";
    private static final String TAG_MENU_OPTIONS_RUN = "menuOptionsRun";
    private static final String TAG_MENU_OPTIONS_MOTOR = "menuOptionsMotor";
    private static final String TAG_MENU_HELP = "menuHelp";
    private static final String TAG_MENU_PRIVACY_POLICY = "menuPrivacyPolicy";
    private static final String MENU_ABOUT = "menuAbout";

    /**
     * Bundle key for the selected tab's position, written in onSaveInstanceState and read in
     * onRestoreInstanceState.
     */
    private static final String KEY_SELECTED_TAB_INDEX = "selectedTabIndex";

    /**
     * Created PAUSED, then resumed in onResume and paused in onPause. AsyncTaskWrite hands its
     * result handling to this queue instead of running it directly in onPostExecute.
     */
    private final WorkQueue queue = new WorkQueue(WorkQueue.State.PAUSED);

    /**
     * One back stack per tab tag. TabListener creates a stack the first time its tab is selected,
     * and showFragment, onBackPressed and onActivityResult all work on the stack of the current
     * tab.
     */
    private Map<String, Deque<Fragment>> mFragmentsStack = new HashMap<>();
    /**
     * Empty until the first tab is selected. setCurrentSelectedTabTag reads the old value before
     * replacing it, so it can tell when the tools tab is being left.
     */
    private String mCurrentSelectedTabTag = "";

    private ActionBar mActionBar;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If a device is still connected when the activity is destroyed, a communicator for that
        // device's address type is created and asked to disconnect. An IOException from the
        // disconnect is only logged.
        Optional<Device<? extends Address>> o = Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create().getConnectedDevice();
        if (o.isPresent()) {
            Device<? extends Address> device = o.get();
            Communicator communicator = Factory.getFactory(CommunicatorFactory.class).createFor(device.getAddress().getClass(), getApplicationContext());
            try {
                communicator.disconnect();
            } catch (IOException e) {
                Log.e(TAG, "IOException", e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets queued work (the write-result handling) proceed once the activity is in the
        // foreground again.
        queue.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the queue along with the activity, so submitted result handling waits for the
        // next resume.
        queue.pause();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The counter lives in a private preferences file that is separate from the default
        // preferences used by getLocalPelConfiguration.
        SharedPreferences SP = ApplicationPel.getContext().getSharedPreferences("MySharedPref", MODE_PRIVATE);
        SharedPreferences.Editor myEdit = SP.edit();

        // Seeds the counter with 0 on the first launch, so later reads always find a stored value.
        if(!SP.contains("PersonalCounter"))
        {
            myEdit.putInt("PersonalCounter", 0);
            myEdit.apply();
        }
        PersonalCounterSP = SP.getInt("PersonalCounter", 0);

        // One-time merge, which runs only until the "Synched" flag has been stored. If Firestore
        // already has a document for this device ID, the remote count is added to the local one,
        // for example local 3 plus remote 10 stores 13. Otherwise the counter is reset to 0.
        if(!SP.contains("Synched")){//if Shared Preferences == FALSE

            FireBaseManager.getBase().collection("UserDevices").document(ApplicationPel.getUniqueID()).get().addOnSuccessListener( new OnSuccessListener<DocumentSnapshot>() {
                @Override
                public void onSuccess(DocumentSnapshot documentSnapshot) {//device ID exist at Firebase?: TRUE or FALSE

                    Log.e("SnapShot first time", String.valueOf(documentSnapshot.exists()));

                    if (documentSnapshot.exists()) {//If Firebase exists and is the first time
                        // Maps the Firestore document onto User. Only getCounter is read from it
                        // here.
                        User user = documentSnapshot.toObject(User.class);
                        PersonalCounterFB = user.getCounter();

                        Log.e(TAG, "setting new PersonalCounter from FireBase");

                        // Adds the remote count to the stored local count.
                        myEdit.putInt("PersonalCounter",   PersonalCounterFB + PersonalCounterSP);//Set the new value

                        Log.e("Firebase Counter", String.valueOf(PersonalCounterFB));
                    } else {//If Firebase does not exist and the first time
                        myEdit.putInt("PersonalCounter", 0);
                    }
                    // Marks the merge as done, so this block is skipped on later launches. The
                    // flag is written in the same apply as the new counter.
                    myEdit.putBoolean("Synched", true);

                    PersonalCounterSP = SP.getInt("PersonalCounter", 0);

                    // A single apply commits the counter and the flag together.
                    myEdit.apply();
                }
                });
            }

        // Runs on every launch. It creates the device document if there is none, then pushes to
        // the global counter any local increase over the remote count, with the total added up to
        // 20 at most.
        FireBaseManager.getBase().collection("UserDevices").document(ApplicationPel.getUniqueID()).get().addOnSuccessListener( new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {

                Log.e("SnapShot Usual", documentSnapshot.toString());

                // Time stamp stored in a newly created User document. Existing documents keep
                // their own time via user.getTime().
                String pattern = "yyyy-MM-dd HH:mm:ss";

                SimpleDateFormat format      = new SimpleDateFormat(pattern);
                Calendar calendar = Calendar.getInstance();
                String time = format.format(calendar.getTime());

                User user;

                if (documentSnapshot.exists()) {
                    user       = documentSnapshot.toObject(User.class);
                    PersonalCounterFB = user.getCounter();

                    Log.e("Shared Preference", String.valueOf(PersonalCounterSP));
                    Log.e("Firebase", String.valueOf(PersonalCounterFB));
                } else {
                    Log.e("Shared Preference", String.valueOf(PersonalCounterSP));

                    // No document yet: one is created holding the local count and the current
                    // time, and the same object is used below for its time.
                    user = new User(PersonalCounterSP, time);
                    FireBaseManager.getBase().collection("UserDevices").document(ApplicationPel.getUniqueID()).set(user);

                }

                // Worked cases, starting with local 12 and remote 5: local is under 20, so the
                // global counter gets +7 and the device document stores 12. With local 25 and
                // remote 15, local is not under 20 but remote is, so the global counter gets
                // 20-15=5. With local 25 and remote 22, nothing is added. If local is not above
                // remote, neither counter changes.
                if (PersonalCounterSP > PersonalCounterFB) {//If Shared Pref is > than Firebase
                    if (PersonalCounterSP < 20) {//If Shared is < 20


                    FireBaseManager.getBase().collection("GlobalCounter").document("GlobalCounter")
                            .update("Counter", FieldValue.increment(PersonalCounterSP - PersonalCounterFB));//Suma la diferencia
                    Log.e("DATA BASE", "NO sync global");


                    // Raises the device document to the local count, so the same difference is not
                    // added to the global counter again on the next launch.
                    FireBaseManager.getBase().collection("UserDevices").document(ApplicationPel.getUniqueID()).set(new User(PersonalCounterSP, user.getTime()));//data base device

                    } else if (PersonalCounterFB < 20){

                        // Adds only what is needed to bring this device's global contribution up
                        // to 20.
                        FireBaseManager.getBase().collection("GlobalCounter").document("GlobalCounter")
                                .update("Counter", FieldValue.increment(20 - PersonalCounterFB));//Suma hasta llegar al limite de 20
                        Log.e("DATA BASE", "max sync");

                        // Stores the full local count, even though the global counter only
                        // received the part up to 20.
                        FireBaseManager.getBase().collection("UserDevices").document(ApplicationPel.getUniqueID()).set(new User(PersonalCounterSP, user.getTime()));//data base device
                    }
                }

            }
        });

        ReaperReceiver.initializeReaper(this);

        // The tabs are added in a fixed order: connect at 0, real-time at 1, tools at 2.
        // setSelectedNavigationItem(1) and (2) elsewhere in this class depend on these positions.
        mActionBar = getSupportActionBar();

        mActionBar.setDisplayUseLogoEnabled(true);
        mActionBar.setLogo(R.mipmap.ic_launcher);

        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setTitle(R.string.app_name);

        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            // The first tab added becomes the selected tab, so its TabListener runs and fills
            // android.R.id.content with FragmentConnect.
            mActionBar.addTab(mActionBar.newTab().setIcon(R.drawable.ic_tab_connect)
                .setTabListener(
                        new TabListener<FragmentConnect>(this, TAG_CONNECT, FragmentConnect.class)));


        // Position 1, selected by setToRealTimeTabAndUpdate.
        mActionBar.addTab(mActionBar.newTab().setIcon(R.drawable.ic_tab_realtimedata)
                .setTabListener(
                        new TabListener<FragmentRealTime>(this, TAG_REAL_TIME, FragmentRealTime.class)));

        // Position 2, selected again by the Cancel button of the save dialog and by the OK button
        // of the write-error dialog.
        mActionBar.addTab(mActionBar.newTab().setIcon(R.drawable.ic_tab_tools)
                .setTabListener(
                        new TabListener<FragmentTools>(this, TAG_TOOLS, FragmentTools.class)));

        // The tab fragments are placed in android.R.id.content, the activity's root content
        // container.
        setContentView(R.layout.activity_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each known item opens its dialog and consumes the event. Any other id goes to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.action_settings_real_time_view:
                showMenuOptionsRealTime();
                return true;
            case R.id.action_settings_motor:
                showMenuOptionsMotor();
                return true;
            case R.id.action_settings_phasor:
                showMenuOptionsPhasor();
                return true;
            case R.id.action_settings_realtime_run:
                showMenuOptionsRealtimeRun();
                return true;
            case R.id.action_settings_help:
                showMenuHelp();
                return true;
            case R.id.action_settings_privacy_policy:
                showMenuPrivacyPolicy();
                return true;
            case R.id.action_settings_about:
                showMenuAbout();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens the phasor rotation options dialog. When it closes, the real-time fragment is redrawn,
     * but only if it exists and its isUpdated() returns true.
     */
    public void showMenuOptionsPhasor() {
        PhasorRotationOptionsFragment menuOptionsPhasor = new PhasorRotationOptionsFragment();
        menuOptionsPhasor.setCallback(new PhasorRotationOptionsFragment.Callback() {
            @Override
            public void onDismiss() {
                FragmentRealTime frt = (FragmentRealTime) getSupportFragmentManager().findFragmentByTag(TAG_REAL_TIME);
                if(frt != null && frt.isUpdated())
                    frt.updateRealTime();
            }
        });

        menuOptionsPhasor.show(getSupportFragmentManager(), TAG_MENU_OPTIONS_PHASOR);
    }

    /**
     * Same pattern as the phasor dialog, for the real-time font options.
     */
    public void showMenuOptionsRealTime() {
        RealTimeFontOptionsFragment menuOptionsRealTime = new RealTimeFontOptionsFragment();
        menuOptionsRealTime.setCallback(new RealTimeFontOptionsFragment.Callback() {

            @Override
            public void onDismiss() {
                FragmentRealTime frt = (FragmentRealTime) getSupportFragmentManager().findFragmentByTag(TAG_REAL_TIME);
                if(frt != null && frt.isUpdated())
                    frt.updateRealTime();
            }
        });

        menuOptionsRealTime.show(getSupportFragmentManager(), TAG_MENU_OPTIONS_REAL_TIME);
    }

    /**
     * Same pattern, for the motor options. The real-time tab is refreshed when the dialog closes.
     */
    public void showMenuOptionsMotor() {
        RealTimeMotorOptionsFragment menuOptionsMotor = new RealTimeMotorOptionsFragment();
        menuOptionsMotor.setCallback(new RealTimeMotorOptionsFragment.Callback() {
            @Override
            public void onDismiss() {
                FragmentRealTime frt = (FragmentRealTime) getSupportFragmentManager().findFragmentByTag(TAG_REAL_TIME);
                if(frt != null && frt.isUpdated())
                    frt.updateRealTime();
            }
        });

        menuOptionsMotor.show(getSupportFragmentManager(), TAG_MENU_OPTIONS_MOTOR);
    }

    /**
     * Same pattern, for the real-time run options.
     */
    public void showMenuOptionsRealtimeRun() {
        RealTimeRunOptionsFragment menuOptionsRealTimeRun = new RealTimeRunOptionsFragment();
        menuOptionsRealTimeRun.setCallback(new RealTimeRunOptionsFragment.Callback() {
            @Override
            public void onDismiss() {
                FragmentRealTime frt = (FragmentRealTime) getSupportFragmentManager().findFragmentByTag(TAG_REAL_TIME);
                if(frt != null && frt.isUpdated())
                    frt.updateRealTime();
            }
        });

        menuOptionsRealTimeRun.show(getSupportFragmentManager(), TAG_MENU_OPTIONS_RUN);
    }

    /**
     * Help dialog. Its dismiss callback does nothing, so no tab is refreshed.
     */
    public void showMenuHelp() {
        HelpFragment menuHelp = new HelpFragment();
        menuHelp.setCallback(new HelpFragment.Callback() {

            @Override
            public void onDismiss() {
                //not used
            }
        });

        menuHelp.show(getSupportFragmentManager(), TAG_MENU_HELP);
    }

    /**
     * Privacy policy dialog, with no action on dismiss.
     */
    public void showMenuPrivacyPolicy() {
        PrivacyPolicyFragment menuPrivacyPolicy = new PrivacyPolicyFragment();
        menuPrivacyPolicy.setCallback(new PrivacyPolicyFragment.Callback() {

            @Override
            public void onDismiss() {
                //not used
            }
        });

        menuPrivacyPolicy.show(getSupportFragmentManager(), TAG_MENU_PRIVACY_POLICY);
    }

    /**
     * About dialog, with no action on dismiss.
     */
    public void showMenuAbout() {
        AboutFragment menuAbout = new AboutFragment();
        menuAbout.setCallback(new AboutFragment.Callback() {

            @Override
            public void onDismiss() {
                //not used
            }
        });

        menuAbout.show(getSupportFragmentManager(), MENU_ABOUT);
    }

    /**
     * Replaces the visible content and records the fragment as the new top of the current tab's
     * stack. It must be called only after the current tab has been selected once, because the
     * stack comes from createStackForTab.
     */
    public void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        addFragmentToStack(fragment);
    }

    /**
     * Called by TabListener before the new tag is stored. When the tab being left is tools and
     * alertWrite shows no dialog, the configuration last read from the instrument is dropped. When
     * a dialog is shown, that dialog's buttons decide what happens to it.
     */
    public void setCurrentSelectedTabTag(String tag) {
        if (mCurrentSelectedTabTag.equals(TAG_TOOLS) && !alertWrite()) {
            State.getInstance().setOriginalPelConfiguration(null);
        }
        mCurrentSelectedTabTag = tag;
    }

    /**
     * Puts a new empty stack under the tag, replacing any stack already stored for it.
     */
    public void createStackForTab(String tag) {
        Deque<Fragment> stack = new ArrayDeque<>();
        mFragmentsStack.put(tag, stack);
    }

    /**
     * Pushes onto the current tab's stack. The tag must already have a stack, or get() returns
     * null.
     */
    public void addFragmentToStack(Fragment fragment) {
        mFragmentsStack.get(mCurrentSelectedTabTag).push(fragment);
    }

    /**
     * Returns the top of the current tab's stack without removing it. TabListener uses it to show
     * the same fragment again when a tab is reselected.
     */
    public Fragment getLastFragment() {
        return mFragmentsStack.get(mCurrentSelectedTabTag).peek();
    }

    /**
     * When the current tab's stack holds more than one fragment, back removes the top one and
     * shows the one below. The bottom fragment is never popped, so the stack always keeps the
     * tab's root.
     */
    @Override
    public void onBackPressed() {
        Deque<Fragment> stack = mFragmentsStack.get(mCurrentSelectedTabTag);
        if (stack.size() > 1) {
            stack.pop();
            Fragment fragment = stack.peek();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(android.R.id.content, fragment);
            transaction.commit();
        } else {
            // On the root of the tools tab, back does not close the activity. If the configuration
            // is unchanged, alertWrite shows nothing and back has no visible effect.
            if (mCurrentSelectedTabTag.equals(TAG_TOOLS)) {
                alertWrite();
            } else {
                finish();
            }
        }
    }

    /**
     * Saves the current selected tab
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The tab's position (0 to 2), which the restored activity uses to select the same tab
        // again.
        int index = getSupportActionBar().getSelectedTab().getPosition();
        bundle.putInt(KEY_SELECTED_TAB_INDEX, index);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // Selecting the saved position runs that tab's TabListener, which sets the current tag.
        getSupportActionBar().setSelectedNavigationItem(bundle.getInt(KEY_SELECTED_TAB_INDEX));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the fragment on top of the current tab's stack, which is the one that
        // started the activity through startActivityOnBehalfOfFragment.
        mFragmentsStack.get(mCurrentSelectedTabTag).peek().onActivityResult(requestCode, resultCode, data);
    }

    public void startActivityOnBehalfOfFragment(Intent intent, int requestCode) {
        // Lets a fragment start an activity for a result through the activity, so the result comes
        // back via onActivityResult above.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onRecentDevicesLoaded(List<Device<? extends Address>> devices) {
        ApplicationPel application = ((ApplicationPel) getApplication());
        // Only on the application's first run: the run is marked as launched before connecting, so
        // later loads of recent devices do not trigger auto-connect again.
        if (application.isFirstRun()) {
            application.launched();
            ((FragmentConnect) getSupportFragmentManager().findFragmentByTag(TAG_CONNECT)).autoConnectLastDevice();
        }
    }

    @Override
    public void onPELDisconnected() {
        // With no instrument connected there is nothing to compare, so alertWrite will not prompt
        // until a configuration is read again.
        State.getInstance().setOriginalPelConfiguration(null);
    }

    /**
     * Returns true only when a configuration was read from the instrument and the one built from
     * the preferences differs from it. In that case it shows a dialog that cannot be dismissed:
     * Yes writes in AsyncTaskWrite, No drops the read configuration and redirects, and Cancel
     * returns to the tools tab. If the configurations are equal, or none was read, it returns
     * false and shows nothing.
     */
    public boolean alertWrite() {
        PELConfigInstrument localConfig = null;

        if (State.getInstance().getOriginalPelConfiguration() != null) {
            // The local configuration is built only when an original exists, because
            // getLocalPelConfiguration starts from a copy of that original.
            localConfig = getLocalPelConfiguration(this);
        }

        if ((State.getInstance().getOriginalPelConfiguration() != null) && (!State.getInstance().getOriginalPelConfiguration().equals(localConfig))) {

            AlertDialog.Builder confirmAlertBuilder = new AlertDialog.Builder(this);
            confirmAlertBuilder.setTitle(getString(R.string.save_confirm_dialog_title)).setMessage(getString(R.string.save_confirm_dialog_message));

            confirmAlertBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    new AsyncTaskWrite().execute();
                }
            });

            confirmAlertBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    State.getInstance().setOriginalPelConfiguration(null);
                    redirectAfterSave();
                }
            });

            confirmAlertBuilder.setNeutralButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface arg0, int arg1) {
                            // Position 2 is the tools tab, so the user stays on the configuration
                            // screens.
                            getSupportActionBar().setSelectedNavigationItem(2);
                        }
                    });

            confirmAlertBuilder.setCancelable(false).show();

            return true;
        }
        return false;
    }

    private void redirectAfterSave () {
        // The tags are compared with ==, which is reference equality, so only the same String
        // instances as the tab constants match. On the real-time tab its view is refreshed, and
        // from the tools tab the real-time tab is opened.
        if (mCurrentSelectedTabTag == TAG_REAL_TIME) {
            FragmentRealTime frt = (FragmentRealTime) getSupportFragmentManager().findFragmentByTag(TAG_REAL_TIME);
            if (frt != null)
                frt.updateRealTimeView();
        } else if (mCurrentSelectedTabTag == TAG_TOOLS){
            setToRealTimeTabAndUpdate();
        }
    }

    protected void setToRealTimeTabAndUpdate() {
        // Selecting position 1 runs the real-time TabListener, which stores TAG_REAL_TIME, so the
        // check that follows normally finds that tab and refreshes its view.
        getSupportActionBar().setSelectedNavigationItem(1);
        if (mCurrentSelectedTabTag == TAG_REAL_TIME) {
            FragmentRealTime frt = (FragmentRealTime) getSupportFragmentManager().findFragmentByTag(TAG_REAL_TIME);
            if (frt != null)
                frt.updateRealTimeView();
        }
    }

    private void setToConfigTab() {
        // Position 2 is the tools tab.
        getSupportActionBar().setSelectedNavigationItem(2);
    }

    public void setOrientationLock(boolean lock) {
    }

    /**
     * Writes the preference-based configuration to the instrument off the main thread: a
     * non-cancelable progress dialog is shown, saveConfig runs in the background, and the outcome
     * is handled through the work queue.
     */
    private class AsyncTaskWrite extends AsyncTask<Void, Void, Integer> {
        /**
         * Created when the task is constructed, which happens in the Yes button's click handler on
         * the main thread.
         */
        private ProgressDialog mDialog = new ProgressDialog(ActivityMain.this);

        public AsyncTaskWrite() {}

        @Override
        protected void onPreExecute() {
            mDialog.setCancelable(false);
            mDialog.setTitle(getString(R.string.saving_configuration_title));
            mDialog.setMessage(getString(R.string.saving_configuration_message));
            mDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Runs saveConfig off the main thread. The returned code is 0, -1 or the instrument's
            // own result.
            return saveConfig();
        }

        @Override
        protected void onPostExecute(final Integer result) {
            // The outcome is submitted to the queue rather than handled inline. Both the redirect
            // or error dialog and the progress dialog's dismissal happen when the queue runs it.
            queue.submit(new Runnable() {
                @Override
                public void run() {
                    // 200 is the only result treated as success: the read configuration is then
                    // dropped, so alertWrite stops prompting, and the user is redirected. Any
                    // other code opens the error dialog.
                    if (result == 200) {
                        State.getInstance().setOriginalPelConfiguration(null);
                        redirectAfterSave();
                    } else {
                        showPelWriteError(result);
                    }

                    mDialog.dismiss();
                }
            });
        }
    }

    /**
     * Maps write result codes to messages. 0 means no connected instrument, and -1 means an I/O
     * failure while configuring or writing. Codes not listed are shown as the bare
     * number.
     */
    private void showPelWriteError(int errorCode) {
        // Unknown codes fall to the default branch, so the dialog always has some text, for
        // example code 30 shows "30".
        String errorMessage;

        switch (errorCode) {
            case 8:
                errorMessage = getString(R.string.writing_error_8);
                break;
            case 9:
                errorMessage = getString(R.string.writing_error_9);
                break;
            case 10:
                errorMessage = getString(R.string.writing_error_10);
                break;
            case 11:
                errorMessage = getString(R.string.writing_error_11);
                break;
            case 12:
                errorMessage = getString(R.string.writing_error_12);
                break;
            case 13:
                errorMessage = getString(R.string.writing_error_13);
                break;
            case 15:
                errorMessage = getString(R.string.writing_error_15);
                break;
            case 17:
                errorMessage = getString(R.string.writing_error_17);
                break;
            case 22:
                errorMessage = getString(R.string.writing_error_22);
                break;
            case 23:
                errorMessage = getString(R.string.writing_error_23);
                break;
            case 24:
                errorMessage = getString(R.string.writing_error_24);
                break;
            case 25:
                errorMessage = getString(R.string.writing_error_25);
                break;
            case 26:
                errorMessage = getString(R.string.writing_error_26);
                break;
            case 0:
                errorMessage = getString(R.string.writing_error_instrument_not_connected);
                break;
            case -1:
                errorMessage = getString(R.string.communications_error_message);
                break;
            default:
                errorMessage = Integer.toString(errorCode);
                break;
        }

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        // The chosen message is inserted as a format argument into the generic error message
        // string.
        alertBuilder.setTitle(getString(R.string.saving_configuration_error_title)).setMessage(getString(R.string.saving_configuration_error_message, errorMessage));

        alertBuilder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // After the error, the user is taken back to the tools tab to correct the
                // configuration.
                setToConfigTab();
            }
        });

        alertBuilder.show();
    }

    /**
     * Returns 0 when no device is connected. Returns -1 when configure() or writing throws.
     * Otherwise returns the instrument's own result code.
     */
    private int saveConfig() {
        // Runs on the AsyncTask's background thread. If no device is connected, nothing is
        // attempted and 0 is returned.
        Optional<Device<? extends Address>> o = Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create().getConnectedDevice();
        if (o.isPresent()) {
            Device<?> device = o.get();
            Communicator communicator = Factory.getFactory(CommunicatorFactory.class).createFor(device.getAddress().getClass(), getApplicationContext());
            Configurator configurator = null;
            try {
                // Both a timeout and an I/O failure while opening the configuration session give
                // -1, the same code as a failed write.
                configurator = communicator.configure();
            } catch (TimeoutException e) {
                e.printStackTrace();
                return -1;
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
            // Built from the preferences over a copy of the stored original, so any field not set
            // below keeps the instrument's own value.
            PELConfigInstrument config = getLocalPelConfiguration(this);
            // If configure() returned null, the code falls through to the final return 0, the same
            // code as having no device.
            if (configurator != null) {
                try {
                    return configurator.writeConfiguration(config);
                } catch (IOException e) {
                    Log.e(getClass().getName(), "Could not write the configuration to the instrument", e);
                    return -1;
                }
            }
        }
        return 0;
    }

    static {
        // Loads the native library once, when the class is initialized, before any instance or
        // static method of this class runs.
        System.loadLibrary("native-lib");
    }

    /**
     * Starts from a copy of the configuration last read from the instrument and overlays the
     * values saved in the default preferences. Fields for newer instruments are set only when the
     * connected model is 105 or later. It expects a connected device, and numeric settings must be
     * stored as parseable strings: the distribution system and the two nominal voltages default to
     * "", which Integer.parseInt rejects with NumberFormatException.
     */
    public static PELConfigInstrument getLocalPelConfiguration(Context context) {
        PELConfigInstrument pelConfig = new PELConfigInstrument(State.getInstance().getOriginalPelConfiguration());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Measurement Configuration
        int distSys = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.config_measurements_distribution_system_key), ""));
        // Integer settings are stored as strings in the preferences, so each one is parsed.
        // Missing keys mostly default to "0".
        int nomFreq = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.config_measurements_nominal_frequency_key), "0"));

        boolean hasVratio = sharedPreferences.getBoolean(context.getString(R.string.config_measurements_voltage_ratio_key), false);
        Log.d("PELJNI_Java", "getLocalPelConfiguration hasVoltageRatio:" + hasVratio);
        String vrpVoltage = sharedPreferences.getString(context.getString(R.string.config_measurements_nominal_voltages_and_ratio_primary_voltage_key), "");
        // The phase values are read with getInt, unlike the other numbers here, which are stored
        // as strings.
        int vrpPhase = sharedPreferences.getInt(context.getString(R.string.config_measurements_nominal_voltages_and_ratio_primary_phase_key), 0);
        String vrsVoltage = sharedPreferences.getString(context.getString(R.string.config_measurements_nominal_voltages_and_ratio_secondary_voltage_key), "");
        int vrsPhase = sharedPreferences.getInt(context.getString(R.string.config_measurements_nominal_voltages_and_ratio_secondary_phase_key), 0);

        int afmfRange = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.config_measurements_ampflex_miniflex_range_key), "0"));
        int afmfNumWraps = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.config_measurements_ampflex_miniflex_wraps_key), "0"));

        int mn93a = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.config_measurements_mn93a_clamp_key), "0"));
        boolean hasClampCr = sharedPreferences.getBoolean(context.getString(R.string.config_measurements_mn93a_clamp_external_ct_key), false);

        int adapter = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.config_measurements_5_a_adapter_box_key), "0"));
        boolean hasAdaptorCr = sharedPreferences.getBoolean(context.getString(R.string.config_measurements_5_a_adapter_box_external_ct_key), false);

        int currSensor = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.config_measurements_current_sensor_with_bnc_adapter_key), "0"));

        int neutralAfmfRange = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.config_measurements_neutral_current_sensors_ampflex_miniflex_range_key), "0"));
        int neutralAfmfNumWraps = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.config_measurements_neutral_current_sensors_ampflex_miniflex_wraps_key), "0"));
        int neutralCurrSensor = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.config_measurements_neutral_current_sensor_with_bnc_adapter_key), "0"));


        //Communication Configuration
        boolean enableBluetooth = sharedPreferences.getBoolean(context.getString(R.string.config_communication_bluetooth_bluetooth_key), false);
        boolean bluetoothVisibility = sharedPreferences.getBoolean(context.getString(R.string.config_communication_bluetooth_bluetooth_visibility_key), false);
        String btDeviceName = sharedPreferences.getString(context.getString(R.string.config_communication_bluetooth_bluetooth_pel_name_key), "");
        boolean enableDHCP = sharedPreferences.getBoolean(context.getString(R.string.config_communication_network_dhcp_key), false);
        String ipAddress = sharedPreferences.getString(context.getString(R.string.config_communication_network_ip_key), "");
        String gatewayAddress = sharedPreferences.getString(context.getString(R.string.config_communication_network_gateway_key), "");
        String subnetMask = sharedPreferences.getString(context.getString(R.string.config_communication_network_subnet_mask_key), "");
        int udpPortNumber = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.config_communication_network_port_number_key), "0"));
        int IPProtocol = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.config_communication_network_protocol_key), "0"));
        boolean wiFiEnable = sharedPreferences.getBoolean(context.getString(R.string.config_communication_wifi_enable_key), false);
        int wiFiMode = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.config_communication_wifi_mode_key), "0"));
        String wiFiSSID_Direct = sharedPreferences.getString(context.getString(R.string.config_communication_wifi_ssid_direct_key), "");
        String wiFiPassword_Direct = sharedPreferences.getString(context.getString(R.string.config_communication_wifi_password_direct_key), "");
        String wiFiSSID_Router = sharedPreferences.getString(context.getString(R.string.config_communication_wifi_ssid_router_key), "");
        String wiFiPassword_Router = sharedPreferences.getString(context.getString(R.string.config_communication_wifi_password_router_key), "");
        int wiFiAuthentication = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.config_communication_wifi_authentication_key), "0"));
        int wiFiPort = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.config_communication_wifi_network_port_key), "0"));
        int wiFiProtocol = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.config_communication_wifi_network_protocol_key), "0"));
        boolean enableIRDServer = sharedPreferences.getBoolean(context.getString(R.string.config_communication_ird_server_enable_key), false);
        // The connection method defaults to 1 but is forced to 0 when the server is disabled. For
        // example, a disabled server with a stored method of 2 still sends 0.
        int iRDClientConnectionMethod = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.config_communication_ird_server_connection_type_key), "1"));
        if (!enableIRDServer)
            iRDClientConnectionMethod = 0;
        String iRDServerURL = sharedPreferences.getString(context.getString(R.string.config_communication_ird_server_url_key), "");
        int iRDServerProtocol = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.config_communication_ird_server_protocol_key), "0"));
        // The server port defaults to 1, not 0 like the other ports.
        int iRDServerPort = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.config_communication_ird_server_port_key), "1"));
        String iRDClientPassword = sharedPreferences.getString(context.getString(R.string.config_communication_ird_server_password_key), "");

        //Instrument Configuration
        int autoPowerOff = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.config_instrument_auto_power_off_key), "0"));
        boolean frontPanelLock = sharedPreferences.getBoolean(context.getString(R.string.config_instrument_lock_control_key), false);

        //Recording Configuration
        int demandPeriod = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.config_recording_demand_period_key), "0"));
        int duration = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.config_recording_duration_key), "0"));
        String sessionName = sharedPreferences.getString(context.getString(R.string.config_recording_session_name_key), "");
        boolean recordHarmonics = sharedPreferences.getBoolean(context.getString(R.string.config_recording_record_aggregated_harmonics_key), false);
        boolean record1SecTrends = sharedPreferences.getBoolean(context.getString(R.string.config_recording_record_one_second_trends_key), false);
        boolean include1SecHarmonics = sharedPreferences.getBoolean(context.getString(R.string.config_recording_include_one_second_current_and_voltage_harmonic_key), false);
        boolean include200msTrends = sharedPreferences.getBoolean(context.getString(R.string.config_recording_include_two_hundred_millisecond_trends_key), false);
        long startTime = sharedPreferences.getLong(context.getString(R.string.config_recording_start_time_key), 0);
        long endTime = sharedPreferences.getLong(context.getString(R.string.config_recording_end_time_key), 0);

        //About Configuration
        String pelName = sharedPreferences.getString(context.getString(R.string.config_instrument_about_name_key), "");
        String locationName = sharedPreferences.getString(context.getString(R.string.config_instrument_about_location_key), "");

        // Setting into the instrument configuration
        pelConfig.setPELName(pelName);
        pelConfig.setPELLocation(locationName);
        pelConfig.setAutoPowerOff(autoPowerOff);
        // Some settings are assigned straight to public fields and others through setters. Both go
        // into the same copied object.
        pelConfig.FrontPanelLock = frontPanelLock;

        pelConfig.setBtDeviceName(btDeviceName);
        pelConfig.setUdpPortNumber(udpPortNumber);
        pelConfig.setEnableBluetooth(enableBluetooth);
        pelConfig.setEnableDHCP(enableDHCP);
        pelConfig.IpAddress = ipAddress;
        pelConfig.GatewayAddress = gatewayAddress;
        pelConfig.SubnetMask = subnetMask;
        // The value is inverted: a visibility setting of true sends 0, and false sends 1.
        pelConfig.setBtVisability(bluetoothVisibility ? 0 : 1);

        pelConfig.setDistSystem(distSys);
        pelConfig.setFreqMode(nomFreq);
        pelConfig.setVoltageRatioMode1(vrpPhase);
        pelConfig.setVoltageRatioMode2(vrsPhase);
        pelConfig.setNumWraps(afmfNumWraps);
        pelConfig.setAmpFlexGain(afmfRange);

        // The nominal voltages are stored as strings and parsed only here, at the point of use.
        pelConfig.setPrimaryVoltage1(Integer.parseInt(vrpVoltage));
        pelConfig.setSecondaryVoltage1(Integer.parseInt(vrsVoltage));
        pelConfig.setPrimaryCurrent1(mn93a);
        pelConfig.setPrimaryCurrent2(adapter);
        pelConfig.setPrimaryCurrent3(currSensor);

        pelConfig.setEnableVoltageRatio(hasVratio);
        pelConfig.setEnableCurrentRatio1(hasClampCr);
        pelConfig.setEnableCurrentRatio2(hasAdaptorCr);

        pelConfig.RecordingDemandPeriod = demandPeriod;
        pelConfig.RecordingDuration = duration;
        pelConfig.RecordingSessionName = sessionName;
        pelConfig.RecordOneSecondTrends = record1SecTrends;
        pelConfig.RecordOneSecondHarmonics = include1SecHarmonics;
        pelConfig.RecordingStartSeconds = startTime;
        pelConfig.RecordingEndSeconds = endTime;

        // Looks up the connected device again to get a communicator, because the model check
        // depends on the instrument.
        Optional<Device<? extends Address>> o = Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create().getConnectedDevice();
        Device<?> device = o.get();
        Communicator communicator = Factory.getFactory(CommunicatorFactory.class).createFor(device.getAddress().getClass(), context);

        // Neutral-sensor, aggregated-harmonic, 200 ms trend, IP protocol, Wi-Fi and server
        // settings are applied only for model 105 or later. On older models these fields keep the
        // values copied from the original.
        if (communicator.isInstrumentModel105OrLater()) {
            pelConfig.setNeutralNumWraps(neutralAfmfNumWraps);
            pelConfig.setNeutralAmpFlexGain(neutralAfmfRange);
            pelConfig.setPrimaryNeutralCurrentBNC(neutralCurrSensor);

            pelConfig.setRecordAggregatedHarmonics(recordHarmonics);

            pelConfig.setRecord200msTrends(include200msTrends);

            pelConfig.setIPProtocol(IPProtocol);

            pelConfig.setEnableWiFi(wiFiEnable);
            pelConfig.setWiFiMode(wiFiMode);
            pelConfig.setDirectSSIDName(wiFiSSID_Direct);
            pelConfig.setDirectSSIDPassword(wiFiPassword_Direct);
            pelConfig.setRouterSSIDName(wiFiSSID_Router);
            pelConfig.setRouterSSIDPassword(wiFiPassword_Router);
            pelConfig.setWiFiAuthentication(wiFiAuthentication);
            pelConfig.setWiFiPort(wiFiPort);
            pelConfig.setWiFiProtocol(wiFiProtocol);

            pelConfig.setEnableIRDServer(enableIRDServer);
            pelConfig.setIRDClientConnectionMethod(iRDClientConnectionMethod);
            pelConfig.setIRDServerUrl(iRDServerURL);
            pelConfig.setIRDServerProtocol(iRDServerProtocol);
            pelConfig.setIRDServerPort(iRDServerPort);
            pelConfig.setIRDClientPassword(iRDClientPassword);
        }

        return pelConfig;
    }

    /**
     * Shows a tab's fragment: the first selection makes the tab's stack and its root fragment,
     * later ones show the top of that stack again. appcompat commits the transaction.
     */
    public static class TabListener<T extends Fragment> implements ActionBar.TabListener {
        /**
         * The activity whose stack and current-tag methods this listener calls.
         */
        private final ActivityMain mActivity;
        private final String mTag;
        private final Class<T> mClass;
        /**
         * Belongs to each listener, so each tab builds its root fragment and stack only once for
         * the life of the listener.
         */
        private boolean mStackCreated;

        public TabListener(ActivityMain activity, String tag, Class<T> clz) {
            mActivity = activity;
            mTag = tag;
            mClass = clz;
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // The tag is stored first, so addFragmentToStack and getLastFragment below work on
            // this tab's stack, and so the tools-tab exit check sees the tab being left.
            mActivity.setCurrentSelectedTabTag(mTag);
            if (!mStackCreated) {
                mActivity.createStackForTab(mTag);
                // The root fragment is created through the FragmentManager's FragmentFactory from
                // the class name, with no arguments.
                Fragment fragment = mActivity.getSupportFragmentManager().getFragmentFactory()
                        .instantiate(mActivity.getClassLoader(), mClass.getName());
                // Adding it under the tab tag lets findFragmentByTag locate it, for example the
                // real-time fragment refreshed by the option dialogs.
                ft.replace(android.R.id.content, fragment, mTag);
                mActivity.addFragmentToStack(fragment);
                mStackCreated = true;
            } else {
                // On later selections, the fragment last shown in this tab is shown again.
                // Fragments pushed with showFragment therefore survive switching tabs.
                ft.replace(android.R.id.content, mActivity.getLastFragment(), mTag);
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }
}

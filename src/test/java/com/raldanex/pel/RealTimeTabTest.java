/*
 * Robolectric tests drive ActivityMain through the App helpers and check the Real Time tab, along
 * with the menu dialogs, the usage counter and the polling threads. Most tests begin with
 * connected(), which starts the activity, connects by Wi-Fi and waits until the tab is selected
 * and its progress bar has gone. value() then reads a row's second column by its label, and
 * setSystem() changes the instrument's distribution system to check that the tab follows it. The
 * @After hook stops the app, so every test starts again from App.start().
 */
package com.raldanex.pel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.firestore.FirebaseFirestore;
import com.raldanex.pel.devices.Communicator;
import com.raldanex.pel.devices.CommunicatorFactory;
import com.raldanex.pel.devices.Configurator;
import com.raldanex.pel.devices.Phasor;
import com.raldanex.pel.menu.RealTimeMotorOptionsFragment;
import com.raldanex.pel.peljni.PELConfigInstrument;
import com.raldanex.pel.peljni.PELFunctions;
import com.raldanex.pel.realtime.PhasorSurfaceView;
import com.raldanex.pel.spi.Factory;
import com.raldanex.pel.util.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RealTimeTabTest {

    /**
     * Runs after each test so that the app started by App.start() does not carry over into the
     * next test, whatever that test left selected or connected.
     */
    @After
    public void stop() {
        App.stop();
    }

    /** Connects, shows the Real Time tab and waits for the first values. */
    private static ActivityMain connected() {
        ActivityMain activity = App.start();
        App.connectByWifi(activity);
        // The tab index is waited for first; only then is the progress bar's disappearance taken
        // as the sign that values have arrived.
        App.await("the Real Time tab", () -> activity.getSupportActionBar().getSelectedNavigationIndex() == 1);
        App.await("the first values", () -> !activity.findViewById(R.id.progress_bar).isShown());
        return activity;
    }

    /** The value shown beside the row label, or null when no such row shows. */
    private static String value(ActivityMain activity, String label) {
        // Finds the label's TextView anywhere under the content view and reads col2 from the same
        // parent, so label and value must be siblings in one row; a label not found gives null,
        // which the tests use to check that a row is absent.
        TextView text = App.findText(activity.findViewById(android.R.id.content), label);
        return text == null ? null : ((TextView) ((ViewGroup) text.getParent()).findViewById(R.id.col2)).getText().toString();
    }

    private static ViewPager pager(ActivityMain activity) {
        return activity.findViewById(R.id.pager);
    }

    /** Writes the distribution system into the instrument, as saving the Tools tab does. */
    private static void setSystem(ActivityMain activity, int system) throws Exception {
        // Builds a communicator for the class of the connected instrument's address, so the same
        // path works whatever transport App.connected() reports; it reads the whole configuration
        // and changes only DistSystem, so the other fields are written back as they were read.
        Communicator<?> communicator = Factory.getFactory(CommunicatorFactory.class)
                .createFor(App.connected().getAddress().getClass(), activity);
        Configurator configurator = communicator.configure();
        PELConfigInstrument config = configurator.readConfiguration();
        config.DistSystem = system;
        // Any result other than 200 fails here, instead of the test waiting later for frames that
        // never appear.
        assertEquals(200, configurator.writeConfiguration(config));
    }

    /**
     * Opens the menu item's dialog, clicks the list row at position choice (also passed as the id)
     * and confirms; idle() lets the dialog show before it is looked up.
     */
    private static void chooseInMenu(ActivityMain activity, int item, int choice) {
        shadowOf(activity).clickMenuItem(item);
        App.idle();
        App.dialog().getListView().performItemClick(null, choice, choice);
        App.press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Depth-first search for the first PhasorSurfaceView that is shown; one under a hidden
     * ancestor is skipped and the search goes on, and null comes back when none is visible.
     */
    private static PhasorSurfaceView phasorView(View root) {
        if (root instanceof PhasorSurfaceView && root.isShown()) {
            return (PhasorSurfaceView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                PhasorSurfaceView found = phasorView(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void showLastPage(ActivityMain activity) {
        // Selects the page at adapter count minus one; the motor tests expect the motor frame
        // there.
        pager(activity).setCurrentItem(pager(activity).getAdapter().getCount() - 1);
        App.idle();
    }

    /**
     * Stores an enabled, found motor with fixed nameplate values (1460 RPM, voltage 400, current
     * 15, 60 Hz flag off) plus the given list index and power factor; commit() writes
     * synchronously, so the values are stored before the activity reads them.
     */
    private static void saveMotor(SharedPreferences.Editor editor, int index, float pf) {
        editor.putBoolean(ApplicationPel.getContext().getString(R.string.menu_motor_enable_key), true)
                .putBoolean(ApplicationPel.getContext().getString(R.string.motor_found_key), true)
                .putInt(ApplicationPel.getContext().getString(R.string.menu_in_motor_list_key), index)
                .putInt(ApplicationPel.getContext().getString(R.string.menu_RPM_rated_key), 1460)
                .putInt(ApplicationPel.getContext().getString(R.string.menu_voltage_rated_key), 400)
                .putFloat(ApplicationPel.getContext().getString(R.string.menu_current_rated_float_key), 15f)
                .putFloat(ApplicationPel.getContext().getString(R.string.menu_PF_rated_float_key), pf)
                .putBoolean(ApplicationPel.getContext().getString(R.string.motor_freq_is_60_key), false)
                .commit();
    }

    @Test
    public void withNoInstrumentTheTabSaysSo() {
        ActivityMain activity = App.start();
        // Selects the Real Time tab without connecting, so only the no-instrument view may be
        // shown.
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        App.idle();
        assertTrue(activity.findViewById(R.id.view_no_connected_instrument).isShown());
        assertFalse(activity.findViewById(R.id.view_connected_instrument).isShown());
    }

    @Test
    public void valuesRefreshInTheFramesOfTheInstrumentsSystem() throws Exception {
        ActivityMain activity = connected();
        try {
            assertNotNull(App.findText(activity.findViewById(android.R.id.content),
                    activity.getString(R.string.distribution_system_three_phase_four_wire_y)));
            String first = value(activity, activity.getString(R.string.v1));
            // Reads V1 once and waits until it changes, which shows that values keep refreshing
            // instead of being drawn once.
            App.await("a new value", () -> !first.equals(value(activity, activity.getString(R.string.v1))));
            // Total power is not on page 0; it appears after moving to page 1, shown in kW.
            assertNull(value(activity, activity.getString(R.string.pt)));
            pager(activity).setCurrentItem(1);
            App.await("the next page", () -> value(activity, activity.getString(R.string.pt)) != null);
            assertTrue(value(activity, activity.getString(R.string.pt)).endsWith(" kW"));

            // The system is changed through the instrument, not the UI, so the tab must follow the
            // configuration: system 0 brings the single-phase frames and no V3 row.
            setSystem(activity, 0);
            pager(activity).setCurrentItem(0);
            App.await("the single-phase frames", () -> App.findText(activity.findViewById(android.R.id.content),
                    activity.getString(R.string.distribution_system_single_phase)) != null);
            assertNull(value(activity, activity.getString(R.string.v3)));

            // System 14 brings frames with a plain V row in volts and no visible phasor diagram.
            setSystem(activity, 14);
            App.await("the DC frames", () -> value(activity, activity.getString(R.string.v_label)) != null);
            assertTrue(value(activity, activity.getString(R.string.v_label)).endsWith(" V"));
            assertNull(phasorView(activity.findViewById(android.R.id.content)));
        } finally {
            // Runs even when an assertion fails, writing system 9 back so the changed
            // configuration does not outlast this test.
            setSystem(activity, 9);
        }
    }

    @Test
    public void phasorDiagramDrawsOneColourPerPhase() {
        ActivityMain activity = connected();
        PhasorSurfaceView view = phasorView(activity.findViewById(android.R.id.content));
        // Gives the surface a 400x400 size before onDraw is called by hand on a bitmap of the same
        // size.
        view.surfaceChanged(view.getHolder(), 0, 400, 400);
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        view.onDraw(new Canvas(bitmap));
        // Each of the three phase colours and the text colour must cover more than 50 of the
        // 160000 pixels; pixels are compared for exact equality with the resource colour.
        int[] colours = {R.color.phasor_vector_set_1, R.color.phasor_vector_set_2, R.color.phasor_vector_set_3, R.color.phasor_text};
        for (int colour : colours) {
            int wanted = activity.getResources().getColor(colour);
            int count = 0;
            for (int x = 0; x < 400; x++) {
                for (int y = 0; y < 400; y++) {
                    if (bitmap.getPixel(x, y) == wanted) {
                        count++;
                    }
                }
            }
            assertTrue("colour " + Integer.toHexString(wanted), count > 50);
        }
    }

    @Test
    public void phasorAnglesBelowMinusOneTurnAreBroughtIntoOneTurn() {
        Phasor phasor = new Phasor("V1", "180", 180, 1.0, -3 * Math.PI, Phasor.PenType.SOLID, Phasor.PenWidth.THICK);
        // -3π is brought into one turn: -3π + 2·2π = π. The second case expects -π/2 to read as
        // 270 degrees.
        assertEquals(Math.PI, phasor.calculatePositiveTheta(), 1e-9);
        assertEquals(270.0, new Phasor("V1", "270", 270, 1.0, -Math.PI / 2, Phasor.PenType.SOLID, Phasor.PenWidth.THICK).calculateDegrees(), 1e-9);
    }

    @Test
    public void motorPageShowsValuesComputedFromTheTotalPower() {
        // The motor is saved before connecting, so the motor page has a nameplate from its first
        // frame.
        saveMotor(PreferenceManager.getDefaultSharedPreferences(ApplicationPel.getContext()).edit(), 22, 0.85f);
        ActivityMain activity = connected();
        showLastPage(activity);
        App.await("the motor frame", () -> value(activity, activity.getString(R.string.MotorMechPower)) != null);
        assertTrue(value(activity, activity.getString(R.string.MotorMechPower)).endsWith("kW"));
        assertTrue(value(activity, activity.getString(R.string.MotorSpeed)).endsWith(activity.getString(R.string.RPM)));

        // Rewriting the motor with power factor 0 while connected must turn the torque row into
        // the "- - -" placeholder, without restarting the activity.
        saveMotor(PreferenceManager.getDefaultSharedPreferences(activity).edit(), 22, 0f);
        App.await("no motor values", () -> "- - -".equals(value(activity, activity.getString(R.string.MotorTorque))));
    }

    @Test
    public void connectionIsLostAfterAMinuteWithoutValues() {
        ActivityMain activity = connected();
        // Holding the PELFunctions class monitor blocks any code that synchronizes on that class
        // for up to 75 seconds; the test expects this to stop new values long enough for the
        // lost-connection banner.
        synchronized (PELFunctions.class) {
            App.await(75, "the lost connection banner", () -> activity.findViewById(R.id.lost_connection).isShown());
        }
        // Once the banner shows, the app no longer reports a connected instrument.
        assertNull(App.connected());
    }

    @Test
    public void largeFontEnlargesThePages() {
        ActivityMain activity = connected();
        float normal = App.findText(activity.findViewById(android.R.id.content), activity.getString(R.string.freq)).getTextSize();
        // Item 1 of the real-time view settings must make the frequency label's text larger than
        // the size read before.
        chooseInMenu(activity, R.id.action_settings_real_time_view, 1);
        App.await("larger text", () -> App.findText(activity.findViewById(android.R.id.content), activity.getString(R.string.freq)).getTextSize() > normal);
    }

    @Test
    public void holdFreezesThePagesAndRunResumesThem() throws Exception {
        ActivityMain activity = connected();
        // Item 1 of the run menu holds: after 2.5 seconds and an idle loop, V1 is unchanged; item
        // 0 runs again, and then V1 must change.
        chooseInMenu(activity, R.id.action_settings_realtime_run, 1);
        String held = value(activity, activity.getString(R.string.v1));
        Thread.sleep(2500);
        App.idle();
        assertEquals(held, value(activity, activity.getString(R.string.v1)));

        chooseInMenu(activity, R.id.action_settings_realtime_run, 0);
        App.await("a new value", () -> !held.equals(value(activity, activity.getString(R.string.v1))));
    }

    @Test
    public void phasorRotationTurnsTheDiagram() {
        ActivityMain activity = connected();
        PhasorSurfaceView view = phasorView(activity.findViewById(android.R.id.content));
        // By default, rotating π/2 gives 3π/2; after item 1 of the phasor menu the same angle
        // comes back unchanged, so the frame read through the view must reflect the menu choice
        // without fetching the view again.
        assertEquals(3 * Math.PI / 2, view.getPhasorFrame().getRotatedTheta(Math.PI / 2), 1e-9);
        chooseInMenu(activity, R.id.action_settings_phasor, 1);
        assertEquals(Math.PI / 2, view.getPhasorFrame().getRotatedTheta(Math.PI / 2), 1e-9);
    }

    @Test
    public void motorOptionsKeepTheNameplateAndTheMotorFrameFollows() {
        ActivityMain activity = connected();
        shadowOf(activity).clickMenuItem(R.id.action_settings_motor);
        App.idle();
        // Gets the dialog's root view through one of its fields, so the other fields can be looked
        // up in the same hierarchy.
        View dialog = App.dialog().findViewById(R.id.motor_power).getRootView();
        ((android.widget.CheckBox) dialog.findViewById(R.id.motor_enable)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.motor_power)).setText("7.5");
        ((EditText) dialog.findViewById(R.id.motor_rpm)).setText("1460");
        ((EditText) dialog.findViewById(R.id.motor_voltage)).setText("400");
        ((EditText) dialog.findViewById(R.id.motor_current)).setText("15");
        ((EditText) dialog.findViewById(R.id.motor_pf)).setText("0.85");
        App.press(DialogInterface.BUTTON_POSITIVE);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(preferences.getBoolean(activity.getString(R.string.motor_found_key), false));
        // The dialog stores an index into MotorsList rather than the typed values; for 7.5 typed
        // with 1460 RPM, the entry must hold 7.5 kW and 1500 RPM. If no index was stored, the -1
        // default makes the array read throw.
        int index = preferences.getInt(activity.getString(R.string.menu_in_motor_list_key), -1);
        assertEquals(7.5, RealTimeMotorOptionsFragment.MotorsList[index].fKW, 1e-9);
        assertEquals(1500, RealTimeMotorOptionsFragment.MotorsList[index].nRPM);
        showLastPage(activity);
        App.await("the motor frame", () -> value(activity, activity.getString(R.string.MotorMechPower)) != null);
    }

    @Test
    public void helpPrivacyPolicyAndAboutOpenAndClose() {
        ActivityMain activity = App.start();
        int[] items = {R.id.action_settings_help, R.id.action_settings_privacy_policy, R.id.action_settings_about};
        for (int item : items) {
            shadowOf(activity).clickMenuItem(item);
            App.idle();
            assertTrue(App.dialog().isShowing());
            // The About dialog's text is in the platform's message view, the other two in the
            // app's own R.id.message.
            TextView message = App.dialog().findViewById(item == R.id.action_settings_about ? android.R.id.message : R.id.message);
            assertFalse(message.getText().toString().isEmpty());
            App.press(DialogInterface.BUTTON_POSITIVE);
            // The positive button must close the dialog fully, leaving none open for the next
            // item.
            assertNull(App.dialog());
        }
    }

    @Test
    public void usageCounterMergesWithTheStoredCountAndCountsTheMotorPage() throws Exception {
        // Seeds the Firestore document keyed by the device's unique ID with a count of 5, which
        // must reach PersonalCounter once the app starts.
        FirebaseFirestore.getInstance().collection("UserDevices").document(ApplicationPel.getUniqueID()).set(new User(5, "2026-01-01 00:00:00"));
        saveMotor(PreferenceManager.getDefaultSharedPreferences(ApplicationPel.getContext()).edit(), 22, 0.85f);
        ActivityMain activity = connected();
        SharedPreferences counter = activity.getSharedPreferences("MySharedPref", 0);
        assertEquals(5, counter.getInt("PersonalCounter", 0));

        showLastPage(activity);
        // Opening the motor page adds one to the local counter, and the same value, 6, is written
        // back to the stored document.
        assertEquals(6, counter.getInt("PersonalCounter", 0));
        User stored = FirebaseFirestore.getInstance().collection("UserDevices").document(ApplicationPel.getUniqueID())
                .get().getResult().toObject(User.class);
        assertEquals(6, stored.getCounter());
    }

    @Test
    public void aLaterLaunchReportsTheStoredLocalCount() {
        FirebaseFirestore.getInstance().collection("UserDevices").document(ApplicationPel.getUniqueID()).set(new User(5, "2026-01-01 00:00:00"));
        // With a local count of 8 already marked as synced, starting the app must write 8 to the
        // document over the stored 5.
        ApplicationPel.getContext().getSharedPreferences("MySharedPref", 0).edit()
                .putInt("PersonalCounter", 8).putBoolean("Synched", true).commit();
        App.start();
        User stored = FirebaseFirestore.getInstance().collection("UserDevices").document(ApplicationPel.getUniqueID())
                .get().getResult().toObject(User.class);
        assertEquals(8, stored.getCounter());
    }

    @Test
    public void pollingThreadsEndWithTheirTimeoutsAndTheTab() {
        // Pool threads counted before connecting serve as the idle baseline.
        long idle = App.poolThreads();
        ActivityMain activity = connected();
        long before = App.poolThreads();
        long end = System.currentTimeMillis() + 4000;
        App.await("four seconds of values", () -> System.currentTimeMillis() > end);
        // After four seconds of polling, at most one thread more than just after connecting may
        // remain, so threads from cancelled timeouts must end instead of piling up.
        App.await("the cancelled timeouts' threads to end", () -> App.poolThreads() <= before + 1);

        // Leaving for tab 0 must bring the count back to the idle baseline.
        activity.getSupportActionBar().setSelectedNavigationItem(0);
        App.await("the ended polling", () -> App.poolThreads() <= idle);
    }
}

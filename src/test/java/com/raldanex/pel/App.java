package com.raldanex.pel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raldanex.pel.config.State;
import com.raldanex.pel.devices.ConnectedDeviceRepositoryFactory;
import com.raldanex.pel.devices.Device;
import com.raldanex.pel.spi.Factory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.function.BooleanSupplier;

/**
 * Drives the started app as a person would: taps the views that show a text, presses dialog
 * buttons and waits for the background work that the app starts.
 */
public final class App {

    private App() {
    }

    private static ActivityController<ActivityMain> controller;

    /** Starts ActivityMain with no instrument connected, as after a fresh launch. */
    public static ActivityMain start() {
        Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create().setConnectedDevice(null);
        State.getInstance().setOriginalPelConfiguration(null);
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        idle();
        return controller.get();
    }

    /** Leaves the app as a person would, so that it stops polling and disconnects. */
    public static void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    public static ActivityController<ActivityMain> controller() {
        return controller;
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void await(String what, BooleanSupplier condition) {
        await(20, what, condition);
    }

    public static void await(int seconds, String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    public static void network(boolean wifi, boolean mobile) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, wifi));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                mobile ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, mobile));
    }

    /** The shown TextView with this text under root, or null. */
    public static TextView findText(View root, CharSequence text) {
        if (root instanceof TextView && root.isShown() && text.toString().equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row (or view) that shows this text in the activity's content. */
    public static void tap(ActivityMain activity, CharSequence text) {
        View view = findText(activity.findViewById(android.R.id.content), text);
        if (view == null) {
            fail("Nothing shows \"" + text + "\"");
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** The latest app-compat dialog while it shows, or null. */
    public static AlertDialog dialog() {
        Dialog dialog = showing();
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    /** The latest dialog of any kind while it shows, or null. */
    public static Dialog showing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The text of the latest dialog's message, or "" when no dialog shows. */
    public static String dialogMessage() {
        Dialog dialog = showing();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Presses a button of the latest dialog, of either kind. */
    public static void press(int button) {
        Dialog dialog = showing();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.app.AlertDialog) dialog).getButton(button)).performClick();
        idle();
    }

    public static Device<?> connected() {
        return Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create().getConnectedDevice().orNull();
    }

    /** Fills the address dialog that shows and presses OK. */
    public static void fill(String ip, String port) {
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.ip)).setText(ip);
        ((EditText) dialog.findViewById(R.id.port)).setText(port);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Connects to the stand-in instrument at 127.0.0.20 from the Connect tab, by Wi-Fi. */
    public static void connectByWifi(ActivityMain activity) {
        network(true, false);
        tap(activity, activity.getString(R.string.list_item_connect_wifi));
        tap(activity, activity.getString(R.string.list_item_connect_add_instrument));
        fill("127.0.0.20", "3041");
        await("the connection", () -> connected() != null);
    }

    /** The live threads of executors that the app made. */
    public static long poolThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("pool-")).count();
    }

    public static BluetoothDevice pairedDevice(String mac, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }
}

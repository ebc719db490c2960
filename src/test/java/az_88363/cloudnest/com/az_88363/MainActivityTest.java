/*
 * Tests MainActivity's start-up under Robolectric: it must ask for each permission in the order of
 * PERMISSIONS, one request at a time, and open AppMainActivity only once Bluetooth is on. When a
 * permission is refused, it must show an alert and ask again. The helpers play the user's side:
 * answerPermissionDialog takes the permission intent from the started-activity queue and sends a
 * result back, grantEachRequest wraps each answer in a pause and resume, and
 * waitForStartedActivity polls the main looper for the next real activity. The last test builds
 * AppMainActivity directly to check its key handling and wake lock.
 */
package az_88363.cloudnest.com.az_88363;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.BLUETOOTH;
import static android.Manifest.permission.BLUETOOTH_ADMIN;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import az_88363.cloudnest.com.az_88363.devicemgr.DeviceMgr;

/** The start job: permissions in turn, then DeviceMgr.init and AppMainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The order matters: grantEachRequest checks that each request is for the next entry here.
     */
    static final String[] PERMISSIONS = {BLUETOOTH_ADMIN, BLUETOOTH, ACCESS_COARSE_LOCATION, WRITE_EXTERNAL_STORAGE};

    static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /** Answers the permission dialog that the activity opened last, through the framework's result path. */
    static void answerPermissionDialog(MainActivity activity, int result) {
        // Started intents are consumed in turn until the permission request is found; if the queue
        // runs out, getAction on null throws and the test fails.
        Intent dialog;
        do {
            dialog = shadowOf(activity).getNextStartedActivity();
        } while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(dialog.getAction()));
        String[] names = dialog.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // The grant has to land in the shadow application before the result arrives, so that a
        // permission check made while handling the result sees it.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        // A single result goes back, matching the one permission each request carries.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, answer);
    }

    /** Grants each permission in turn as a user does: each dialog pauses the activity, then it resumes. */
    static void grantEachRequest(ActivityController<MainActivity> controller) {
        for (String permission : PERMISSIONS) {
            // The next request must be for this permission before it is answered.
            assertEquals(permission, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
            // A real permission dialog covers the activity, so it is paused while the answer
            // arrives and resumed afterwards.
            controller.pause();
            answerPermissionDialog(controller.get(), PackageManager.PERMISSION_GRANTED);
            controller.resume();
        }
    }

    /**
     * Returns the first started intent that names a component, or null once about millis of wall
     * time have passed, idling the main looper and sleeping 100 ms on each round.
     */
    static Intent waitForStartedActivity(MainActivity activity, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        Intent next;
        do {
            ShadowLooper.idleMainLooper();
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                if (next.getComponent() != null) return next; // permission dialogs have none
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    @Test
    public void allGrantedWithBluetoothOnOpensScanningScreen() {
        // With every permission already granted and Bluetooth on, setup() alone must reach
        // AppMainActivity and finish this activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        shadowOf(adapter()).setEnabled(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The recorded intent is used to build the next screen, which must open on
        // FragmentScanning.
        AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class, next).setup().get();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentScanning);
    }

    @Test
    public void bluetoothOffWaitsOnP2UntilItIsTurnedOnAfterThePermissionDialogs() throws Exception {
        // With Bluetooth off, the activity must stay on the p2 picture after the last grant and
        // start nothing for 2.5 s; turning Bluetooth on must then lead to AppMainActivity within 5
        // s.
        shadowOf(adapter()).setEnabled(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        grantEachRequest(controller);
        MainActivity activity = controller.get();

        ImageView imageView = activity.findViewById(R.id.imageView);
        assertEquals(R.drawable.p2, shadowOf(imageView.getDrawable()).getCreatedFromResId());
        assertEquals(null, waitForStartedActivity(activity, 2500));

        shadowOf(adapter()).setEnabled(true);
        Intent next = waitForStartedActivity(activity, 5000);
        assertNotNull("the 2 s retry must open AppMainActivity once Bluetooth is on", next);
        assertEquals(AppMainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void deniedPermissionShowsAlertAndAsksAgain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(BLUETOOTH_ADMIN, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A refusal of the first request must raise the alert, and its neutral button must send a
        // new request for BLUETOOTH_ADMIN.
        answerPermissionDialog(activity, PackageManager.PERMISSION_DENIED);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You must accept Permssion Request!", shadowOf(alert).getMessage().toString());

        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", again.getAction());
        assertEquals(BLUETOOTH_ADMIN, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void appMainHoldsOneWakeLockAndLeavesOtherKeysToTheSystem() {
        shadowOf(adapter()).setEnabled(true);
        // DeviceMgr.init comes first because AppMainActivity is built here without going through
        // MainActivity.
        DeviceMgr.init(RuntimeEnvironment.getApplication());
        ActivityController<AppMainActivity> main = Robolectric.buildActivity(AppMainActivity.class).setup();
        // False means the activity leaves the volume key unhandled.
        assertFalse(main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // After two pauses, a resume and a stop, the first wake lock taken must no longer be held.
        main.pause().resume().pause().stop();
        assertFalse(first.isHeld());
        // DeviceMgr is a singleton reached through getInstance, so it is stopped here.
        DeviceMgr.getInstance().stop();
    }
}

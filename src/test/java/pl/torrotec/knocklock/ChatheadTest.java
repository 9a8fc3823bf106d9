/*
 * Tests the Chathead_ knock overlay service and provides the static helpers windows, area and idle
 * that ChatheadSettingsTest also uses. windows lists the views held by Robolectric's shadow window
 * manager, and area reads the layout params of the first one. The tests save preferences before or
 * after start, tap the area, send system broadcasts and advance the main looper. They then check
 * the window sizes, positions and types, the foreground notification, the lock state and which
 * service was started.
 */
package pl.torrotec.knocklock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ChatheadTest {

    Application app = RuntimeEnvironment.getApplication();
    UserPreferences_ preferences = new UserPreferences_(app);
    ServiceController<Chathead_> controller;

    @After
    public void destroy() {
        // The first test destroys and clears the controller itself, and the boot test never
        // creates one.
        if (controller != null) controller.destroy();
    }

    Chathead start() {
        controller = Robolectric.buildService(Chathead_.class).create();
        return controller.get();
    }

    static List<View> windows() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The views come back in the order they were added, so index 0 is the knock area.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    static WindowManager.LayoutParams area() {
        return (WindowManager.LayoutParams) windows().get(0).getLayoutParams();
    }

    static void idle(long millis) {
        // Advances the main looper's clock by the given time and runs every task that falls due; 0
        // runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * All six values go into one edit and apply, so the service reads them as one consistent set.
     */
    void saveArea(int width, int height, int x, int y, int landscapeX, int landscapeY) {
        preferences.edit().knockWidth().put(width).knockHeight().put(height).knockPositionX().put(x).knockPositionY().put(y)
                .knockPositionLandscapeX().put(landscapeX).knockPositionLandscapeY().put(landscapeY).apply();
    }

    void makeAdmin() {
        // Marks DeviceAdminSample as an active admin; the lock and boot paths in these tests only
        // act when it is.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, DeviceAdminSample.class));
    }

    /** Taps the knock area at the given event times, as a finger would: each tap is a DOWN and an UP. */
    static void tap(View area, long... downTimes) {
        // Times are relative to now. tap(area, 0, 150) sends DOWNs at now and now + 150 and UPs 50
        // ms after each, at now + 50 and now + 200.
        long now = SystemClock.uptimeMillis();
        for (long down : downTimes) {
            area.dispatchTouchEvent(MotionEvent.obtain(now + down, now + down, MotionEvent.ACTION_DOWN, 10, 10, 0));
            area.dispatchTouchEvent(MotionEvent.obtain(now + down, now + down + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        }
    }

    static boolean locked() {
        return ((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    @Test
    public void knockOverlayShowsAreaMarkerAndNotification() {
        Chathead chathead = start();
        assertTrue(Chathead.isRunning);

        // With nothing saved, the area takes the maximum width and the minimum height.
        int defaultWidth = app.getResources().getDimensionPixelSize(R.dimen.knock_max_width);
        int defaultHeight = app.getResources().getDimensionPixelSize(R.dimen.knock_min_height);
        assertEquals(2, windows().size());
        assertEquals(defaultWidth, area().width);
        assertEquals(defaultHeight, area().height);
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, area().type);

        // After 1.5 s the second window, shown at start beside the area, is expected to be gone.
        idle(1500);
        assertEquals(1, windows().size());

        Notification notification = shadowOf(chathead).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_knock_title), notification.extras.getString(Notification.EXTRA_TITLE));
        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        // The content intent may carry a stack of intents; the last one is the activity that is
        // opened, MainActivity_.
        assertEquals(MainActivity_.class.getName(), opened[opened.length - 1].getComponent().getClassName());

        // Destroyed here, then cleared so that @After does not destroy it a second time.
        controller.destroy();
        controller = null;
        assertTrue(windows().isEmpty());
        assertFalse(Chathead.isRunning);
    }

    @Test
    public void knockOverlayUsesSavedSizeAndPlace() {
        saveArea(200, 40, 30, 70, 5, 6);
        start();
        assertEquals(200, area().width);
        assertEquals(40, area().height);
        assertEquals(30, area().x);
        assertEquals(70, area().y);
    }

    @Test
    public void doubleTapLocksScreenOnlyAsAdmin() {
        start();
        View area = windows().get(0);
        // Two taps 150 ms apart do not lock the screen while the app is not an admin.
        tap(area, 0, 150);
        assertFalse(locked());

        makeAdmin();
        // Idling a second first keeps the single tap from pairing with the earlier taps, so one
        // tap alone is shown not to lock.
        idle(1000);
        tap(area, 0);
        idle(1000);
        assertFalse(locked());

        // As admin, the same double tap locks the screen.
        tap(area, 0, 150);
        assertTrue(locked());
    }

    @Test
    public void savedSettingsReachRunningOverlay() {
        start();
        saveArea(120, 60, 40, 90, 7, 8);
        // The package-replaced broadcast, limited to this package, makes the running overlay
        // reload the values saved after it started.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        idle(0);

        assertEquals(120, area().width);
        assertEquals(60, area().height);
        assertEquals(40, area().x);
        assertEquals(90, area().y);
        assertEquals(Gravity.TOP | Gravity.LEFT, area().gravity);
    }

    @Test
    public void rotationPutsAreaAtPlaceForNewOrientation() {
        saveArea(120, 60, 40, 90, 7, 8);
        start();
        // The qualifier changes after start, so only the configuration broadcast can move the
        // area.
        RuntimeEnvironment.setQualifiers("+land");
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idle(0);

        assertEquals(7, area().x);
        assertEquals(8, area().y);
    }

    @Test
    public void bootStartsOverlayOnlyAsAdmin() {
        // Without admin rights, boot starts no service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        assertNull(shadowOf(app).getNextStartedService());

        makeAdmin();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        assertEquals(Chathead_.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void savedFloatingStaysOffWithoutPro() {
        // Floating mode and a custom size are saved, but the area keeps the fixed type and two
        // windows, because isPro is false here.
        preferences.edit().isFloating().put(true).knockSize().put(77).apply();
        start();
        assertEquals(2, windows().size());
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, area().type);
    }
}

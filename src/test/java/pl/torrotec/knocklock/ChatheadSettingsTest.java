/*
 * Drives the ChatheadSettings_ service under Robolectric and checks what it shows and saves. start
 * creates the service and takes the window list from ChatheadTest: the knock area at index 0 and
 * the settings panel at index 1. The tests move seek bars, drag the area, toggle check boxes and
 * press save, then read back preferences, started services, local broadcasts and toasts. Every
 * test must call start, because the @After method destroys the controller without a null check.
 */
package pl.torrotec.knocklock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.torrotec.knocklock.ChatheadTest.area;
import static pl.torrotec.knocklock.ChatheadTest.idle;
import static pl.torrotec.knocklock.ChatheadTest.windows;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatheadSettingsTest {

    Application app = RuntimeEnvironment.getApplication();
    UserPreferences_ preferences = new UserPreferences_(app);
    ServiceController<ChatheadSettings_> controller;
    View panel;

    @After
    public void destroy() {
        controller.destroy();
    }

    void start() {
        controller = Robolectric.buildService(ChatheadSettings_.class).create();
        // The panel is the second view added to the window manager, after the knock area.
        panel = windows().get(1);
    }

    /** Drags a view by (dx, dy) from where the finger comes down. */
    static void drag(View view, int dx, int dy) {
        // The finger comes down at (10, 10) and moves and lifts at (10 + dx, 10 + dy). For
        // example, drag(view, 30, 20) ends at (40, 30). Event times are all zero.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
    }

    @Test
    public void settingsOverlayResizesPlacesAndSavesArea() {
        start();
        assertTrue(ChatheadSettings.isRunning);
        assertEquals(2, windows().size());
        assertEquals(app.getString(R.string.knock_click_to_select_location), ShadowToast.getTextOfLatestToast());
        assertFalse(panel.findViewById(R.id.checkboxFloating).isEnabled());

        int minWidth = app.getResources().getDimensionPixelSize(R.dimen.knock_min_width);
        int minHeight = app.getResources().getDimensionPixelSize(R.dimen.knock_min_height);
        ((SeekBar) panel.findViewById(R.id.seekBarWidth)).setProgress(50);
        ((SeekBar) panel.findViewById(R.id.seekBarHeight)).setProgress(20);
        // The area size is the minimum dimension plus the seek bar progress, so progress 50 gives
        // minWidth + 50.
        assertEquals(minWidth + 50, area().width);
        assertEquals(minHeight + 20, area().height);

        // The assertions expect the area to start at (0, 0), so a drag of (30, 20) lands it at x
        // 30, y 20.
        drag(windows().get(0), 30, 20);
        assertEquals(30, area().x);
        assertEquals(20, area().y);
        ((CheckBox) panel.findViewById(R.id.checkboxSnap)).setChecked(true);

        List<Intent> updates = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter(Utils.BROADCAST_KNOCK_UPDATED));
        panel.findViewById(R.id.buttonSave).performClick();
        // Runs the main-looper work posted by save, so the overlay removal and the broadcast have
        // happened before the checks.
        idle(0);

        assertTrue(windows().isEmpty());
        assertFalse(ChatheadSettings.isRunning);
        assertEquals(minWidth + 50, (int) preferences.knockWidth().get());
        assertEquals(minHeight + 20, (int) preferences.knockHeight().get());
        assertEquals(30, (int) preferences.knockPositionX().get());
        assertEquals(20, (int) preferences.knockPositionY().get());
        // Only the portrait place was dragged, so the landscape X keeps -1.
        assertEquals(-1, (int) preferences.knockPositionLandscapeX().get());
        assertEquals(255, (int) preferences.knockAlpha().get());
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.knock_size_def), (int) preferences.knockSize().get());
        assertTrue(preferences.checkboxSnap().get());
        // Saving restarts the knock overlay service Chathead_.
        assertEquals(Chathead_.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Exactly one knock-updated broadcast is expected per save.
        assertEquals(1, updates.size());
        assertEquals(app.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draggingInLandscapeMovesOnlyLandscapePlace() {
        // The qualifier is set before start, so the service is created in landscape and the drag
        // writes the landscape place.
        RuntimeEnvironment.setQualifiers("+land");
        start();
        drag(windows().get(0), 30, 20);
        panel.findViewById(R.id.buttonSave).performClick();

        assertEquals(30, (int) preferences.knockPositionLandscapeX().get());
        assertEquals(20, (int) preferences.knockPositionLandscapeY().get());
        // The portrait X keeps -1 because only the landscape place moved.
        assertEquals(-1, (int) preferences.knockPositionX().get());
    }

    @Test
    public void tapOnPanelHandleFoldsItAndDragMovesIt() {
        start();
        View handle = panel.findViewById(R.id.part2);
        View part1 = panel.findViewById(R.id.part1);
        // A drag with zero offset counts as a tap on the handle, and each tap toggles part1
        // between GONE and VISIBLE.
        drag(handle, 0, 0);
        assertEquals(View.GONE, part1.getVisibility());
        drag(handle, 0, 0);
        assertEquals(View.VISIBLE, part1.getVisibility());

        // Only y is read first, because the drag below is expected to leave x at 25; the panel
        // therefore starts at x 0, while y moves by 35 from wherever it was.
        int y = ((WindowManager.LayoutParams) panel.getLayoutParams()).y;
        drag(handle, 25, 35);
        assertEquals(25, ((WindowManager.LayoutParams) panel.getLayoutParams()).x);
        assertEquals(y + 35, ((WindowManager.LayoutParams) panel.getLayoutParams()).y);
    }

    @Test
    public void rotationPutsAreaAtPlaceForNewOrientation() {
        // Distinct portrait and landscape places let the test tell which one the area uses after
        // rotation.
        preferences.edit().knockPositionX().put(40).knockPositionY().put(90)
                .knockPositionLandscapeX().put(7).knockPositionLandscapeY().put(8).apply();
        start();
        assertEquals(40, area().x);

        RuntimeEnvironment.setQualifiers("+land");
        // The configuration-change broadcast makes the running service move the area to the
        // landscape place, 7 and 8.
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idle(0);
        assertEquals(7, area().x);
        assertEquals(8, area().y);
    }
}

/*
 * Tests the launcher activity through Robolectric. launch resolves the launch intent's component
 * and sets up that activity as a MainActivity. The helpers click menu rows by their title text,
 * read the latest AlertDialog and press its buttons, and each one idles the main looper
 * afterwards. Admin state is faked with ShadowDevicePolicyManager. The static isRunning flags of
 * both overlay services outlive a test, so the @After method resets them.
 */
package pl.torrotec.knocklock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Application app = RuntimeEnvironment.getApplication();
    ShadowApplication shadowApp = shadowOf(app);
    ComponentName admin = new ComponentName(app, DeviceAdminSample.class);
    DevicePolicyManager devicePolicy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    ShadowDevicePolicyManager policy = shadowOf(devicePolicy);
    ActivityController<? extends MainActivity> controller;

    @After
    public void stopServices() {
        // The activity reads these flags on resume to decide whether to start the knock service,
        // so a value left over would change the next test.
        Chathead.isRunning = false;
        ChatheadSettings.isRunning = false;
    }

    /** Starts the activity that the launcher starts. */
    MainActivity launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> activity = Class.forName(launcher.getComponent().getClassName());
        // asSubclass throws ClassCastException if the launcher activity is not a MainActivity.
        controller = Robolectric.buildActivity(activity.asSubclass(MainActivity.class), launcher).setup();
        return controller.get();
    }

    void clickRow(MainActivity activity, int titleRes) {
        ListView list = activity.listView;
        // Every position is scanned, including the header, which matches no title. Each matching
        // row is clicked, and nothing happens if none matches.
        for (int i = 0; i < list.getCount(); i++) {
            if (app.getString(titleRes).equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
        }
        // Dialogs and service starts triggered by the click can be posted, so the looper runs them
        // before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    ShadowAlertDialog latestDialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    void assertDialog(int title, int message) {
        assertEquals(app.getString(title), latestDialog().getTitle().toString());
        assertEquals(app.getString(message), latestDialog().getMessage().toString());
    }

    void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherOpensMainScreenWithBannerAndMenu() throws Exception {
        MainActivity activity = launch();

        assertEquals(app.getString(R.string.app_name), activity.textViewHeader.getText().toString());
        assertEquals(app.getString(R.string.what_is_this), activity.textViewWhatIsThis.getText().toString());
        assertNotNull(activity.textViewHeader.getTypeface());
        assertEquals(View.VISIBLE, activity.notActiveView.getVisibility());

        ListView list = activity.listView;
        // The list has one header, so menu title i sits at list position i + 1.
        assertEquals(1, list.getHeaderViewsCount());
        assertSame(activity.status, activity.findViewById(R.id.status));
        String[] titles = app.getResources().getStringArray(R.array.main_activity_menu);
        assertEquals(4, titles.length);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getItemAtPosition(i + 1));
        }
        // list.getAdapter() includes the header, so position 1 is the first menu row,
        // knock_settings.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(app.getString(R.string.knock_settings), ((TextView) row.findViewById(R.id.textView)).getText().toString());
        assertEquals(app.getString(R.string.knock_settings_desc), ((TextView) row.findViewById(R.id.textViewDesc)).getText().toString());
    }

    @Test
    public void bannerAsksForDeviceAdminWhileInactive() throws Exception {
        MainActivity activity = launch();
        // While the app is inactive, the banner asks to add DeviceAdminSample as an admin.
        activity.notActiveView.performClick();

        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.getAction());
        assertEquals(admin, asked.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
    }

    @Test
    public void statusHeaderOpensSecuritySettingsWhileAdmin() throws Exception {
        policy.setActiveAdmin(admin);
        MainActivity activity = launch();
        assertEquals(View.GONE, activity.notActiveView.getVisibility());

        activity.status.performClick();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void backFromAdminPromptStartsKnockServiceAndFadesBanner() throws Exception {
        MainActivity activity = launch();
        assertNull(shadowApp.getNextStartedService());

        policy.setActiveAdmin(admin);
        // A pause and resume stands for returning from the admin prompt; resume starts Chathead_
        // once the app is admin.
        controller.pause().resume();
        assertEquals(Chathead_.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        // A second of idling lets the banner's fade end at GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.notActiveView.getVisibility());

        devicePolicy.removeActiveAdmin(admin);
        // After admin is removed, the next resume shows the banner again.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.notActiveView.getVisibility());
    }

    @Test
    public void resumeStartsNoKnockServiceWhileAnOverlayRuns() throws Exception {
        policy.setActiveAdmin(admin);
        // The knock service is marked running during launch, and the settings service is marked
        // running for the later resume, so neither resume starts anything.
        Chathead.isRunning = true;
        launch();
        ChatheadSettings.isRunning = true;
        Chathead.isRunning = false;
        controller.pause().resume();
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void whatIsThisOpensItsHelp() throws Exception {
        launch().findViewById(R.id.startHelp).performClick();
        assertDialog(R.string.what_is_this, R.string.knock_description_on);
    }

    @Test
    public void helpRowListsTopicsThatOpenTheirHelp() throws Exception {
        MainActivity activity = launch();
        // Each pair is a topic title and its message, and the index is the topic's place in the
        // help list.
        int[][] topics = {
                {R.string.help_battery, R.string.help_battery_desc},
                {R.string.help_notification, R.string.help_notification_desc},
                {R.string.help_turn_on, R.string.help_turn_on_desc},
                {R.string.help_uninstall, R.string.help_uninstall_desc}};
        for (int i = 0; i < topics.length; i++) {
            // The help list is reopened for each topic, because choosing a topic replaces it with
            // that topic's dialog.
            clickRow(activity, R.string.help);
            ShadowAlertDialog menu = latestDialog();
            assertEquals(app.getString(R.string.help), menu.getTitle().toString());
            assertEquals(app.getString(topics[i][0]), menu.getItems()[i].toString());
            menu.clickOnItem(i);
            assertDialog(topics[i][0], topics[i][1]);
        }

        // The last dialog open is the uninstall topic, whose positive button starts nothing.
        click(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        clickRow(activity, R.string.help);
        // Topic 2, help_turn_on, has a positive button that opens a web link.
        latestDialog().clickOnItem(2);
        click(DialogInterface.BUTTON_POSITIVE);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("plus.google.com", link.getData().getHost());
    }

    @Test
    public void uninstallRowOpensItsHelp() throws Exception {
        clickRow(launch(), R.string.help_uninstall);
        assertDialog(R.string.help_uninstall, R.string.help_uninstall_desc);
    }

    @Test
    public void proRowOpensStorePage() throws Exception {
        MainActivity activity = launch();
        clickRow(activity, R.string.get_pro_version);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page is chosen by the id query parameter, here the pro package name.
        assertEquals("pl.torrotec.knocklock.pro", store.getData().getQueryParameter("id"));
    }

    @Test
    public void knockSettingsDialogSwapsKnockServiceForSettings() throws Exception {
        MainActivity activity = launch();
        clickRow(activity, R.string.knock_settings);
        assertDialog(R.string.dialog_title, R.string.dialog_desc);
        // Cancelling the dialog starts no service.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowApp.getNextStartedService());

        // While the knock service runs, confirming stops Chathead_ and then starts
        // ChatheadSettings_.
        Chathead.isRunning = true;
        clickRow(activity, R.string.knock_settings);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Chathead_.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(ChatheadSettings_.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
    }
}

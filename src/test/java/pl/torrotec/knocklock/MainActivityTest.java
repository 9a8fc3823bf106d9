package pl.torrotec.knocklock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Application app = RuntimeEnvironment.getApplication();

    /** Starts the activity that the launcher starts. */
    MainActivity launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> activity = Class.forName(launcher.getComponent().getClassName());
        return (MainActivity) Robolectric.buildActivity(activity.asSubclass(MainActivity.class), launcher).setup().get();
    }

    @Test
    public void launcherOpensMainScreenWithBannerAndMenu() throws Exception {
        MainActivity activity = launch();

        assertEquals(app.getString(R.string.app_name), activity.textViewHeader.getText().toString());
        assertEquals(app.getString(R.string.what_is_this), activity.textViewWhatIsThis.getText().toString());
        assertNotNull(activity.textViewHeader.getTypeface());
        assertEquals(View.VISIBLE, activity.notActiveView.getVisibility());

        ListView list = activity.listView;
        assertEquals(1, list.getHeaderViewsCount());
        assertSame(activity.status, activity.findViewById(R.id.status));
        String[] titles = app.getResources().getStringArray(R.array.main_activity_menu);
        assertEquals(4, titles.length);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getItemAtPosition(i + 1));
        }
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(app.getString(R.string.knock_settings), ((TextView) row.findViewById(R.id.textView)).getText().toString());
        assertEquals(app.getString(R.string.knock_settings_desc), ((TextView) row.findViewById(R.id.textViewDesc)).getText().toString());
    }
}

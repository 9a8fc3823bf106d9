/*
 * Runs the main screen: it shows whether the app holds device-admin rights, lets the user grant or
 * leave them, and offers a menu list whose entries open help dialogs, a settings dialog or an
 * external page. afterViews sets up fonts, the list header and the click handlers, and stores the
 * admin component and DevicePolicyManager. onResume and notActiveView both read those two fields,
 * so afterViews must run first. Each onResume starts the Chathead_ service when admin is active
 * and neither it nor ChatheadSettings_ is running. It also animates the not-active banner when the
 * admin state differs from isEnabledLast. Menu entries and help topics are chosen by comparing
 * displayed strings with string resources.
 */
package pl.torrotec.knocklock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_main)
public class MainActivity extends Activity {

    @ViewById
    View notActiveView;

    @ViewById
    TextView textViewHeader, textViewDescription, textViewWhatIsThis;

    @ViewById
    ListView listView;

    @ViewById
    View knockSettings;

    @ViewById
    TextView textViewStatus, textViewStatusTitleTouch, textViewSettings;

    @ViewById
    View status;

    /**
     * Holds the String items that the item-click handler compares against string resources.
     */
    MainAcitivtyAdapter adapter;

    /**
     * Bound by name to the view with id startHelp.
     */
    @Click
    void startHelp() {
        showHelpDialog(getString(R.string.what_is_this));
    }

    @AfterViews
    void afterViews() {
        getActionBar().hide();
        adminComponent = new ComponentName(this, DeviceAdminSample.class);
        devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        // Takes the first snapshot of the admin state, so the first onResume sees no change and
        // plays no animation.
        isEnabledLast = devicePolicyManager.isAdminActive(adminComponent);

        if (isEnabledLast) {
            notActiveView.setVisibility(View.GONE);

        } else {
            notActiveView.setVisibility(View.VISIBLE);
        }

        condensed = Typeface.createFromAsset(getAssets(), "ROBOTO-BOLDITALIC.TTF");
        thin = Typeface.createFromAsset(getAssets(), "ROBOTO-LIGHT.TTF");

        textViewHeader.setTypeface(condensed);
        textViewDescription.setTypeface(thin);
        textViewWhatIsThis.setTypeface(thin);

        // The status header is not part of this layout, so inflate it and attach it to the list
        if (status == null) {
            // The header is inflated against listView without attaching it, so it gets list layout
            // params. It is added as non-selectable, so taps reach it only through the status
            // listener.
            View header = LayoutInflater.from(this).inflate(R.layout.header_activity_main, listView, false);
            textViewStatus = (TextView) header.findViewById(R.id.textViewStatus);
            textViewStatusTitleTouch = (TextView) header.findViewById(R.id.textViewStatusTitleTouch);
            textViewSettings = (TextView) header.findViewById(R.id.textViewSettings);
            status = header.findViewById(R.id.status);
            listView.addHeaderView(header, null, false);
        }

        textViewStatus.setTypeface(condensed);
        textViewStatusTitleTouch.setTypeface(thin);
        textViewSettings.setTypeface(thin);

        // A tap on the status header follows the same path as a tap on the banner.
        status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notActiveView();
            }
        });

        adapter = new MainAcitivtyAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {

                    if (position >= 0) {

                        // List positions count header rows, so the header count is subtracted.
                        // With one header, position 1 maps to adapter item 0.
                        String menu = (String) adapter.getItem(position - listView.getHeaderViewsCount());

                        // Matching is by displayed text, so the order of adapter items does not
                        // matter, but each item must equal one of these strings exactly.
                        if (menu.equals(getString(R.string.knock_settings)))
                            knockSettings();
                        else if (menu.equals(getString(R.string.help_uninstall))) {
                            showHelpDialog(getString(R.string.help_uninstall));
                        } else if (menu.equals(getString(R.string.get_pro_version))) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=pl.torrotec.knocklock.pro")));
                            } catch (Exception e) {

                            }
                        } else if (menu.equals(getString(R.string.help))) {

                            // Each chosen title is passed to showHelpDialog, which finds its text
                            // by comparing titles. An array entry that matches no string there
                            // opens a dialog with an empty message.
                            final String[] helpMenu = getResources().getStringArray(R.array.help_menu);

                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setNegativeButton(getString(R.string.close), null);
                            builder.setTitle(getString(R.string.help));
                            builder.setItems(helpMenu, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showHelpDialog(helpMenu[which]);
                                }
                            });
                            builder.create().show();
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Created in afterViews and shared by the body text and the header text.
     */
    Typeface condensed, thin;

    DevicePolicyManager devicePolicyManager;
    ComponentName adminComponent;
    /**
     * Last admin state seen, compared on each resume to detect a change.
     */
    boolean isEnabledLast = false;

    @Override
    protected void onResume() {
        super.onResume();

        // Chathead_ is not restarted while ChatheadSettings_ runs. This matches knockSettings,
        // which stops Chathead_ before starting the settings service.
        if (devicePolicyManager.isAdminActive(adminComponent)) {
            if (!Chathead_.isRunning && !ChatheadSettings_.isRunning) {
                Intent intent = new Intent(this, Chathead_.class);
                startService(intent);
            }
        }

        // Example: the user returns from the grant screen with isEnabledLast false and admin now
        // active, so the banner fades out.
        if (isEnabledLast != devicePolicyManager.isAdminActive(adminComponent)) {

            if (devicePolicyManager.isAdminActive(adminComponent)) {

                Animation animation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The animation alone leaves the view visible, so it is set GONE once the
                        // fade-out finishes.
                        MainActivity.this.notActiveView.setVisibility(View.GONE);
                    }
                });
                notActiveView.startAnimation(animation);
            } else {

                Animation animation = AnimationUtils.loadAnimation(this, R.anim.fadein);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Made visible at the start so the fade-in can be seen.
                        MainActivity.this.notActiveView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        MainActivity.this.notActiveView.setVisibility(View.VISIBLE);
                    }
                });
                notActiveView.startAnimation(animation);
            }

            // Stored so later resumes with the same state do not replay the animation.
            isEnabledLast = devicePolicyManager.isAdminActive(adminComponent);
        }

        invalidateOptionsMenu();
    }

    @Click
    void notActiveView() {
        // The request code is not used here; a change in admin state is picked up by onResume when
        // the user comes back.
        if (!devicePolicyManager.isAdminActive(adminComponent)) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
            startActivityForResult(intent, 0);
        } else {
            // When admin is already active, the user is sent to the system security settings
            // instead.
            Intent intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Bound to the knockSettings view and also called from the list's item handler.
     */
    @Click
    void knockSettings() {

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setPositiveButton(getString(R.string.dialog_open_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Stops the running Chathead_ service before starting the settings service, so the
                // two do not run at the same time.
                if (Chathead_.isRunning) {
                    Intent intent = new Intent(MainActivity.this, Chathead_.class);
                    stopService(intent);
                }

                Intent intent = new Intent(MainActivity.this, ChatheadSettings_.class);
                startService(intent);

            }
        });

        builder.setNegativeButton(getString(R.string.dialog_close), null);
        builder.setTitle(getString(R.string.dialog_title));
        builder.setMessage(getString(R.string.dialog_desc));
        builder.create().show();

    }

    void showHelpDialog(String s) {

        // Stays empty when the title matches none of the branches below, leaving a dialog with
        // only a title.
        String description = "";

        AlertDialog.Builder helpDialog = new AlertDialog.Builder(MainActivity.this);

        if (s.equals(getString(R.string.help_battery))) {
            description = getString(R.string.help_battery_desc);
        } else if (s.equals(getString(R.string.help_notification))) {
            description = getString(R.string.help_notification_desc);
        } else if (s.equals(getString(R.string.help_turn_on))) {
            description = getString(R.string.help_turn_on_desc);
            // Only the turn-on topic gets an extra button, which opens an external page.
            helpDialog.setPositiveButton(getString(R.string.get_knock_unlock), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/communities/102983045850460117969")));
                    } catch (Exception e) {

                    }
                }
            });
        } else if (s.equals(getString(R.string.help_uninstall))) {
            description = getString(R.string.help_uninstall_desc);
        } else if (s.equals(getString(R.string.what_is_this))) {
            description = getString(R.string.knock_description_on);
        }

        helpDialog.setNegativeButton(getString(R.string.close), null);
        helpDialog.setTitle(s);
        helpDialog.setMessage(description);
        helpDialog.create().show();
    }
}

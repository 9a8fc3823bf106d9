/*
 * Runs an overlay editor for the knock area: a draggable settings panel plus a preview window that
 * the user drags, resizes and fades, then saves to preferences. onCreate loads pixel limits and
 * saved values, builds the panel, and calls setProperCheckBoxes to add the preview in fixed or
 * floating mode. Seek bars and touch listeners write the shared knock fields, and resetKnockLayout
 * applies them to the window. In floating mode two Rebound springs animate x and y, and
 * onSpringUpdate copies their values into params. Save persists the values, stops the service and
 * tells Chathead_ to reload.
 */
package pl.torrotec.knocklock;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;

import java.util.Calendar;

import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EService
public class ChatheadSettings extends Service implements SpringListener {

    @Pref
    UserPreferences_ preferences;

    Typeface light, condensed;

    /**
     * Target positions in pixels for the floating head; every change to either spring reaches
     * invalidate, which writes both current values into params.
     */
    private Spring mXSprings;
    private Spring mYSprings;
    /**
     * Layout params of the preview window; setProperCheckBoxes replaces this object on every mode
     * switch, and the touch listener, the receiver and invalidate all write into it.
     */
    WindowManager.LayoutParams params;
    /**
     * True from onCreate until Save or onDestroy; being static, it can be read without an
     * instance.
     */
    public static Boolean isRunning = false;
    private WindowManager windowManager;
    private ImageView chatHead;
    private View lay;
    int move_dp;
    private DisplayMetrics displayMetrics;
    /**
     * Pixel limits read from dimension resources; each seek bar stores value minus its minimum, so
     * progress 0 means the minimum.
     */
    int knockWidthMax;
    int knockWidthMin;
    int knockHeightMax;
    int knockHeightMin;
    int knockSizeMin;
    int knockSizeMax;
    int knockSizeDef;

    /**
     * Size of the fixed-mode area; floating mode uses knockSize instead.
     */
    int knockWidth;
    int knockHeight;
    /**
     * Portrait position; -1 is the default when nothing has been saved. Fixed mode keeps a
     * separate landscape pair, while floating mode uses only this pair.
     */
    int knockX;
    int knockY;
    int knockLandscapeX;
    int knockLandscapeY;
    /**
     * Background alpha in 100..255, applied only in floating mode; fixed mode always draws at
     * knockAlphaMax.
     */
    int knockAlpha;
    int knockSize;

    /**
     * Gives the alpha seek bar a range of 0..155, so progress 0 still leaves the head partly
     * visible.
     */
    int knockAlphaMin = 100;
    int knockAlphaMax = 255;

    int part1width;
    int part1height;

    /**
     * Kept as fields because the configuration receiver reads them; they stay null until onCreate
     * has run.
     */
    CheckBox checkboxFloating;
    CheckBox checkboxSnap;


    /**
     * On a configuration change such as rotation, a fixed area jumps to the stored pair for the
     * new orientation, and a floating head is snapped and then clamped. Example with display width
     * 1080 and head width 100: snapping right targets 1080 - 50 = 1030, snapping left targets
     * -(100 - 50) = -50, so half the head hangs off the edge.
     */
    BroadcastReceiver onConfigurationChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // After Save sets chatHead to null, the receiver stays registered until onDestroy,
                // so this guard turns later broadcasts into no-ops.
                if (checkboxSnap != null && checkboxFloating != null && chatHead != null) {
                    if (!checkboxFloating.isChecked()) {
                        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                            params.x = knockX;
                            params.y = knockY;
                        } else {
                            params.x = knockLandscapeX;
                            params.y = knockLandscapeY;
                        }
                        windowManager.updateViewLayout(chatHead, params);
                    } else {
                        if (checkboxSnap.isChecked()) {
                            if (knockX > getDisplayWidth() / 2) {
                                mXSprings.setEndValue(getDisplayWidth() - chatHead.getWidth() / 2);
                                mYSprings.setEndValue(knockY);
                            } else {
                                // Written as w - w/2 so that an odd width hides the larger half:
                                // for width 101, 101/2 = 50 and the target is -51.
                                mXSprings.setEndValue(0 - (chatHead.getWidth() - chatHead.getWidth() / 2));
                                mYSprings.setEndValue(knockY);
                            }
                        }
                        // These clamps run after the snap and can overwrite its end value. They
                        // compare knockX and knockY, not the spring values, against the current
                        // display size, which after rotation is the rotated size.
                        if (knockX > getDisplayWidth() - chatHead.getWidth() / 2)
                            mXSprings.setEndValue(getDisplayWidth() - chatHead.getWidth() / 2);
                        if (knockY > getDisplayHeight() - getNavigationBarHeight())
                            mYSprings.setEndValue(getDisplayHeight() - getNavigationBarHeight());
                        if (knockX < 0 - (chatHead.getWidth() - chatHead.getWidth() / 2))
                            mXSprings.setEndValue(0 - (chatHead.getWidth() - chatHead.getWidth() / 2));
                        if (knockY < 0 - (chatHead.getHeight() - chatHead.getHeight() / 2))
                            mYSprings.setEndValue(0 - (chatHead.getHeight() - chatHead.getHeight() / 2));
                    }
                }
            } catch (Exception e) {
                // A failing updateViewLayout, for example for a detached view, is printed and
                // ignored, so the service keeps running.
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns a Configuration orientation constant. Callers use it to choose between the portrait
     * and landscape position pairs.
     */
    int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * Both springs are built with index 0, so onSpringUpdate repositions the head on any update of
     * either spring.
     */
    class MySpringConfig extends SpringConfig {
        int index;
        boolean horizontal;

        public MySpringConfig(double tension, double friction, int index, boolean horizontal) {
            super(tension, friction);
            this.index = index;
            this.horizontal = horizontal;
        }
    }

    /**
     * The service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();

        //chatheads vars
        SpringSystem springSystem = SpringSystem.create();

        // Each spring gets its own config object and this service as listener, so invalidate runs
        // while either one animates.
        Spring spring = springSystem.createSpring();
        spring.setSpringConfig(new MySpringConfig(400, 16, 0, true));
        spring.addListener(this);
        mXSprings = spring;

        spring = springSystem.createSpring();
        spring.setSpringConfig(new MySpringConfig(400, 16, 0, false));
        spring.addListener(this);
        mYSprings = spring;

        // Stays registered until onDestroy, even after Save has removed the windows.
        registerReceiver(onConfigurationChanged, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));

        light = Typeface.createFromAsset(getAssets(), "ROBOTO-LIGHT.TTF");
        condensed = Typeface.createFromAsset(getAssets(), "ROBOTO-BOLD.TTF");

        move_dp = getResources().getDimensionPixelSize(R.dimen.move_dp);
        knockWidthMax = getResources().getDimensionPixelSize(R.dimen.knock_max_width);
        knockWidthMin = getResources().getDimensionPixelSize(R.dimen.knock_min_width);
        knockHeightMax = getResources().getDimensionPixelSize(R.dimen.knock_max_height);
        knockHeightMin = getResources().getDimensionPixelSize(R.dimen.knock_min_height);
        knockSizeMin = getResources().getDimensionPixelSize(R.dimen.knock_size_min);
        knockSizeMax = getResources().getDimensionPixelSize(R.dimen.knock_size_max);
        knockSizeDef = getResources().getDimensionPixelSize(R.dimen.knock_size_def);

        // Defaults: minimum width and height, -1 for every position, the dimension default size,
        // and fully opaque alpha.
        knockWidth = preferences.knockWidth().getOr(knockWidthMin);
        knockHeight = preferences.knockHeight().getOr(knockHeightMin);
        knockX = preferences.knockPositionX().getOr(-1);
        knockY = preferences.knockPositionY().getOr(-1);
        knockLandscapeX = preferences.knockPositionLandscapeX().getOr(-1);
        knockLandscapeY = preferences.knockPositionLandscapeY().getOr(-1);
        knockSize = preferences.knockSize().getOr(knockSizeDef);
        knockAlpha = preferences.knockAlpha().getOr(knockAlphaMax);
        isRunning = true;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        chatHead = new ImageView(this);
        lay = LayoutInflater.from(this).inflate(R.layout.head_settings, null);
        TextView textViewSettings = (TextView) lay.findViewById(R.id.textViewSettings);
        TextView textViewSize = (TextView) lay.findViewById(R.id.textViewSize);
        TextView textViewAlpha = (TextView) lay.findViewById(R.id.textViewAlpha);
        checkboxFloating = (CheckBox) lay.findViewById(R.id.checkboxFloating);
        checkboxSnap = (CheckBox) lay.findViewById(R.id.checkboxSnap);
        View sp1 = lay.findViewById(R.id.sp1);
        View part1box1 = lay.findViewById(R.id.part1box1);
        View part1box2 = lay.findViewById(R.id.part1box2);
        View settingsPanel = lay.findViewById(R.id.lolwut);
        Button buttonSave = (Button) lay.findViewById(R.id.buttonSave);
        checkboxSnap.setTypeface(condensed, Typeface.BOLD);
        checkboxFloating.setTypeface(condensed, Typeface.BOLD);
        textViewSettings.setTypeface(condensed, Typeface.BOLD);
        textViewSize.setTypeface(condensed, Typeface.BOLD);
        textViewAlpha.setTypeface(condensed, Typeface.BOLD);
        buttonSave.setTypeface(light);

        final SeekBar seekBarWidth = (SeekBar) lay.findViewById(R.id.seekBarWidth);
        // Example: limits 100..300 and saved width 150 give max 200 and progress 50. SeekBar
        // clamps progress into 0..max, so a stored value outside the limits shows as the nearest
        // end.
        seekBarWidth.setMax(knockWidthMax - knockWidthMin);
        seekBarWidth.setProgress(knockWidth - knockWidthMin);

        final SeekBar seekBarHeight = (SeekBar) lay.findViewById(R.id.seekBarHeight);
        seekBarHeight.setMax(knockHeightMax - knockHeightMin);
        seekBarHeight.setProgress(knockHeight - knockHeightMin);

        final SeekBar seekBarSize = (SeekBar) lay.findViewById(R.id.seekBarSize);
        seekBarSize.setMax(knockSizeMax - knockSizeMin);
        seekBarSize.setProgress(knockSize - knockSizeMin);

        final SeekBar seekBarAlpha = (SeekBar) lay.findViewById(R.id.seekBarAlpha);
        seekBarAlpha.setMax(knockAlphaMax - knockAlphaMin);
        seekBarAlpha.setProgress(knockAlpha - knockAlphaMin);

        // Set before its listener is attached below, so loading the saved mode neither rewrites
        // isFloating nor fires the listener twice.
        checkboxFloating.setChecked(preferences.isFloating().get());
        // Entering floating mode clears the position, so restoring that mode puts the loaded
        // position back, where Save will store it again.
        int loadedX = knockX;
        int loadedY = knockY;
        // This creates params and adds the preview window, so it has to run before any code that
        // reads params or the chatHead layout.
        setProperCheckBoxes(checkboxFloating.isChecked(), part1box1, part1box2, seekBarWidth, seekBarHeight);
        if (checkboxFloating.isChecked()) {
            knockX = loadedX;
            knockY = loadedY;
            // The springs start from the 0,0 set by setProperCheckBoxes, so the head animates from
            // the top-left corner to its saved place.
            mXSprings.setEndValue(knockX);
            mYSprings.setEndValue(knockY);
        }
        // Floating mode can be switched only when Utils.isPro returns true; a disabled box still
        // shows the loaded state.
        checkboxFloating.setEnabled(Utils.isPro(this));

        if (!checkboxFloating.isEnabled()) {
            checkboxFloating.setTextColor(getResources().getColor(R.color.knock_button_click));
        }
        // Set before its listener exists, so startup does not trigger a snap animation.
        checkboxSnap.setChecked(preferences.checkboxSnap().get());

        // Drag handler for the preview: DOWN records the window and finger start points, MOVE
        // shifts by the raw finger offset, and UP snaps and clamps a floating head.
        chatHead.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // In floating mode params.x holds the last spring value written by
                        // invalidate, so a drag starts from where the head is drawn.
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:

                        if (checkboxFloating.isChecked()) {
                            if (checkboxSnap.isChecked()) {
                                if (knockX > getDisplayWidth() / 2) {
                                    mXSprings.setEndValue(getDisplayWidth() - chatHead.getWidth() / 2);
                                    mYSprings.setEndValue(knockY);
                                } else {
                                    mXSprings.setEndValue(0 - (chatHead.getWidth() - chatHead.getWidth() / 2));
                                    mYSprings.setEndValue(knockY);
                                }
                            }
                            if (knockX > getDisplayWidth() - chatHead.getWidth() / 2)
                                mXSprings.setEndValue(getDisplayWidth() - chatHead.getWidth() / 2);
                            if (knockY > getDisplayHeight() - getNavigationBarHeight())
                                mYSprings.setEndValue(getDisplayHeight() - getNavigationBarHeight());
                            if (knockX < 0 - (chatHead.getWidth() - chatHead.getWidth() / 2))
                                mXSprings.setEndValue(0 - (chatHead.getWidth() - chatHead.getWidth() / 2));
                            if (knockY < 0 - (chatHead.getHeight() - chatHead.getHeight() / 2))
                                mYSprings.setEndValue(0 - (chatHead.getHeight() - chatHead.getHeight() / 2));
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // A fixed area stores portrait and landscape positions separately, so a
                        // drag only changes the pair for the current orientation. A floating head
                        // has one position, the portrait pair that its springs and clamps use.
                        if (checkboxFloating.isChecked() || getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                            // Example: start position 200, finger moved from raw x 500 to 560, so
                            // knockX becomes 260.
                            knockX = initialX + (int) (event.getRawX() - initialTouchX);
                            knockY = initialY + (int) (event.getRawY() - initialTouchY);
                        } else {
                            knockLandscapeX = initialX + (int) (event.getRawX() - initialTouchX);
                            knockLandscapeY = initialY + (int) (event.getRawY() - initialTouchY);
                        }
                        if (checkboxFloating.isChecked()) {
                            // In floating mode a drag only moves the spring targets, so the head
                            // follows the finger with spring motion instead of jumping.
                            mXSprings.setEndValue(knockX);
                            mYSprings.setEndValue(knockY);
                        } else {
                            if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                                params.x = knockX;
                                params.y = knockY;
                            } else {
                                params.x = knockLandscapeX;
                                params.y = knockLandscapeY;
                            }
                            windowManager.updateViewLayout(chatHead, params);
                        }
                        return true;
                }

                // Other actions, such as cancel, are not consumed.
                return false;
            }
        });


        // Panel window: not focusable and sized to its content. With CENTER gravity, x and y are
        // offsets from the screen centre, so y += 200 puts it 200 px below centre.
        final WindowManager.LayoutParams params2 = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        params2.gravity = Gravity.CENTER;

        params2.y += 200;

        TextView textViewWidth = (TextView) lay.findViewById(R.id.textViewWidth);
        TextView textViewHeight = (TextView) lay.findViewById(R.id.textViewHeight);
        textViewWidth.setTypeface(condensed, Typeface.BOLD);
        textViewHeight.setTypeface(condensed, Typeface.BOLD);

        // Rebuilds the preview window for the new mode and saves isFloating at once, unlike the
        // other values, which wait for Save. Turning floating on resets the position to 0,0.
        checkboxFloating.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setProperCheckBoxes(isChecked, part1box1, part1box2, seekBarWidth, seekBarHeight);
                preferences.edit().isFloating().put(isChecked).apply();
            }
        });


        seekBarWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also fires for programmatic progress changes. In floating mode the width is
                // stored, but resetKnockLayout sizes the head from knockSize.
                knockWidth = seekBar.getProgress() + knockWidthMin;
                resetKnockLayout(checkboxFloating.isChecked());
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekBarHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                knockHeight = seekBar.getProgress() + knockHeightMin;
                resetKnockLayout(checkboxFloating.isChecked());
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekBarSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // seekBarSize is the same bar as seekBar, so this matches the other listeners.
                knockSize = seekBarSize.getProgress() + knockSizeMin;
                resetKnockLayout(checkboxFloating.isChecked());
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        seekBarAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 55 gives alpha 155.
                knockAlpha = progress + knockAlphaMin;
                resetKnockLayout(checkboxFloating.isChecked());
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Only checking the box moves the head, to the nearer side edge; unchecking leaves it
        // where it is.
        checkboxSnap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (knockX > getDisplayWidth() / 2) {
                        mXSprings.setEndValue(getDisplayWidth() - chatHead.getWidth() / 2);
                        mYSprings.setEndValue(knockY);
                    } else {
                        mXSprings.setEndValue(0 - (chatHead.getWidth() - chatHead.getWidth() / 2));
                        mYSprings.setEndValue(knockY);
                    }
                }
            }
        });

        // Removes both windows before saving. stopSelf does not destroy the service at once; when
        // onDestroy runs later, chatHead is already null and removing lay again fails inside its
        // try block.
        buttonSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (chatHead != null) windowManager.removeView(chatHead);
                windowManager.removeView(lay);
                chatHead = null;
                isRunning = false;
                stopSelf();

                // Each value uses its own editor; apply queues the write and returns without
                // waiting for it.
                preferences.edit().knockHeight().put(knockHeight).apply();
                preferences.edit().knockWidth().put(knockWidth).apply();
                preferences.edit().knockPositionX().put(knockX).apply();
                preferences.edit().knockPositionY().put(knockY).apply();
                preferences.edit().knockPositionLandscapeX().put(knockLandscapeX).apply();
                preferences.edit().knockPositionLandscapeY().put(knockLandscapeY).apply();
                preferences.edit().knockAlpha().put(knockAlpha).apply();
                preferences.edit().knockSize().put(knockSize).apply();
                preferences.edit().checkboxSnap().put(checkboxSnap.isChecked()).apply();

                // Starts the knock service only if its flag says it is stopped; the broadcast
                // below is sent either way, so a running instance can reload the new values.
                if (!Chathead_.isRunning) {
                    Intent knock = new Intent(ChatheadSettings.this, Chathead_.class);
                    startService(knock);
                }

                LocalBroadcastManager.getInstance(ChatheadSettings.this).sendBroadcast(new Intent(Utils.BROADCAST_KNOCK_UPDATED));


                Toast.makeText(ChatheadSettings.this, getString(R.string.settings_saved), Toast.LENGTH_SHORT).show();
            }
        });
        View part1 = lay.findViewById(R.id.part1);
        final View part2 = lay.findViewById(R.id.part2);
        // A touch shorter than this many milliseconds counts as a tap rather than a drag.
        final int MAX_CLICK_DURATION = 200;
        // Panel handler: a drag moves the panel window, and a tap on part2 collapses or expands
        // the settings section.
        final View.OnTouchListener settingsTouchListener = new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            private long startClickTime;


            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params2.x;
                        initialY = params2.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        startClickTime = Calendar.getInstance().getTimeInMillis();
                        return true;
                    case MotionEvent.ACTION_UP:
                        long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                        if (clickDuration < MAX_CLICK_DURATION) {
                            // The listener is attached only to part2, so that is the only id
                            // handled.
                            switch (v.getId()) {
                                case R.id.part2:
                                    // Collapsing hides part1, the title and sp1 and removes the
                                    // panel background; expanding restores all of them along with
                                    // the kbox background.
                                    if (part1.getVisibility() == View.VISIBLE) {
                                        part1.setVisibility(View.GONE);
                                        textViewSettings.setVisibility(View.GONE);
                                        sp1.setVisibility(View.GONE);
                                        settingsPanel.setBackgroundResource(0);
                                    } else {
                                        part1.setVisibility(View.VISIBLE);
                                        textViewSettings.setVisibility(View.VISIBLE);
                                        sp1.setVisibility(View.VISIBLE);
                                        settingsPanel.setBackgroundResource(R.drawable.kbox);
                                    }
                                    break;
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        params2.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params2.y = initialY + (int) (event.getRawY() - initialTouchY);
                        windowManager.updateViewLayout(lay, params2);
                        return true;
                }

                return false;
            }
        };
        part2.setOnTouchListener(settingsTouchListener);
        windowManager.addView(lay, params2);
        // The long toast tells the user to pick a location.
        Toast.makeText(this, getString(R.string.knock_click_to_select_location), Toast.LENGTH_LONG).show();
    }

    /**
     * The DisplayMetrics object is reused but refilled on each call, so the result follows the
     * current rotation.
     */
    private int getDisplayWidth() {
        if (displayMetrics == null) displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    private int getDisplayHeight() {
        if (displayMetrics == null) displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Reads the system navigation_bar_height dimension, whether or not a bar is shown. It returns
     * 0 if the resource is missing or lookup throws.
     */
    private int getNavigationBarHeight() {
        int result = 0;
        try {
            Resources resources = getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height",
                    "dimen", "android");
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            }

        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Removes the preview window, ignoring the failure when it is not attached yet (as on the
     * first call), builds new params for the chosen mode, re-adds the window and restyles it.
     * Floating uses a no-limits alert window that can sit partly off screen and moves to 0,0.
     * Fixed uses saved coordinates when they exist.
     */
    void setProperCheckBoxes(boolean turnedFloat, View part1box1, View part1box2, SeekBar seekBarwidth, SeekBar seekBarHeight) {
        if (turnedFloat) {
            try {
                windowManager.removeView(chatHead);
            } catch (Exception err) {

            }
            params = new WindowManager.LayoutParams(
                    knockWidth,
                    knockHeight,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT
            );
            params.gravity = Gravity.TOP | Gravity.LEFT;
            windowManager.addView(chatHead, params);

            part1box1.setVisibility(View.GONE);
            part1box2.setVisibility(View.VISIBLE);
            int padding = getResources().getDimensionPixelSize(R.dimen.knock_float_padding);
            chatHead.setPadding(padding, padding, padding, padding);
            chatHead.setBackgroundResource(R.drawable.ic_launcher);
            chatHead.setImageResource(0);
            // Rereads the sizes from the bars so the fields match any clamping the bars applied.
            knockHeight = seekBarHeight.getProgress() + knockHeightMin;
            knockWidth = seekBarwidth.getProgress() + knockWidthMin;

            mXSprings.setEndValue(0);
            mYSprings.setEndValue(0);
            knockX = 0;
            knockY = 0;
        } else {
            try {
                windowManager.removeView(chatHead);
            } catch (Exception err) {

            }
            params = new WindowManager.LayoutParams(
                    knockWidth,
                    knockHeight,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
            // -1 means no saved portrait position; params then stay at 0,0, the top-left corner
            // under TOP|LEFT gravity.
            if (knockX != -1 && knockY != -1) {
                if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                    params.x = knockX;
                    params.y = knockY;
                } else {
                    params.x = knockLandscapeX;
                    params.y = knockLandscapeY;
                }
            }
            params.gravity = Gravity.TOP | Gravity.LEFT;
            windowManager.addView(chatHead, params);
            part1box1.setVisibility(View.VISIBLE);
            part1box2.setVisibility(View.GONE);
            chatHead.setBackgroundResource(R.drawable.knock_area);
            chatHead.setImageResource(R.drawable.ic_k);
            chatHead.setPadding(0, 0, 0, 0);
            knockHeight = seekBarHeight.getProgress() + knockHeightMin;
            knockWidth = seekBarwidth.getProgress() + knockWidthMin;
        }
        // The window is first added with the fixed width and height; this call applies knockSize
        // or width and height and the alpha for the mode.
        resetKnockLayout(turnedFloat);
    }

    /**
     * Reads the params attached to chatHead, so chatHead must already be added. Floating gives a
     * square knockSize head with knockAlpha; fixed uses knockWidth by knockHeight at full alpha.
     * Synchronized on the service.
     */
    void resetKnockLayout(boolean floating) {
        synchronized (this) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatHead.getLayoutParams();
            if (floating) {
                params.height = knockSize;
                params.width = knockSize;
                // getBackground is non-null here because setProperCheckBoxes sets a background
                // resource before calling this method.
                chatHead.getBackground().setAlpha(knockAlpha);
            } else {
                params.height = knockHeight;
                params.width = knockWidth;
                chatHead.getBackground().setAlpha(knockAlphaMax);
            }
            windowManager.updateViewLayout(chatHead, params);
        }
    }

    /**
     * After Save only lay may still be attached; its removal is wrapped because Save may already
     * have removed it.
     */
    public void onDestroy() {
        super.onDestroy();
        if (chatHead != null) windowManager.removeView(chatHead);
        try {
            if (lay != null) windowManager.removeView(lay);
        } catch (Exception err) {
            err.printStackTrace();
        }
        isRunning = false;
        try {
            // Any unregister failure is ignored so that shutdown finishes.
            unregisterReceiver(onConfigurationChanged);
        } catch (Exception err) {

        }
    }

    // chatheads - everything below
    public void onSpringUpdate(Spring spring) {
        // The cast holds because both springs were given a MySpringConfig in onCreate.
        MySpringConfig cfg = (MySpringConfig) spring.getSpringConfig();
        if (cfg.index == 0)
            invalidate();
    }

    public void onSpringActivate(Spring spring) {
    }

    public void onSpringAtRest(Spring spring) {
    }

    public void onSpringEndStateChange(Spring spring) {
    }

    private void invalidate() {
        // Spring values are doubles and are truncated to whole pixels. Once Save has nulled
        // chatHead, updateViewLayout fails and the catch ignores it.
        params.x = (int) mXSprings.getCurrentValue();
        params.y = (int) mYSprings.getCurrentValue();
        try {
            windowManager.updateViewLayout(chatHead, params); // if error, do nothing
        } catch (Exception err) {
        }
    }
}

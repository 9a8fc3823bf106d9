/*
 * A foreground service puts a small overlay window on screen and, on a double tap, locks the
 * device if the DeviceAdminSample admin component is active. In fixed mode the window is sized and
 * placed from saved preferences, with separate portrait and landscape positions. In floating mode,
 * kept only for pro users, the icon is dragged by touch, and two Rebound springs carry it to the
 * target, which is clamped to the screen and can snap to a side. Preferences are read in onCreate
 * and read again on a local knock-updated broadcast, and a system configuration-change broadcast
 * places the window again. The receivers, the touch listener and invalidate all share knockX,
 * knockY, params and the two springs.
 */
package pl.torrotec.knocklock;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;

import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EService
public class Chathead extends Service implements SpringListener {

	/**
	 * Set true in onCreate and false in onDestroy; static, so AfterBootReciver can check it
	 * without a service instance.
	 */
	public static Boolean isRunning = false;
	private WindowManager windowManager;
	private ImageView chatHead;
	/**
	 * Second icon, added only in fixed mode with the KnockOn window animation and removed after
	 * 1500 ms, briefly showing where the knock area sits.
	 */
	private ImageView chatHeadFake;
	@Pref
	UserPreferences_ preferences;

	WindowManager.LayoutParams params;
	DevicePolicyManager devicePolicyManager;
	ComponentName adminComponent;
	GestureDetector gestureDetector;

	/**
	 * Pixel sizes from dimension resources; knockWidthMax and knockHeightMin are the defaults used
	 * when no size preference is saved.
	 */
	int knockWidthMin;
	int knockHeightMin;
	int knockWidthMax;

	int knockWidth;
	int knockHeight;
	/**
	 * Saved top-left positions, with -1 meaning none saved; in floating mode knockX and knockY
	 * also hold the current drag target that the springs move toward.
	 */
	int knockX;
	int knockY;
	int knockLandscapeX;
	int knockLandscapeY;
	int knockAlpha;
	int knockSize;

	int getOrientation() {
		return getResources().getConfiguration().orientation;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Registered for the system configuration-change broadcast, so it runs after rotation;
	 * exceptions are printed rather than thrown so a failed update does not stop the service.
	 */
	BroadcastReceiver onConfigurationChanged = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (preferences != null) {
					if (chatHead != null) {
						// Floating mode applies the snap and edge limits again against the new
						// display size, using the last drag target rather than reading
						// preferences.
						if (floating) {

							if (preferences.checkboxSnap().get()) {
								if (knockX > getDisplayWidth() / 2) {
									mXSprings.setEndValue(getDisplayWidth() - chatHead.getWidth() / 2);
									mYSprings.setEndValue(knockY);
								} else {
									mXSprings.setEndValue(0 - (chatHead.getWidth() - chatHead.getWidth() / 2));
									mYSprings.setEndValue(knockY);
								}
							}

							// The right limit leaves half the head offscreen: with display width
							// 1080 and head width 100, any target past 1030 ends at 1030.
							if (knockX > getDisplayWidth() - chatHead.getWidth() / 2) {
								mXSprings.setEndValue(getDisplayWidth() - chatHead.getWidth() / 2);
							}
							if (knockY > getDisplayHeight() - getNavigationBarHeight()) {
								mYSprings.setEndValue(getDisplayHeight() - getNavigationBarHeight());
							}

							if (knockX < 0 - (chatHead.getWidth() - chatHead.getWidth() / 2)) {
								mXSprings.setEndValue(0 - (chatHead.getWidth() - chatHead.getWidth() / 2));
							}
							if (knockY < 0 - (chatHead.getHeight() - chatHead.getHeight() / 2)) {
								mYSprings.setEndValue(0 - (chatHead.getHeight() - chatHead.getHeight() / 2));
							}
						} else {
							// Fixed mode switches to the saved position for the new orientation;
							// unlike onCreate, this branch does not check for the -1 default.
							if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
								params.x = knockX;
								params.y = knockY;
							} else {
								params.x = knockLandscapeX;
								params.y = knockLandscapeY;
							}
							windowManager.updateViewLayout(chatHead, params);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Runs when another part of the app sends Utils.BROADCAST_KNOCK_UPDATED locally; it reloads
	 * size and positions from preferences and applies them to chatHead's current layout params.
	 */
	BroadcastReceiver onKnockChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				knockWidth = preferences.knockWidth().getOr(knockWidthMax);
				knockHeight = preferences.knockHeight().getOr(knockHeightMin);

				knockX = preferences.knockPositionX().getOr(-1);
				knockY = preferences.knockPositionY().getOr(-1);
				knockLandscapeX = preferences.knockPositionLandscapeX().getOr(-1);
				knockLandscapeY = preferences.knockPositionLandscapeY().getOr(-1);

				WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatHead.getLayoutParams();
				params.height = knockHeight;
				params.width = knockWidth;

				// With no saved position, gravity is TOP only, so x and y from before are not
				// applied and the window is aligned by the system along the top edge.
				if (knockX != -1 && knockY != -1) {
					if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
						params.x = knockX;
						params.y = knockY;
					} else {
						params.x = knockLandscapeX;
						params.y = knockLandscapeY;
					}
					params.gravity = Gravity.TOP | Gravity.LEFT;
				} else {
					params.gravity = Gravity.TOP;
				}
				windowManager.updateViewLayout(chatHead, params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * True only when the preference is on and Utils.isPro passes; decided once in onCreate and
	 * read by both receivers and the touch listener.
	 */
	boolean floating = false;

	@Override
	public void onCreate() {
		super.onCreate();

		// Both receivers are registered before the window exists; their null checks and try blocks
		// cover broadcasts that arrive before setup ends.
		this.registerReceiver(onConfigurationChanged, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
		LocalBroadcastManager.getInstance(this).registerReceiver(onKnockChanged, new IntentFilter(Utils.BROADCAST_KNOCK_UPDATED));

		knockWidthMin = getResources().getDimensionPixelSize(R.dimen.knock_min_width);
		knockHeightMin = getResources().getDimensionPixelSize(R.dimen.knock_min_height);
		knockWidthMax = getResources().getDimensionPixelSize(R.dimen.knock_max_width);

		int knockSizeDef = getResources().getDimensionPixelSize(R.dimen.knock_size_def);

		knockWidth = preferences.knockWidth().getOr(knockWidthMax);
		knockHeight = preferences.knockHeight().getOr(knockHeightMin);
		knockX = preferences.knockPositionX().getOr(-1);
		knockY = preferences.knockPositionY().getOr(-1);
		knockLandscapeX = preferences.knockPositionLandscapeX().getOr(-1);
		knockLandscapeY = preferences.knockPositionLandscapeY().getOr(-1);
		knockAlpha = preferences.knockAlpha().getOr(255);
		knockSize = preferences.knockSize().getOr(knockSizeDef);
		floating = preferences.isFloating().get();

		// Floating mode needs both the preference and a pro check; otherwise the service falls
		// back to the fixed knock area.
		if (floating) {
			floating = Utils.isPro(this);
		}

		boolean snap = preferences.checkboxSnap().get();

		if (floating) {
			// Springs are created only in floating mode, so mXSprings and mYSprings stay null in
			// fixed mode and every use of them sits behind the floating check.
			SpringSystem springSystem = SpringSystem.create();

			Spring spring = springSystem.createSpring();
			// Both springs use index 0, so an update on either one repositions the view through
			// invalidate, which reads both springs.
			spring.setSpringConfig(new MySpringConfig(400, 16, 0, true));
			spring.addListener(this);
			mXSprings = spring;

			spring = springSystem.createSpring();
			spring.setSpringConfig(new MySpringConfig(400, 16, 0, false));
			spring.addListener(this);
			mYSprings = spring;
		}

		adminComponent = new ComponentName(this, DeviceAdminSample.class);
		devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (devicePolicyManager.isAdminActive(adminComponent)) {
					devicePolicyManager.lockNow();
				}
				return true;
			}
		});

		// Set before the window is added, so a boot broadcast arriving during setup does not start
		// the service again.
		isRunning = true;
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		chatHead = new ImageView(this);
		// In floating mode the launcher icon becomes the background with knockAlpha applied (0 to
		// 255, default 255 fully opaque), and padding keeps the touch area larger than the drawn
		// part.
		if (floating) {
			int padding = getResources().getDimensionPixelSize(R.dimen.knock_float_padding);
			chatHead.setPadding(padding,padding,padding,padding);
			chatHead.setBackgroundResource(R.drawable.ic_launcher);
			chatHead.setImageResource(0);
			chatHead.getBackground().setAlpha(knockAlpha);
		}

		chatHeadFake = new ImageView(this);
		chatHeadFake.setImageResource(R.drawable.ic_launcher);

		// Floating mode uses a square window of knockSize that may extend past the screen edges,
		// so it can sit half offscreen; fixed mode uses the saved width and height.
		if (floating) {
			params = new WindowManager.LayoutParams(knockSize, knockSize, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
		} else {
			params = new WindowManager.LayoutParams(knockWidth, knockHeight, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		}

		if (floating) {
			params.gravity = Gravity.TOP | Gravity.LEFT;
		} else {
			if (knockX != -1 && knockY != -1) {
				if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
					params.x = knockX;
					params.y = knockY;
				} else {
					params.x = knockLandscapeX;
					params.y = knockLandscapeY;
				}
				params.gravity = Gravity.TOP | Gravity.LEFT;
			} else {
				params.gravity = Gravity.TOP | Gravity.LEFT;
			}
		}

		chatHead.setOnTouchListener(new View.OnTouchListener() {
			private int initialX, initialY;
			private float initialTouchX, initialTouchY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Every event goes to the gesture detector first, so a double tap locks the device
				// in both modes, whatever the drag code returns.
				gestureDetector.onTouchEvent(event);

				if (floating) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							initialX = params.x;
							initialY = params.y;
							initialTouchX = event.getRawX();
							initialTouchY = event.getRawY();
							return true;
						case MotionEvent.ACTION_MOVE:
							// The drag offset is added to the window position at touch down:
							// params.x 100, touch starting at raw x 300 and now at 380 gives
							// knockX 180.
							knockX = initialX + (int) (event.getRawX() - initialTouchX);
							knockY = initialY + (int) (event.getRawY() - initialTouchY);
							mXSprings.setEndValue(knockX);
							mYSprings.setEndValue(knockY);
							return true;
						case MotionEvent.ACTION_UP:
							// Snap picks the nearer side by the target's x: with width 1080 and
							// head width 100, knockX 600 goes to 1030 and knockX 400 goes to -50.
							if (snap) {
								if (knockX > getDisplayWidth() / 2) {
									mXSprings.setEndValue(getDisplayWidth() - chatHead.getWidth() / 2);
									mYSprings.setEndValue(knockY);
								} else {
									mXSprings.setEndValue(0 - (chatHead.getWidth() - chatHead.getWidth() / 2));
									mYSprings.setEndValue(knockY);
								}
							}

							// Edge limits run after snap and override it; the bottom limit keeps
							// the top edge above the navigation bar, e.g. height 1920 minus a 144
							// bar gives 1776.
							if (knockX > getDisplayWidth() - chatHead.getWidth() / 2) {
								mXSprings.setEndValue(getDisplayWidth() - chatHead.getWidth() / 2);
							}
							if (knockY > getDisplayHeight() - getNavigationBarHeight()) {
								mYSprings.setEndValue(getDisplayHeight() - getNavigationBarHeight());
							}

							// The left and top limits keep at least half the head on screen; with
							// odd sizes the larger half may be hidden, e.g. width 101 gives a left
							// limit of -51.
							if (knockX < 0 - (chatHead.getWidth() - chatHead.getWidth() / 2)) {
								mXSprings.setEndValue(0 - (chatHead.getWidth() - chatHead.getWidth() / 2));
							}
							if (knockY < 0 - (chatHead.getHeight() - chatHead.getHeight() / 2)) {
								mYSprings.setEndValue(0 - (chatHead.getHeight() - chatHead.getHeight() / 2));
							}
							return true;
					}
				}
				return false;
			}
		});
		windowManager.addView(chatHead, params);
		// Posting defers the first placement until onCreate returns; knockX and knockY are reset
		// to 0, so the head parks at the left edge, half hidden, at y 0.
		if (floating && snap) {
			if (snap) {
				Handler handler = new Handler();
				Runnable runnable = new Runnable() {
					public void run() {
						knockX = 0;
						knockY = 0;
						if (knockX > getDisplayWidth() / 2) {
							mXSprings.setEndValue(getDisplayWidth() - chatHead.getWidth() / 2);
							mYSprings.setEndValue(knockY);
						} else {
							mXSprings.setEndValue(0 - (chatHead.getWidth() - chatHead.getWidth() / 2));
							mYSprings.setEndValue(knockY);
						}
					}
				};
				handler.post(runnable);
			} else {
				mXSprings.setEndValue(0);
				mYSprings.setEndValue(0);
			}
		}

		// These are chatHead's layout params after addView; the fake icon is shown with them plus
		// the KnockOn animation so it covers the same spot as the knock area.
		WindowManager.LayoutParams fakeParams = (WindowManager.LayoutParams) chatHead.getLayoutParams();
		fakeParams.windowAnimations = R.style.KnockOn;
		if (!floating) {
			windowManager.addView(chatHeadFake, fakeParams);
			chatHeadFake.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						// The exception is ignored because onDestroy also removes this view and
						// may have done so before the delay runs.
						windowManager.removeView(chatHeadFake);
					} catch (Exception e) {

					}
				}
			}, 1500);
		}

		// A minimum-priority notification is needed for startForeground; tapping it opens
		// MainActivity_ with its parent activities on the back stack.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setTicker(getString(R.string.notification_knock_toast));
		builder.setSmallIcon(R.drawable.ic_launcher_transparent);
		builder.setContentTitle(getString(R.string.notification_knock_title));
		builder.setContentText(getString(R.string.notification_knock_text));
		Intent resultIntent = new Intent(this, MainActivity_.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(MainActivity_.class);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent =
				stackBuilder.getPendingIntent(
						0,
						PendingIntent.FLAG_UPDATE_CURRENT
				);
		builder.setContentIntent(resultPendingIntent);
		builder.setPriority(Notification.PRIORITY_MIN);
		Notification notification = builder.build();
		startForeground(666, notification);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removal is wrapped because the views may not be attached: chatHeadFake is never added in
		// floating mode and may already be gone after its 1500 ms timer.
		if (chatHead != null) {
			try {
				windowManager.removeView(chatHead);
			} catch (Exception e){

			}
		}
		try {
			windowManager.removeView(chatHeadFake);
		} catch (Exception e) {

		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onKnockChanged);
		isRunning = false;
		try {
			unregisterReceiver(onConfigurationChanged);
		} catch (Exception e) {
		}
	}

	@Override
	public void onSpringUpdate(Spring spring) {
		// The cast relies on each spring this listener is attached to having a MySpringConfig,
		// which onCreate sets up for both.
		MySpringConfig cfg = (MySpringConfig) spring.getSpringConfig();
		if (cfg.index == 0) {
			invalidate();
		}
	}

	@Override
	public void onSpringAtRest(Spring spring) {
	}

	@Override
	public void onSpringActivate(Spring spring) {
	}

	@Override
	public void onSpringEndStateChange(Spring spring) {
	}

	/**
	 * Rebound spring settings plus an index and an axis flag; only index is read, by
	 * onSpringUpdate.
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

	private Spring mXSprings;
	private Spring mYSprings;

	/**
	 * Copies both springs' current values, truncated to int, into params and moves the window, so
	 * the head follows the spring animation frame by frame; failures such as a detached view are
	 * ignored.
	 */
	private void invalidate() {
		params.x = (int) mXSprings.getCurrentValue();
		params.y = (int) mYSprings.getCurrentValue();
		try {
			windowManager.updateViewLayout(chatHead, params);
		} catch (Exception e) {
		}
	}

	private DisplayMetrics displayMetrics;

	/**
	 * The metrics object is reused but filled again on each call, so width and height reflect the
	 * current rotation.
	 */
	private int getDisplayWidth() {
		if (displayMetrics == null) {
			displayMetrics = new DisplayMetrics();
		}
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		return displayMetrics.widthPixels;
	}

	private int getDisplayHeight() {
		if (displayMetrics == null) {
			displayMetrics = new DisplayMetrics();
		}
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		return displayMetrics.heightPixels;
	}

	/**
	 * Looks up the platform's navigation_bar_height dimension by name; returns 0 when it is
	 * missing (id 0) or the lookup throws, so the bottom limit becomes the full display height.
	 */
	private int getNavigationBarHeight() {
		try {
			Resources resources = getResources();
			int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
			if (resourceId > 0) {
				return resources.getDimensionPixelSize(resourceId);
			}
		} catch (Exception e) {
		}
		return 0;
	}
}

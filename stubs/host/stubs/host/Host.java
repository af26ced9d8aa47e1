/*
 * Stand-in for the phone and the Android host that runs the app, under Robolectric (whose shadows
 * are the device). It sets up the simulated phone (the operator's SIM and network, a serving cell,
 * mobile data on, a GPS fix, storage mounted, the manifest's permissions granted, a default
 * handler for uncaught exceptions as the runtime has) and does the system's part that Robolectric leaves
 * to the caller: it starts the services and activities that the app asks for, binds MccService,
 * fires due alarms as time passes, and finds, taps, types into and describes what is on the screen.
 * The start command (Start) and the tests drive the app through it.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.CellSignalStrengthLte;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.networktestresults.NetworkTestResults;
import com.bralatro.mcc.api.queue.AlertQueue;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.reportedproblems.ReportedProblemMessageQueue;
import com.bralatro.mcc.api.reportedproblems.ReportedProblems;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.ui.BoundFragmentActivity;
import com.bralatro.mcc.api.ui.BoundPreferenceActivity;
import com.bralatro.megafon.ui.fragments.EulaFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Host {

	/** Where the simulated phone stands: central Moscow, on the operator's network. */
	public static final double LATITUDE = 55.7558, LONGITUDE = 37.6173;

	public final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;
	private final Map<ShadowAlarmManager.ScheduledAlarm, Long> wallClockAlarmsDueAt = new HashMap<>();

	/** Sets up the simulated phone: the operator's SIM (MCC 250, MNC 02) and network, mobile data on, a GPS fix, storage mounted. */
	public Host() {
		newProcess();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSimOperator("25002");
		shadowOf(tm).setSimOperatorName("Operator");
		shadowOf(tm).setSimCountryIso("ru");
		shadowOf(tm).setSimSerialNumber("8970102000000000001");
		shadowOf(tm).setSubscriberId("250020000000001");
		shadowOf(tm).setNetworkOperator("25002");
		shadowOf(tm).setNetworkOperatorName("Operator");
		shadowOf(tm).setNetworkCountryIso("ru");
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		shadowOf(tm).setDataState(TelephonyManager.DATA_CONNECTED);
		ServiceState serviceState = new ServiceState();
		serviceState.setState(ServiceState.STATE_IN_SERVICE);
		shadowOf(tm).setServiceState(serviceState);
		useServingCell(tm);
		useMobileData();
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			shadowOf(locationManager()).setProviderEnabled(provider, true);
		}
		moveTo(LATITUDE, LONGITUDE, 5f);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (Thread.getDefaultUncaughtExceptionHandler() == null) {
			// The runtime's part: the crash is logged (here to standard error).
			Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> {
				System.err.println("FATAL EXCEPTION: " + thread.getName());
				exception.printStackTrace();
			});
		}
		try {
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions != null) {
				shadowApp.grantPermissions(info.requestedPermissions);
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The app starts in a new process: Robolectric gives each test a new Application but keeps the
	 * classes, so the per-process singletons that hold the previous one's context and state go.
	 * A test calls it again to restart the app's process; the stores then read their files again.
	 */
	public static void newProcess() {
		ReflectionHelpers.setStaticField(BralatroTelephonyManager.class, "mBralatroTelephonyManager", null);
		ReflectionHelpers.setStaticField(RegistrationManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(EventQueue.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AlertQueue.class, "mInstance", null);
		ReflectionHelpers.setStaticField(ReportedProblems.class, "mInstance", null);
		ReflectionHelpers.setStaticField(ReportedProblemMessageQueue.class, "mInstance", null);
		ReflectionHelpers.setStaticField(NetworkTestResults.class, "mInstance", null);
	}

	/** The user is registered (registration id 4711, as RegistrationManager keeps it) and has accepted the EULA, as EulaFragment stores it. */
	public void markRegisteredPastEula() {
		app.getSharedPreferences(MccServiceSettings.SHARED_PREFERENCES_NAME, 0).edit().putString("registration_id", "4711").commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("seen_eula", EulaFragment.EULA_VERSION).commit();
	}

	/** The debugger package is installed, signed as the app is, which turns on the library's debug mode. */
	public void installDebugger() {
		Signature[] signatures = {new Signature("c0ffee")};
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signatures;
		PackageInfo debugger = new PackageInfo();
		debugger.packageName = "com.bralatro.debugger";
		debugger.signatures = signatures;
		shadowOf(app.getPackageManager()).installPackage(debugger);
	}

	/** The serving cell: the operator's LTE cell 12345 in area 678, at -95 dBm. */
	private static void useServingCell(TelephonyManager tm) {
		CellSignalStrengthLte signal = CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build();
		shadowOf(tm).setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
				.setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("250").setMnc("02").setCi(12345).setTac(678).build())
				.setCellSignalStrength(signal).build()));
		shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder()
				.setCellSignalStrengths(Collections.singletonList(signal)).build());
	}

	public LocationManager locationManager() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/** A new GPS fix here, with this accuracy in metres. */
	public void moveTo(double latitude, double longitude, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		shadowOf(locationManager()).simulateLocation(location);
	}

	/** Mobile data (LTE) is the active network, Wi-Fi off. */
	public void useMobileData() {
		setActiveNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
	}

	/** Wi-Fi is the active network. */
	public void useWifi() {
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		setActiveNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** No data connection at all. */
	public void useNoData() {
		setActiveNetwork(null);
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
	}

	/** The phone's call state: TelephonyManager.CALL_STATE_OFFHOOK while a call is up, CALL_STATE_IDLE after. */
	public void callState(int state) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		idle();
	}

	private void setActiveNetwork(NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(info);
		// Only the active network reads as connected, by type too.
		for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
			if (info == null || info.getType() != type) {
				shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
						type, 0, true, NetworkInfo.State.DISCONNECTED));
			}
		}
	}

	/** Launches an activity as the launcher or the system would, and runs what it sets off. */
	public Activity launch(Class<? extends Activity> activityClass) {
		launch(new Intent(app, activityClass));
		idle();
		return current();
	}

	private void launch(Intent intent) {
		Class<? extends Activity> activityClass = activityClass(intent);
		if (BoundFragmentActivity.class.isAssignableFrom(activityClass) || BoundPreferenceActivity.class.isAssignableFrom(activityClass)) {
			// Binding with BIND_AUTO_CREATE creates the service first.
			service(MccService.class);
		}
		ActivityController<? extends Activity> top = activities.peek();
		if (top != null && top.get().getClass() == activityClass && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
			top.newIntent(intent);
			return;
		}
		if (top != null && !top.get().isFinishing()) {
			top.pause().stop();
		}
		activities.push(Robolectric.buildActivity(activityClass, intent).setup());
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Activity> activityClass(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			component = intent.resolveActivity(app.getPackageManager());
		}
		try {
			return (Class<? extends Activity>) Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The running service of this class, created (and, for MccService, made bindable) on first use. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> serviceClass) {
		ServiceController<? extends Service> controller = services.get(serviceClass);
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass, new Intent(app, serviceClass)).create();
			services.put(serviceClass, controller);
			shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
					controller.get().onBind(new Intent(app, serviceClass)));
		}
		return (T) controller.get();
	}

	/** The activity on top. */
	public Activity current() {
		ActivityController<? extends Activity> top = activities.peek();
		return top == null ? null : top.get();
	}

	/** Runs the main looper and does what the app asked of the system: services, activities, finishing. */
	public void idle() {
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean changed = false;
			Intent intent;
			while ((intent = shadowApp.getNextStartedService()) != null) {
				Class<? extends Service> serviceClass = serviceClass(intent);
				if (serviceClass != null) {
					service(serviceClass);
					services.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
					changed = true;
				}
			}
			ArrayList<Intent> stopped = new ArrayList<>();
			while ((intent = shadowApp.getNextStoppedService()) != null) {
				stopped.add(intent);
			}
			for (Intent stop : stopped) {
				ServiceController<? extends Service> controller = services.remove(serviceClass(stop));
				if (controller != null) {
					controller.destroy();
					changed = true;
				}
			}
			if ((intent = shadowApp.getNextStartedActivity()) != null) {
				launch(intent);
				changed = true;
			}
			ActivityController<? extends Activity> top = activities.peek();
			if (top != null && top.get().isFinishing()) {
				activities.pop();
				top.pause().stop().destroy();
				ActivityController<? extends Activity> below = activities.peek();
				if (below != null && !below.get().isFinishing()) {
					below.restart().resume();
				}
				changed = true;
			}
			if (!changed) {
				return;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Service> serviceClass(Intent intent) {
		try {
			return intent.getComponent() == null ? null : (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * Lets time pass: the simulated clock moves on in small steps while background threads get real
	 * time to work; due alarms fire and the main looper runs.
	 */
	public void waitFor(long millis) {
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager alarms = shadowOf(alarmManager);
		for (long passed = 0; passed < millis; passed += 50) {
			try {
				Thread.sleep(millis > 60000 ? 1 : 20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Math.min(50, millis - passed), TimeUnit.MILLISECONDS);
			for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
				if (dueAt(alarm) <= SystemClock.elapsedRealtime()) {
					wallClockAlarmsDueAt.remove(alarm);
					alarms.fireAlarm(alarm);
				}
			}
			idle();
		}
	}

	/**
	 * When the alarm falls due on the simulated clock. The app reads the real wall clock, which the
	 * simulated clock outruns, so a wall-clock alarm falls due once as much simulated time has passed
	 * since it was first seen as it was then ahead of the wall clock.
	 */
	private long dueAt(ShadowAlarmManager.ScheduledAlarm alarm) {
		if (isElapsed(alarm.getType())) {
			return alarm.getTriggerAtMs();
		}
		return wallClockAlarmsDueAt.computeIfAbsent(alarm,
				scheduled -> SystemClock.elapsedRealtime() + scheduled.getTriggerAtMs() - System.currentTimeMillis());
	}

	private static boolean isElapsed(int type) {
		return type == AlarmManager.ELAPSED_REALTIME || type == AlarmManager.ELAPSED_REALTIME_WAKEUP;
	}

	/** Waits (in simulated and real time) until the condition holds, at most this long. */
	public boolean waitUntil(long maxMillis, java.util.function.BooleanSupplier condition) {
		for (long passed = 0; passed <= maxMillis; passed += 100) {
			if (condition.getAsBoolean()) {
				return true;
			}
			waitFor(100);
		}
		return condition.getAsBoolean();
	}

	/** The dialog on screen, if any. */
	public Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private List<View> roots() {
		List<View> roots = new ArrayList<>();
		Dialog dialog = dialog();
		if (dialog != null) {
			roots.add(dialog.getWindow().getDecorView());
		}
		if (current() != null) {
			roots.add(current().getWindow().getDecorView());
		}
		return roots;
	}

	/** The shown view with this id name (app's or android's) or, failing that, this text; null if none. */
	public View find(String idOrText) {
		for (View root : roots()) {
			View view = find(root, idOrText);
			if (view != null) {
				return view;
			}
		}
		return null;
	}

	private View find(View view, String idOrText) {
		if (!view.isShown()) {
			return null;
		}
		if (idOrText.equals(idName(view)) || (view instanceof TextView && idOrText.equalsIgnoreCase(((TextView) view).getText().toString().trim()))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), idOrText);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private String idName(View view) {
		if (view.getId() == View.NO_ID) {
			return null;
		}
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Taps the view (or its nearest clickable parent) with this id name or text. */
	public void tap(String idOrText) {
		View view = find(idOrText);
		if (view == null) {
			throw new IllegalArgumentException("nothing shown as " + idOrText);
		}
		while (!view.isClickable() && view.getParent() instanceof View) {
			if (view.getParent() instanceof AdapterView) {
				// a row of a list (preferences, a dialog's choices): the list takes the tap
				AdapterView<?> list = (AdapterView<?>) view.getParent();
				int position = list.getPositionForView(view);
				list.performItemClick(view, position, list.getItemIdAtPosition(position));
				idle();
				return;
			}
			view = (View) view.getParent();
		}
		view.performClick();
		idle();
	}

	/** Touches the screen at this pixel, a finger down and up (on the map's placeholder, a tap on the map there). */
	public void touch(float x, float y) {
		View screen = current().getWindow().getDecorView();
		long now = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Types the text into the field with this id name. */
	public void type(String idOrText, String text) {
		View view = find(idOrText);
		if (!(view instanceof EditText)) {
			throw new IllegalArgumentException("no text field shown as " + idOrText);
		}
		((EditText) view).setText(text);
		idle();
	}

	/** The back key, to the dialog on screen or else to the activity. */
	public void back() {
		Dialog dialog = dialog();
		if (dialog != null) {
			dialog.onBackPressed();
		} else if (current() != null) {
			current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		idle();
	}

	/** What is on the screen: the activity, any dialog, and each shown view with its id and text. */
	public String describe() {
		StringBuilder out = new StringBuilder();
		out.append("activity: ").append(current() == null ? "none (the app has closed)" : current().getClass().getSimpleName()).append('\n');
		Dialog dialog = dialog();
		if (dialog != null) {
			out.append("dialog:\n");
			describe(dialog.getWindow().getDecorView(), out, "  ");
			out.append("screen below the dialog:\n");
		}
		if (current() != null) {
			describe(current().getWindow().getDecorView(), out, "  ");
		}
		return out.toString();
	}

	private void describe(View view, StringBuilder out, String indent) {
		if (!view.isShown()) {
			return;
		}
		String id = idName(view);
		String text = view instanceof TextView ? ((TextView) view).getText().toString().trim() : "";
		if (id != null || !text.isEmpty()) {
			out.append(indent).append(view.getClass().getSimpleName());
			if (id != null) {
				out.append(" #").append(id);
			}
			if (!text.isEmpty()) {
				out.append(" \"").append(text.replace('\n', ' ')).append('"');
			}
			if (view instanceof CompoundButton) {
				out.append(((CompoundButton) view).isChecked() ? " [on]" : " [off]");
			}
			if (!view.isEnabled()) {
				out.append(" (disabled)");
			}
			out.append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), out, indent);
			}
		}
	}

	/** Saves a PNG of the screen, with any dialog drawn over its middle. */
	public void shot(File file) throws java.io.IOException {
		View screen = current().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		Dialog dialog = dialog();
		if (dialog != null) {
			View decor = dialog.getWindow().getDecorView();
			canvas.drawARGB(96, 0, 0, 0);
			canvas.save();
			canvas.translate((bitmap.getWidth() - decor.getWidth()) / 2f, (bitmap.getHeight() - decor.getHeight()) / 2f);
			decor.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream stream = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
	}

	/** Closes every activity and service, as the system does when the process goes. */
	public void close() {
		while (!activities.isEmpty()) {
			ActivityController<? extends Activity> controller = activities.pop();
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		services.clear();
	}
}

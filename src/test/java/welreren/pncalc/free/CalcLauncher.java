/*
 * Drives the free calculator under Robolectric the way a device host would. launch builds the
 * launcher activity, takes the service intent that activity started and hands it to startService.
 * startService gives the service a context of its own, runs create and startCommand, then drains
 * the main looper. The tap, drag and menu helpers act on the overlay windows that
 * WindowManagerGlobal holds, and each ends with idle so that posted work has run before the caller
 * checks anything. launcherActivity is static and overwritten by every launch. After a service
 * stops itself, bringDown must run before the next start so that its notification is handled as on
 * a device.
 */
package welreren.pncalc.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import welreren.pnlib.CalcAction;
import welreren.pnlib.CalcButton;

/**
 * The host's part of a start, for the README's start command: grants the overlay permission,
 * launches FreeCalcActivity as the launcher icon does, starts the service it asks for, taps the
 * keys given in -Dkeys, prints what the window shows and saves it as target/calc.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalcLauncher
{
	/** The activity of the last launch. */
	public static FreeCalcActivity launcherActivity;

	/** Launches the app from its icon and starts the service that the activity asked for. */
	public static ServiceController<FreeCalcService> launch()
	{
		// Granted before the activity is created, because the activity decides in onCreate whether
		// to start the service or the permission dialog; without it no service intent is recorded
		// and startService would get null.
		ShadowSettings.setCanDrawOverlays(true);
		// Same action and category as the home screen's launch intent.
		Intent icon = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		launcherActivity = Robolectric.buildActivity(FreeCalcActivity.class, icon).create().get();
		// getNextStartedService takes the oldest recorded start request off the application's
		// queue, so each launch in one test consumes its own intent.
		return startService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	/** Starts the service with the intent, as the host does for startService or a PendingIntent. */
	public static ServiceController<FreeCalcService> startService(Intent intent)
	{
		ServiceController<FreeCalcService> controller = Robolectric.buildService(FreeCalcService.class, intent);
		// Must come before create so that onCreate already inflates through the service's own
		// context.
		giveOwnContext(controller.get());
		// startCommand takes the flags, here 0, and the start id, here 1, as the host would pass
		// for a first start.
		controller.create().startCommand(0, 1);
		// Drains layout and window work posted during start, so the overlay has its size when the
		// caller reads it.
		idle();
		return controller;
	}

	/**
	 * Brings a service that stopped itself down as the host does: the system takes its foreground
	 * notification away first, then onDestroy runs (Robolectric takes it after onDestroy).
	 */
	public static void bringDown(ServiceController<FreeCalcService> controller)
	{
		ShadowService shadow = shadowOf(controller.get());
		notificationManager().cancel(shadow.getLastForegroundNotificationId());
		// The shadow would otherwise cancel the foreground notification again after onDestroy;
		// clearing the flag keeps whatever onDestroy posts, which the close-and-reopen path relies
		// on.
		ReflectionHelpers.setField(shadow, "lastForegroundNotificationAttached", false);
		controller.destroy();
	}

	/**
	 * A real host gives each service a context of its own, so that its inflater makes views whose
	 * context is the service; Robolectric hands every service the application's.
	 */
	public static void giveOwnContext(Service service)
	{
		// A new context over the application's base, so the service stops sharing the
		// application's.
		Context own = RuntimeEnvironment.getApplication().getBaseContext().createAttributionContext(null);
		// setOuterContext is hidden API reached by reflection; it links the copy back to the
		// service, so lookups through it resolve to the service.
		ReflectionHelpers.callInstanceMethod(own, "setOuterContext", ClassParameter.from(Context.class, service));
		// Replacing ContextWrapper's mBase on the instance sends every Context call of the service
		// through the copy.
		ReflectionHelpers.setField(ContextWrapper.class, service, "mBase", own);
	}

	/**
	 * Runs every task queued on the main looper, including those posted by clicks and window
	 * changes; every helper calls it after acting.
	 */
	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The shown key that carries the CalcAction with the word as its label or its name. */
	public static CalcButton key(View root, String word)
	{
		// The word may be an enum name such as BACKSPACE or a label such as ±. Actions are tried
		// in enum order, and the first one with a shown button wins, so a key that is GONE or sits
		// in a hidden row is passed over.
		for (CalcAction action : CalcAction.values()) {
			if (word.equals(action.name()) || word.equals(action.getLabel())) {
				CalcButton b = CalcButton.findButton(root, action);
				if (b != null && b.isShown()) return b;
			}
		}
		// No shown key for the word under this root; tap then tries the next window.
		return null;
	}

	/** The windows on the screen, the topmost first. */
	public static List<View> windows()
	{
		// mViews is the framework's private list of root views in the order they were added. It is
		// copied before reversing so that the framework's own list stays unchanged, and the window
		// added last, such as a popup, comes first.
		List<View> views = new ArrayList<>(ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"));
		Collections.reverse(views);
		return views;
	}

	/** Taps each space-separated key in turn, in the topmost window that shows it. */
	public static void tap(String keys)
	{
		// Trimming first keeps a leading space from producing an empty word, and runs of
		// whitespace count as one separator, so "1  2 +" gives three taps.
		for (String word : keys.trim().split("\\s+")) {
			CalcButton b = null;
			for (View window : windows()) {
				// Only the first window that shows the key, the topmost, supplies it; the later
				// windows are looped over but not searched.
				if (b == null) b = key(window, word);
			}
			// An unknown or hidden key fails the test at once instead of tapping nothing.
			if (b == null) throw new IllegalArgumentException("no key " + word);
			b.performClick();
			// Each tap drains the looper, so the next key sees the display as the previous one
			// left it.
			idle();
		}
	}

	/** Drags the view by dx, dy in two moves, as a finger would. */
	public static void drag(View view, float dx, float dy)
	{
		// Events are in the view's coordinates from (10, 10) with time 0; for dx 30 and dy 40 the
		// moves go to (25, 30) and (40, 50), and the up comes at (40, 50).
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10 + dx / 2, 10 + dy / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
		idle();
	}

	/** Opens the calculator's menu and returns the row with that label, or null. */
	public static TextView menuItem(View window, String label)
	{
		// The menu is opened from the given window's button, but its list is read from the topmost
		// window, where the opened menu appears.
		window.findViewById(R.id.btn_menu).performClick();
		idle();
		TextView found = null;
		RecyclerView list = (RecyclerView) windows().get(0).findViewById(R.id.recycler);
		// Only rows laid out as children are searched, and if two rows carry the label the later
		// one is returned.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView row = (TextView) list.getChildAt(i);
			if (label.equals(row.getText().toString())) found = row;
		}
		// null when no row has the label, which tests use to check that an item is left out.
		return found;
	}

	/**
	 * Opens the menu, taps the labelled row and drains the looper; the label must be present in
	 * the menu.
	 */
	public static void choose(View window, String label)
	{
		menuItem(window, label).performClick();
		idle();
	}

	/**
	 * The id must name a TextView under root.
	 */
	public static String text(View root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static NotificationManager notificationManager()
	{
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * The notification that the shadow holds under id 21, or null once it has been cancelled.
	 */
	public static Notification notification()
	{
		return shadowOf(notificationManager()).getNotification(21);
	}

	@Test
	public void start() throws Exception
	{
		FreeCalcService service = launch().get();
		View window = service.overlayView;
		// With no -Dkeys the window is drawn as it starts.
		String keys = System.getProperty("keys", "");
		if (!keys.trim().isEmpty()) tap(keys);

		// The window must already be laid out by the idle in launch, because createBitmap rejects
		// a width or height of 0.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/calc.png")) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Notification n = notification();
		System.out.println("display:      " + text(window, R.id.display));
		System.out.println("status line:  [" + text(window, R.id.top_left_text) + "] [" + text(window, R.id.top_right_text) + "]");
		System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
			+ " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		System.out.println("window:       " + window.getWidth() + "x" + window.getHeight() + " px, saved as target/calc.png");
	}
}

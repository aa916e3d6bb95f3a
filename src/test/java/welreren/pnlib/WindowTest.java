/*
 * Checks the overlay window's geometry and life cycle: dragging within the screen, collapsing by
 * tapping the display, the resize overlay, the screen height per orientation, and what close, exit
 * and a later start keep. The asserts show a starting window of 260 by 340. closeAndReopen follows
 * the device path: the close key stops the service, bringDown removes its foreground notification
 * and destroys it, and the intent saved in the notification's PendingIntent starts a new service,
 * whose fields then replace calc and window.
 */
package welreren.pnlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static welreren.pncalc.free.CalcLauncher.choose;
import static welreren.pncalc.free.CalcLauncher.drag;
import static welreren.pncalc.free.CalcLauncher.tap;
import static welreren.pncalc.free.CalcLauncher.text;
import static welreren.pncalc.free.CalcLauncher.windows;

import android.app.Notification;
import android.content.SharedPreferences;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import welreren.pncalc.free.CalcLauncher;
import welreren.pncalc.free.FreeCalcService;

@RunWith(RobolectricTestRunner.class)
public class WindowTest
{
	private ServiceController<FreeCalcService> controller = CalcLauncher.launch();
	private FreeCalcService calc = controller.get();
	private View window = calc.overlayView;

	private void click(View root, int id)
	{
		root.findViewById(id).performClick();
		CalcLauncher.idle();
	}

	/** Closes with the close key, lets the host bring the service down, then taps the notification. */
	private void closeAndReopen()
	{
		CalcButton.findButton(window, CalcAction.CLOSE).performClick();
		assertTrue(shadowOf(calc).isStoppedBySelf());
		CalcLauncher.bringDown(controller);
		// getSavedIntent is the intent wrapped in the notification's content PendingIntent,
		// started as a tap on the notification would.
		controller = CalcLauncher.startService(shadowOf(CalcLauncher.notification().contentIntent).getSavedIntent());
		calc = controller.get();
		window = calc.overlayView;
	}

	@Test
	public void draggingMovesTheWindowWithinTheScreenAndIsNoTap()
	{
		// A 30, 40 drag on the display moves the window by that much and is not a tap, so the
		// content stays shown.
		drag(window.findViewById(R.id.display), 30, 40);
		assertEquals(30, calc.layoutParams.x);
		assertEquals(40, calc.layoutParams.y);
		assertFalse(calc.contentHidden);
		drag(window.findViewById(R.id.btn_menu), 500, 500);
		// A 500 by 500 drag is clamped so the 260 by 340 window stays on the screen.
		assertEquals(calc.screenWidth - 260, calc.layoutParams.x);
		assertEquals(calc.screenHeight - 340, calc.layoutParams.y);
		// A 5-pixel move counts as a tap: the window stays put and the tap collapses the content.
		drag(window.findViewById(R.id.display), 5, 5);
		assertEquals(calc.screenWidth - 260, calc.layoutParams.x);
		assertTrue("a short move is a tap", calc.contentHidden);
	}

	@Test
	public void tappingTheDisplayCollapsesAndExpands()
	{
		// Tapping the display collapses the window to the height of row0, and the window's own
		// height follows its params.
		click(window, R.id.display);
		assertEquals(View.GONE, window.findViewById(R.id.row3).getVisibility());
		assertEquals(window.findViewById(R.id.row0).getHeight(), calc.layoutParams.height);
		assertEquals(calc.layoutParams.height, window.getHeight());
		click(window, R.id.display);
		assertEquals(View.VISIBLE, window.findViewById(R.id.row3).getVisibility());
		// The second tap gives back the full 340 height.
		assertEquals(340, window.getHeight());
	}

	@Test
	public void resizeOverlayChangesSizeAndPlaceAndApplies()
	{
		choose(window, "Resize");
		View frame = windows().get(0);
		assertFalse(frame.findViewById(R.id.button_initial_size).isEnabled());
		// Dragging the corner by 20, 30 grows 260 by 340 to 280 by 370, after which Initial size
		// becomes enabled.
		drag(frame.findViewById(R.id.resize_xy), 20, 30);
		assertEquals(280, window.getLayoutParams().width);
		assertEquals(370, window.getLayoutParams().height);
		assertTrue(frame.findViewById(R.id.button_initial_size).isEnabled());
		drag(frame.findViewById(R.id.resize_x), -500, 0);
		// The width cannot go below 180.
		assertEquals(180, frame.getLayoutParams().width);
		drag(frame, 16, 6);
		assertEquals(16, ((WindowManager.LayoutParams) frame.getLayoutParams()).x);
		// The height is clamped to the screen minus the frame's y of 6.
		drag(frame.findViewById(R.id.resize_y), 0, 1000);
		assertEquals(calc.screenHeight - 6, frame.getLayoutParams().height);
		click(frame, R.id.button_initial_size);
		assertEquals(260, frame.getLayoutParams().width);
		click(frame, R.id.button_minimal_size);
		// A far drag up and left is clamped at 0, 0.
		drag(frame, -500, -500);
		assertEquals(0, ((WindowManager.LayoutParams) frame.getLayoutParams()).x);
		assertEquals(0, ((WindowManager.LayoutParams) frame.getLayoutParams()).y);
		drag(frame, 40, 50);
		// Apply closes the frame and copies its minimal size, 180 by 200, and its place, 40, 50,
		// to the calculator.
		click(frame, R.id.button_apply);
		assertFalse(windows().contains(frame));
		assertEquals(180, calc.layoutParams.width);
		assertEquals(200, calc.layoutParams.height);
		assertEquals(40, calc.layoutParams.x);
		assertEquals(50, calc.layoutParams.y);
	}

	@Test
	public void screenSizeIsMeasuredOncePerOrientationAndKeepsTheWindowInside()
	{
		SharedPreferences prefs = OverlayService.getPreferences(calc);
		// The portrait height is measured at the first start and stored as 470; measuring leaves
		// no extra window behind.
		assertEquals(470, prefs.getInt("pref_screen1_height", 0));
		assertEquals(1, windows().size());
		RuntimeEnvironment.setQualifiers("+land");
		calc.onConfigurationChanged(calc.getResources().getConfiguration());
		CalcLauncher.idle();
		// Turning to landscape measures and stores 320, and the window shrinks to fit it.
		assertEquals(320, prefs.getInt("pref_screen2_height", 0));
		assertEquals(320, calc.layoutParams.height);
		assertEquals(320, window.getHeight());

		// A stored height is used as is at the next start, without measuring, and the window is
		// fitted to it.
		prefs.edit().putInt("pref_screen2_height", 300).apply();
		CalcLauncher.bringDown(controller);
		calc = CalcLauncher.launch().get();
		assertEquals(300, calc.screenHeight);
		assertEquals(300, calc.layoutParams.height);
	}

	@Test
	public void closeKeepsTheNotificationWhichOpensTheCalculatorAgain()
	{
		// The last result, the display and the window's place all survive close and reopen.
		tap("2 + 3 =");
		drag(window.findViewById(R.id.display), 30, 40);
		closeAndReopen();
		Notification n = CalcLauncher.notification();
		assertEquals("5", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("2+3", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("5", text(window, R.id.display));
		assertEquals(30, calc.layoutParams.x);
		assertEquals(40, calc.layoutParams.y);
	}

	@Test
	public void exitStopsForGoodAndKeepsOnlyBookmarks()
	{
		tap("2 + 3 =");
		// addValue returns the new entry, which is then bookmarked.
		calc.rollbackHistory.addValue(new Decimal("7"), "kept").bookmarked = true;
		// A long press on the close key exits: the notification is gone, and the saved history
		// keeps only the bookmarked entry, dropping the 5 from 2+3.
		CalcButton.findButton(window, CalcAction.CLOSE).performLongClick();
		assertTrue(shadowOf(calc).isStoppedBySelf());
		CalcLauncher.bringDown(controller);
		assertNull(CalcLauncher.notification());
		assertEquals("7:kept:1;", OverlayService.getPreferences(calc).getString("pref_rollback", null));

		controller = CalcLauncher.launch();
		calc = controller.get();
		// The Exit menu item stops the service the same way.
		choose(calc.overlayView, "Exit");
		assertTrue(shadowOf(calc).isStoppedBySelf());
		CalcLauncher.bringDown(controller);
		assertNull(CalcLauncher.notification());
	}

	@Test
	public void stateComesBackAfterCloseAndStart()
	{
		drag(window.findViewById(R.id.display), 30, 40);
		choose(window, "Resize");
		click(windows().get(0), R.id.button_minimal_size);
		click(windows().get(0), R.id.button_apply);
		// Stores 42 in memory and leaves 7 + 5 pending.
		tap("4 2 POPUP MS 7 + 5");
		CalcButton.findButton(window, CalcAction.POPUP).performLongClick();
		CalcLauncher.idle();
		// The status line is shown at start, so one click turns it off.
		click(windows().get(0), R.id.show_status_line);
		click(windows().get(0), R.id.ok);
		choose(window, "Vibration off");
		choose(window, "Transparent");
		choose(window, "Maximize");
		click(window, R.id.display);
		String history = calc.rollbackHistory.serialize(false);
		closeAndReopen();

		// After reopening, the maximized and collapsed states, the transparency, the vibration
		// setting, the history, the pending operation and the memory all come back, the memory
		// even with the status line hidden.
		assertTrue(calc.fullScreen);
		assertTrue(calc.contentHidden);
		assertEquals(-1, calc.layoutParams.width);
		assertEquals(127, ButtonDrawable.getGlobalAlpha());
		assertFalse(CalcButton.vibrateOnTouch);
		assertEquals(history, calc.rollbackHistory.serialize(false));
		assertEquals("5", text(window, R.id.display));
		assertEquals("7+", text(window, R.id.top_right_text));
		assertEquals("M42", text(window, R.id.top_left_text));
		assertEquals(View.GONE, window.findViewById(R.id.status_line).getVisibility());
		// Restore gives back the size and place saved before Maximize: 180 by 200 at 30, 40.
		choose(window, "Restore");
		assertEquals(180, calc.layoutParams.width);
		assertEquals(200, calc.layoutParams.height);
		assertEquals(30, calc.layoutParams.x);
		assertEquals(40, calc.layoutParams.y);
		tap("=");
		// The pending 7 + 5 still evaluates to 12.
		assertEquals("12", text(window, R.id.display));
	}

	@Test
	public void oldSettingsAreMigratedOnce()
	{
		CalcLauncher.bringDown(controller);
		SharedPreferences prefs = OverlayService.getPreferences(calc);
		// The old keys are converted at launch: bOpaque false becomes global alpha 127, a stored
		// resource id becomes ONE_OVER, and an unknown number becomes NO_ACTION. The old keys are
		// then removed and a version code is recorded.
		prefs.edit().clear().putBoolean("bOpaque", false).putInt("iLED", 3)
			.putInt("aUserAction0", welreren.pncalc.free.R.dimen.abc_control_corner_material)
			.putInt("aUserAction3", 12345).commit();
		controller = CalcLauncher.launch();
		assertEquals(127, ButtonDrawable.getGlobalAlpha());
		assertEquals("ONE_OVER", prefs.getString("user_action_0", null));
		assertEquals("NO_ACTION", prefs.getString("user_action_3", null));
		assertFalse(prefs.contains("bOpaque") || prefs.contains("iLED") || prefs.contains("aUserAction0"));
		assertEquals(40, prefs.getInt("VERSION_CODE", 0));

		CalcLauncher.bringDown(controller);
		// With the version code stored, an old key written afterwards is left untouched, so the
		// migration runs only once.
		prefs.edit().putBoolean("bOpaque", true).commit();
		CalcLauncher.launch();
		assertTrue(prefs.contains("bOpaque"));
	}
}

/*
 * Checks both launch paths. With the overlay permission, the launcher activity finishes and its
 * service shows a working keypad. Without it, the activity finishes after opening the permission
 * dialog, and no service starts. askForPermission walks the dialog's button to the overlay
 * settings screen and back. The last two tests differ only in whether the permission was granted
 * before the result arrives.
 */
package welreren.pncalc.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import welreren.pnlib.CalcAction;
import welreren.pnlib.CalcButton;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	@Test
	public void launcherStartsTheServiceWhoseWindowHoldsTheKeypad()
	{
		FreeCalcService service = CalcLauncher.launch().get();
		View window = service.overlayView;
		// The activity only hands off to the service and must not stay open.
		assertTrue(CalcLauncher.launcherActivity.isFinishing());
		assertTrue(CalcLauncher.windows().contains(window));
		for (CalcAction action : new CalcAction[] {CalcAction.DIGIT_0, CalcAction.DIGIT_9, CalcAction.ADDITION,
				CalcAction.EQUAL_SIGN, CalcAction.BACKSPACE, CalcAction.CLOSE, CalcAction.POPUP, CalcAction.TRIM}) {
			assertTrue(action.name(), CalcButton.findButton(window, action).isShown());
		}
		// 12 + 30 entered key by key gives 42.
		CalcLauncher.tap("1 2 + 3 0 =");
		assertEquals("42", CalcLauncher.text(window, R.id.display));
	}

	@Test
	public void withoutThePermissionTheLauncherOpensTheDialogAndStartsNoService()
	{
		ShadowSettings.setCanDrawOverlays(false);
		// No launcher intent here: the permission check alone decides the path.
		FreeCalcActivity activity = Robolectric.buildActivity(FreeCalcActivity.class).create().get();
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedService());
		Intent dialog = shadowOf(activity).getNextStartedActivity();
		assertEquals(FreeCalcActivity.Dialog.class.getName(), dialog.getComponent().getClassName());
	}

	/** Taps the dialog's button and comes back from the settings screen, granted or not. */
	private FreeCalcActivity.Dialog askForPermission(boolean granted)
	{
		ShadowSettings.setCanDrawOverlays(false);
		FreeCalcActivity.Dialog dialog = Robolectric.buildActivity(FreeCalcActivity.Dialog.class).setup().get();
		dialog.findViewById(R.id.button_permission).performClick();
		Intent settings = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
		// The settings intent names this package, so the settings screen opens at the free app's
		// own entry.
		assertEquals("package:welreren.pncalc.free", settings.getDataString());
		// The permission changes while the user is on the settings screen. On return the dialog
		// checks it again; the result code is RESULT_CANCELED in both cases, so the code cannot be
		// what decides.
		ShadowSettings.setCanDrawOverlays(granted);
		shadowOf(dialog).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertTrue(dialog.isFinishing());
		return dialog;
	}

	@Test
	public void grantingThePermissionInSettingsStartsTheCalculator()
	{
		Intent next = shadowOf(askForPermission(true)).getNextStartedActivity();
		assertEquals(FreeCalcActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void comingBackWithoutThePermissionJustClosesTheDialog()
	{
		// Without the permission the dialog finishes and starts nothing.
		assertNull(shadowOf(askForPermission(false)).getNextStartedActivity());
	}
}

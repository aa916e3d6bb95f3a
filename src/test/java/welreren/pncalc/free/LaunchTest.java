package welreren.pncalc.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		assertTrue(CalcLauncher.windows().contains(window));
		for (CalcAction action : new CalcAction[] {CalcAction.DIGIT_0, CalcAction.DIGIT_9, CalcAction.ADDITION,
				CalcAction.EQUAL_SIGN, CalcAction.BACKSPACE, CalcAction.CLOSE, CalcAction.POPUP, CalcAction.TRIM}) {
			assertTrue(action.name(), CalcButton.findButton(window, action).isShown());
		}
		CalcLauncher.tap("1 2 + 3 0 =");
		assertEquals("42", CalcLauncher.text(window, R.id.display));
	}
}

/*
 * Checks the memory keys, the memory popup and the options dialog. The dialog switches between a
 * popup and an embedded memory row, and it toggles the status line. setOptions reaches the dialog
 * by a long press on the key that currently opens memory, POPUP or EXPAND_DOWN depending on
 * memoryInPopup, and reads it from the topmost window.
 */
package welreren.pnlib;

import static org.junit.Assert.*;
import static welreren.pncalc.free.CalcLauncher.tap;
import static welreren.pncalc.free.CalcLauncher.text;
import static welreren.pncalc.free.CalcLauncher.windows;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import welreren.pncalc.free.CalcLauncher;

@RunWith(RobolectricTestRunner.class)
public class MemoryTest
{
	private CalculatorBase calc = CalcLauncher.launch().get();
	private View window = calc.overlayView;

	/** Opens the options with a long press on the memory key, sets them and presses OK. */
	private void setOptions(boolean embedded, boolean statusLine)
	{
		// Only the key for the current mode is in the window, so memoryInPopup must pick the one
		// to press.
		CalcButton.findButton(window, calc.memoryInPopup ? CalcAction.POPUP : CalcAction.EXPAND_DOWN).performLongClick();
		CalcLauncher.idle();
		View options = windows().get(0);
		((RadioButton) options.findViewById(embedded ? R.id.memory_embed : R.id.memory_popup)).performClick();
		CheckBox status = (CheckBox) options.findViewById(R.id.show_status_line);
		// A click toggles the box, so it is clicked only when its state differs from the wanted
		// one.
		if (status.isChecked() != statusLine) status.performClick();
		options.findViewById(R.id.ok).performClick();
		CalcLauncher.idle();
	}

	@Test
	public void memoryKeysActOnTheShownValue()
	{
		// MS stores the shown 42; 8 then M- subtracts the shown 8, leaving 34; M+ adds the
		// still-shown 8, giving 42 again; MR replaces the typed 1 with 42; MC empties the memory
		// text.
		tap("4 2 POPUP MS");
		assertEquals("M42", text(window, R.id.top_left_text));
		tap("8 POPUP M-");
		assertEquals("M34", text(window, R.id.top_left_text));
		tap("POPUP M+");
		assertEquals("M42", text(window, R.id.top_left_text));
		tap("1 POPUP MR");
		assertEquals("42", text(window, R.id.display));
		tap("POPUP MC");
		assertEquals("", text(window, R.id.top_left_text));
	}

	@Test
	public void memoryPopupShowsTheMemoryOverTheKeypadAndClosesAfterAKey()
	{
		tap("7 POPUP MS POPUP");
		// The popup is a second window, topmost in the list.
		assertEquals(2, windows().size());
		View popup = windows().get(0);
		assertEquals("7", text(popup, R.id.memory));
		View display = window.findViewById(R.id.display);
		assertEquals(display.getWidth(), popup.getWidth());
		// The popup gets 40% of the visible height above row0, truncated to whole pixels by the
		// cast.
		assertEquals((int) (0.4f * (calc.getVisibleHeight() - window.findViewById(R.id.row0).getHeight())), popup.getHeight());
		View content = (View) popup.findViewById(R.id.memory).getParent();
		GradientDrawable solid = (GradientDrawable) ((ButtonDrawable) content.getBackground()).findDrawableByLayerId(R.id.solid);
		assertEquals(calc.getColor(R.color.button_background_green), solid.getColor().getDefaultColor());

		CalcButton.findButton(window, CalcAction.POPUP).performLongClick();
		CalcLauncher.idle();
		// A long press while the popup is open replaces it with the options dialog instead of
		// adding a third window.
		assertEquals("only one popup at a time", 2, windows().size());
		assertNotNull(windows().get(0).findViewById(R.id.ok));
		// A memory key in the popup closes the popup after acting, leaving only the overlay
		// window.
		tap("POPUP MEMORY_CLEAR");
		assertEquals(1, windows().size());
		assertEquals("", text(window, R.id.top_left_text));
	}

	@Test
	public void embeddedMemoryRowOpensAndCloses()
	{
		View row = window.findViewById(R.id.rowMemory);
		setOptions(true, true);
		assertEquals(View.VISIBLE, row.getVisibility());
		// EXPAND_DOWN hides the embedded row and EXPAND_UP shows it again.
		tap("EXPAND_DOWN");
		assertEquals(View.GONE, row.getVisibility());
		tap("EXPAND_UP");
		assertEquals(View.VISIBLE, row.getVisibility());
		// In embedded mode the memory keys sit in the main window, so MS is tapped without POPUP.
		tap("5 MS");
		assertEquals("M5", text(window, R.id.top_left_text));
	}

	@Test
	public void optionsSwitchTheMemoryModeAndTheStatusLine()
	{
		setOptions(true, false);
		assertEquals(1, windows().size());
		assertNotNull(CalcButton.findButton(window, CalcAction.EXPAND_DOWN));
		assertEquals(View.GONE, window.findViewById(R.id.status_line).getVisibility());
		// Without the status line, the display and the menu button lose their top padding; showing
		// the line again gives it back.
		assertEquals(0, window.findViewById(R.id.display).getPaddingTop());
		assertEquals(0, window.findViewById(R.id.btn_menu).getPaddingTop());

		setOptions(false, true);
		assertNotNull(CalcButton.findButton(window, CalcAction.POPUP));
		assertEquals(View.GONE, window.findViewById(R.id.rowMemory).getVisibility());
		assertEquals(View.VISIBLE, window.findViewById(R.id.status_line).getVisibility());
		assertTrue(window.findViewById(R.id.display).getPaddingTop() > 0);
	}
}

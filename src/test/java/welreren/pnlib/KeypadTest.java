/*
 * Drives the keypad of a launched calculator by key words and checks the display, status line,
 * operator highlight, history and notification. after taps a key string and returns the display
 * text. Every test starts from a fresh launch in the field initialisers, and the steps within a
 * test build on the state the earlier steps left.
 */
package welreren.pnlib;

import static org.junit.Assert.*;
import static welreren.pncalc.free.CalcLauncher.tap;
import static welreren.pncalc.free.CalcLauncher.text;

import android.app.Notification;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import welreren.pncalc.free.CalcLauncher;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeypadTest
{
	private CalculatorBase calc = CalcLauncher.launch().get();
	private View window = calc.overlayView;

	private String after(String keys)
	{
		tap(keys);
		return text(window, R.id.display);
	}

	private int highlightAlpha(CalcAction action)
	{
		// The key background is a layer list; its highlight layer's alpha is 255 while the
		// operator waits for a right operand and 0 otherwise.
		LayerDrawable background = (LayerDrawable) CalcButton.findButton(window, action).getBackground();
		return background.findDrawableByLayerId(R.id.highlight).getAlpha();
	}

	@Test
	public void numberEntry()
	{
		assertEquals("1.5", after("1 . 5"));
		// The point key takes the decimal part off and a second press puts it back: "1.5" becomes
		// "1", then "1.5" again.
		assertEquals("1", after("."));
		assertEquals("1.5", after("."));
		assertEquals("-1.5", after("±"));
		assertNotNull(CalcButton.findButton(window, CalcAction.BACKSPACE));
		// BACKSPACE removes one character at a time, first the 5 and then the point.
		assertEquals("-1.", after("BACKSPACE"));
		assertEquals("-1", after("BACKSPACE"));
		// Entry stops at 14 digits: from -1, only thirteen more keys are taken and the last two
		// are dropped, then shown in groups of three.
		assertEquals("-12 345 678 901 234", after("2 3 4 5 6 7 8 9 0 1 2 3 4 5 6"));
		// = ends the entry, so the next digit starts a new number instead of extending the old
		// one.
		assertEquals("1 234 567.5", after("= 1 2 3 4 5 6 7 . 5"));
	}

	@Test
	public void arithmetic()
	{
		assertEquals("20", after("1 2 . 5 + 7 . 5 ="));
		// A second = repeats the last operation: 2 + 3 gives 5, then 5 + 3 gives 8.
		assertEquals("8", after("2 + 3 = ="));
		// An operator with another one pending evaluates the pending one first, so 2 + 3 × shows 5
		// and the status line shows "5×".
		assertEquals("5", after("2 + 3 ×"));
		assertEquals("5×", text(window, R.id.top_right_text));
		assertEquals(255, highlightAlpha(CalcAction.MULTIPLICATION));
		// After DISCARD, "2 + ×" lets × replace +, so 2 × 3 gives 6, and the highlight and status
		// line clear.
		assertEquals("6", after("DISCARD 2 + × 3 ="));
		assertEquals(0, highlightAlpha(CalcAction.MULTIPLICATION));
		assertEquals("", text(window, R.id.top_right_text));
		assertEquals("\u221e", after("1 ÷ 0 ="));
	}

	@Test
	public void percent()
	{
		// With an addition pending, percent is taken of the left operand: 10% of 200 is 20, so
		// 220; the next = repeats + 20 to give 240. With a multiplication, 200 × 10% is 200 × 0.1
		// = 20.
		assertEquals("220", after("2 0 0 + 1 0 %"));
		assertEquals("240", after("="));
		assertEquals("20", after("2 0 0 × 1 0 %"));
	}

	@Test
	public void functionsOfTheFreeApp()
	{
		assertEquals("0.25", after("4 1/x"));
		assertEquals("3", after("9 SQRT"));
		assertEquals("3.1415926535898", after("π"));
		// TRIM drops the last decimal: 3.14159 becomes 3.1415, then 3.141.
		assertEquals("3.1415", after("3 . 1 4 1 5 9 TRIM"));
		assertEquals("3.141", after("TRIM"));
		assertTrue(calc.rollbackHistory.serialize(false).startsWith("3.1410:trim(3.14159):0;3.14159:input:0;"));
		// Two trims in a row leave a single trim entry in the history.
		assertEquals(1, calc.rollbackHistory.serialize(false).split("trim", -1).length - 1);
		// Trimming a one-digit whole number leaves 0.
		assertEquals("0", after("7 TRIM"));
	}

	@Test
	public void clearGoesBackToTheLeftOperandAndLongPressToZero()
	{
		assertEquals("2", after("2 + DISCARD"));
		assertEquals("", text(window, R.id.top_right_text));
		assertEquals("2", after("="));
		after("5 + 3");
		CalcButton.findButton(window, CalcAction.BACKSPACE).performLongClick();
		assertEquals("0", text(window, R.id.display));
		assertEquals("0", after("="));
	}

	@Test
	public void longNumbersAreScaledToFit()
	{
		// 99999999 × 99999999 = 9999999800000001 has 16 digits and is shown in scientific form.
		assertEquals("9.9999998e15", after("9 9 9 9 9 9 9 9 × 9 9 9 9 9 9 9 9 ="));
		CalcDisplay display = (CalcDisplay) window.findViewById(R.id.display);
		float baseScale = display.getTextScaleX();
		String shown = after("1 2 3 4 5 6 7 8 9 0 1 2 3 4 5");
		assertEquals("123 456 789 012 345", shown);
		// Fifteen grouped digits fit only by narrowing the text: the scale drops below its
		// starting value and the measured width stays inside the padding.
		assertTrue(display.getTextScaleX() < baseScale);
		int room = display.getWidth() - display.getPaddingLeft() - display.getPaddingRight();
		assertTrue(display.getPaint().measureText(shown) <= room);
		// A button built in code, without layout attributes, carries NO_ACTION, and laying it out
		// must not fail.
		CalcButton madeInCode = new CalcButton(window.getContext());
		madeInCode.layout(0, 0, 100, 50);
		assertEquals(CalcAction.NO_ACTION, madeInCode.getAction());
	}

	@Test
	public void resultsAreLoggedAndNotified()
	{
		tap("2 + 3 = 1 ÷ 0 = 0 × 5 =");
		// Newest first: the infinite quotient and the entries for 0 leave nothing in the log.
		assertEquals("1:input:0;5:2+3:0;2:input:0;", calc.rollbackHistory.serialize(false));
		tap("2 + 3 =");
		Notification n = CalcLauncher.notification();
		assertEquals("5", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("2+3", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}

/*
 * Exercises the overlay's menu items: rollback, maximize and restore, resize, transparency, hidden
 * keys, vibration, help, rating and upgrade. The menu is opened from the main window and its rows
 * are read from the topmost one. Items that stop the service are followed by relaunch, which
 * destroys the stopped service and launches a new one, so that choices stored in preferences or
 * package state show in the new menu. HistoryManager is also tested on its own for its size limit
 * and bookmarks.
 */
package welreren.pnlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static welreren.pncalc.free.CalcLauncher.tap;
import static welreren.pncalc.free.CalcLauncher.text;
import static welreren.pncalc.free.CalcLauncher.windows;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import welreren.pncalc.free.CalcLauncher;
import welreren.pncalc.free.FreeCalcService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest
{
	private ServiceController<FreeCalcService> controller = CalcLauncher.launch();
	private FreeCalcService calc = controller.get();
	private View window = calc.overlayView;

	private TextView menuItem(String label)
	{
		return CalcLauncher.menuItem(window, label);
	}

	private void choose(String label)
	{
		CalcLauncher.choose(window, label);
	}

	/** The alpha of the view's background as it is drawn, left of its text. */
	private static int alpha(View view)
	{
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// View.draw leaves the scroll offset to the parent, so the canvas is shifted here to put
		// the content where the screen shows it.
		canvas.translate(-view.getScrollX(), 0);
		view.draw(canvas);
		// 4 pixels from the left at half height lies on the background, not on the text.
		return Color.alpha(bitmap.getPixel(4, view.getHeight() / 2));
	}

	/** Destroys the stopped calculator and launches it anew. */
	private void relaunch()
	{
		controller.destroy();
		controller = CalcLauncher.launch();
		calc = controller.get();
		window = calc.overlayView;
	}

	private Intent nextActivity()
	{
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void rollbackListsTheHistoryAndPutsAnEntryOnTheDisplay()
	{
		// Rollback is disabled while the history is empty.
		assertFalse(menuItem("Rollback").isEnabled());
		tap("2 + 3 = 9");
		choose("Rollback");
		View popup = windows().get(0);
		RecyclerView list = (RecyclerView) popup.findViewById(R.id.recycler);
		// "2 + 3 = 9" leaves two entries, 5 from 2+3 and the input 2; the 9 still being typed is
		// not logged.
		assertEquals(2, list.getChildCount());
		View entry = list.getChildAt(0);
		assertEquals("5", text(entry, R.id.title));
		assertEquals("2+3", text(entry, R.id.text));
		// The icon bookmarks the entry, so its flag in the serialized history goes from 0 to 1.
		entry.findViewById(R.id.icon).performClick();
		assertEquals("5:2+3:1;2:input:0;", calc.rollbackHistory.serialize(false));
		// Tapping the entry itself puts its value on the display and closes the popup.
		entry.performClick();
		CalcLauncher.idle();
		assertEquals("5", text(window, R.id.display));
		assertFalse(windows().contains(popup));
	}

	@Test
	public void historyKeepsFiveAndBookmarkedEntriesStay()
	{
		// Limit 5, with 1, 3 and 5 bookmarked. Adding 6 puts it in front and drops the oldest
		// plain entry, 4. Adding 7 then drops 2, and adding 8 drops 6. Bookmarked entries never
		// move, and serialize(true) keeps only them.
		HistoryManager history = new HistoryManager(calc, 5);
		history.load("1:a:1;2:b:0;3:c:1;4:d:0;5:e:1;");
		history.addValue(new Decimal("6"), "f");
		assertEquals("6:f:0;1:a:1;2:b:0;3:c:1;5:e:1;", history.serialize(false));
		history.addValue(new Decimal("7"), "g");
		history.addValue(new Decimal("8"), "h");
		assertEquals("8:h:0;7:g:0;1:a:1;3:c:1;5:e:1;", history.serialize(false));
		assertEquals("1:a:1;3:c:1;5:e:1;", history.serialize(true));
		history.load("1:a:1;3:c:1;5:e:1;");
		HistoryManager full = new HistoryManager(calc, 2);
		// The malformed entry is skipped on load, and with both places bookmarked nothing can make
		// room, so addValue gives null and the history is unchanged.
		full.load("1:a:1;3:c:1;bad;");
		assertNull(full.addValue(new Decimal("9"), "i"));
		assertEquals("1:a:1;3:c:1;", full.serialize(false));
	}

	@Test
	public void maximizeFillsTheScreenAndRestoreGivesBackSizeAndPlace()
	{
		int width = calc.layoutParams.width, height = calc.layoutParams.height;
		CalcLauncher.drag(window.findViewById(R.id.display), 30, 40);
		assertEquals(30, calc.layoutParams.x);
		choose("Maximize");
		// -1 is MATCH_PARENT, so the window spans the screen from 0, 0.
		assertEquals(-1, calc.layoutParams.width);
		assertEquals(-1, calc.layoutParams.height);
		assertEquals(0, calc.layoutParams.x);
		assertEquals(0, calc.layoutParams.y);
		assertEquals(calc.screenWidth, window.getWidth());
		// Resize is off while maximized.
		assertFalse(menuItem("Resize").isEnabled());
		choose("Restore");
		assertEquals(width, calc.layoutParams.width);
		assertEquals(height, calc.layoutParams.height);
		assertEquals(30, calc.layoutParams.x);
		assertEquals(40, calc.layoutParams.y);
		// After Restore the menu offers Maximize again.
		assertNotNull(menuItem("Maximize"));
	}

	@Test
	public void resizeOpensTheResizeOverlay()
	{
		choose("Resize");
		assertEquals(2, windows().size());
		assertNotNull(windows().get(0).findViewById(R.id.resize_xy));
	}

	@Test
	public void transparentMakesTheKeysSeeThrough()
	{
		View key = CalcButton.findButton(window, CalcAction.DIGIT_5);
		assertEquals(255, alpha(key));
		choose("Transparent");
		// Transparent draws key backgrounds at 127 of 255 while the display stays solid; a
		// ButtonDrawable set enabled draws solid whatever the global alpha is.
		assertEquals(127, alpha(key));
		assertEquals(255, alpha(window.findViewById(R.id.display)));
		((ButtonDrawable) key.getBackground()).setEnabled(true);
		assertEquals("an enabled key is solid", 255, alpha(key));
		View hidden = CalcButton.findButton(window, CalcAction.DIGIT_6);
		// applyGlobalAlpha sets the alpha for the keys under the given window, here down to 0.
		ButtonDrawable.applyGlobalAlpha(0, window);
		assertEquals(0, alpha(hidden));
		((ButtonDrawable) hidden.getBackground()).setEnabled(true);
		assertEquals(255, alpha(hidden));
		choose("Opaque");
		assertEquals(255, alpha(key));
	}

	@Test
	public void hideButtonsHidesTheFunctionKeys()
	{
		choose("Hide buttons");
		for (CalcAction action : new CalcAction[] {CalcAction.PERCENT, CalcAction.ONE_OVER, CalcAction.SQRT, CalcAction.PI, CalcAction.TRIM}) {
			// Hide buttons sets each of these function keys to GONE.
			assertEquals(View.GONE, CalcButton.findButton(window, action).getVisibility());
		}
		choose("Show buttons");
		assertEquals(View.VISIBLE, CalcButton.findButton(window, CalcAction.SQRT).getVisibility());
	}

	@Test
	public void vibrationOnlyWhileItIsOn()
	{
		Vibrator vibrator = (Vibrator) calc.getSystemService(Context.VIBRATOR_SERVICE);
		View key = CalcButton.findButton(window, CalcAction.DIGIT_1);
		choose("Vibration off");
		// Vibration follows the touch down, not the click, and lasts 25 ms when on.
		key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertFalse(shadowOf(vibrator).isVibrating());
		choose("Vibration on");
		key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(25, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void noVibrationItemWithoutAVibrator()
	{
		shadowOf((Vibrator) calc.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
		// Without a vibrator the item is left out; Help shows that the menu itself did open.
		assertNull(menuItem("Vibration off"));
		assertNotNull(menuItem("Help"));
	}

	@Test
	public void helpOpensTheHelpScreenAndClosesTheCalculator()
	{
		choose("Help");
		Intent help = nextActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		// Help starts the help activity and the service stops itself.
		assertTrue(shadowOf(calc).isStoppedBySelf());
	}

	@Test
	public void rateOpensTheStoreOnceAndForAll()
	{
		choose("Rate");
		assertEquals("market://details?id=welreren.pncalc.free", nextActivity().getDataString());
		assertTrue(shadowOf(calc).isStoppedBySelf());
		// Rate is offered only until it has been used once; that choice survives a relaunch, while
		// Exit remains.
		relaunch();
		assertNull(menuItem("Rate"));
		assertNotNull(menuItem("Exit"));
	}

	@Test
	public void getTheFullVersionWhileItIsNotInstalled()
	{
		choose("Get the full version");
		assertEquals("market://details?id=welreren.pncalc.full", nextActivity().getDataString());
		assertTrue(shadowOf(calc).isStoppedBySelf());
		PackageInfo full = new PackageInfo();
		full.packageName = "welreren.pncalc.full";
		// Once the full package is installed, the upgrade item is gone after a relaunch.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(full);
		relaunch();
		assertNull(menuItem("Get the full version"));
	}

	@Test
	public void theUpgradeIconIsTheLocalCurrencyOrTheRubleDrawable()
	{
		// Locale.setDefault is global, so each step sets the locale it needs: for ru-RU the icon
		// is the ruble drawable; for en, with no country, the upgrade item still appears; for a
		// country-only locale, AQ, an icon is still made; for US it differs from the ruble.
		Locale.setDefault(new Locale("ru", "RU"));
		BitmapDrawable ruble = (BitmapDrawable) ContextCompat.getDrawable(calc, R.drawable.ic_ruble_24dp);
		assertTrue(((BitmapDrawable) calc.createCurrencyIcon()).getBitmap().sameAs(ruble.getBitmap()));
		Locale.setDefault(new Locale("en"));
		assertNotNull(menuItem("Get the full version"));
		Locale.setDefault(new Locale("", "AQ"));
		assertNotNull(calc.createCurrencyIcon());
		Locale.setDefault(Locale.US);
		assertFalse(((BitmapDrawable) calc.createCurrencyIcon()).getBitmap().sameAs(ruble.getBitmap()));
	}
}

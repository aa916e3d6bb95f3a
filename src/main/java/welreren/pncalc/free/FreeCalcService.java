/*
 * Free-edition calculator overlay built on CalculatorBase. It inflates the calc layout and hands
 * its memory row out as the buttons view. It handles the 1/x, square root and pi keys itself and
 * passes every other action to the base class. On its first call, buildMenu probes for the
 * welreren.pncalc.full package and, only if that package is absent, draws an icon for an extra
 * item that opens full_uri. rateStatus is saved and restored with the base state.
 */
package welreren.pncalc.free;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

import welreren.pnlib.ButtonDrawable;
import welreren.pnlib.CalcAction;
import welreren.pnlib.CalcButton;
import welreren.pnlib.CalculatorBase;
import welreren.pnlib.Decimal;
import welreren.pnlib.DropDownMenu;
import welreren.pnlib.HistoryManager;

@SuppressLint("InflateParams")
public class FreeCalcService extends CalculatorBase
{
	private View memoryRow;

	/**
	 * Stays null when the welreren.pncalc.full package resolves, which keeps the get-full item out
	 * of the menu.
	 */
	Drawable fullVersionIcon;
	/**
	 * Cleared on the first buildMenu call, so the package lookup and icon drawing happen once per
	 * service instance.
	 */
	boolean checkPending = true;
	/**
	 * The rate item is added while this is below 40, and clicking it sets 40.
	 */
	int rateStatus = 0;

	@Override
	public View getButtonsView()
	{
		return memoryRow;
	}

	@Override
	public View createView(View parentView)
	{
		LayoutInflater li = LayoutInflater.from(this);
		View view = li.inflate(R.layout.calc, null);
		memoryRow = view.findViewById(R.id.rowMemory);

		return super.createView(view);
	}

	@Override
	protected HistoryManager createRollbackHistory(String data)
	{
		HistoryManager history = new HistoryManager(this, 5);
		history.load(data);
		return history;
	}

	@Override
	public void setRowsVisibility(int visibility)
	{
		// The memory row is toggled only when memoryInPopup is false and buttonsExpanded is true,
		// while rows 1 to 5 are toggled in every case.
		if (!memoryInPopup && buttonsExpanded) { memoryRow.setVisibility(visibility); }

		overlayView.findViewById(R.id.row1).setVisibility(visibility);
		overlayView.findViewById(R.id.row2).setVisibility(visibility);
		overlayView.findViewById(R.id.row3).setVisibility(visibility);
		overlayView.findViewById(R.id.row4).setVisibility(visibility);
		overlayView.findViewById(R.id.row5).setVisibility(visibility);
	}

	@Override
	public void saveState(SharedPreferences.Editor editor)
	{
		super.saveState(editor);
		// Written after the base state into the same editor, and read back by loadState with a
		// default of 0.
		editor.putInt("mMenuRateStatus", rateStatus);
	}

	@Override
	public void loadState(SharedPreferences sp)
	{
		super.loadState(sp);
		rateStatus = sp.getInt("mMenuRateStatus", 0);
	}

	@Override
	public void buildMenu(ArrayList<DropDownMenu.MenuItem> items)
	{
		if (checkPending)
		{
			checkPending = false;
			try {
				// Only the not-found path matters: if the package resolves, fullVersionIcon stays
				// null.
				getPackageManager().getPackageInfo("welreren.pncalc.full", 0);
			}
			catch (PackageManager.NameNotFoundException e) {
				fullVersionIcon = createCurrencyIcon();
			}
		}

		items.add(rollbackItem);
		items.add(maximizeItem);
		items.add(resizeItem);

		items.add(new ToggleMenuItem() {
			{
				activeIconRes = R.drawable.ic_opacity10_white_24dp;
				inactiveIconRes = R.drawable.ic_opacity80_white_24dp;
				activeLabelRes = R.string.transparent;
				inactiveLabelRes = R.string.opaque;
			}

			@Override
			public void onItemClick(View view)
			{
				// Flips the shared alpha between 255 and 127. isActive is true at 255, so while
				// buttons are opaque the item shows the transparent icon and label.
				ButtonDrawable.applyGlobalAlpha(ButtonDrawable.getGlobalAlpha() == 255? 127 : 255, overlayView);
			}

			@Override
			public boolean isActive()
			{
				return ButtonDrawable.getGlobalAlpha() == 255;
			}
		});

		items.add(toggleButtonsItem);
		// Added only when the base class has set it.
		if (vibrationItem != null) { items.add(vibrationItem); }
		items.add(helpItem);

		if (fullVersionIcon != null)
		{
			items.add(new IconMenuItem() {
				{
					label = getString(R.string.get_full);
					icon = fullVersionIcon;
					labelUpdatable = false;
				}

				@Override
				public void onItemClick(View view)
				{
					Uri u = Uri.parse(getResources().getString(R.string.full_uri));
					Intent i = new Intent(Intent.ACTION_VIEW, u);
					// FLAG_ACTIVITY_NEW_TASK is required because the intent is started from a
					// service rather than an activity.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					stopSelf();
				}
			});
		}

		if (rateStatus < 40)
		{
			items.add(new IconMenuItem(R.drawable.ic_star_white_24dp, R.string.rate, false) {
				@Override
				public void onItemClick(View view)
				{
					Uri u = Uri.parse(getResources().getString(R.string.free_uri));
					Intent i = new Intent(Intent.ACTION_VIEW, u);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					// Set before stopSelf; from then on buildMenu no longer adds the rate item.
					rateStatus = 40;
					stopSelf();
				}
			});
		}

		items.add(exitItem);
	}

	@Override
	public void onAction(CalcButton button)
	{
		switch (button.getAction())
		{
			case ONE_OVER:
				// The description is built from the old value before it is replaced, formatted to
				// 15 digits.
				describeText = "1/" + lcdValue.toFormattedString(15);
				lcdValue = Decimal.divide(Decimal.ONE, lcdValue);
				break;

			case SQRT:
				describeText = "sqrt(" + lcdValue.toFormattedString(15) + ")";
				lcdValue = lcdValue.sqrt();
				break;

			case PI:
				lcdValue = Decimal.PI;
				break;

			// Returns at once, so refreshDisplay below runs only for the three actions handled
			// here.
			default:
				super.onAction(button);
				return;
		}

		refreshDisplay();
	}

	/* Icon for the full-version menu item: the local currency symbol
	 * drawn in a circle (a ruble drawable for RUB)
	 */
	public Drawable createCurrencyIcon()
	{
		// Sizes are dp times density: a 24 dp bitmap, a 10 dp circle radius and 16 dp text. At
		// density 2 that is a 48 px bitmap with 32 px text.
		float density = metrics.density;
		float textSize = 16 * density;
		float sz = 24 * density;
		float half = sz / 2;

		Currency currency;
		try {
			currency = Currency.getInstance(Locale.getDefault());
		}
		catch (IllegalArgumentException e) {
			currency = null;
		}
		// A locale without a country, or a region without a currency, gets the generic currency sign.
		if (currency == null) currency = Currency.getInstance("XXX");
		if ("RUB".equals(currency.getCurrencyCode())) {
			return ContextCompat.getDrawable(this, R.drawable.ic_ruble_24dp);
		}

		String label = currency.getSymbol();
		Bitmap bitmap = Bitmap.createBitmap((int) sz, (int) sz, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawCircle(half, half, 10 * density, paint);

		paint.setColor(Color.argb(255, 51, 51, 51));
		paint.setTypeface(Typeface.DEFAULT);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(textSize);

		Rect bounds = new Rect();
		paint.getTextBounds(label, 0, label.length(), bounds);

		float w = bounds.width();
		// Symbols at least as wide as the text size are squeezed to that width and measured again.
		// For example, a 40 px wide symbol at 32 px text gets a scale of 0.8.
		if (w >= textSize) {
			paint.setTextScaleX(textSize / w);
			paint.getTextBounds(label, 0, label.length(), bounds);
		}

		// Subtracting the bounds centre puts the glyph's visual centre, not its baseline origin,
		// on the circle centre.
		canvas.drawText(label, half - bounds.centerX(), half - bounds.centerY(), paint);
		return new BitmapDrawable(getResources(), bitmap);
	}

	@Override
	public void setGreenButtonsVisibility(int visibility)
	{
		// Shows or hides the five extra-function keys together, finding each one by its action in
		// the overlay tree.
		CalcButton.findButton(overlayView, CalcAction.PERCENT).setVisibility(visibility);
		CalcButton.findButton(overlayView, CalcAction.ONE_OVER).setVisibility(visibility);
		CalcButton.findButton(overlayView, CalcAction.SQRT).setVisibility(visibility);
		CalcButton.findButton(overlayView, CalcAction.PI).setVisibility(visibility);
		CalcButton.findButton(overlayView, CalcAction.TRIM).setVisibility(visibility);
	}
}

/*
 * Calculator readout that keeps the raw value in rawText while showing it with space-separated
 * thousands groups. The text height follows the view height, and the base scale makes fifteen
 * digits fill the width. Longer texts are squeezed further whenever their length changes.
 */
package welreren.pnlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/* LCD text field that automatically adjusts text width
 * if text length exceeds maximum specified length.
 */
public class CalcDisplay extends AppCompatTextView
{
	private static final int maxDigits = "888888888888888".length();
	private float baseScaleX, maxTextWidth;
	private TextPaint measurePaint;
	private String rawText;
	/**
	 * The length the current scale was computed for, so a change of text with the same length is
	 * not remeasured.
	 */
	private int appliedLength;

	public CalcDisplay(Context context)
	{
		this(context, null);
	}

	public CalcDisplay(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CalcDisplay(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setSingleLine();
		setEllipsize(null);

		int padding[] = new int[] {
			getPaddingLeft(), getPaddingTop(),
			getPaddingRight(), getPaddingBottom() };

		ButtonDrawable background = new ButtonDrawable(context);

		if (attrs != null) {

			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CalcWidget,
				defStyle, 0);

			try {
				background.setEnabled(a.getBoolean(R.styleable.CalcWidget_opaque, true));
				background.setNormalColor(a.getColor(R.styleable.CalcWidget_color, Color.WHITE));
			}
			catch (Exception e) { e.printStackTrace(); }
			finally { a.recycle(); }
		}

		background.attachTo(this);
		setPadding(padding[0], padding[1], padding[2], padding[3]);
	}

	public static String formatThousands(String value)
	{
		StringBuilder sb = new StringBuilder();

		int integralSize = value.indexOf('.');
		// With no point, or a point at index 0, the whole string counts as the integral part.
		if (integralSize < 1) integralSize = value.length();

		if (integralSize >= 4)
		{
			int sepr = integralSize % 3;
			// the first group after the minus sign holds 1 to 3 digits
			if (value.charAt(0) == '-') { sepr = (integralSize - 2) % 3 + 2; }
			// For example, "-12345" has integralSize 6, so sepr = (6-2)%3+2 = 3 and the result is
			// "-12 345"; "1234567" gives sepr 1 and "1 234 567".
			if (sepr == 0) { sepr = 3; }

			for (int i = 0; i < integralSize; ++i)
			{
				if (i == sepr) { sb.append(' '); sepr += 3; }
				sb.append(value.charAt(i));
			}

			sb.append(value.substring(integralSize));
			value = sb.toString();
		}

		return value;
	}

	private void updateTextScale()
	{
		int nLength = getText().length();

		if (measurePaint != null && maxTextWidth != 0 && baseScaleX != 0)
		{
			// For example, 17 characters measuring 340 px unscaled in a 300 px width get a scale
			// of 0.96*300/340 ≈ 0.85.
			if (nLength > maxDigits && nLength != appliedLength) {
				setTextScaleX(0.96f * maxTextWidth / measurePaint.measureText(getText().toString()));
				appliedLength = nLength;
			}
			else if (nLength <= maxDigits && appliedLength > maxDigits) {
				setTextScaleX(baseScaleX);
				appliedLength = maxDigits;
			}
		}
	}

	public String get()
	{
		// Returns the value passed to set without separators, or the displayed text if set was
		// never called.
		return rawText == null? getText().toString() : rawText;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// The text size is 75% of the height in pixels, and the scale is reset to 1 before the
		// paint is copied so that measurePaint measures unscaled widths.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 0.75f);
		setTextScaleX(1f);

		measurePaint = new TextPaint(getPaint());
		maxTextWidth = w - getPaddingLeft() - getPaddingRight();
		baseScaleX = 0.96f * maxTextWidth / measurePaint.measureText(
			"888888888888888");

		// Capped at 1.2 so that wide displays do not stretch the digits further.
		if (baseScaleX > 1.2f) baseScaleX = 1.2f;
		setTextScaleX(baseScaleX);
		appliedLength = maxDigits;

		updateTextScale();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after)
	{
		super.onTextChanged(text, start, before, after);
		updateTextScale();
	}

	public void set(String value)
	{
		rawText = value;
		setText(formatThousands(value));
	}
}

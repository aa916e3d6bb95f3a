/*
 * Calculator key widget. Each button holds a CalcAction that decides its label or icon, and a
 * ButtonDrawable background configured from CalcWidget XML attributes. Clicks are forwarded to the
 * Context when that context implements ActionListener. Label text is squeezed to fit whenever the
 * action or the width changes.
 */
package welreren.pnlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class CalcButton extends android.support.v7.widget.AppCompatButton implements View.OnClickListener
{
	/**
	 * Loaded from resources by the first button constructed, then shared by all later buttons
	 * through colorsLoaded.
	 */
	private static int normalColor, pressedColor;
	private static boolean colorsLoaded;

	public static boolean vibrateOnTouch = true;

	interface ActionListener
	{
		void onAction(CalcButton source);
	}

	private CalcAction action;
	protected Context context;

	public CalcButton(Context context)
	{
		this(context, null);
	}

	public CalcButton(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CalcButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;

		if (!colorsLoaded)
		{
			normalColor = ContextCompat.getColor(context, R.color.button_background_normal);
			pressedColor = ContextCompat.getColor(context, R.color.button_background_normal_pressed);
			colorsLoaded = true;
		}

		readAttributes(context, attrs, defStyle);
	}

	/**
	 * Depth-first search that returns the first match in child order. A button that does not match
	 * ends its branch, and null means no match was found.
	 */
	public static CalcButton findButton(View root, CalcAction action)
	{
		if (root instanceof CalcButton)
		{
			if (((CalcButton) root).action == action)
				return (CalcButton) root;

			return null;
		}

		if (!(root instanceof ViewGroup)) return null;

		for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
		{
			CalcButton button = findButton(((ViewGroup) root).getChildAt(i), action);
			if (button != null) return button;
		}

		return null;
	}

	@SuppressLint("NewApi")
	public static boolean supportsVibration(Context context)
	{
		// hasVibrator does not exist before API 11, so older devices are assumed to vibrate.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return true;
		return ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).hasVibrator();
	}

	public CalcButton setAction(CalcAction action)
	{
		if (action == null) action = CalcAction.NO_ACTION;
		// Setting the same action again skips the text, drawable and padding work.
		if (this.action == action) return this;

		this.action = action;
		if (action.hasIcon())
		{
			setText("");
			setCompoundDrawablesWithIntrinsicBounds(action.getIconRes(), 0, 0, 0);
		}
		else
		{
			setText(action.getLabel());
			setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		// During construction getWidth is usually 0, so the text scale is left alone until
		// onSizeChanged passes the real width.
		adjustTextForWidth(getWidth());
		return this;
	}

	public CalcButton setHighlighted(boolean highlighted)
	{
		((ButtonDrawable) getBackground()).setHighlightVisible(highlighted);
		return this;
	}

	public void adjustTextForWidth(int width)
	{
		// Icons are centred with left padding: a 100 px button with a 32 px icon gets (100-32)/2 =
		// 34 px.
		int leftPadding = action.hasIcon()?
			(width - getCompoundDrawables()[0].getIntrinsicWidth()) / 2: 0;

		setPadding(leftPadding, 0, 0, 0);

		if (!action.hasIcon() && width > 0)
		{
			// The width is measured unscaled, and text that fits gets its normal scale back.
			float textWidth = getPaint().measureText(getText().toString()) / getTextScaleX();
			// For example, text 120 px wide unscaled in a 100 px button gets a scale of
			// 0.95*100/120 ≈ 0.79.
			setTextScaleX(textWidth > width ? 0.95f * width / textWidth : 1f);
		}
	}

	protected void readAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		ButtonDrawable drawable = new ButtonDrawable(context);

		if (attrs != null)
		{
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CalcWidget,
				defStyle, 0);

			try {
				String action = a.getString(R.styleable.CalcWidget_action);
				// An unknown name makes valueOf throw, and the catch then skips the remaining
				// attributes.
				setAction(action == null? CalcAction.NO_ACTION : CalcAction.valueOf(action));
				drawable.setEnabled(a.getBoolean(R.styleable.CalcWidget_opaque, true));
				drawable.setNormalColor(a.getColor(R.styleable.CalcWidget_color, normalColor));
				drawable.setPressedColor(a.getColor(R.styleable.CalcWidget_colorPressed, pressedColor));
				drawable.setMarkerVisible(a.getBoolean(R.styleable.CalcWidget_marker, false));
				drawable.setHighlightVisible(a.getBoolean(R.styleable.CalcWidget_highlight, false));
			}
			catch (Exception e) { e.printStackTrace(); }
			finally { a.recycle(); }
		}
		else
		{
			setAction(CalcAction.NO_ACTION);
		}

		// The drawable is attached whether or not attributes were given.
		drawable.attachTo(this);
		this.setOnClickListener(this);
	}

	public CalcAction getAction()
	{
		return action;
	}

	@Override
	public void onClick(View v)
	{
		// Clicks are dropped unless the inflating context implements ActionListener.
		if (!(context instanceof ActionListener)) return;
		((ActionListener) context).onAction((CalcButton) v);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw) adjustTextForWidth(w);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Vibrates only on the down event, and the event still passes on for normal click
		// handling.
		if (vibrateOnTouch && event.getAction() == MotionEvent.ACTION_DOWN)
		{
			Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(25);
		}

		return super.onTouchEvent(event);
	}
}

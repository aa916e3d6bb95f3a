/*
 * Runs the shared engine of the floating calculator overlay service. It wires the display, clear,
 * popup and menu controls found by createView, and onAction turns each CalcButton press into digit
 * entry, operator evaluation, memory or layout changes; saveState and loadState persist the whole
 * state. Typed digits build up in integerPart and fractionPart and become lcdValue only when the
 * text fits 15 characters. refreshDisplay ends an entry, shows lcdValue, and logs it with
 * describeText to the rollback history and the notification. createView must run before loadState,
 * which uses the clear and popup buttons and the status texts; subclasses supply the buttons view,
 * the rollback history and the menu contents.
 */
package welreren.pnlib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

public abstract class CalculatorBase extends OverlayService implements CalcButton.ActionListener, PopupHost {
	protected CalcButton highlightedButton;
	protected CalcDisplay display;
	protected TextView topRightText;
	protected TextView topLeftText;
	/**
	 * Pixels added to the first row's height in getCollapsedHeight; read from resources in
	 * loadState.
	 */
	int hiddenHeightCorrection;
	/**
	 * operand1 is the left side of a pending operation and is null when none is pending; operand2
	 * keeps the last right side after equals so that pressing equals again repeats it.
	 */
	protected Decimal operand1, operand2;
	protected CalcAction operation;
	protected boolean greenButtonsShown, statusLineShown, memoryInPopup, buttonsExpanded;
	private CalcButton clearButton;
	/**
	 * False right after an operator press, true after any input or display refresh; applyOperator
	 * only evaluates a pending operation when it is true or equals is pressed, so two operators in
	 * a row just swap the operation.
	 */
	protected boolean touched;
	private CalcButton popupButton;
	/**
	 * Number being typed: integerPart holds the integer digits and fractionPart the fraction
	 * digits behind a leading 1, so leading zeros survive; 1 alone means no fraction digits yet.
	 */
	long integerPart, fractionPart;
	/**
	 * fresh is true while a number is being typed; it is saved as bInput and cleared by
	 * refreshDisplay.
	 */
	boolean negative, fractionMode, fresh;
	/**
	 * History entry made by the last trim, reused while it still holds the value now shown;
	 * setDisplayValue drops it.
	 */
	private HistoryManager.HistoryItem pendingEntry;
	protected Decimal lcdValue, memoryValue;
	protected HistoryManager rollbackHistory;
	protected IconMenuItem rollbackItem;
	private ArrayList<DropDownMenu.MenuItem> menuItems;
	private int menuIconAlpha;
	protected ToggleMenuItem toggleButtonsItem, maximizeItem, vibrationItem;
	protected IconMenuItem helpItem, exitItem, resizeItem;
	protected int menuItemHeight;
	private PopupWindow popupWindow;
	/**
	 * Description of how the current lcdValue came about; refreshDisplay logs it once and then
	 * sets it back to null.
	 */
	public String describeText;

	/**
	 * Returns the status-line symbol for a pending operation, or '?' for any action without one.
	 */
	public static char operationSymbol(CalcAction action) {
		char c;
		switch (action) {
		case ADDITION:
			c = '+';
			break;
		case MULTIPLICATION:
			c = '\u00d7';
			break;
		case DIVISION:
			c = '\u00f7';
			break;
		case SUBTRACTION:
			c = '-';
			break;
		case ROOT:
			c = '\u221a';
			break;
		case EXP_Y:
			c = '^';
			break;
		case OPEN_PARENTHESIS:
			c = '(';
			break;
		default:
			c = '?';
			break;
		}
		return c;
	}

	/**
	 * Opens the memory popup with the current memory value already shown in it.
	 */
	private void showMemoryPopup() {
		PopupBuilder builder = newPopupBuilder();

		builder.setView(R.layout.memory_popup).setBackgroundStyle(ButtonDrawable.ButtonStyle.GREEN)
				.setRelativeSize(1f, 0.4f).setRelativeOffset(0f, 0.2f);

		View popup = builder.getView();
		showNumber(popup.findViewById(R.id.memory), memoryValue);
		builder.show();
	}

	/**
	 * Options popup: the controls start from the current flags, and OK applies only the ones that
	 * changed before closing the popup.
	 */
	private void showOptions() {
		PopupBuilder builder = newPopupBuilder();

		builder.setView(R.layout.options);
		final View optionsView = builder.getView();
		((RadioButton) optionsView.findViewById(
				memoryInPopup ? R.id.memory_popup : R.id.memory_embed)).setChecked(true);
		((CheckBox) optionsView.findViewById(R.id.show_status_line)).setChecked(statusLineShown);

		optionsView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean state = ((RadioButton) optionsView.findViewById(R.id.memory_popup)).isChecked();
				if (state != memoryInPopup) {
					memoryInPopup = state;
					// Popup mode hides the memory buttons row and turns the popup button into
					// POPUP; embedded mode shows the row and makes the button collapse it.
					if (memoryInPopup) {
						buttonsExpanded = false;
						getButtonsView().setVisibility(View.GONE);
						popupButton.setAction(CalcAction.POPUP);
					} else {
						buttonsExpanded = true;
						getButtonsView().setVisibility(View.VISIBLE);
						popupButton.setAction(CalcAction.EXPAND_DOWN);
					}
				}
				state = ((CheckBox) optionsView.findViewById(R.id.show_status_line)).isChecked();
				if (statusLineShown != state) {
					statusLineShown = state;
					setStatusLineVisible(overlayView, statusLineShown);
				}
				dismissPopup();
			}
		});
		builder.show();
	}

	private String memoryLabel() {
		// Empty text hides the memory label while memory is zero; otherwise it reads M followed by
		// the value formatted like the display.
		return (memoryValue.compare(Decimal.ZERO) == 0) ? "" : "M" + memoryValue.toFormattedString(15);
	}

	public abstract View getButtonsView();

	@Override
	public View createView(View v) {
		display = (CalcDisplay) v.findViewById(R.id.display);
		display.setOnTouchListener(touchListener);
		display.setOnClickListener(clickListener);
		clearButton = CalcButton.findButton(v, CalcAction.DISCARD);
		popupButton = CalcButton.findButton(v, CalcAction.POPUP);
		topRightText = ((TextView) v.findViewById(R.id.top_right_text));
		topRightText.setSingleLine();
		topLeftText = ((TextView) v.findViewById(R.id.top_left_text));
		View button = v.findViewById(R.id.btn_menu);
		button.setOnTouchListener(touchListener);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu();
			}
		});
		// A long press on close clears started before stopping, unlike a short press through
		// onAction, which only stops.
		CalcButton.findButton(v, CalcAction.CLOSE).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				started = false;
				stopSelf();
				return true;
			}
		});
		return v;
	}

	/**
	 * Computes arg1 with the pending operation on arg2 and leaves a text of arg1, the symbol and
	 * arg2 in describeText for the history and notification.
	 */
	public Decimal applyOperation(Decimal arg1, Decimal arg2) {
		StringBuilder sb = new StringBuilder(31);
		sb.append(arg1.toFormattedString(15));
		Decimal result;
		switch (operation) {
		case ADDITION:
			result = Decimal.add(arg1, arg2);
			sb.append('+');
			break;
		case SUBTRACTION:
			result = Decimal.subtract(arg1, arg2);
			sb.append('-');
			break;
		case MULTIPLICATION:
			result = Decimal.multiply(arg1, arg2);
			sb.append('\u00d7');
			break;
		case DIVISION:
			result = Decimal.divide(arg1, arg2);
			sb.append('\u00f7');
			break;
		case EXP_Y:
			result = Decimal.power(arg1, arg2);
			sb.append('^');
			break;
		case ROOT:
			// Root is computed as a power, e.g. arg1 8 and arg2 3 give 8^(1/3), described as
			// 8^(1/3).
			result = Decimal.power(arg1, Decimal.divide(Decimal.ONE, arg2));
			sb.append("^(1/").append(arg2.toFormattedString(15)).append(')');
			describeText = sb.toString();
			return result;
		// Any other operation returns arg1 unchanged and leaves describeText as it was.
		default:
			return arg1;
		}
		describeText = sb.append(arg2.toFormattedString(15)).toString();
		return result;
	}

	protected abstract HistoryManager createRollbackHistory(String data);

	@Override
	public void saveState(SharedPreferences.Editor editor) {
		editor.putBoolean("bTouched", touched);
		editor.putBoolean("bInput", fresh);
		editor.putBoolean("bFraction", fractionMode);
		editor.putBoolean("bNegative", negative);
		editor.putLong("lInteger", integerPart);
		editor.putLong("lFraction", fractionPart);
		editor.putBoolean("bGreenButtons", greenButtonsShown).putBoolean("pref_memory_popup", memoryInPopup)
				.putBoolean("pref_memory_buttons", buttonsExpanded).putBoolean("pref_status_line", statusLineShown)
				.putBoolean("vibration", CalcButton.vibrateOnTouch);
		editor.putString("operation", operation == null ? CalcAction.NO_ACTION.toString() : operation.toString())
				.putString("highlighted", highlightedButton == null ? CalcAction.NO_ACTION.toString() : highlightedButton
						.getAction().toString());
		editor.putString("mX", operand1 == null ? "null" : operand1.toString());
		editor.putString("mY", operand2 == null ? "null" : operand2.toString());
		editor.putString("mLCD", lcdValue.toString());
		editor.putString("mMEM", memoryValue.toString());
		editor.putString("pref_rollback", rollbackHistory.serialize(!started));
	}

	@Override
	public void loadState(SharedPreferences savedState) {
		setTouched(savedState.getBoolean("bTouched", false));
		fresh = savedState.getBoolean("bInput", true);
		fractionMode = savedState.getBoolean("bFraction", false);
		negative = savedState.getBoolean("bNegative", false);
		integerPart = savedState.getLong("lInteger", 0L);
		// 1 is the empty fraction, matching the leading 1 that handleInput keeps before fraction
		// digits.
		fractionPart = savedState.getLong("lFraction", 1L);
		operation = CalcAction.valueOf(savedState.getString("operation", CalcAction.EQUAL_SIGN.toString()));
		operand1 = Decimal.parse(savedState.getString("mX", "null"));
		operand2 = Decimal.parse(savedState.getString("mY", "null"));
		lcdValue = Decimal.parse(savedState.getString("mLCD", "0.0"));
		memoryValue = Decimal.parse(savedState.getString("mMEM", "0.0"));
		rollbackHistory = createRollbackHistory(savedState.getString("pref_rollback", ""));
		hiddenHeightCorrection = this.getResources().getDimensionPixelSize(R.dimen.hidden_height_correction);
		greenButtonsShown = savedState.getBoolean("bGreenButtons", true);
		memoryInPopup = savedState.getBoolean("pref_memory_popup", true);
		statusLineShown = savedState.getBoolean("pref_status_line", true);
		menuItemHeight = getResources().getDimensionPixelSize(R.dimen.menu_item_height);
		CalcButton.vibrateOnTouch = savedState.getBoolean("vibration", CalcButton.supportsVibration(this));
		// The clear key backspaces while a number is being typed and discards otherwise; a long
		// press always resets to zero through clearEntry(true).
		clearButton.setAction(fresh ? CalcAction.BACKSPACE : CalcAction.DISCARD).setOnLongClickListener(
				new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						clearEntry(true);
						topRightText.setText(getExpressionText());
						return true;
					}
				});
		setStatusLineVisible(overlayView, statusLineShown);
		topLeftText.setText(memoryLabel());
		topRightText.setText(getExpressionText());
		if (!greenButtonsShown)
			setGreenButtonsVisibility(View.GONE);
		String tag = savedState.getString("highlighted", null);
		if (tag != null) {
			CalcAction action = CalcAction.valueOf(tag);
			if (action != CalcAction.NO_ACTION)
				setHighlightedButton(CalcButton.findButton(overlayView, action));
		}
		buttonsExpanded = savedState.getBoolean("pref_memory_buttons", false);
		// The popup button opens the popup in popup mode, otherwise expands or collapses the
		// memory row by its saved state; a long press opens the options.
		popupButton.setAction(memoryInPopup ? CalcAction.POPUP : buttonsExpanded ? CalcAction.EXPAND_DOWN : CalcAction.EXPAND_UP)
				.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						showOptions();
						return true;
					}
				});

		// The memory row is only shown when the overlay content is not hidden.
		if (!contentHidden && buttonsExpanded)
			getButtonsView().setVisibility(View.VISIBLE);
		
		// An entry in progress is redrawn from its saved digits through handleInput with no
		// button; otherwise lcdValue is shown as a result.
		if (fresh)
			handleInput(null);
		else
			refreshDisplay();		
	}

	/**
	 * view must be a CalcDisplay.
	 */
	public void showNumber(View view, Decimal value) {
		((CalcDisplay) view).set(value.toFormattedString(15));
	}

	/**
	 * Shows or hides the status line and gives the menu button and display a matching top padding,
	 * 0 when hidden; nothing changes if the layout has no status line.
	 */
	public void setStatusLineVisible(View overlayView, boolean visible) {
		int vis, padding;
		if (visible) {
			vis = View.VISIBLE;
			padding = getResources().getDimensionPixelSize(R.dimen.status_line_padding);
		} else {
			vis = View.GONE;
			padding = 0;
		}
		View v = overlayView.findViewById(R.id.status_line);
		if (v != null) {
			v.setVisibility(vis);
			v = overlayView.findViewById(R.id.btn_menu);
			if (v != null)
				v.setPadding(v.getPaddingLeft(), padding, v.getPaddingRight(), v.getPaddingBottom());
			v = overlayView.findViewById(R.id.display);
			if (v != null)
				v.setPadding(v.getPaddingLeft(), padding, v.getPaddingRight(), v.getPaddingBottom());
		}
	}

	@Override
	public void onPopupCreated(PopupWindow popup) {
		if(popupWindow != null) popupWindow.dismiss();
		popupWindow = popup;
	}

	public abstract void buildMenu(ArrayList<DropDownMenu.MenuItem> items);

	@Override
	public void onAction(CalcButton button) {
		switch (button.getAction().getCategory()) {
		case USER_INPUT:
			handleInput(button);
			break;
		case OPERATION:
			applyOperator(button);
			break;
		case MEMORY:
			handleMemory(button);
			break;
		default:
			switch (button.getAction()) {
			case BACKSPACE:
				handleInput(button);
				break;
			// Discard drops the typed second operand: with a pending operation the display goes
			// back to operand1, and the expression text empties.
			case DISCARD:
				clearEntry(false);
				topRightText.setText(getExpressionText());
				break;
			case EQUAL_SIGN:
				applyOperator(button);
				break;
			case PERCENT:
				applyPercent();
				refreshDisplay();
				break;
			case NEGATE:
				negate(button);
				break;
			case TRIM:
				trimNumber();
				refreshDisplay();
				break;
			case CLOSE:
				stopSelf();
				break;
			case POPUP:
				showMemoryPopup();
				break;
			// The expand button switches its own action between EXPAND_UP and EXPAND_DOWN so the
			// next press does the opposite.
			case EXPAND_UP:
				buttonsExpanded = true;
				getButtonsView().setVisibility(View.VISIBLE);
				button.setAction(CalcAction.EXPAND_DOWN);
				break;
			case EXPAND_DOWN:
				buttonsExpanded = false;
				getButtonsView().setVisibility(View.GONE);
				button.setAction(CalcAction.EXPAND_UP);
				break;
			}
			break;
		}
	}

	/**
	 * Forgetting the trim entry makes the next trim log a new history entry.
	 */
	public void setDisplayValue(Decimal value) {
		lcdValue = value;
		pendingEntry = null;
		refreshDisplay();
	}

	public void setTouched(boolean value) {
		touched = value;
	}

	public abstract void setGreenButtonsVisibility(int visibility);

	/**
	 * Edits the typed number on local copies and commits them only if the resulting text fits 15
	 * characters, so a digit that would overflow is ignored. view may be null, which just redraws
	 * the current entry.
	 */
	public void handleInput(View view) {
		CalcAction action = view == null ? CalcAction.NO_ACTION : ((CalcButton) view).getAction();
		int newDigit = -1;
		long newInteger = integerPart, newFraction = fractionPart;
		boolean newFractionMode = fractionMode;
		boolean newNegative = negative;
		// No entry in progress means the shown digits belong to a result, so a new entry begins
		// from zero and the clear key becomes backspace.
		if (!fresh) {
			newInteger = 0;
			newFraction = 1;
			newFractionMode = false;
			newNegative = false;
			fresh = true;
			clearButton.setAction(CalcAction.BACKSPACE);
		}
		switch (action) {
		case DECIMAL_SEPARATOR:
			// The separator toggles fraction mode; fraction digits already typed stay in
			// newFraction and reappear if it is toggled back on.
			newFractionMode = !newFractionMode;
			break;
		case DIGIT_0:
			newDigit = 0;
			break;
		case DIGIT_1:
			newDigit = 1;
			break;
		case DIGIT_2:
			newDigit = 2;
			break;
		case DIGIT_3:
			newDigit = 3;
			break;
		case DIGIT_4:
			newDigit = 4;
			break;
		case DIGIT_5:
			newDigit = 5;
			break;
		case DIGIT_6:
			newDigit = 6;
			break;
		case DIGIT_7:
			newDigit = 7;
			break;
		case DIGIT_8:
			newDigit = 8;
			break;
		case DIGIT_9:
			newDigit = 9;
			break;
		case NEGATE:
			newNegative = !newNegative;
			break;
		case BACKSPACE:
			// The last fraction digit goes first, and with only the leading 1 left fraction mode
			// ends; e.g. 105 (.05) becomes 10 (.0), then 1, then fraction mode is left.
			if (newFractionMode) {
				if (newFraction < 10) {
					newFractionMode = false;
				} else {
					newFraction /= 10;
				}
			} else {
				// Removing the last integer digit shows zero through refreshDisplay, which ends
				// the entry so the next digit starts a new number.
				if (newInteger < 10) {
					newInteger = 0;
					lcdValue = Decimal.ZERO;
					refreshDisplay();
				} else {
					newInteger /= 10;
				}
			}
			break;
		default:
			break;
		}
		// Each digit is appended in base 10, e.g. fraction 1 then digits 0 and 5 give 10 and 105,
		// shown as .05 once the leading 1 is cut off. Committed text never exceeds 15 characters,
		// so this multiply stays well inside long range.
		if (newDigit > -1) {
			if (newFractionMode)
				newFraction = newFraction * 10 + newDigit;
			else
				newInteger = newInteger * 10 + newDigit;
		}
		// Zero with no fraction digits is never shown negative.
		if (newInteger == 0 && newFraction == 1)
			newNegative = false;
		String number = (newNegative ? "-" : "") + Long.toString(newInteger);
		// In fraction mode the point and its digits count toward the 15 characters.
		if (newFractionMode) {
			number += '.';
			if (newFraction > 0)
				number += Long.toString(newFraction).substring(1);
			if (action == CalcAction.DECIMAL_SEPARATOR && number.length() > 15) {
				number = number.substring(0, 15);
			}
		}
		if (number.length() <= 15) {
			integerPart = newInteger;
			fractionPart = newFraction;
			fractionMode = newFractionMode;
			negative = newNegative;
			lcdValue = new Decimal(number);
			display.set(number);
			setTouched(true);
		}
	}

	/**
	 * Keeps at most one highlighted button; passing null only clears the old highlight.
	 */
	public void setHighlightedButton(CalcButton newHighlight) {
		if (highlightedButton != newHighlight) {
			if (highlightedButton != null) {
				highlightedButton.setHighlighted(false);
				highlightedButton = null;
			}
			if (newHighlight != null) {
				highlightedButton = newHighlight;
				highlightedButton.setHighlighted(true);
			}
		}
	}

	/**
	 * With undo, or when no operation is pending, the display resets to zero; otherwise it shows
	 * operand1 again, e.g. 7, ×, 4 then discard shows 7. Either way the pending operation and both
	 * operands are dropped.
	 */
	public void clearEntry(boolean undo) {
		if (undo || operand1 == null || operation == null) {
			lcdValue = Decimal.ZERO;
		} else {
			lcdValue = operand1;
		}
		operand2 = null;
		operand1 = null;
		operation = null;
		refreshDisplay();
		setHighlightedButton(null);
	}

	@Override
	public int getCollapsedHeight() {
		return (overlayView == null) ? 0 : overlayView.findViewById(R.id.row0).getHeight()
				+ hiddenHeightCorrection;
	}

	/**
	 * Evaluates the pending operation when needed, then either finishes with equals or makes the
	 * result the new left operand. Example: 2, +, 3, = sets operand2 to 3 and shows 5; another =
	 * finds operand1 null and operand2 3 and shows 8.
	 */
	public void applyOperator(View view) {
		CalcAction newOperation = ((CalcButton) view).getAction();
		if (operand1 == null) {
			if (newOperation == CalcAction.EQUAL_SIGN && operand2 != null) {
				lcdValue = applyOperation(lcdValue, operand2);
			}
		} else {
			// Without new input since the last operator, a second operator only replaces the
			// operation.
			if (newOperation == CalcAction.EQUAL_SIGN || touched) {
				operand2 = lcdValue;
				lcdValue = applyOperation(operand1, lcdValue);
			}
		}

		refreshDisplay();

		// operand2 stays set after equals; that is what lets a repeated equals rerun the last
		// step.
		if (newOperation == CalcAction.EQUAL_SIGN) {
			operand1 = null;
			setHighlightedButton(null);
		} else {
			operand1 = lcdValue;
			operation = newOperation;
			setTouched(false);
			setHighlightedButton((CalcButton) view);
		}
		topRightText.setText(getExpressionText());
	}

	/**
	 * Ends any entry in progress: the clear key returns to discard and, if no description is set,
	 * the describe_input string is used. Only finite nonzero values are logged to the history; the
	 * notification is updated whenever a description is pending, which is then cleared.
	 */
	public void refreshDisplay() {
		if (fresh) {
			fresh = false;
			clearButton.setAction(CalcAction.DISCARD);
			if (describeText == null)
				describeText = getResources().getString(R.string.describe_input);
		}
		showNumber(display, lcdValue);
		setTouched(true);
		if (describeText != null) {
			if (lcdValue.isFinite() && lcdValue.compare(Decimal.ZERO) != 0)
				rollbackHistory.addValue(lcdValue, describeText);
			updateNotification(lcdValue.toFormattedString(15), describeText);
			describeText = null;
		}
	}

	/**
	 * Non-memory actions return without a redraw. MEMORY_READ copies memory to the display; the
	 * others change memory, after which the display and M label are refreshed and a memory popup
	 * is closed.
	 */
	public void handleMemory(View view) {
		switch (((CalcButton) view).getAction()) {
		case MEMORY_READ:
			lcdValue = memoryValue;
			break;
		case MEMORY_CLEAR:
			memoryValue = Decimal.ZERO;
			break;
		case MEMORY_SET:
			memoryValue = lcdValue;
			break;
		case MEMORY_ADD:
			memoryValue = Decimal.add(memoryValue, lcdValue);
			break;
		case MEMORY_SUBTRACT:
			memoryValue = Decimal.subtract(memoryValue, lcdValue);
			break;
		default:
			return;
		}
		refreshDisplay();
		((TextView) overlayView.findViewById(R.id.top_left_text)).setText(memoryLabel());
		if(memoryInPopup) dismissPopup();
	}

	/**
	 * Zeros the last nonzero mantissa digit of the shown text, before any exponent, and records it
	 * in the history; e.g. 1.2345 becomes 1.2340 and 1.23e5 becomes 1.20e5.
	 */
	public void trimNumber() {
		refreshDisplay();
		char[] text = display.get().toCharArray();
		int i;
		for (i = 0; i < text.length; i++) {
			if (text[i] == 'e')
				break;
		}
		// zero the last significant digit of the mantissa
		while (--i > 0) {
			if (text[i] != '0' && text[i] != '.')
				break;
		}
		// The loop stops at index 0, so the first character is zeroed when everything after it is
		// 0 or a point, e.g. 5 becomes 0.
		text[i] = '0';
		// Repeated trims update one history entry; the comparison is by identity, so it matches
		// only while the entry still holds the very object in lcdValue.
		if (pendingEntry == null || pendingEntry.getValue() != lcdValue) {
			pendingEntry = rollbackHistory.addValue(lcdValue, "trim(" + lcdValue.toFormattedString(15) + ")");
		}
		lcdValue = new Decimal(String.valueOf(text));
		HistoryManager.setValue(pendingEntry, lcdValue);
	}

	/**
	 * While typing, the entry's sign flag flips through handleInput; otherwise the shown value is
	 * negated as a new result.
	 */
	public void negate(View view) {
		if (fresh) {
			handleInput(view);
		} else {
			lcdValue = lcdValue.negate();
			refreshDisplay();
		}
	}

	/**
	 * Percent acts only on a pending operation: for + and - the percentage is of operand1, e.g.
	 * 200 + 10% adds 20 to give 220; for × and ÷ the value is divided by 100, e.g. 200 × 10% gives
	 * 20. The result ends the operation like equals.
	 */
	public void applyPercent() {
		if (operand1 != null) {
			switch (operation) {
			case ADDITION:
			case SUBTRACTION:
				operand2 = Decimal.multiply(lcdValue, Decimal.divide(operand1, Decimal.HUNDRED));
				break;
			case MULTIPLICATION:
			case DIVISION:
				operand2 = Decimal.divide(lcdValue, Decimal.HUNDRED);
				break;
			default:
				return;
			}
			String t = "(" + lcdValue.toFormattedString(15) + "%)";
			lcdValue = applyOperation(operand1, operand2);
			describeText += t;
			operand1 = null;
			setHighlightedButton(null);
			topRightText.setText(getExpressionText());
		}
	}

	/**
	 * Left operand and symbol of the pending operation for the status line, or empty when none.
	 */
	public String getExpressionText() {
		return (operand1 == null || operation == null) ? "" : (operand1.toFormattedString(15) + operationSymbol(operation));
	}

	/**
	 * Builds the menu items once and reuses them; buildMenu lets the subclass fill the list. A new
	 * dropdown anchored on the first row opens on each call.
	 */
	public void showMenu() {
		if (menuItems == null) {
			menuItems = new ArrayList<DropDownMenu.MenuItem>();
			menuIconAlpha = getResources().getInteger(R.integer.menu_icon_alpha);
			rollbackItem = new IconMenuItem(R.drawable.ic_restore_white_24dp, R.string.rollback, true) {
				@Override
				public void onItemClick(View v) {
					rollbackHistory.showPopup(overlayView.findViewById(R.id.row0), Gravity.END);
				}

				@Override
				public void updateView(TextView view) {
					// Rollback is enabled only while the history has entries.
					view.setEnabled(!rollbackHistory.isEmpty());
				}
			};
			resizeItem = new IconMenuItem(R.drawable.ic_resize_24dp, R.string.resize, true) {
				@Override
				public void onItemClick(View v) {
					// Resize first unhides the content and creates the resize controller once; the
					// item is disabled in full screen.
					if (contentHidden)
						toggleContentHidden();
					if (controller == null) {
						controller = new ResizeOverlay(CalculatorBase.this);
						controller.setListener(CalculatorBase.this);
					}
					controller.setScreenSize(screenWidth, screenHeight);
					controller.attach(overlayView, layoutParams);
				}

				@Override
				public void updateView(TextView view) {
					view.setEnabled(!fullScreen);
				}
			};
			toggleButtonsItem = new ToggleMenuItem() {
				{
					activeIconRes = R.drawable.ic_calc_b_24dp;
					inactiveIconRes = R.drawable.ic_calc_a_24dp;
					activeLabelRes = R.string.hide_buttons;
					inactiveLabelRes = R.string.show_buttons;
				}

				@Override
				public void onItemClick(View v) {
					// The item's icon and label follow greenButtonsShown through isActive.
					greenButtonsShown = !greenButtonsShown;
					setGreenButtonsVisibility(!greenButtonsShown ? View.GONE : View.VISIBLE);
				}

				@Override
				public boolean isActive() {
					return greenButtonsShown;
				}
			};
			helpItem = new IconMenuItem(R.drawable.ic_help_white_24dp, R.string.help, false) {
				@Override
				public void onItemClick(View v) {
					Intent intent = new Intent(CalculatorBase.this, HelpActivity.class);
					// A service has no task of its own, so the activity needs
					// FLAG_ACTIVITY_NEW_TASK; the overlay stops after starting help.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					stopSelf();
				}
			};
			exitItem = new IconMenuItem(R.drawable.ic_clear_white_24dp, R.string.exit, false) {
				@Override
				public void onItemClick(View v) {
					started = false;
					stopSelf();
				}
			};
			maximizeItem = new ToggleMenuItem() {
				{
					activeIconRes = R.drawable.ic_restore_24dp;
					inactiveIconRes = R.drawable.ic_maximize_24dp;
					activeLabelRes = R.string.restore;
					inactiveLabelRes = R.string.maximize;
				}

				@Override
				public void onItemClick(View v) {
					// The content is unhidden first; maximizing moves the window to the top left,
					// while restoring keeps the current position.
					if (contentHidden)
						toggleContentHidden();
					if (fullScreen) {
						fullScreen = false;
					} else {
						fullScreen = true;
						layoutParams.x = 0;
						layoutParams.y = 0;
					}
					applyLayout();
					windowManager.updateViewLayout(overlayView, layoutParams);
				}

				@Override
				public boolean isActive() {
					return fullScreen;
				}
			};
			// The vibration item exists only where vibration is supported, so vibrationItem stays
			// null otherwise.
			if (CalcButton.supportsVibration(this)) {
				vibrationItem = new ToggleMenuItem() {
					{
						activeIconRes = R.drawable.ic_vibration_disabled_white_24px;
						inactiveIconRes = R.drawable.ic_vibration_white_24px;
						activeLabelRes = R.string.disable_vibration;
						inactiveLabelRes = R.string.enable_vibration;
					}

					@Override
					public void onItemClick(View v) {
						CalcButton.vibrateOnTouch = !CalcButton.vibrateOnTouch;
					}

					@Override
					public boolean isActive() {
						return CalcButton.vibrateOnTouch;
					}
				};
			}
			buildMenu(menuItems);
		}

		new DropDownMenu(this, menuItems, overlayView.findViewById(R.id.row0), Gravity.START);
	}

	public PopupBuilder newPopupBuilder() {
		return new PopupBuilder(this);
	}

	@Override
	public void dismissPopup() {
		if (popupWindow != null) popupWindow.dismiss();
		popupWindow = null;
	}

	@Override
	public LayoutInflater getInflater() {
		return (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getAnchorView() {
		return display;
	}

	@Override
	public int getAnchorWidth() {
		return display.getWidth();
	}

	@Override
	public int getAnchorHeight() {
		return getVisibleHeight() - getCollapsedHeight();
	}

	/**
	 * Menu entry with a fixed icon and label; when labelUpdatable is true updateView sets the
	 * enabled state on each bind, otherwise the entry is always enabled.
	 */
	public abstract class IconMenuItem extends DropDownMenu.MenuItem {
		protected boolean labelUpdatable;
		public Drawable icon;
		public String label;

		/**
		 * Leaves icon and label null, so bindTo keeps whatever text and drawable the view already
		 * has.
		 */
		protected IconMenuItem() {
			super(R.layout.menu_item);
			labelUpdatable = true;
		}

		protected IconMenuItem(int iconRes, int labelRes, boolean labelUpdatable) {
			super(R.layout.menu_item);
			icon = ContextCompat.getDrawable(CalculatorBase.this, iconRes);
			label = CalculatorBase.this.getString(labelRes);
			this.labelUpdatable = labelUpdatable;
		}

		@Override
		public int getHeight() {
			return menuItemHeight;
		}

		public void updateView(TextView view) {
		}

		@Override
		public void bindTo(View view) {
			TextView textView = (TextView) view.findViewById(R.id.menu_item);
			if (labelUpdatable) {
				updateView(textView);
			} else {
				textView.setEnabled(true);
			}
			if (label != null) {
				textView.setText(label);
			}
			if (icon != null) {
				// Alpha is applied on every bind because it is stored on the drawable.
				icon.setAlpha(menuIconAlpha);
				textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
			}
		}
	}

	/**
	 * Menu entry showing one of two icon and label pairs by isActive; subclasses set the four
	 * resource ids, and each pair is loaded on first need and cached.
	 */
	public abstract class ToggleMenuItem extends DropDownMenu.MenuItem {
		protected int activeIconRes, inactiveIconRes, activeLabelRes, inactiveLabelRes;
		String activeLabel, inactiveLabel;
		Drawable activeIcon, inactiveIcon;

		protected ToggleMenuItem() {
			super(R.layout.menu_item);
		}

		@Override
		public int getHeight() {
			return menuItemHeight;
		}

		@Override
		public void bindTo(View view) {
			TextView textView = (TextView) view.findViewById(R.id.menu_item);
			if (isActive()) {
				if (activeLabel == null) {
					activeLabel = CalculatorBase.this.getString(activeLabelRes);
					activeIcon = ContextCompat.getDrawable(CalculatorBase.this, activeIconRes);
					activeIcon.setAlpha(menuIconAlpha);
				}
				textView.setText(activeLabel);
				textView.setCompoundDrawablesWithIntrinsicBounds(activeIcon, null, null, null);
			} else {
				if (inactiveLabel == null) {
					inactiveLabel = CalculatorBase.this.getString(inactiveLabelRes);
					inactiveIcon = ContextCompat.getDrawable(CalculatorBase.this, inactiveIconRes);
					inactiveIcon.setAlpha(menuIconAlpha);
				}
				textView.setText(inactiveLabel);
				textView.setCompoundDrawablesWithIntrinsicBounds(inactiveIcon, null, null, null);
			}
		}

		public abstract boolean isActive();
	}
}

/*
 * Enumerates every calculator key with how its face is drawn and the category it belongs to. Each
 * constant uses one of two constructors: a text label, or a drawable resource that hasIcon detects
 * because iconResId differs from -1. CalcButton reads these values to set its text or its compound
 * drawable. The category separates digits, binary operations, functions and memory keys, and the
 * rest are UNDEFINED.
 */
package welreren.pnlib;

public enum CalcAction
{
	DIGIT_0("0", CalcCategory.USER_INPUT),
	DIGIT_1("1", CalcCategory.USER_INPUT),
	DIGIT_2("2", CalcCategory.USER_INPUT),
	DIGIT_3("3", CalcCategory.USER_INPUT),
	DIGIT_4("4", CalcCategory.USER_INPUT),
	DIGIT_5("5", CalcCategory.USER_INPUT),
	DIGIT_6("6", CalcCategory.USER_INPUT),
	DIGIT_7("7", CalcCategory.USER_INPUT),
	DIGIT_8("8", CalcCategory.USER_INPUT),
	DIGIT_9("9", CalcCategory.USER_INPUT),
	DECIMAL_SEPARATOR(".", CalcCategory.USER_INPUT),
	EQUAL_SIGN("=", CalcCategory.UNDEFINED),
	OPEN_PARENTHESIS("(", CalcCategory.UNDEFINED),
	CLOSE_PARENTHESIS(")", CalcCategory.UNDEFINED),
	ADDITION("+", CalcCategory.OPERATION),
	SUBTRACTION("-", CalcCategory.OPERATION),
	/**
	 * Non-ASCII faces use escapes for the multiplication, division, plus-minus, superscript and pi
	 * symbols.
	 */
	MULTIPLICATION("\u00D7", CalcCategory.OPERATION),
	DIVISION("\u00F7", CalcCategory.OPERATION),
	NEGATE("\u00B1", CalcCategory.UNDEFINED),
	MEMORY_SET("MS", CalcCategory.MEMORY),
	MEMORY_CLEAR("MC", CalcCategory.MEMORY),
	MEMORY_READ("MR", CalcCategory.MEMORY),
	MEMORY_ADD("M+", CalcCategory.MEMORY),
	MEMORY_SUBTRACT("M-", CalcCategory.MEMORY),
	/**
	 * Icon constants leave label null, so getLabel returns null for them; CalcButton checks
	 * hasIcon before reading either value.
	 */
	CLOSE(R.drawable.ic_action_cancel_shadow, CalcCategory.UNDEFINED),
	BACKSPACE(R.drawable.ic_action_backspace_shadow, CalcCategory.UNDEFINED),
	DISCARD(R.drawable.ic_action_discard_shadow, CalcCategory.UNDEFINED),
	POPUP(R.drawable.ic_memory_popup_shadow_32dp, CalcCategory.UNDEFINED),
	EXPAND_UP(R.drawable.ic_memory_expand_up_shadow_32dp, CalcCategory.UNDEFINED),
	EXPAND_DOWN(R.drawable.ic_memory_expand_down_shadow_32dp, CalcCategory.UNDEFINED),
	PERCENT("%", CalcCategory.UNDEFINED),
	TRIM(R.drawable.ic_trim, CalcCategory.UNDEFINED),
	ROUND(R.drawable.ic_round, CalcCategory.FUNCTION),
	EXP_2("x\u00B2", CalcCategory.FUNCTION),
	SQRT(R.drawable.ic_sqrt, CalcCategory.FUNCTION),
	PI("\u03C0", CalcCategory.FUNCTION),
	ONE_OVER("1/x", CalcCategory.FUNCTION),
	FACTORIAL("x!", CalcCategory.FUNCTION),
	EXP_3("x\u00B3", CalcCategory.FUNCTION),
	CBRT(R.drawable.ic_cbrt, CalcCategory.FUNCTION),
	SIN("sin", CalcCategory.FUNCTION),
	ASIN("asin", CalcCategory.FUNCTION),
	SINH("sh", CalcCategory.FUNCTION),
	EXP_X(R.drawable.ic_expx, CalcCategory.FUNCTION),
	LN("ln", CalcCategory.FUNCTION),
	COS("cos", CalcCategory.FUNCTION),
	ACOS("acos", CalcCategory.FUNCTION),
	COSH("ch", CalcCategory.FUNCTION),
	EXP_10(R.drawable.ic_exp10, CalcCategory.FUNCTION),
	LOG("log", CalcCategory.FUNCTION),
	TAN("tan", CalcCategory.FUNCTION),
	ATAN("atan", CalcCategory.FUNCTION),
	TANH("th", CalcCategory.FUNCTION),
	EXP_Y(R.drawable.ic_expy, CalcCategory.FUNCTION),
	ROOT(R.drawable.ic_root, CalcCategory.FUNCTION),
	/**
	 * Empty-label placeholder that CalcButton uses when no action is given or null is set.
	 */
	NO_ACTION("", CalcCategory.UNDEFINED),
	;

	private String label;
	private CalcCategory category;

	public enum CalcCategory
	{
		UNDEFINED,
		USER_INPUT,
		OPERATION,
		FUNCTION,
		MEMORY
	}

	/**
	 * -1 marks the absence of an icon; the label constructor leaves this default in place.
	 */
	private int iconResId = -1;

	CalcAction(int iconResId, CalcCategory category)
	{
		this.iconResId = iconResId;
		this.category = category;
	}

	CalcAction(String label, CalcCategory category)
	{
		this.label = label;
		this.category = category;
	}

	boolean hasIcon()
	{
		return iconResId != -1;
	}

	public String getLabel()
	{
		return label;
	}

	public CalcCategory getCategory()
	{
		return category;
	}

	int getIconRes()
	{
		return iconResId;
	}
}

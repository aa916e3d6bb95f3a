/*
 * Holds a number as a double plus, when it is finite, a BigDecimal rounded to 16 significant
 * digits (DECIMAL64). The static arithmetic methods work on the BigDecimal forms at 34 digits
 * (DECIMAL128) and round the result back through the BigDecimal constructor. When either operand
 * has no BigDecimal, because it is NaN or infinite, they fall back to double arithmetic, so
 * special values propagate as IEEE doubles do. toFormattedString fits a value into a given number
 * of characters, switching to an e-notation mantissa when plain digits do not fit.
 */
package welreren.pnlib;

import android.annotation.SuppressLint;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;

public class Decimal extends Number implements Comparable {
    public static final Decimal ZERO = new Decimal(BigDecimal.ZERO, 0);
    public static final Decimal ONE = new Decimal(BigDecimal.ONE, 1);
    public static final Decimal TEN = new Decimal(BigDecimal.TEN, 10);
    public static final Decimal HUNDRED = new Decimal("100.0");
    /**
     * NaN carries no BigDecimal, so methods that branch on a null decimal use its double value
     * instead.
     */
    public static final Decimal NAN = new Decimal(null, Double.NaN);
    public static final Decimal PI = new Decimal("3.1415926535897932384626433832795028841971693993751");

    /**
     * Decimal separator of the default locale, read once when the class loads.
     */
    public static final char decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();

    /**
     * Null exactly when the value is NaN or infinite, except for instances from the two-argument
     * constructor, which keeps whatever it is given.
     */
    private BigDecimal decimal;
    private double value;

    protected Decimal(double value) {
        this.value = value;
        if (Double.isNaN(this.value) || Double.isInfinite(this.value)) {
            decimal = null;
        }
        else {
            // new BigDecimal(double, DECIMAL64) rounds the exact binary expansion to 16 digits, so
            // 0.1 becomes 0.1000000000000000 rather than its long exact expansion.
            decimal = new BigDecimal(this.value, MathContext.DECIMAL64);
        }
    }

    public Decimal(String text) {
        try {
            // Text is rounded to 16 significant digits while parsing; any parse failure, such as
            // letters, leaves NaN.
            decimal = new BigDecimal(text, MathContext.DECIMAL64);
            value = decimal.doubleValue();
            // Text such as 1e400 parses but overflows the double, so the BigDecimal is dropped and
            // the value stays infinite.
            if (Double.isInfinite(value)) decimal = null;
        } catch (Throwable ex) {
            decimal = null;
            value = Double.NaN;
        }
    }

    protected Decimal(BigDecimal decimal) {
        // Results computed at 34 digits are rounded here to 16; e.g. 1/3 becomes
        // 0.3333333333333333.
        this.decimal = decimal.round(MathContext.DECIMAL64);
        value = this.decimal.doubleValue();
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            this.decimal = null;
        }
    }

    /**
     * Stores both forms as given, with no rounding or consistency check; the constants above use
     * it.
     */
    protected Decimal(BigDecimal decimal, double value) {
        this.decimal = decimal;
        this.value = value;
    }

    public static Decimal parse(String str) {
        // Null, empty or the literal text null give a null reference rather than NaN; any other
        // unparsable text gives NaN.
        if (str == null || str.length() == 0 || str.compareTo("null") == 0) return null;
        return new Decimal(str);
    }

    public static Decimal add(Decimal op1, Decimal op2) {
        // With either operand NaN or infinite, double addition is used, so infinity plus minus
        // infinity gives NaN.
        if (op1.decimal == null || op2.decimal == null) {
            return new Decimal(op1.value + op2.value);
        }
        return new Decimal(op1.decimal.add(op2.decimal, MathContext.DECIMAL128));
    }

    public static Decimal subtract(Decimal op1, Decimal op2) {
        if (op1.decimal == null || op2.decimal == null) {
            return new Decimal(op1.value - op2.value);
        }
        return new Decimal(op1.decimal.subtract(op2.decimal, MathContext.DECIMAL128));
    }

    public static Decimal multiply(Decimal op1, Decimal op2) {
        if (op1.decimal == null || op2.decimal == null) {
            return new Decimal(op1.value * op2.value);
        }
        return new Decimal(op1.decimal.multiply(op2.decimal, MathContext.DECIMAL128));
    }

    public static Decimal divide(Decimal op1, Decimal op2) {
        // A zero divisor also takes the double path, giving infinity for a non-zero dividend and
        // NaN for 0/0, instead of the ArithmeticException BigDecimal.divide would throw.
        if (op1.decimal == null || op2.decimal == null || op2.value == 0)
            return new Decimal(op1.value / op2.value);
        return new Decimal(op1.decimal.divide(op2.decimal, MathContext.DECIMAL128));
    }

    public static Decimal power(Decimal op1, Decimal op2) {
        // BigDecimal.pow is used only for whole exponents from 0 to 999999999 written with no
        // fractional digits. 2^10 gives exactly 1024, while 2^0.5, 2^-1 or an exponent written 2.0
        // (scale 1) go through Math.pow.
        if (op1.decimal == null || op2.decimal == null || op2.decimal.scale() > 0 ||
                op2.value < 0 || op2.value > 999999999
                )
            return new Decimal(Math.pow(op1.value, op2.value));
        return new Decimal(op1.decimal.pow(op2.decimal.intValue(), MathContext.DECIMAL128));
    }

    public int compare(Decimal other) {
        // Double.compare orders NaN above positive infinity and equal to itself, so sorting places
        // NaN last.
        if (decimal == null || other.decimal == null)
            return Double.compare(value, other.value);
        // BigDecimal.compareTo ignores scale, so 2.0 and 2.00 compare equal.
        return decimal.compareTo(other.decimal);
    }

    /**
     * NaN and infinities are returned as fixed strings whatever the length; finite values are
     * shortened only when their plain digits exceed length.
     */
    @SuppressLint("DefaultLocale")
    public String toFormattedString(int length) {
        String string;
        if (decimal == null) {
            if (Double.isInfinite(value)) {
                if (value < 0) string = "-\u221E";
                else string = "\u221E";
            }
            else string = "NaN";
        }
        else {
            int signum = decimal.signum();
            if (signum == 0) string = "0";
            else {
                // Plain digits with no exponent are kept as they are when they fit.
                string = decimal.stripTrailingZeros().toPlainString();
                if (string.length() > length) {
                    int scale = decimal.scale();
                    int precision = decimal.precision();
                    // Characters left for digits after one is reserved for the decimal point and,
                    // for negatives, one more for the minus sign.
                    int mantissaLength = length - 1;
                    if (signum < 0) --mantissaLength;
                    // E-notation is chosen when the integer digits exceed the room, when a small
                    // number has three or more zeros after the point before its first digit
                    // (0.000123 but not 0.00123), or when room is very tight.
                    if (precision - scale > mantissaLength ||
                            (scale >= precision && (scale - precision >= 3 || mantissaLength <= 3))) {
                        // E.g. 123456789 at length 8: 7 characters of room, exponent 9 - 0 - 1 =
                        // 8, so "e8" leaves 5 digits and 1.23456789 rounds to 1.2346, giving
                        // 1.2346e8.
                        scale = precision - scale - 1;
                        String exponent = String.format("e%d", scale);
                        mantissaLength -= exponent.length();
                        BigDecimal mantissa = new BigDecimal(decimal.unscaledValue(), precision - 1)
                                .round(new MathContext(mantissaLength, RoundingMode.HALF_UP))
                                .stripTrailingZeros();
                        // Rounding can carry up to 10; 9999999999 at length 8 gives a mantissa of
                        // 10 and is written as 1e10 instead of 10e9.
                        if (mantissa.compareTo(BigDecimal.TEN) == 0)
                            string = String.format("1e%d", scale + 1);
                        else string = mantissa.toPlainString() + exponent;
                    }
                    else {
                        // Numbers with an integer part are rounded to as many significant digits
                        // as there are characters left; 3.14159265 at length 8 becomes 3.141593.
                        if (scale < precision)
                            string = decimal.round(new MathContext(mantissaLength, RoundingMode.HALF_UP))
                                    .stripTrailingZeros().toPlainString();
                        else {
                            // For values below one, the zeros after the point use characters:
                            // 0.0123456789 at length 8 gets 7 + 9 - 10 - 1 = 5 significant digits,
                            // giving 0.012346.
                            mantissaLength += precision - scale - 1;
                            string = decimal.round(new MathContext(mantissaLength, RoundingMode.HALF_UP))
                                    .stripTrailingZeros().toPlainString();
                        }
                    }
                }
            }
        }
        return string;
    }

    public Decimal negate() {
        if (decimal == null) {
            return new Decimal(-value);
        }
        return new Decimal(decimal.negate());
    }

    public Decimal sqrt() {
        // Goes through the double value, so the precision is that of Math.sqrt on a double.
        return new Decimal(Math.sqrt(value));
    }

    public boolean isFinite() {
        return decimal != null && !Double.isInfinite(value) && !Double.isNaN(value);
    }

    @Override
    public int compareTo(Object obj) {
        return compare((Decimal)obj);
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public float floatValue() {
        // These conversions use the BigDecimal when present; for NaN and infinities Java's
        // narrowing casts apply, so NaN gives 0 as an int or long.
        return decimal == null ? (float)value : decimal.floatValue();
    }

    @Override
    public int intValue() {
        return decimal == null ? (int) value : decimal.intValue();
    }

    @Override
    public long longValue() {
        return decimal == null ? (long) value : decimal.longValue();
    }

    @Override
    public String toString() {
        // Finite values print through BigDecimal.toString, which can use E+ notation; special
        // values print as NaN, Infinity or -Infinity.
        return decimal == null ? Double.toString(value) : decimal.toString();
    }
}

/*
 * Checks Decimal's formatting for the display and CalcDisplay's digit grouping directly, with no
 * window. shown builds a Decimal from text and formats it to a given number of characters, which
 * is the width the display allows.
 */
package welreren.pnlib;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The number rules under the display: rounding, scientific form, non-finite values and grouping. */
@RunWith(RobolectricTestRunner.class)
public class DecimalTest
{
	private static String shown(String value, int length)
	{
		return new Decimal(value).toFormattedString(length);
	}

	@Test
	public void roundsToTheDisplayLength()
	{
		// 1/3 formatted to 15 characters is "0." plus thirteen 3s.
		assertEquals("0.3333333333333", Decimal.divide(Decimal.ONE, new Decimal("3")).toFormattedString(15));
		// 9 digits, the point and 5 decimals make 15 characters; the last decimal rounds 5 up to
		// 6.
		assertEquals("123456789.12346", shown("123456789.123456789", 15));
		assertEquals("0.01234568", shown("0.0123456789", 10));
	}

	@Test
	public void scientificFormWhenTheDigitsDoNotFit()
	{
		// Seventeen nines don't fit in 15 characters and round up to 1e17.
		assertEquals("1e17", shown("99999999999999999", 15));
		assertEquals("1.5e-18", shown("0.0000000000000000015", 15));
		assertEquals("-1.23456789e-10", shown("-0.00000000012345678912345", 15));
	}

	@Test
	public void nonFiniteValuesFallBackToDoubles()
	{
		assertEquals("NaN", Decimal.divide(Decimal.ZERO, Decimal.ZERO).toFormattedString(15));
		// Dividing a negative number by zero gives negative infinity, shown with the infinity
		// sign.
		assertEquals("-\u221e", Decimal.divide(new Decimal("-1"), Decimal.ZERO).toFormattedString(15));
		assertFalse(new Decimal("1e400").isFinite());
		// The cube root of 8 goes through doubles and comes out as 2 once rounded to 15
		// characters.
		assertEquals("2", Decimal.power(new Decimal("8"), Decimal.divide(Decimal.ONE, new Decimal("3"))).toFormattedString(15));
		// The word null is not a number, so parse gives null rather than throwing.
		assertNull(Decimal.parse("null"));
	}

	@Test
	public void thousandsAreGroupedBeforeThePoint()
	{
		// Only digits are grouped, so the minus sign never starts a group: -123 stays whole, and
		// digits after the point are not grouped.
		assertEquals("-1 234", CalcDisplay.formatThousands("-1234"));
		assertEquals("-123", CalcDisplay.formatThousands("-123"));
		assertEquals("123 456", CalcDisplay.formatThousands("123456"));
		assertEquals("-123 456.75", CalcDisplay.formatThousands("-123456.75"));
	}
}

/*
 * Checks the static amount helpers under fixed default locales: typed text to BigDecimal, text to
 * whole thousandths for storage, and thousandths back to grouped text. The @After method restores
 * the locale captured when the test instance was built.
 */
package com.norvivo.expenses;

import static org.junit.Assert.assertEquals;


import com.norvivo.expenses.model.ExpensesDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Locale;

/** The amount rules the expense editors rest on: parsing typed text, thousandths in the DB, edit formatting. */
@RunWith(RobolectricTestRunner.class)
public class AmountRulesTest {

	private final Locale saved = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(saved);
	}

	@Test
	public void parsesTypedAmountsInTheLocale() {
		Locale.setDefault(Locale.US);
		assertEquals(new BigDecimal("1234.5"), ExpensesDatabase.ParseStringToNumber("1,234.5"));
		// Trailing non-numeric text is ignored ("12abc" gives 12), and text with no leading number
		// gives zero rather than an exception.
		assertEquals(new BigDecimal("12"), ExpensesDatabase.ParseStringToNumber("12abc"));
		assertEquals(new BigDecimal(0), ExpensesDatabase.ParseStringToNumber("abc"));
		Locale.setDefault(Locale.GERMANY);
		assertEquals(new BigDecimal("1234.5"), ExpensesDatabase.ParseStringToNumber("1.234,5"));
	}

	@Test
	public void storesWholeThousandthsAndShowsThemBack() {
		Locale.setDefault(Locale.US);
		assertEquals(12345, ExpensesDatabase.ParseStringToDBNumber("12.345"));
		// 1.2345 is 1234.5 thousandths and stores as 1234; -1.0005 is -1000.5 and stores as -1000,
		// so half a thousandth is not rounded away from zero.
		assertEquals(1234, ExpensesDatabase.ParseStringToDBNumber("1.2345"));
		assertEquals(-1000, ExpensesDatabase.ParseStringToDBNumber("-1.0005"));
		assertEquals("1,234.5", ExpensesDatabase.ParseDBNumberToAmount(1234500));
		assertEquals("12.345", ExpensesDatabase.ParseDBNumberToAmount(12345));
		Locale.setDefault(Locale.GERMANY);
		assertEquals("12,345", ExpensesDatabase.ParseDBNumberToAmount(12345));
	}
}

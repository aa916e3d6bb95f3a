/*
 * Checks the help screen's buttons. Each is tapped, and the activity or service it starts is read
 * back from the activity's shadow. The store, homepage and mail buttons wrap their intents in a
 * chooser, which chosen unwraps after checking the chooser action.
 */
package welreren.pnlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest
{
	/**
	 * JUnit makes a new instance per test method, so each test gets a fresh activity, taken by
	 * setup through create, start, resume and visible.
	 */
	private HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();

	/** Taps the button and returns the intent that the chooser it opened offers. */
	private Intent chosen(int button)
	{
		help.findViewById(button).performClick();
		Intent chooser = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// EXTRA_INTENT holds the intent that the chooser offers; the tests check its action and
		// data.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void showsTheVersion()
	{
		// The version is read through the decor view because text needs a root view to search.
		assertEquals("Version 2.3.4", welreren.pncalc.free.CalcLauncher.text(help.getWindow().getDecorView(), R.id.version));
	}

	@Test
	public void startTheCalculator()
	{
		help.findViewById(R.id.button_launch).performClick();
		Intent service = shadowOf(help).getNextStartedService();
		// The launch button starts the service itself, not the launcher activity.
		assertEquals("welreren.pncalc.free.FreeCalcService", service.getComponent().getClassName());
	}

	@Test
	public void storePagesAndHomepageOpenInAChooser()
	{
		assertEquals("market://details?id=welreren.pncalc.free", chosen(R.id.button_store_free).getDataString());
		assertEquals("market://details?id=welreren.pncalc.full", chosen(R.id.button_store_full).getDataString());
		Intent home = chosen(R.id.button_homepage);
		assertEquals(Intent.ACTION_VIEW, home.getAction());
		assertEquals("https://example.org/", home.getDataString());
	}

	@Test
	public void mailCarriesTheTitleVersionAndFree()
	{
		Intent mail = chosen(R.id.button_mail);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		// The subject joins the app title, its version and the word free in brackets.
		assertEquals("Floating Calculator 2.3.4 (free)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}

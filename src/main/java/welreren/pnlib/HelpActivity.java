/*
 * Help screen whose public View-argument methods act as click handlers. They open link resources
 * through a chooser, compose a contact mail, or start the calculator service that matches the
 * running package name.
 */
package welreren.pnlib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class HelpActivity extends Activity
{
	public void openUriResource(int resId)
	{
		Uri u = Uri.parse(getString(resId));

		// A null title leaves the chooser title to the system.
		startActivity(Intent.createChooser(
			new Intent(Intent.ACTION_VIEW, u), null));
	}

	public void launchCalc(View v)
	{
		// The service class is resolved by name at run time, and ClassNotFoundException is only
		// logged.
		if ("welreren.pncalc.free".equals(this.getPackageName()))
		{
			try {
				startService(new Intent(this, Class.forName(
					"welreren.pncalc.free.FreeCalcService")));
			}
			catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		else if ("welreren.pncalc.full".equals(this.getPackageName()))
		{
			try {
				startService(new Intent(this, Class.forName(
					"welreren.pncalc.full.FullCalcService")));
			}
			catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		TextView tv = (TextView) findViewById(R.id.version);
		tv.setText(String.format(getString(R.string.help_version_format), "2.3.4"));
	}

	public void openGooglePlayFree(View v)
	{
		openUriResource(R.string.free_uri);
	}

	public void openGooglePlayFull(View v)
	{
		openUriResource(R.string.full_uri);
	}

	public void openHomepage(View v)
	{
		openUriResource(R.string.help_uri);
	}

	public void sendMail(View v)
	{
		Uri u = Uri.parse(getString(R.string.contact_uri));
		Intent intent = new Intent(Intent.ACTION_SENDTO, u);

		String subject = getString(R.string.help_title) + " 2.3.4";

		// The subject gets the free tag only in the welreren.pncalc.free package.
		if ("welreren.pncalc.free".equals(this.getPackageName())) { subject += " (free)"; }

		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		startActivity(Intent.createChooser(intent, null));
	}
}

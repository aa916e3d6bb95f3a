/*
 * Starts the calculator service when the app may draw overlays, and otherwise opens a permission
 * screen whose granted callback relaunches this activity so the check runs again.
 */
package welreren.pncalc.free;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

import welreren.pnlib.OverlayPermissionActivity;

public class FreeCalcActivity extends AppCompatActivity
{
	public static class Dialog extends OverlayPermissionActivity
	{
		@Override
		public void onPermissionGranted()
		{
			startActivity(new Intent(this, FreeCalcActivity.class));
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		boolean grantedOverlayDrawing = true;

		// Before API 23 overlay drawing needs no runtime check, so the flag keeps its default of
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			grantedOverlayDrawing = Settings.canDrawOverlays(this);
		}

		if (grantedOverlayDrawing) { startService(new Intent(this, FreeCalcService.class)); }
		else { startActivity(new Intent(this, Dialog.class)); }

		finish();
	}
}

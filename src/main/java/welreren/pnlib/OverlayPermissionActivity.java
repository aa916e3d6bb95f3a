/*
 * Shows a dialog asking for the permission to draw over other apps. Its button opens the system
 * settings page for this package. On return the activity calls the onPermissionGranted hook if the
 * permission is now held, then finishes either way.
 */
package welreren.pnlib;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;

@TargetApi(Build.VERSION_CODES.M)
public class OverlayPermissionActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Empty hook for subclasses; it runs only after the settings screen returns with overlay
     * drawing allowed.
     */
    public void onPermissionGranted() {
    }

    public void launchPermissionManager(View view) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getApplicationContext().getPackageName()));
        // Request code 1 is matched in onActivityResult.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && Settings.canDrawOverlays(this))
            onPermissionGranted();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_overlay_permission_dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
}

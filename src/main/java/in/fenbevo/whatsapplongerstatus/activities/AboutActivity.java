/*
 * Shows the installed version name in the about layout. If the package lookup fails, the text is
 * left empty.
 */
package in.fenbevo.whatsapplongerstatus.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import in.fenbevo.whatsapplongerstatus.R;

/**
 * The app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView version = findViewById(R.id.about_version);
        try {
            // Looks up this app's own package with flags 0 and shows "Version " followed by its
            // versionName.
            version.setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            version.setText("");
        }
    }
}

/*
 * Builds the about screen: it installs the crash handler, titles the bar with the commune name
 * stored in preferences, and turns on the up arrow. It then fills one view with the app name
 * resource and the other with the installed package's version.
 */
package org.dalsanix.macommune;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import org.dalsanix.macommune.utils.MyPrefsManager;
import org.dalsanix.macommune.utils.MyThreadUncaughtExceptionHandler;

/**
 * Affiche le nom et la version de l'application.
 */
public class Apropos extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This replaces the default handler for every thread of the process, not only for this
        // screen.
        Thread.setDefaultUncaughtExceptionHandler(new MyThreadUncaughtExceptionHandler());
        setContentView(R.layout.activity_apropos);
        setTitle(new MyPrefsManager(this).getUserNomCommune());
        ActionBar ab = getSupportActionBar();
        assert ab != null;
        ab.setDisplayHomeAsUpEnabled(true);

        TextView txtAppName = (TextView) findViewById(R.id.txt_app_name);
        TextView txtVersion = (TextView) findViewById(R.id.txt_version);
        txtAppName.setText(getString(R.string.app_name));
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Example: versionName 1.2 with versionCode 5 shows "Version 1.2 (5)".
            txtVersion.setText("Version " + info.versionName + " (" + info.versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the version view is left as the layout set it.
            e.printStackTrace();
        }
    }
}

/*
 * Shows the menu screen with the app name and the build's version name, and closes when exit is
 * tapped.
 */
package com.ralnerex;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class MenuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        ((TextView) findViewById(R.id.app_name)).setText(getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME);
        findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends only this screen.
                finish();
            }
        });
    }
}

/*
 * Shows a fixed screen under a toolbar; onCreate installs the toolbar as the action bar with an up
 * arrow, and onOptionsItemSelected turns that arrow into a back press.
 */
package app.renvetra.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import app.renvetra.R;

/**
 * Shows the app's privacy policy, a text kept in the app's own string resources.
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // getSupportActionBar below reads the toolbar installed here, so this call has to come
        // first.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_privacy_policy);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the up arrow reports; returning true marks it handled, and
        // any other item goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

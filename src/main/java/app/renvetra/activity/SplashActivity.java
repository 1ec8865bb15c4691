/*
 * Decides on each launch between the main screen and a profile fetch. onCreate checks for a stored
 * profile through MyApplication; if there is none, it looks up the views and calls fetchProfile.
 * The three listener callbacks then either store the result and move on, or call showError, whose
 * retry button calls fetchProfile again. The views exist only on the fetch path.
 */
package app.renvetra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.renvetra.R;
import app.renvetra.app.MyApplication;
import app.renvetra.database.DatabaseHandler;
import app.renvetra.network.ProfileRequest;
import app.renvetra.network.model.ApiError;
import app.renvetra.network.model.Discussion;
import app.renvetra.network.model.Profile;

import com.android.volley.VolleyError;

/**
 * The launcher. With a stored profile it opens MainActivity at once; on the first run (and after
 * logout) it fetches the signed-in user's profile, stores it and then opens MainActivity. A failure
 * is shown with a retry button.
 */
public class SplashActivity extends AppCompatActivity implements ProfileRequest.ProfileRequestListener {
    private String TAG = SplashActivity.class.getSimpleName();

    private ProgressBar progressBar;
    private TextView txtMessage;
    private Button btnRetry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before setContentView, so progressBar, txtMessage and btnRetry stay null on this
        // path and fetchProfile or showError must not run after it.
        if (MyApplication.getInstance().getProfile() != null) {
            startMainActivity();
            return;
        }

        setContentView(R.layout.activity_splash);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        txtMessage = (TextView) findViewById(R.id.message);
        btnRetry = (Button) findViewById(R.id.btn_retry);

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchProfile();
            }
        });

        fetchProfile();
    }

    /**
     * Puts the screen back into its loading state, so a retry hides the previous error while the
     * new request is pending.
     */
    private void fetchProfile() {
        progressBar.setVisibility(View.VISIBLE);
        txtMessage.setVisibility(View.GONE);
        btnRetry.setVisibility(View.GONE);
        new ProfileRequest(this).get();
    }

    private void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void showError(String message) {
        progressBar.setVisibility(View.GONE);
        txtMessage.setText(message);
        txtMessage.setVisibility(View.VISIBLE);
        btnRetry.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProfileReceived(Profile profile, Discussion discussion) {
        // Once the profile is stored, a later launch takes the early exit in onCreate instead of
        // fetching again.
        DatabaseHandler.getInstance(getApplicationContext()).insertProfile(profile, discussion);
        // Stored in seconds, as MainActivity does.
        MyApplication.getInstance().getPrefManager().setProfileRequestTime(System.currentTimeMillis() / 1000);
        startMainActivity();
    }

    @Override
    public void onProfileError(ApiError error) {
        // Shows the API's own message; a transport failure gets the generic string in
        // onRequestFailed instead.
        showError(error.getMessage());
    }

    @Override
    public void onRequestFailed(VolleyError error) {
        showError(getString(R.string.msg_profile_failed));
    }
}

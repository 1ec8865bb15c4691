/*
 * Collects the old password and the new one typed twice, checks them on the device and sends the
 * change through ChangePasswordRequest. The button runs updatePassword, which stops at the first
 * failing check with an error on that field and focus on it; otherwise it shows the progress bar
 * and sends the request. The request answers through the three listener methods. Each one hides
 * the progress bar and shows a toast, and success also clears the fields.
 */
package app.renvetra.activity;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import app.renvetra.R;
import app.renvetra.app.MyApplication;
import app.renvetra.helper.Utils;
import app.renvetra.network.ChangePasswordRequest;
import app.renvetra.network.model.ApiError;

import com.android.volley.VolleyError;

public class ChangePasswordFragment extends Fragment implements ChangePasswordRequest.ChangePasswordRequestListener
{
    private String TAG = ChangePasswordFragment.class.getSimpleName();
    private EditText inputOldPass, inputNewPass, inputNewRePass;
    private Button btnUpdate;
    private TextInputLayout inputLayoutOldPass, inputLayoutNewPass, inputLayoutNewRePass;
    private ProgressBar progressBar;

    private ChangePasswordRequest changePasswordRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chage_password, container, false);

        inputOldPass = (EditText) view.findViewById(R.id.input_old_password);
        inputNewPass = (EditText) view.findViewById(R.id.input_new_password);
        inputNewRePass = (EditText) view.findViewById(R.id.input_new_retype__password);

        inputLayoutOldPass = (TextInputLayout) view.findViewById(R.id.input_layout_password);
        inputLayoutNewPass = (TextInputLayout) view.findViewById(R.id.input_layout_new_password);
        inputLayoutNewRePass = (TextInputLayout) view.findViewById(R.id.input_layout_new_retype_password);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        btnUpdate = (Button) view.findViewById(R.id.btn_update);

        // Created with this fragment as listener each time the view is built.
        changePasswordRequest = new ChangePasswordRequest(this);


        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePassword();
            }
        });

        return view;
    }

    private void updatePassword() {
        // Trimmed, so leading and trailing spaces are dropped and a whitespace-only entry counts
        // as empty. For example, " abc " is sent as "abc".
        String oldPassword = inputOldPass.getText().toString().trim();
        String newPassword = inputNewPass.getText().toString().trim();
        String newRePassword = inputNewRePass.getText().toString().trim();

        // Checks run in field order, and each early return leaves the errors on later fields as
        // they were.
        if (TextUtils.isEmpty(oldPassword)) {
            inputLayoutOldPass.setError(getString(R.string.error_old_password));
            requestFocus(inputOldPass);
            return;
        }
        else
        {
            inputLayoutOldPass.setError(null);
            // Clearing the text and disabling error mode also removes the error view from the
            // layout.
            inputLayoutOldPass.setErrorEnabled(false);
        }

        if (TextUtils.isEmpty(newPassword)) {
            inputLayoutNewPass.setError(getString(R.string.error_new_password));
            requestFocus(inputNewPass);
            return;
        }
        else
        {
            inputLayoutNewPass.setError(null);
            inputLayoutNewPass.setErrorEnabled(false);
        }

        if (TextUtils.isEmpty(newRePassword)) {
            inputLayoutNewRePass.setError(getString(R.string.error_new_retype_password));
            requestFocus(inputNewRePass);
            return;
        }
        else
        {
            inputLayoutNewRePass.setError(null);
            inputLayoutNewRePass.setErrorEnabled(false);
        }

        // check if the new and re-typed pass word are equal or not
        if (!newPassword.equals(newRePassword)) {
            inputLayoutNewRePass.setError(getString(R.string.error_new_retype_match));
            requestFocus(inputNewRePass);
            return;
        }
        else
        {
            inputLayoutNewRePass.setError(null);
            inputLayoutNewRePass.setErrorEnabled(false);
        }

        // Stays visible until one of the listener callbacks hides it.
        progressBar.setVisibility(View.VISIBLE);

        changePasswordRequest.update(oldPassword, newPassword);
    }

    private void requestFocus(View view) {
        // The soft keyboard is forced visible only when the field actually took focus.
        if (view.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override
    public void onPasswordUpdated() {
        // The answer may come after the form was left: its text comes from the application.
        Utils.showToast(MyApplication.getInstance().getString(R.string.msg_password_updated));
        // Clears all three fields after success.
        inputOldPass.setText(null);
        inputNewPass.setText(null);
        inputNewRePass.setText(null);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPasswordUpdateFailed(ApiError error) {
        // Shows the message carried by the API error as given.
        Utils.showToast(error.getMessage());
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onRequestFailed(VolleyError error) {
        // A network-level failure gets one generic message, whatever the cause.
        Utils.showToast(MyApplication.getInstance().getString(R.string.error_unknown));
        progressBar.setVisibility(View.GONE);
    }
}

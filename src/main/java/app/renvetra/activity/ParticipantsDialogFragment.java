package app.renvetra.activity;

import android.support.v4.app.DialogFragment;

import app.renvetra.network.model.Profile;

import java.util.List;

/**
 * Dialog for picking a discussion's participants. The app picks them in DiscussionPeopleActivity
 * and never shows this dialog; it is kept for its listener, which NewDiscussionActivity implements.
 */
public class ParticipantsDialogFragment extends DialogFragment {

    /**
     * Receives the participants chosen when the dialog is dismissed.
     */
    public interface ParticipantsDialogFragmentListener {
        void onParticipantsDialogDismissed(List<Profile> participantsList);
    }
}

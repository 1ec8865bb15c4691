/*
 * Builds a new discussion from a title, an opinion text and a list of participants chosen on a
 * separate people screen. The chosen profiles live in a static list that the grid adapter, the
 * touch listener and the button checks all read, and the matching user ids are kept in a parallel
 * list. Both lists are refilled from the people screen's result and restored from saved state.
 * Text watchers on the two inputs update character counters and decide whether the start button is
 * enabled. Starting sends the trimmed texts and comma-joined ids through a NewDiscussionRequest,
 * whose success callback asks a background service to reload the discussion list and then closes
 * the screen.
 */
package app.renvetra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.renvetra.R;
import app.renvetra.app.MyApplication;
import app.renvetra.helper.DividerItemDecoration;
import app.renvetra.helper.Utils;
import app.renvetra.network.NewDiscussionRequest;
import app.renvetra.network.model.ApiError;
import app.renvetra.network.model.Profile;
import app.renvetra.service.TgApiService;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class NewDiscussionActivity extends AppCompatActivity
        implements View.OnClickListener, NewDiscussionRequest.NewDiscussionRequestListener,
        ParticipantsDialogFragment.ParticipantsDialogFragmentListener {

    private String TAG = NewDiscussionActivity.class.getSimpleName();
    private ImageView btnAddPeople;
    private Button btnStartDiscussion;
    private EditText inputTitle;
    private EditText inputOpinion;
    private TextView txtPeople;
    private TextView txtTitleCounter;
    private TextView txtOpinionCounter;
    private NewDiscussionRequest newDiscussionRequest;
    private RecyclerView recyclerView;
    private LinearLayout btnLayoutNewDis;
    private PeopleAdapter mAdapter;
    /**
     * User ids in the same order as participantProfiles; startDiscussion joins them with commas.
     */
    private ArrayList<String> participantIds;
    /**
     * Static, so there is one list for every instance of this activity; onCreate replaces it with
     * a fresh list before any restore.
     */
    private static ArrayList<Profile> participantProfiles;


    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens, even though it has text inputs.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_new_discussion);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        btnAddPeople = (ImageView) findViewById(R.id.btn_add_people);

        inputTitle = (EditText) findViewById(R.id.input_title);
        inputOpinion = (EditText) findViewById(R.id.input_opinion);
        txtPeople = (TextView) findViewById(R.id.msg_people);
        txtTitleCounter = (TextView) findViewById(R.id.counter_title);
        txtOpinionCounter = (TextView) findViewById(R.id.counter_opinion);
        btnStartDiscussion = (Button) findViewById(R.id.btn_start_discussion);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_people);
        btnLayoutNewDis = (LinearLayout) findViewById(R.id.layout_btn_new_dis);

        // Six columns: with five participants, the trailing add cell fills the sixth slot of the
        // first row.
        recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 6));
        recyclerView.addItemDecoration(new DividerItemDecoration(getApplicationContext(), LinearLayoutManager.VERTICAL));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        btnStartDiscussion.setOnClickListener(this);
        btnAddPeople.setOnClickListener(this);

        participantIds = new ArrayList<>();
        // Reset first, so a screen opened without saved state starts with no participants.
        participantProfiles = new ArrayList<>();

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("key")) {
                // Reads the list written under the same key in onSaveInstanceState, then copies it
                // into a new list.
                ArrayList<Profile> receivedParticipantList = (ArrayList<Profile>) savedInstanceState.getSerializable("key");
                participantProfiles = new ArrayList<>(receivedParticipantList);
                // keep the ids in step with the restored profiles
                for (Profile profile : participantProfiles) {
                    participantIds.add(profile.getUserId());
                }
            }
        }

        mAdapter = new PeopleAdapter();
        recyclerView.setAdapter(mAdapter);
        // Starts hidden; toggleNewDisButton in onResume shows it when restored profiles exist.
        recyclerView.setVisibility(View.GONE);

        recyclerView.addOnItemTouchListener(new ArticlesFragment.RecyclerTouchListener(getApplicationContext(), recyclerView, new ArticlesFragment.ClickListener() {

            @Override
            public void onClick(View view, final int position) {
                // the last cell is the "add people" button
                if (position == participantProfiles.size())
                    addPeople();
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        newDiscussionRequest = new NewDiscussionRequest(this);

        // The limit comes from a string resource parsed as an int, so a non-numeric resource
        // throws at creation; the limit is only shown in the counter, not enforced here.
        inputTitle.addTextChangedListener(
                new TextWatcher(
                        Integer.parseInt(getString(R.string.new_dis_title_max_length))
                        , txtTitleCounter));
        inputOpinion.addTextChangedListener(
                new TextWatcher(
                        Integer.parseInt(getString(R.string.new_dis_opinion_max_length))
                        , txtOpinionCounter));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("key", participantProfiles);
        super.onSaveInstanceState(outState);
    }

    /**
     * Uses untrimmed text, so spaces alone enable the button; startDiscussion trims and then shows
     * a toast instead of sending.
     */
    private void enableStartDisButton() {
        boolean isTitlePresent = false;
        boolean isOpinionPresent = false;

        if (!TextUtils.isEmpty(inputTitle.getText().toString()))
            isTitlePresent = true;


        if (!TextUtils.isEmpty(inputOpinion.getText().toString()))
            isOpinionPresent = true;

        if (isTitlePresent && isOpinionPresent && participantProfiles.size() > 0)
            btnStartDiscussion.setEnabled(true);
        else
            btnStartDiscussion.setEnabled(false);
    }

    @Override
    public void onBackPressed() {
        finish();

    }

    /**
     * One cell per profile plus a final add cell; views are reused, so each branch below resets
     * what the other branch sets.
     */
    public class PeopleAdapter extends RecyclerView.Adapter<PeopleAdapter.SimpleViewHolder> {

        public class SimpleViewHolder extends RecyclerView.ViewHolder {
            public ImageView imgProfile;

            public SimpleViewHolder(View view) {
                super(view);
                imgProfile = (ImageView) view.findViewById(R.id.img_profile);
            }
        }

        @Override
        public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.participant_added_row, parent, false);
            return new SimpleViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final SimpleViewHolder holder, int position) {

            if (position < participantProfiles.size()) {
                // A recycled add cell loses its background here, and a recycled profile cell its
                // picture in the else branch.
                holder.imgProfile.setBackgroundResource(0);

                if (participantProfiles.get(position).getProfileImage() != null) {
                    String imagePath = participantProfiles.get(position).getProfileImage().getSmall();


                    // Volley is only asked to load a path that is non-null, longer than four
                    // characters and matches the web URL pattern; anything else gets the default
                    // picture.
                    if (imagePath != null && imagePath.length() > 4 && Patterns.WEB_URL.matcher(imagePath).matches()) {

                        // Volley may call onResponse first with a null bitmap when the image is
                        // not cached, so the image is only set once a bitmap arrives.
                        MyApplication.getInstance().getImageLoader().get(imagePath, new ImageLoader.ImageListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                holder.imgProfile.setImageResource(R.drawable.ic_profile_default);
                            }

                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                if (response.getBitmap() != null) {
                                    // The corner radius comes from half the bitmap width passed
                                    // through dpToPx; a 100-pixel-wide bitmap gives dpToPx(50).
                                    holder.imgProfile.setImageBitmap(Utils.getRoundedCornerBitmap(response.getBitmap(), Utils.dpToPx(response.getBitmap().getWidth() / 2)));
                                }
                            }
                        });
                    } else {
                        holder.imgProfile.setImageResource(R.drawable.ic_profile_default);
                    }
                } else {
                    holder.imgProfile.setImageResource(R.drawable.ic_profile_default);
                }
            } else {
                // Clears any profile picture left from reuse so only the add background shows.
                holder.imgProfile.setImageDrawable(null);
                holder.imgProfile.setBackgroundResource(R.drawable.btn_fab_add);

            }

        }

        @Override
        public int getItemCount() {
            // With no participants this is 1, so the grid still shows the add cell.
            return participantProfiles.size() + 1;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_add_people:
                addPeople();
                break;
            case R.id.btn_start_discussion:
                startDiscussion();
                break;

        }
    }

    private void startDiscussion() {
        String title = inputTitle.getText().toString().trim();
        String subtitle = inputOpinion.getText().toString().trim();

        if (TextUtils.isEmpty(title)) {
            Utils.showToast(getString(R.string.enter_discussion_title));
        } else if (TextUtils.isEmpty(subtitle)) {
            Utils.showToast(getString(R.string.enter_discussion_subtitle));
        } else {

            // Ids "a" and "b" give "a,b"; an empty list gives an empty string.
            String participants = TextUtils.join(",", participantIds);
            newDiscussionRequest.create(title, subtitle , "" , participants);
        }


    }

    private void addPeople() {
        Intent i = new Intent(NewDiscussionActivity.this, DiscussionPeopleActivity.class);
        // Passes -1 as the discussion id and the current profiles under "participantProfiles".
        i.putExtra("discussionId", "-1");
        Bundle bundle = new Bundle();
        bundle.putSerializable("participantProfiles", participantProfiles);
        i.putExtras(bundle);
        startActivityForResult(i, 100);


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Compares the result code, not the request code, with 100, so a result only counts when
        // the people screen sets result code 100; any other result leaves the lists unchanged.
        if (resultCode == 100) {
            if (data != null) {
                ArrayList<Profile> profileList = (ArrayList<Profile>) data.getExtras().getSerializable("selectedProfiles");
                // Both lists are cleared and refilled in one loop so ids and profiles stay
                // index-aligned; then the grid, the button state and the visibility are refreshed.
                participantIds.clear();
                participantProfiles.clear();

                for (Profile profile : profileList) {
                    participantIds.add(profile.getUserId());
                    participantProfiles.add(profile);
                }
                mAdapter.notifyDataSetChanged();
                enableStartDisButton();
                toggleNewDisButton();
            }
        }

    }

    /**
     * Shows the empty-state button layout when there are no participants and the grid otherwise,
     * never both.
     */
    private void toggleNewDisButton() {
        if (participantProfiles.size() > 0) {
            btnLayoutNewDis.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            btnLayoutNewDis.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a restored list becomes visible without an activity result.
        toggleNewDisButton();


    }

    @Override
    public void onParticipantsDialogDismissed(List<Profile> participantsList) {
    }

    @Override
    public void onDiscussionCreated(String discussionId, List<Profile> participantList) {
        // After creation, the discussion list is fetched again before this screen closes.
        Intent i = new Intent(getApplicationContext(), TgApiService.class);
        // Tells the service which request to run, here the discussion list.
        i.putExtra("reqType", TgApiService.REQ_TYPE_DISCUSSION_LIST);
        // starting the service
        startService(i);
        Utils.makeDiscussionRequestTimeout();
        finish();
    }

    @Override
    public void onDiscussionCreationFailed(ApiError error) {

    }

    @Override
    public void onRequestFailed(VolleyError error) {

    }

    /**
     * Inner class with the same simple name as the Android interface, so the interface is named
     * fully qualified.
     */
    private class TextWatcher implements android.text.TextWatcher {
        /**
         * Only used for the counter text.
         */
        int limit;
        TextView displayCounter;

        public TextWatcher(int limit, TextView displayCounter) {
            this.limit = limit;
            this.displayCounter = displayCounter;

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {


            // Twelve characters with a limit of 100 show "12/100"; empty text clears the counter.
            // Every change re-checks the start button.
            if (s.length() > 0) {
                displayCounter.setText(s.length() + "/" + limit);
            } else {
                displayCounter.setText("");
            }
            enableStartDisButton();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

}

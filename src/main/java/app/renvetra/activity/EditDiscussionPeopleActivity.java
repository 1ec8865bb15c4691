/*
 * Shows the current participants of a discussion and lets the user add more through
 * DiscussionPeopleActivity. onCreate needs a discussion id, copies the passed participantProfiles
 * into the list, and puts their count into the toolbar title. The floating button opens the
 * picker; when the picker returns result code 100, the picked profiles are appended to the list
 * and sent to addToDiscussion as one comma-separated id string. If that request reports an error
 * or fails, the profiles from the last add are removed again and a toast is shown.
 */
package app.renvetra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.renvetra.R;
import app.renvetra.app.MyApplication;
import app.renvetra.helper.Utils;
import app.renvetra.network.ParticipantsRequest;
import app.renvetra.network.model.ApiError;
import app.renvetra.network.model.Profile;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

public class EditDiscussionPeopleActivity extends AppCompatActivity implements ParticipantsRequest.ParticipantsModifyListener {

    private String TAG = EditDiscussionPeopleActivity.class.getSimpleName();


    private RecyclerView mRecyclerView;
    private FloatingActionButton btnAddPeople;

    private SimpleAdapter mAdapter;
    /**
     * The rows shown, in order; the adapter indexes it directly by position.
     */
    private ArrayList<Profile> participantProfiles;
    /**
     * The profiles last sent with addToDiscussion; taken off the list again if that fails.
     */
    private ArrayList<Profile> addedProfiles = new ArrayList<>();

    /**
     * Replaced in onCreate by the intent extra; the activity finishes when that extra is absent.
     */
    private String discussionId = "-1";
    private ParticipantsRequest participantsRequest;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_discussion_people);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        btnAddPeople = (FloatingActionButton) findViewById(R.id.fab_add_people);


        participantProfiles = new ArrayList<>();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mAdapter = new SimpleAdapter();
        mRecyclerView.setAdapter(mAdapter);

        // Registers this activity only as the listener for add and remove results.
        participantsRequest = new ParticipantsRequest();
        participantsRequest.setParticipantsModifyListener(this);


        Intent intent = getIntent();
        discussionId = intent.getStringExtra("discussionId");

        if (discussionId == null) {
            this.finish();
            // Returning here stops the rest of setup from running without a discussion id.
            return;
        }

        final Bundle bundle = intent.getExtras();

        //If participantProfiles are passed then list them
        if (bundle.getSerializable("participantProfiles") != null) {

            ArrayList<Profile> list = (ArrayList<Profile>) bundle.getSerializable("participantProfiles");

            for (Profile p : list) {
                participantProfiles.add(p);
            }


            // Fills the _COUNT_ placeholder in the title string with the number of passed
            // profiles; the title is set only here, so later adds do not change it.
            getSupportActionBar().setTitle(getString(R.string.lbl_number_of_participants).replace("_COUNT_", "" + participantProfiles.size()));

            mAdapter.notifyDataSetChanged();
        }

        mRecyclerView.addOnItemTouchListener(new ArticlesFragment.RecyclerTouchListener(getApplicationContext(), mRecyclerView, new ArticlesFragment.ClickListener() {
            @Override
            public void onClick(View view, int position) {
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        btnAddPeople.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                addPeople();
            }
        });

    }


    private void addPeople() {
        Intent i = new Intent(this, DiscussionPeopleActivity.class);
        i.putExtra("discussionId", discussionId);

        Bundle bundle = new Bundle();
        // An empty preselection list means the picker starts with nothing checked, whoever is
        // already shown here.
        bundle.putSerializable("participantProfiles", new ArrayList<Profile>());
        i.putExtras(bundle);

        // onActivityResult checks only the result code, not this request code; the picker returns
        // 100 when the user confirms.
        startActivityForResult(i, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A back press in the picker gives a different result code, so it is ignored here.
        if (resultCode == 100 && data != null) {
            ArrayList<Profile> list = (ArrayList<Profile>) data.getExtras().getSerializable("selectedProfiles");

            ArrayList<String> participantIds = new ArrayList<>();
            // Remembered so an error callback can take this batch off the list again; each new add
            // replaces it.
            addedProfiles = list;
            for (Profile p : list) {
                participantIds.add(p.getUserId());
                // Picked profiles are appended to the local list at once. The list is updated
                // without waiting for addToDiscussion to answer; a failure takes them off again.
                participantProfiles.add(p);
            }

            // The server gets one string of ids joined by commas; ids a1 and b2 become "a1,b2".
            String participantIdsParam = TextUtils.join(",", participantIds);

            participantsRequest.addToDiscussion(discussionId, participantIdsParam);

            mAdapter.notifyDataSetChanged();

        }
    }

    @Override
    public void onParticipantsAdded(String participantIds) {

    }

    @Override
    public void onParticipantsRemoved(String participantIds) {

    }

    @Override
    public void onParticipantsModifyError(ApiError error) {
        // removeAll drops every list entry equal to one in addedProfiles; the list is then redrawn
        // and the API error message shown.
        participantProfiles.removeAll(addedProfiles);
        mAdapter.notifyDataSetChanged();
        Utils.showToast(error.getMessage());
    }

    @Override
    public void onRequestFailed(VolleyError error) {
        // Same rollback as an API error, but shown with the generic unknown-error string.
        participantProfiles.removeAll(addedProfiles);
        mAdapter.notifyDataSetChanged();
        Utils.showToast(getString(R.string.error_unknown));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    public class SimpleAdapter extends RecyclerView.Adapter<SimpleAdapter.SimpleViewHolder> {

        public class SimpleViewHolder extends RecyclerView.ViewHolder {
            public TextView name;
            public ImageView imgProfile;
            public CheckBox checkBox;

            public SimpleViewHolder(View view) {
                super(view);
                name = (TextView) view.findViewById(R.id.name);
                imgProfile = (ImageView) view.findViewById(R.id.img_profile);
                checkBox = (CheckBox) view.findViewById(R.id.check_box);

            }
        }


        @Override
        public SimpleViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            View itemView;

            // Reuses the suggestion row layout; its checkbox is hidden in onBindViewHolder because
            // this list has no selection.
            itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.participant_suggestion_row, viewGroup, false);

            return new SimpleViewHolder(itemView);
        }


        @Override
        public void onBindViewHolder(final SimpleViewHolder holder, final int position) {

            Profile profile = participantProfiles.get(position);

            holder.name.setText(profile.getFirstName() + " " + profile.getLastName());

            /**
             * Setting default profile image
             */
            final int defaultImgResource = R.drawable.ic_profile_default;
            // The default image is set before any load starts, so a recycled row does not show the
            // previous profile's picture while loading or when the path is rejected.
            holder.imgProfile.setImageResource(defaultImgResource);

            if (profile.getProfileImage() != null) {

                String imagePath = profile.getProfileImage().getSmall();
                // Only a path longer than four characters that matches the web URL pattern is
                // requested; anything else keeps the default image.
                if (imagePath != null && imagePath.length() > 4 && Patterns.WEB_URL.matcher(imagePath).matches()) {

                    MyApplication.getInstance().getImageLoader().get(imagePath, new ImageLoader.ImageListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            holder.imgProfile.setImageResource(defaultImgResource);
                        }

                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                            // The loader may answer at once with no bitmap while the download is
                            // pending; in that case the default image stays.
                            if (response.getBitmap() != null) {

                                // load image into imageview
                                holder.imgProfile.setImageBitmap(Utils.getRoundedCornerBitmap(response.getBitmap(), Utils.dpToPx(response.getBitmap().getWidth() / 2)));
                            }
                        }
                    });
                } else {
                    holder.imgProfile.setImageResource(defaultImgResource);
                }
            } else {
                holder.imgProfile.setImageResource(defaultImgResource);
            }


            holder.checkBox.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return participantProfiles.size();
        }

    }
}

/*
 * Lets the user pick people from the participant suggestions for a discussion and returns the
 * chosen profiles to the caller. onCreate reads the discussion id and any preselected profiles,
 * then asks ParticipantsRequest for suggestions. The callback fills peopleList with every
 * suggestion and peopleListAll with what the list shows, which has a blank header Profile at index
 * 0 while no search is active. Tapping a row toggles its id in selectedPeopleIds, tapping the
 * header selects or clears everyone, and typing filters peopleListAll through the adapter. The add
 * button is enabled while at least one id is selected; it maps the ids back to profiles and
 * finishes with result code 100.
 */
package app.renvetra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import java.util.List;

public class DiscussionPeopleActivity extends AppCompatActivity implements ParticipantsRequest.ParticipantsRequestListener, TextWatcher {

    private String TAG = DiscussionPeopleActivity.class.getSimpleName();
    /**
     * View types: the select-all header is type 0 and appears only at position 0 while no search
     * is active; every other row is type 1.
     */
    private static int VIEW_HEADER = 0;
    private static int VIEW_ROW = 1;


    private RecyclerView mRecyclerView;
    private ProgressBar progressBar;
    private Button btnAddPeople;
    private ImageView btnClearSearch;
    private EditText inputSearch;

    private SimpleAdapter mAdapter;

    /**
     * Every suggestion from the last response, without the header; filter rebuilds the shown list
     * from it and getProfileByUserId looks ids up in it.
     */
    private ArrayList<Profile> peopleList;
    /**
     * User ids of the checked people. Rows, the header and the add button all read their state
     * from it, and because only ids are kept, a filtered list still shows the right checks.
     */
    public ArrayList<String> selectedPeopleIds;
    /**
     * The list the adapter shows, indexed by adapter position: a placeholder Profile for the
     * header sits at index 0 when no search is active, otherwise the list holds only the matching
     * profiles.
     */
    private ArrayList<Profile> peopleListAll;

    private String discussionId;
    private ParticipantsRequest participantsRequest;
    /**
     * Drives the header checkbox. Select-all sets it, and so does a count match when suggestions
     * arrive; select-none and any single toggle clear it.
     */
    private boolean isAllPeopleSelected = false;
    /**
     * True while the search text is non-empty; it removes the header, so position 0 is then a real
     * profile.
     */
    private boolean isSearchPerformed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the window gains focus, even though the layout has a
        // search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_discussion_people);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        btnAddPeople = (Button) findViewById(R.id.btn_add_people);
        btnClearSearch = (ImageView) findViewById(R.id.btn_clear_search);
        inputSearch = (EditText) findViewById(R.id.input_search);

        participantsRequest = new ParticipantsRequest(this);

        peopleList = new ArrayList<>();
        peopleListAll = new ArrayList<>();
        selectedPeopleIds = new ArrayList<>();

        mAdapter = new SimpleAdapter();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mRecyclerView.setAdapter(mAdapter);


        //If participantProfiles are passed then mark them checked
        Intent intent = getIntent();
        final Bundle bundle = intent.getExtras();

        // Preselected people are stored as user ids before any suggestions arrive; binding and the
        // result step match them against suggestion profiles by id.
        if (bundle.getSerializable("participantProfiles") != null) {
            selectedPeopleIds.clear();
            ArrayList<Profile> list = (ArrayList<Profile>) bundle.getSerializable("participantProfiles");

            for (Profile p : list) {
                selectedPeopleIds.add(p.getUserId());

            }

            // Enables the add button at once when preselected profiles were passed in.
            toggleAddPeopleButton();
        }

        btnAddPeople.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getSelectedParticipants();
            }
        });

        btnClearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSearch();
            }
        });

        mRecyclerView.addOnItemTouchListener(new ArticlesFragment.RecyclerTouchListener(getApplicationContext(), mRecyclerView, new ArticlesFragment.ClickListener() {
            @Override
            public void onClick(View view, int position) {


                // Rows are told apart by the tag set in onCreateViewHolder. The header checkbox's
                // current state picks the action: unchecked selects everyone, checked clears
                // everyone.
                if (view.getTag().toString().equals("header")) {
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);
                    if (!checkBox.isChecked()) {
                        addAllPeople();
                    } else {
                        removeAllPeople();
                    }

                } else {
                    // Position is an index into peopleListAll, the shown list, so this works the
                    // same whether or not a search is active.
                    toggleParticipantsList(position);
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        discussionId = getIntent().getStringExtra("discussionId");


        if (discussionId == null) {
            this.finish();
        }

        inputSearch.addTextChangedListener(this);

        // Suggestions load asynchronously; the list stays empty, since peopleListAll has no items,
        // until onParticipantSuggestionsReceived runs.
        fetchParticipantSuggestions();
    }


    private void fetchParticipantSuggestions() {
        participantsRequest.suggestions(discussionId);
    }

    /**
     * Walks peopleList, so it selects every suggestion, not only the ones a current search shows;
     * the clear first drops preselected ids that are not among the suggestions.
     */
    private void addAllPeople() {
        selectedPeopleIds.clear();
        for (Profile p : peopleList) {
            selectedPeopleIds.add(p.getUserId());
        }
        isAllPeopleSelected = true;
        mAdapter.notifyDataSetChanged();

        toggleAddPeopleButton();
    }

    /**
     * Clears every selection, including preselected ids that match no suggestion.
     */
    private void removeAllPeople() {
        selectedPeopleIds.clear();
        isAllPeopleSelected = false;
        mAdapter.notifyDataSetChanged();
        toggleAddPeopleButton();

    }


    @Override
    public void onParticipantSuggestionsReceived(List<Profile> participantList) {

        // Both lists are rebuilt from the response. peopleList is copied before the header
        // placeholder is inserted, so only the shown list carries the header.
        peopleListAll.clear();
        for (Profile p : participantList) {
            peopleListAll.add(p);
        }

        peopleList = new ArrayList<>();
        peopleList.addAll(peopleListAll);

        //Add header at index position 0
        peopleListAll.add(0, new Profile());

        progressBar.setVisibility(View.GONE);
        /**
         * Check whether all the suggestions are selected
         */
        isAllPeopleSelected = selectedPeopleIds.size() == peopleListAll.size() - 1;

        if (peopleListAll.size() > 0) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onParticipantSuggestionsFailed(ApiError error) {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onRequestFailed(VolleyError error) {
        progressBar.setVisibility(View.GONE);
    }


    /**
     * Returns the profiles of the selected users to the calling activity
     */
    private void getSelectedParticipants() {
        Intent result = new Intent();
        Bundle bundle = new Bundle();
        ArrayList<Profile> selectedProfiles = new ArrayList<>();

        // Ids are resolved through peopleList, so an id with no matching suggestion, such as a
        // preselected person who was not suggested, is left out of the result.
        for (String userId : selectedPeopleIds) {
            Profile p = getProfileByUserId(userId);
            if (p != null) {
                selectedProfiles.add(p);
            }
        }


        bundle.putSerializable("selectedProfiles", selectedProfiles);
        result.putExtras(bundle);
        // Result code 100 is what EditDiscussionPeopleActivity checks for in onActivityResult.
        setResult(100, result);

        finish();
    }

    /**
     * Linear scan by user id; returns null when no suggestion has that id.
     */
    private Profile getProfileByUserId(String userId) {
        for (Profile p : peopleList) {
            if (p.getUserId().equals(userId)) {
                return p;
            }
        }

        return null;
    }

    public void toggleParticipantsList(int position) {

        String userId = peopleListAll.get(position).getUserId();
        if (selectedPeopleIds.contains(userId)) {
            selectedPeopleIds.remove(userId);
        } else {
            selectedPeopleIds.add(userId);
        }

        // Any single toggle unchecks the header, even when the toggle leaves every suggestion
        // selected.
        isAllPeopleSelected = false;

        toggleAddPeopleButton();

        mAdapter.notifyDataSetChanged();
    }

    private void toggleAddPeopleButton() {
        btnAddPeople.setEnabled(selectedPeopleIds.size() > 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on each keystroke and rebuilds peopleListAll from peopleList.
        mAdapter.filter(s);

        if(!TextUtils.isEmpty(s.toString())){
            btnClearSearch.setVisibility(View.VISIBLE);
        }else{
            btnClearSearch.setVisibility(View.GONE);
        }
    }

    private void clearSearch() {
        // Setting empty text fires onTextChanged, which filters with an empty query and so
        // restores the full list and the header.
        inputSearch.setText("");
        btnClearSearch.setVisibility(View.GONE);

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onBackPressed() {
        // Finishes without setResult, so the caller gets the default cancelled result rather than
        // 100 and adds nobody.
        finish();
    }


    public class SimpleAdapter extends RecyclerView.Adapter<SimpleAdapter.SimpleViewHolder> {

        public class SimpleViewHolder extends RecyclerView.ViewHolder {
            public TextView name;
            public ImageView imgProfile;
            public CheckBox checkBox;
            /**
             * The pending image load for this row, kept so it can be cancelled when the holder is
             * rebound to another profile.
             */
            public ImageLoader.ImageContainer imageRequest;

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

            if (type == VIEW_HEADER) {

                itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.participant_suggestion_row_header, viewGroup, false);
                itemView.setTag("header");

            } else {
                itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.participant_suggestion_row, viewGroup, false);
                itemView.setTag("row");
            }

            return new SimpleViewHolder(itemView);
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is the header only while no search is active; during a search every
            // position is a profile row.
            return position == 0 && !isSearchPerformed ? VIEW_HEADER : VIEW_ROW;
        }

        @Override
        public void onBindViewHolder(final SimpleViewHolder holder, final int position) {

            // Matches every row except the header at position 0 when no search is active.
            if ((position > 0 && !isSearchPerformed) || isSearchPerformed) {
                Profile profile = peopleListAll.get(position);

                /**
                 * Setting default profile image, put inside block so that profile
                 * should not be shown for first row
                 */
                final int defaultImgResource = R.drawable.ic_profile_default;
                // The default image is set first, so a recycled row does not keep an earlier
                // profile's picture while a load is pending or when the URL fails the checks; that
                // profile's pending load is cancelled.
                if (holder.imageRequest != null)
                    holder.imageRequest.cancelRequest();
                holder.imgProfile.setImageResource(defaultImgResource);
                holder.name.setText(profile.getFirstName() + " " + profile.getLastName());

                if (profile.getProfileImage() != null
                        && profile.getProfileImage().getSmall() != null) {

                    String imagePath = profile.getProfileImage().getSmall();
                    // Only a path longer than four characters that matches the web URL pattern is
                    // requested; anything else keeps the default image.
                    if (imagePath != null && imagePath.length() > 4 && Patterns.WEB_URL.matcher(imagePath).matches()) {

                        holder.imageRequest = MyApplication.getInstance().getImageLoader().get(imagePath, new ImageLoader.ImageListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                holder.imgProfile.setImageResource(defaultImgResource);
                            }

                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                                // Volley's image loader can call onResponse straight away with no
                                // bitmap while the download is still pending, so a null bitmap
                                // leaves the default image in place.
                                if (response.getBitmap() != null) {

                                    // load image into imageview
                                    holder.imgProfile.setImageBitmap(Utils.getRoundedCornerBitmap(response.getBitmap(), Utils.dpToPx(response.getBitmap().getWidth() / 2)));
                                }
                            }
                        });
                    } else {
                        holder.imgProfile.setImageResource(defaultImgResource);
                    }
                }

                // Both branches set the checkbox on every bind, so a recycled row never keeps
                // another profile's check state.
                if (selectedPeopleIds.contains(profile.getUserId())) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }

            } else {

                /**
                 * Set header row checked status
                 */
                holder.checkBox.setChecked(isAllPeopleSelected);

            }

        }

        @Override
        public int getItemCount() {
            // Counts the header placeholder too when no search is active.
            return peopleListAll.size();
        }


        public void filter(CharSequence cs) {

            // Matching ignores case: the query and each name are lowercased.
            String query = cs.toString().toLowerCase();
            peopleListAll.clear();

            if (query.length() == 0) {
                isSearchPerformed = false;
                peopleListAll.addAll(peopleList);

                //Adding header item to the list
                peopleListAll.add(0, new Profile());
            } else {
                isSearchPerformed = true;
                btnClearSearch.setVisibility(View.VISIBLE);
                // Whitespace splits the query into keywords, and a profile matches when any
                // keyword is part of its first or last name. For example, "an smi" gives ["an",
                // "smi"] and matches both "Anna Lee" and "Bob Smith".
                String[] keywords = query.split("\\s+");

                for (Profile p : peopleList) {

                    // A missing name counts as an empty string, so the lowercasing below has a
                    // value to work on.
                    String fname = TextUtils.isEmpty(p.getFirstName()) ? "" : p.getFirstName();
                    String lastName = TextUtils.isEmpty(p.getLastName()) ? "" : p.getLastName();

                    for (String keyword : keywords) {
                        if (fname.toLowerCase().contains(keyword)
                                || lastName.toLowerCase().contains(keyword)) {

                            // Stops a profile that matches several keywords from being added
                            // twice; "Anna Smith" matches both keywords above but appears once.
                            if (!peopleListAll.contains(p)) {
                                peopleListAll.add(p);
                            }

                        }
                    }
                }
            }

            mAdapter.notifyDataSetChanged();
        }
    }
}

/*
 * Shows one company's profile, looked up by the id in the launching intent, with a vertical list
 * of its team members underneath. onCreate wires the views, hides the scrolling content behind a
 * progress bar and asks CompanyRequest for the company. The result comes back through one of three
 * listener callbacks. On success the header fields, logo and team list are filled. Either failure
 * only swaps the progress bar for the still-empty content. Logo and member photos come from the
 * application's shared Volley ImageLoader and are drawn with rounded corners.
 */
package app.renvetra.activity;

import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.renvetra.R;
import app.renvetra.app.MyApplication;
import app.renvetra.helper.MyLinearLayoutManager;
import app.renvetra.helper.Utils;
import app.renvetra.network.CompanyRequest;
import app.renvetra.network.model.ApiError;
import app.renvetra.network.model.Company;
import app.renvetra.network.model.Profile;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

public class CompanyProfileActivity extends AppCompatActivity
        implements CompanyRequest.CompanyRequestListener {
    private String TAG = CompanyProfileActivity.class.getSimpleName();
    /**
     * Read from the "companyId" intent extra; a missing or empty value closes the activity.
     */
    String companyId;

    CompanyRequest companyRequest;
    private TeamListAdapter mAdapter;
    private RecyclerView recyclerView;
    /**
     * Rows shown by TeamListAdapter, which reads this field on every bind, so assigning a new list
     * and notifying the adapter is enough to refresh it.
     */
    private ArrayList<Profile> teamList;
    private TextView name, location, industry, about;
    private ImageView logo;
    private NestedScrollView nestedScrollView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        companyId = getIntent().getStringExtra("companyId");

        teamList = new ArrayList<>();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        logo = (ImageView) findViewById(R.id.logo);
        name = (TextView) findViewById(R.id.name);
        location = (TextView) findViewById(R.id.location);
        industry = (TextView) findViewById(R.id.industry);
        about = (TextView) findViewById(R.id.about);
        nestedScrollView = (NestedScrollView) findViewById(R.id.scrollview);
        // Content stays hidden until a request callback runs, so only the progress bar shows while
        // loading.
        nestedScrollView.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        mAdapter = new TeamListAdapter();
        MyLinearLayoutManager mLayoutManager = new MyLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(mAdapter);

        // The list sits inside the NestedScrollView, so its own scrolling is off and the outer
        // view scrolls the whole page; a non-fixed size lets its height follow the item count.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(false);

        // Without a company id there is nothing to request, so the activity is closed.
        if (TextUtils.isEmpty(companyId)) {
            finish();
        }

        companyRequest = new CompanyRequest(this);

        // The answer arrives later through onCompanyReceived, onRequestFailed or
        // onCompanyReceivedFailed.
        getCompany();
    }

    private void getCompany() {
        companyRequest.get(companyId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCompanyReceived(Company company) {
        progressBar.setVisibility(View.GONE);
        nestedScrollView.setVisibility(View.VISIBLE);

        // The logo is loaded only when a medium image exists whose path is longer than four
        // characters and matches Patterns.WEB_URL; otherwise the layout's default image stays.
        if (company.getImage() != null) {
            String imagePath = company.getImage().getMedium();

            if (imagePath != null
                    && imagePath.length() > 4
                    && Patterns.WEB_URL.matcher(imagePath).matches()) {
                MyApplication.getInstance().getImageLoader().get(imagePath, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        if (response.getBitmap() != null) {
                            // Corner radius is half the bitmap width passed through Utils.dpToPx,
                            // e.g. a 200-pixel-wide logo gives dpToPx(100).
                            logo.setImageBitmap(Utils.getRoundedCornerBitmap(response.getBitmap(), Utils.dpToPx(response.getBitmap().getWidth() / 2)));
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
            }
        }

        // Empty fields keep the layout's existing text rather than being cleared.
        if (!TextUtils.isEmpty(company.getName()))
            name.setText(company.getName());

        if (!TextUtils.isEmpty(company.getDescription()))
            about.setText(company.getDescription());

        if (!TextUtils.isEmpty(company.getCity()))
            location.setText(company.getCity());

        if (!TextUtils.isEmpty(company.getIndustry()))
            industry.setText(company.getIndustry());

        // The team list is replaced only when the company has at least one member; with none the
        // list stays empty.
        if (company.getTeam().size() > 0) {
            teamList = new ArrayList<>(company.getTeam());
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Network errors and API errors are handled alike: the spinner goes and the unfilled content
     * is shown.
     */
    @Override
    public void onRequestFailed(VolleyError error) {
        progressBar.setVisibility(View.GONE);
        nestedScrollView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCompanyReceivedFailed(ApiError error) {
        progressBar.setVisibility(View.GONE);
        nestedScrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Binds each Profile in the outer teamList to one company_team_list_row view.
     */
    public class TeamListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.company_team_list_row, parent, false);

            return new TeamMemberViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final Profile profile = teamList.get(position);

            String name = "";
            // Builds the display name from whichever parts are non-empty: "First" and "Last" give
            // "First Last", a last name alone gives " Last" with a leading space, and neither
            // gives "".
            name = (TextUtils.isEmpty(profile.getFirstName())) ? "" : profile.getFirstName();
            name += (TextUtils.isEmpty(profile.getLastName())) ? "" : " " + profile.getLastName();

            ((TeamMemberViewHolder) holder).name.setText(name);
            ((TeamMemberViewHolder) holder).designation.setText(profile.getDesignation());

            ((TeamMemberViewHolder) holder).imgProfile.setImageResource(R.drawable.ic_profile_default);
            // The row was just reset to the default picture, so a reused row never keeps the
            // previous member's photo while the new one loads or when this member has none.
            if (profile.getProfileImage() != null) {
                String imagePath = profile.getProfileImage().getSmall();

                // Same URL checks as the company logo, using the small image size.
                if (imagePath != null
                        && imagePath.length() > 4
                        && Patterns.WEB_URL.matcher(imagePath).matches()) {
                    MyApplication.getInstance().getImageLoader().get(imagePath, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            if (response.getBitmap() != null) {
                                ((TeamMemberViewHolder) holder).imgProfile.setImageBitmap(Utils.getRoundedCornerBitmap(response.getBitmap(), Utils.dpToPx(response.getBitmap().getWidth() / 2)));
                            }
                        }

                        // A failed load puts the default picture back.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ((TeamMemberViewHolder) holder).imgProfile.setImageResource(R.drawable.ic_profile_default);
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            return teamList.size();
        }

        public class TeamMemberViewHolder extends RecyclerView.ViewHolder {
            public TextView name, designation;
            public ImageView imgProfile;

            public TeamMemberViewHolder(View view) {
                super(view);
                imgProfile = (ImageView) view.findViewById(R.id.img_profile);
                name = (TextView) view.findViewById(R.id.name);
                designation = (TextView) view.findViewById(R.id.designation);
            }
        }
    }
}

/*
 * Runs the app's main screen: a navigation drawer picks one of several content sections, and each
 * section is shown as a fragment in a shared frame under a collapsing app bar that holds a news
 * header fragment. Drawer taps, Back and an incoming "position" extra each set the static
 * navItemIndex and FG_TAG pair, then call loadHomeFragment, which updates the menu check, the
 * title, the header visibility and the fragment to match. The drawer header shows the profile
 * stored in the content provider. Opening the drawer may request a fresh profile, and the reply is
 * stored and drawn again. Preference flags control unread dots on three menu items, and search
 * intents are tagged with the current section before they launch.
 */
package app.renvetra.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.renvetra.R;
import app.renvetra.app.MyApplication;
import app.renvetra.database.AppContentProvider;
import app.renvetra.database.DatabaseHandler;
import app.renvetra.database.model.ProfileRow;
import app.renvetra.helper.NotificationUtils;
import app.renvetra.helper.Utils;
import app.renvetra.network.ProfileRequest;
import app.renvetra.network.model.ApiError;
import app.renvetra.network.model.Discussion;
import app.renvetra.network.model.Profile;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

public class MainActivity extends AppCompatActivity implements DiscussionsFragment.OnFragmentCompleteListener,
        TgCommunicationsThreadFragment.OnFragmentCompleteListener,
        NewsEventsFragment.OnFragmentCompleteListener,
        ArticlesFragment.OnFragmentCompleteListener,
        HomeFragment.OnFragmentCompleteListener,
        CourseworkFragment.OnFragmentCompleteListener,
        ProfileRequest.ProfileRequestListener {
    private String TAG = MainActivity.class.getSimpleName();

    /**
     * Static, so the collapsed state outlives a recreated activity. restoreUI reads it to put the
     * app bar back the way the user left it.
     */
    private static boolean isToolbarCollapsed = false;

    private static final String TAG_HOME = "fg_home";
    private static final String TAG_DISCUSSIONS = "fg_discussions";
    private static final String TAG_TG_COMMUNICATIONS = "fg_tg_communi";
    private static final String TAG_NEWS = "fg_news";
    private static final String TAG_ARTICLES = "fg_articles";
    private static final String TAG_COURSEWORKS = "fg_courseworks";
    private static final String TAG_CHANGE_PASSWORD = "fg_change_password";
    /**
     * Tag of the fragment for the current section, always set together with navItemIndex.
     * loadHomeFragment looks it up to tell whether that section is already on screen.
     */
    private static String FG_TAG = TAG_HOME;

    /**
     * Used as the position in the drawer menu and in activityTitles, and as the case number in
     * getHomeFragment, so the menu order, the titles array and those cases must stay aligned.
     */
    public static int navItemIndex = 0;
    /**
     * Public and static so other classes can read it. It is set true in onCreate and onResume.
     */
    public static boolean isHomeActivityRunning = false;
    // toolbar titles respected to selected nav menu item
    private String[] activityTitles;

    public static CoordinatorLayout coordinatorLayout;

    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private FrameLayout newsFeedContainer;
    private AppBarLayout appBarLayout;

    private Toolbar toolbar;
    private ProfileRow profile;
    private NewsEventsHeaderFragment newsEventsHeaderFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        activityTitles = getResources().getStringArray(R.array.nav_item_activity_titles);

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        newsFeedContainer = (FrameLayout) findViewById(R.id.newFeedContainer);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        // Read once at creation. getHomeFragment uses this copy for the admin choice in section 2,
        // and onProfileReceived does not replace it.
        profile = MyApplication.getInstance().getProfile();
        // Must run before loadHomeFragment, because it assigns drawerLayout, and loadHomeFragment
        // and getHomeFragment call closeDrawers on it.
        setUpNavigationView();
        setUpCollapsedToolbar();

        // Resets to Home only on a fresh start. After recreation, the fragment manager brings back
        // the frame's fragment and the static fields keep their values.
        if (savedInstanceState == null) {
            navItemIndex = 0;
            FG_TAG = TAG_HOME;
            loadHomeFragment();
        }
        loadHeaderProfile();
        // Handles the launch intent like a later one, so a "position" extra opens the requested
        // section at startup too.
        onNewIntent(getIntent());
        isHomeActivityRunning = true;

    }

    private void setUpCollapsedToolbar() {
        final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        getSupportActionBar().setTitle(getString(R.string.app_name));
        collapsingToolbarLayout.setTitleEnabled(false);
        appBarLayout.setExpanded(true);
        // verticalOffset is 0 when fully expanded and grows more negative as the bar scrolls up.
        // With a range of 300, an offset of -300 sums to 0 and marks the bar collapsed.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = false;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The range is measured on the first callback, once layout has given the bar its
                // size, and is then reused.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }

                if (scrollRange + verticalOffset == 0) {
                    isShow = true;
                    isToolbarCollapsed = true;
                } else if (isShow) {
                    isShow = false;
                    isToolbarCollapsed = false;
                }
            }
        });

    }

    /***
     * Navigation view item click
     * Replacing fragments
     */
    private void setUpNavigationView() {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                if (menuItem.isChecked()) {
                    menuItem.setChecked(false);
                } else {
                    menuItem.setChecked(true);
                }
                menuItem.setChecked(true);

                // Each case sets the index and the tag as a pair, then loadHomeFragment installs
                // or keeps the matching fragment.
                switch (menuItem.getItemId()) {
                    case R.id.home:
                        navItemIndex = 0;
                        FG_TAG = TAG_HOME;
                        break;
                    case R.id.discussions:
                        navItemIndex = 1;
                        FG_TAG = TAG_DISCUSSIONS;
                        // Opening Discussions clears its change flag. getHomeFragment clears it
                        // again when it builds that fragment.
                        MyApplication.getInstance().getPrefManager().setIsDissChanged(false);
                        break;
                    case R.id.tg_communication:
                        navItemIndex = 2;
                        FG_TAG = TAG_TG_COMMUNICATIONS;
                        break;
                    case R.id.recent_activities:
                        navItemIndex = 3;
                        FG_TAG = TAG_NEWS;
                        break;
                    case R.id.articles:
                        navItemIndex = 4;
                        FG_TAG = TAG_ARTICLES;
                        break;
                    case R.id.coursework:
                        FG_TAG = TAG_COURSEWORKS;
                        navItemIndex = 5;
                        break;

                    default:
                        navItemIndex = 0;
                }
                loadHomeFragment();
                return true;
            }
        });
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);


            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Opening the drawer asks for a new profile. fetchProfile only sends the request
                // when Utils.isProfileRequestTimeout allows it, and the reply comes back to
                // onProfileReceived.
                fetchProfile();
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        // Matches the toolbar's drawer icon to the drawer's current open or closed state.
        actionBarDrawerToggle.syncState();

        MyApplication.getInstance().getPrefManager().setOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only these three keys change the unread dots. Changes to any other preference
                // are ignored here.
                if (key.equals("is_change_diss") || key.equals("is_change_tg_comm") || key.equals("is_change_news")) {
                    refreshNavigationView();
                }
            }
        });
    }

    private void fetchProfile() {
        if (Utils.isProfileRequestTimeout()) {
            ProfileRequest profileRequest = new ProfileRequest(MainActivity.this);
            profileRequest.get();
        }
    }

    /**
     * Menu positions 1, 2 and 3 are Discussions, the communications section and News, as in
     * navItemIndex. A flag that is set shows the menu_dot view on that item, and a null action
     * view removes it.
     */
    private void refreshNavigationView() {
        if (MyApplication.getInstance().getPrefManager().isDissChanged()) {
            navigationView.getMenu().getItem(1).setActionView(R.layout.menu_dot);
        } else {
            navigationView.getMenu().getItem(1).setActionView(null);
        }
        if (MyApplication.getInstance().getPrefManager().isTgChanged()) {
            navigationView.getMenu().getItem(2).setActionView(R.layout.menu_dot);
        } else {
            navigationView.getMenu().getItem(2).setActionView(null);
        }
        if (MyApplication.getInstance().getPrefManager().isNewsChanged()) {
            navigationView.getMenu().getItem(3).setActionView(R.layout.menu_dot);
        } else {
            navigationView.getMenu().getItem(3).setActionView(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isHomeActivityRunning = true;
        // Runs on every resume, including right after onCreate, so the section, header and dots
        // are rebuilt whenever the screen returns.
        restoreUI();
        NotificationUtils.clearNotifications(this);
    }

    private void restoreUI() {
        // The password form stays until Back or a drawer section replaces it.
        if (getSupportFragmentManager().findFragmentByTag(TAG_CHANGE_PASSWORD) == null)
            loadHomeFragment();
        // The header fragment is replaced here before setSelectedLastPage is called, so that call
        // reaches the new instance held in newsEventsHeaderFragment.
        loadHeaderNews();
        // Puts back the saved collapse state after loadHomeFragment, which can expand or collapse
        // the bar through toggleNewsFeed.
        appBarLayout.setExpanded(!isToolbarCollapsed);
        newsEventsHeaderFragment.setSelectedLastPage();
        refreshNavigationView();
    }


    /**
     * Shows the fragment for the current navItemIndex under FG_TAG. The menu check, title and
     * header visibility are updated before the fragment is swapped.
     */
    private void loadHomeFragment() {
        selectNavMenu();
        setActivityTitle();
        toggleNewsFeed();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Reselecting the open section finds its tag (for example "fg_discussions"), so only the
        // drawer closes and nothing is rebuilt. After the password form has replaced the frame,
        // the lookup returns null and the section is built again.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FG_TAG);
        if (fragment != null) {
            drawerLayout.closeDrawers();
        } else {
            fragmentTransaction.replace(R.id.frame, getHomeFragment(), FG_TAG);
            fragmentTransaction.commit();
            // Rebuilds the options menu so onCreateOptionsMenu can switch between the search menu
            // and the plain menu for the new section.
            invalidateOptionsMenu();
            loadHeaderNews();
        }
    }

    private void selectNavMenu() {
        // Assumes the drawer menu items are in navItemIndex order.
        navigationView.getMenu().getItem(navItemIndex).setChecked(true);
    }


    private void toggleNewsFeed() {
        // The news header and an expanded app bar appear only on Home. Every other section hides
        // the header and collapses the bar.
        if (navItemIndex != 0) {
            newsFeedContainer.setVisibility(View.GONE);
            appBarLayout.setExpanded(false);
        } else {
            newsFeedContainer.setVisibility(View.VISIBLE);
            appBarLayout.setExpanded(true);
            navigationView.getMenu().getItem(0).setChecked(true);
        }
    }

    /**
     * The section 2 title in activityTitles holds a "_COMPANY_" placeholder, which is replaced
     * with the company name of the current application profile. A 15-character name becomes its
     * first 11 characters plus "...", and a name of 11 characters or fewer is used as is.
     */
    private void setActivityTitle() {
        if (navItemIndex == 2) {
            String title = MyApplication.getInstance().getProfile().getCompanyName();
            if (title.length() > 11) {
                title = title.substring(0, 11) + "...";
            }
            getSupportActionBar().setTitle(activityTitles[navItemIndex].replace("_COMPANY_", title));

        } else {
            getSupportActionBar().setTitle(activityTitles[navItemIndex]);
        }
    }


    /**
     * Builds a new fragment for each call. It also sets static flags on fragment classes, and
     * these flags keep their values across sections. For example, Home turns off Articles swipe
     * refresh, and only the Articles case turns it back on.
     */
    private Fragment getHomeFragment() {
        Fragment fragment;
        switch (navItemIndex) {
            case 0:
                DiscussionsFragment.isFabVisible = false;
                ArticlesFragment.enableSwipeRefresh = false;
                DiscussionsFragment.enableSwipeRefresh = false;
                HomeFragment homeFragment = new HomeFragment();
                homeFragment.setOnFragmentCompleteListener(this);
                fragment = homeFragment;
                break;
            case 1:
                MyApplication.getInstance().getPrefManager().setIsDissChanged(false);
                DiscussionsFragment.isFabVisible = true;
                DiscussionsFragment.enableSwipeRefresh = true;
                DiscussionsFragment discussionsFragment = new DiscussionsFragment();
                discussionsFragment.setOnFragmentCompleteListener(this);
                fragment = discussionsFragment;
                break;
            case 2:
                // Admins get TgCommunicationsFragment, which is given no completion listener, so
                // the drawer is closed here directly. Other users get the thread view for their
                // profile's discussion.
                if (profile.isAdmin()) {
                    drawerLayout.closeDrawers();
                    fragment = new TgCommunicationsFragment();
                } else {
                    TgCommunicationsThreadFragment tgFragment = new TgCommunicationsThreadFragment();
                    tgFragment.setOnFragmentCompleteListener(this);
                    // The discussion id is passed through a static field. It is set before the
                    // fragment is returned and committed, so it is in place when the fragment
                    // starts.
                    TgCommunicationsThreadFragment.discussionId = profile.getDiscussionId();
                    fragment = tgFragment;
                }
                break;
            case 3:
                NewsEventsFragment newsEventsFragment = new NewsEventsFragment();
                newsEventsFragment.setOnFragmentCompleteListener(this);
                fragment = newsEventsFragment;
                break;
            case 4:
                ArticlesFragment.enableSwipeRefresh = true;

                ArticlesFragment articlesFragment = new ArticlesFragment();
                articlesFragment.setOnFragmentCompleteListener(this);
                fragment = articlesFragment;
                break;
            case 5:
                CourseworkFragment courseworkFragment = new CourseworkFragment();
                courseworkFragment.setOnFragmentCompleteListener(this);
                fragment = courseworkFragment;
                break;
            case 6:
                MyApplication.getInstance().logout();
                fragment = new HomeFragment();
                break;

            default:
                fragment = new HomeFragment();
                break;
        }

        return fragment;
    }

    /**
     * A new header fragment replaces the old one on every call. commitAllowingStateLoss lets the
     * commit go through even after the activity state has been saved, and the header is rebuilt on
     * the next resume in any case.
     */
    private void loadHeaderNews() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        newsEventsHeaderFragment = new NewsEventsHeaderFragment();
        fragmentTransaction.replace(R.id.newFeedContainer, newsEventsHeaderFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // Back works in this order: close an open drawer, leave the password form, return from any
        // other section to Home, and finally the default Back. From Articles, one Back goes to
        // Home and a second one leaves.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
            return;
        }

        // Back from the password form returns to the section it was opened from.
        if (getSupportFragmentManager().findFragmentByTag(TAG_CHANGE_PASSWORD) != null) {
            loadHomeFragment();
            return;
        }

        if (navItemIndex != 0) {
            navItemIndex = 0;
            FG_TAG = TAG_HOME;
            loadHomeFragment();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void startActivity(Intent intent) {
        // Search intents launched from this activity, such as a query submitted in the SearchView,
        // get a "search" extra naming the section: 1 is discussions, 2 is tg and 4 is articles.
        // Other sections pass the intent unchanged.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            if (navItemIndex == 1) { //Discussions
                intent.putExtra("search", "discussions");
            } else if (navItemIndex == 2) { // TgCommunications
                intent.putExtra("search", "tg");
            } else if (navItemIndex == 4) { // Articles
                intent.putExtra("search", "articles");
            }
        }
        super.startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search menu appears only for sections 1, 2 and 4, the same set that startActivity
        // tags. The null checks leave the menu in place if the search item or its action view is
        // absent.
        if (navItemIndex == 1 || navItemIndex == 4 || navItemIndex == 2) {
            getMenuInflater().inflate(R.menu.menu_main_search, menu);
            final MenuItem searchItem = menu.findItem(R.id.action_search);
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = null;
            if (searchItem != null) {
                searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            }
            if (searchView != null) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            }
        } else {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_privacy:
                Intent i = new Intent(this, PrivacyPolicyActivity.class);
                startActivity(i);
                break;
            case R.id.action_logout:
                MyApplication.getInstance().logout();
                break;
            case R.id.action_change_password:
                newsFeedContainer.setVisibility(View.GONE);
                getSupportActionBar().setTitle(R.string.title_change_password);
                // The password form goes into the shared frame under its own tag, without a
                // back-stack entry and without changing navItemIndex or FG_TAG. Back and restoreUI
                // find it by that tag, and loadHomeFragment then rebuilds the section it replaced.
                getSupportFragmentManager().beginTransaction().replace(R.id.frame, new ChangePasswordFragment(), TAG_CHANGE_PASSWORD).commit();
                break;
            default:
                break;
        }

        // The toolbar's up button goes through the same Back handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // A value of -1 means no "position" extra. Only position 2 is acted on, and it opens
            // the communications section.
            int position = intent.getIntExtra("position", -1);
            if (position >= 0) {
                switch (position) {
                    case 2:
                        navItemIndex = 2;
                        FG_TAG = TAG_TG_COMMUNICATIONS;
                        loadHomeFragment();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onFragmentLoaded() {
        drawerLayout.closeDrawers();
    }


    private void loadHeaderProfile() {
        // Reads the stored profile row from the content provider. If there is no row, the header
        // is left as it is, and the cursor is closed in every case.
        Cursor cursor = getApplicationContext().getContentResolver().query(AppContentProvider.URI_PROFILE, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                ProfileRow profile = new ProfileRow(cursor);

                View header = navigationView.getHeaderView(0);
                TextView userName = (TextView) header.findViewById(R.id.name);
                String fullName = "";
                // The first and last names are joined by a space when both are present, so "Ana"
                // and "Lee" give "Ana Lee". A first name alone gives "Ana".
                fullName = TextUtils.isEmpty(profile.getFirstName()) ? fullName : profile.getFirstName();
                fullName = TextUtils.isEmpty(profile.getLastName()) ? fullName : fullName + " " + profile.getLastName();

                userName.setText(fullName);
                final ImageView profilePic = (ImageView) header.findViewById(R.id.imageProfile);
                if (profile.getProfileImage() != null) {
                    String url = profile.getProfileImage().getMedium();
                    if (url != null) {
                        MyApplication.getInstance().getImageLoader().get(url, new ImageLoader.ImageListener() {
                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                // Volley's ImageLoader may call back at once with no bitmap before
                                // the download finishes, so only a real bitmap is drawn. Load
                                // errors leave the current image in place.
                                if (response.getBitmap() != null) {

                                    profilePic.setImageBitmap(Utils.getRoundedCornerBitmap(response.getBitmap(), Utils.dpToPx(response.getBitmap().getWidth())));
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        });
                    }
                }
                profilePic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(MainActivity.this, CompanyProfileActivity.class);
                        // The company id is read from the application profile at click time, not
                        // from the row shown in the header.
                        i.putExtra("companyId", MyApplication.getInstance().getProfile().getCompanyId());
                        MainActivity.this.startActivity(i);
                    }
                });

            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public void onProfileError(ApiError error) {

    }

    @Override
    public void onProfileReceived(Profile result, Discussion discussion) {
        // Stores the received profile and discussion and records the request time in epoch
        // seconds. The header is then reloaded from the provider, so it shows the stored row.
        DatabaseHandler.getInstance(getApplicationContext()).insertProfile(result, discussion);
        MyApplication.getInstance().getPrefManager().setProfileRequestTime(System.currentTimeMillis() / 1000);
        loadHeaderProfile();
    }

    @Override
    public void onRequestFailed(VolleyError error) {

    }
}

package app.renvetra.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The manifest's searchable activity. It shows nothing: it hands the query on to the results
 * screen of the section named by the "search" extra (set by MainActivity) and finishes.
 */
public class SearchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            String search = intent.getStringExtra("search");

            Intent results = null;
            if ("articles".equals(search)) {
                results = new Intent(this, ArticlesSearchResultsActivity.class);
            } else if ("discussions".equals(search)) {
                results = new Intent(this, DiscussionsSearchActivity.class);
            } else if ("tg".equals(search)) {
                // The thread being shown in the TG section is the one searched.
                TgCommunicationsThreadSearchActivity.discussionId = TgCommunicationsThreadFragment.discussionId;
                results = new Intent(this, TgCommunicationsThreadSearchActivity.class);
            }

            if (results != null) {
                results.putExtra("query", query);
                startActivity(results);
            }
        }
        finish();
    }
}

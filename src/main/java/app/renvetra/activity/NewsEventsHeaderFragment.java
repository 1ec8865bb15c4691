package app.renvetra.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.renvetra.R;
import app.renvetra.app.MyApplication;
import app.renvetra.database.AppContentProvider;
import app.renvetra.database.DatabaseHandler;
import app.renvetra.database.model.ArticleRow;
import app.renvetra.helper.Utils;
import app.renvetra.network.ArticlesRequest;
import app.renvetra.network.model.ApiError;
import app.renvetra.network.model.Article;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.List;

/**
 * The news header on home: the stored news (article rows of type "2") as pages; a tap opens the
 * news item. MainActivity makes a new instance on every resume, so the page last selected is kept
 * in a static field and shown again through setSelectedLastPage.
 */
public class NewsEventsHeaderFragment extends Fragment implements ArticlesRequest.ArticleRequestListener {
    private String TAG = NewsEventsHeaderFragment.class.getSimpleName();

    private static int lastSelectedPage = 0;

    private ViewPager viewPager;
    private HeaderPagerAdapter mAdapter;
    private Cursor cursor;
    /**
     * Set by setSelectedLastPage, which may run before the pages have loaded; the load then
     * selects the page.
     */
    private boolean shouldSelectLastPage = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_events_header, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.header_pager);
        mAdapter = new HeaderPagerAdapter();
        viewPager.setAdapter(mAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                lastSelectedPage = position;
            }
        });

        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // Same rows and order as the news list.
                return new CursorLoader(getActivity(), AppContentProvider.URI_ARTICLES, ArticleRow.FIELDS, "type= ?", new String[]{"2"}, "articleId desc");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
                cursor = c;
                mAdapter.notifyDataSetChanged();
                if (shouldSelectLastPage) {
                    selectLastPage();
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                cursor = null;
                mAdapter.notifyDataSetChanged();
            }
        });

        // On a fresh install nothing is stored yet, so the news are fetched as the news list does.
        if (Utils.isNewsRequestTimeout()) {
            new ArticlesRequest(this).fetchNews();
        }

        return view;
    }

    /**
     * Shows the page selected last time, now or as soon as the pages are loaded.
     */
    public void setSelectedLastPage() {
        shouldSelectLastPage = true;
        selectLastPage();
    }

    private void selectLastPage() {
        // A stored page past the end (fewer news now) leaves the selection as it is.
        if (viewPager != null && lastSelectedPage < mAdapter.getCount()) {
            viewPager.setCurrentItem(lastSelectedPage, false);
        }
    }

    @Override
    public void onNewsEventsReceived(List<Article> articles) {
        DatabaseHandler.getInstance(MyApplication.getInstance().getApplicationContext()).clearNewsEvents();
        DatabaseHandler.getInstance(MyApplication.getInstance().getApplicationContext()).insertArticles(articles, "2");
        MyApplication.getInstance().getPrefManager().setNewsLastRequestTime(System.currentTimeMillis() / 1000);
    }

    @Override
    public void onArticlesReceived(List<Article> articles) {
    }

    @Override
    public void onRelatedArticlesReceived(List<Article> articles) {
    }

    @Override
    public void onArticlesFetchError(ApiError error) {
    }

    @Override
    public void onRequestFailed(VolleyError error) {
    }

    /**
     * One page per row of the loader's cursor: image, title and date.
     */
    private class HeaderPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt whenever the cursor changes.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = LayoutInflater.from(container.getContext()).inflate(R.layout.news_events_header_page, container, false);
            if (cursor.moveToPosition(position)) {
                final ArticleRow articleRow = new ArticleRow(cursor);
                ((TextView) page.findViewById(R.id.title)).setText(articleRow.getTitle());
                ((TextView) page.findViewById(R.id.timestamp)).setText(Utils.getTimeStampMonthDateYear(articleRow.getCreatedAt()));

                final ImageView backdrop = (ImageView) page.findViewById(R.id.backdrop);
                String imagePath = articleRow.getImage().getLarge();
                if (imagePath != null && imagePath.length() > 4 && Patterns.WEB_URL.matcher(imagePath).matches()) {
                    MyApplication.getInstance().getImageLoader().get(imagePath, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            if (response.getBitmap() != null) {
                                backdrop.setImageBitmap(response.getBitmap());
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
                }

                page.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only articleId, as the news list passes it.
                        Intent intent = new Intent(getActivity(), NewsEventFullActivity.class);
                        intent.putExtra("articleId", articleRow.getArticleId());
                        startActivity(intent);
                    }
                });
            }
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}

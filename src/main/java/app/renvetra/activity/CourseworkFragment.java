/*
 * Coursework tab that keeps a two-column grid fed from the local content provider and syncs it
 * with the server. A CursorLoader on URI_COURSEWORK swaps each new cursor into CourseWorksAdapter
 * and into the shared cursor field. CourseworkRequest results are only written to the database,
 * never handed to the adapter. A fetch runs on view creation when the request timeout check allows
 * it, and on every pull-to-refresh. Tapping an item opens an already downloaded attachment in a
 * viewer app or else starts DownloadFileFromURL. That task shows a progress notification, writes
 * the file and ends with a toast or an OPEN snackbar.
 */
package app.renvetra.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;

import app.renvetra.R;
import app.renvetra.adapter.CourseWorksAdapter;
import app.renvetra.app.MyApplication;
import app.renvetra.database.AppContentProvider;
import app.renvetra.database.DatabaseHandler;
import app.renvetra.database.model.CourseworkRow;
import app.renvetra.helper.Utils;
import app.renvetra.network.CourseworkRequest;
import app.renvetra.network.model.ApiError;
import app.renvetra.network.model.Coursework;

import com.android.volley.VolleyError;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Two-column grid of courseworks read from the local content provider. Server results are written
 * to the database and reach the grid through the loader. Attachments are opened or downloaded
 * under Pictures/renvetra.
 */
public class CourseworkFragment extends Fragment implements
        CourseworkRequest.CourseworkRequestListener,
        SwipeRefreshLayout.OnRefreshListener,
        CourseWorksAdapter.CourseworkListener {
    private String TAG = CourseworkFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private CourseworkRequest courseworkRequest;
    /**
     * A two-column GridLayoutManager once created.
     */
    private RecyclerView.LayoutManager mLayoutManager;

    // Data
    private Cursor cursor;
    private LinearLayout layoutContainer;
    private CourseWorksAdapter mAdapter;
    /**
     * One builder shared by every download in flight; each task posts it under its own
     * notification id.
     */
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;

    /**
     * Notified from onAttach only if it was set before the fragment attached.
     */
    private OnFragmentCompleteListener listener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coursework, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        layoutContainer = (LinearLayout) view.findViewById(R.id.container);

        courseworkRequest = new CourseworkRequest(this);

        // Setup refresh listener which triggers new data loading
        swipeRefreshLayout.setOnRefreshListener(this);

        // Recycler view
        mLayoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(mLayoutManager);

        // Queried synchronously so the adapter has rows before the loader's first result; it uses
        // the same projection and courseworkId ascending order as the loader, so positions mean
        // the same rows.
        cursor = getActivity().getContentResolver().query(AppContentProvider.URI_COURSEWORK, CourseworkRow.FIELDS, null, null, "courseworkId asc");

        mAdapter = new CourseWorksAdapter(getActivity(), cursor, this);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Loader id 0; a later initLoader with the same id reuses this loader instead of creating
        // another.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new CursorLoader(getActivity(), AppContentProvider.URI_COURSEWORK, CourseworkRow.FIELDS, null, null, "courseworkId asc");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
                mAdapter.swapCursor(c);
                // The field follows the adapter's cursor so that click positions index exactly the
                // rows on screen.
                cursor = c;
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                // The adapter releases its cursor when the loader is reset.
                mAdapter.swapCursor(null);
            }
        });


        /**
         * Courseworks are fetched from the server only when the last
         * request has timed out, otherwise the local database is shown
         */
        if (Utils.isCourseworkRequestTimeout()) {
            fetchCourseWorks();
        }


        // These are used only by DownloadFileFromURL.
        mNotifyManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(getActivity());

        return view;
    }

    /**
     * Extracts the file name from the last segment of the path
     *
     * @param title
     * @param path
     * @return fileName
     */
    private String getFileName(String title, String path) {
        String fileName = null;

        try {
            fileName = path.substring(path.lastIndexOf("/") + 1);
        } catch (Exception e) {

        }

        return fileName;
    }


    /**
     * fetching Course Works
     */
    private void fetchCourseWorks() {
        // Results arrive through onCourseworksReceived, onCourseworksFailed or onRequestFailed.
        courseworkRequest.execute(null);
    }

    /**
     * Stores the success time in whole seconds (milliseconds divided by 1000) in the preference
     * manager before saving the rows.
     */
    @Override
    public void onCourseworksReceived(List<Coursework> courseworkList) {
        // update last request timestamp
        MyApplication.getInstance().getPrefManager()
                .setCourseworkLastRequestTime(System.currentTimeMillis() / 1000);

        DatabaseHandler.getInstance(getActivity()).insertCourseworks(courseworkList);

        // Every outcome, success or either failure, stops the pull-to-refresh spinner.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onCourseworksFailed(ApiError error) {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRequestFailed(VolleyError error) {
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Fetches the courseworks from the server
     */
    @Override
    public void onRefresh() {
        fetchCourseWorks();
    }

    @Override
    public void onCourseworkClicked(int position) {
        // The adapter position is resolved against the shared cursor; an out-of-range position
        // does nothing.
        if (cursor.moveToPosition(position)) {
            final CourseworkRow courseworkRow = new CourseworkRow(cursor);

            // A null or empty file path means the coursework has no attachment, so only a toast is
            // shown.
            if (courseworkRow.getFilePath() == null
                    || TextUtils.isEmpty(courseworkRow.getFilePath())) {
                Utils.showToast(getString(R.string.msg_no_attachment));
            } else {

                String fileName = getFileName(courseworkRow.getTitle(), courseworkRow.getFilePath());

                String filePath = getFilePath(fileName);

                // A local copy is looked up by file name alone under Pictures/renvetra, the same
                // place downloads are written.
                if (isFileExisted(fileName)) {
                    previewLoadFile(filePath);
                } else {
                    // With no local copy, a download starts instead of a preview.
                    previewBrowserFile(courseworkRow);
                }
            }
        }
    }


    private void previewBrowserFile(CourseworkRow courseworkRow) {
        try {
            downloadFile(courseworkRow);
            // The toast replaces the _TITLE_ placeholder in the string resource with the
            // coursework title.
            Utils.showToast(getString(R.string.msg_coursework_download_started)
                    .replace("_TITLE_", "" + courseworkRow.getTitle()));
        } catch (Exception e) {
        }
    }


    private void previewLoadFile(String filePath) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            File file = new File(filePath);
            Uri uri = Uri.fromFile(file);

            String mimeType = getMimeType(filePath);

            intent.setDataAndType(uri, mimeType);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            MyApplication.getInstance().getApplicationContext().startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Looks up the type by extension, e.g. "notes.pdf" gives "application/pdf"; an unknown or
     * absent extension gives null.
     */
    public static String getMimeType(String url) {
        String type = null;

        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        return type;
    }

    /**
     * Checks the same Pictures/renvetra/<fileName> location that doInBackground writes to.
     */
    private boolean isFileExisted(String fileName) {
        String root = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).toString();

        File myDir = new File(root + "/renvetra");
        File file = new File(myDir, fileName);

        return (file.exists());
    }

    /**
     * Builds that same path as a string for previewLoadFile.
     */
    private String getFilePath(String fileName) {
        String root = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).toString();

        File myDir = new File(root + "/renvetra");
        File file = new File(myDir, fileName);

        return file.toString();
    }

    /**
     * The download button always downloads, even when a local copy exists; doInBackground deletes
     * the old file first.
     */
    @Override
    public void onCourseworkDownloadClicked(int position) {
        if (cursor.moveToPosition(position)) {
            final CourseworkRow courseworkRow = new CourseworkRow(cursor);
            downloadFile(courseworkRow);
        }
    }

    private void downloadFile(CourseworkRow courseworkRow) {
        String fileUrl = courseworkRow.getFilePath();

        if (fileUrl == null || TextUtils.isEmpty(fileUrl)) {
            Utils.showToast(getString(R.string.msg_no_attachment));
        } else {
            String fileName = getFileName(courseworkRow.getTitle(), fileUrl);

            // The coursework id also becomes the notification id, so it must parse as an int; the
            // URL and file name travel again as execute arguments for doInBackground.
            new DownloadFileFromURL(courseworkRow.getCourseworkId(), courseworkRow.getTitle(),
                    fileName, fileUrl)
                    .execute(fileUrl, fileName);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // onFragmentLoaded fires here only when setOnFragmentCompleteListener was called before
        // attachment.
        if (listener != null) {
            listener.onFragmentLoaded();
        }
    }

    public void setOnFragmentCompleteListener(OnFragmentCompleteListener listener) {
        this.listener = listener;
    }

    public interface OnFragmentCompleteListener {
        void onFragmentLoaded();
    }

    /**
     * Remove download notification
     *
     * @param notifyId
     */
    public void removeNotification(int notifyId) {
        // Cancels by id through the application context, so it does not need the fragment to be
        // attached.
        NotificationManager nMgr = (NotificationManager) MyApplication.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(notifyId);
    }


    /**
     * Downloads one attachment off the main thread. onPreExecute posts a 0% notification,
     * doInBackground copies the stream to disk and publishes progress, and onPostExecute removes
     * the notification and reports the result.
     */
    class DownloadFileFromURL extends AsyncTask<String, Integer, String> {
        String id;
        String name;
        String fileName;
        /**
         * Starts as the download URL and is replaced in doInBackground by the local path that
         * onPostExecute scans.
         */
        String filePath;
        int notificationId;

        public DownloadFileFromURL(String id, String name, String fileName, String filePath) {
            this.id = id;
            this.name = name;
            this.fileName = fileName;
            this.filePath = filePath;

            // Throws NumberFormatException for a non-numeric id, before the task can start.
            notificationId = Integer.parseInt(id);
        }

        /**
         * Before starting background thread
         * Show download notification
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mBuilder.setContentTitle(name)
                    .setContentText("Downloading " + fileName)
                    .setSmallIcon(R.drawable.ic_download);

            // Max of 100 with determinate progress, so later updates pass a plain percentage.
            mBuilder.setProgress(100, 0, false);
            mNotifyManager.notify(notificationId, mBuilder.build());
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            File file = null;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(f_url[0]);
                String fileName = f_url[1];

                String root = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES).toString();

                File myDir = new File(root + "/" + "renvetra");
                // Creates Pictures/renvetra when it does not exist yet.
                myDir.mkdirs();

                file = new File(myDir, fileName);
                // An existing copy is removed so the download always writes into an empty file.
                if (file.exists()) {
                    file.delete();
                }

                filePath = file.toString();

                URLConnection connection = url.openConnection();
                connection.connect();

                // Time of the last progress update; starting at 0 lets the first chunk publish at
                // once.
                long lastProgressTicks = 0;

                // this will be useful so that you can show a typical 0-100%
                // progress bar
                int fileLength = connection.getContentLength();

                // download the file
                input = new BufferedInputStream(url.openStream(),
                        8192);

                output = new FileOutputStream(file);

                // Reads 1 KB at a time through an 8 KB buffered stream; openStream opens a second
                // connection, separate from the one used for the length.
                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;

                    long currentDownloadTicks = System.currentTimeMillis();

                    // update the progress every one second, when the server gave the length
                    if (fileLength > 0 && currentDownloadTicks > (lastProgressTicks + 1000)) {
                        // Percent from bytes so far: 512,000 of 1,024,000 gives 51,200,000 /
                        // 1,024,000 = 50; the long product keeps large files from overflowing int.
                        // Nothing is published when getContentLength returned -1.
                        publishProgress((int) ((total * 100) / fileLength));
                        lastProgressTicks = currentDownloadTicks;
                    }

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                // These closes are skipped when an exception is thrown; the catch block closes the
                // streams instead.
                input.close();

            } catch (Exception e) {
                // A failed download closes its streams, leaves no partial file and hands
                // onPostExecute null.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (Exception closeError) {
                }
                if (file != null)
                    file.delete();
                return null;
            }

            // Success returns the field file name; onPostExecute only checks it for null.
            return fileName;
        }

        /**
         * Updating progress bar
         */
        protected void onProgressUpdate(Integer... progress) {
            // Reposts the same notification id, so the existing notification is updated rather
            // than duplicated.
            mBuilder.setProgress(100, progress[0], false);
            mNotifyManager.notify(notificationId, mBuilder.build());
        }


        /**
         * After completing background task
         * Remove the notification and show a snackbar
         **/
        @Override
        protected void onPostExecute(String result) {
            // scanning the sdcard - this will make file visible on Gallery /
            // computer
            MediaScannerConnection.scanFile(MyApplication.getInstance().getApplicationContext(),
                    new String[]{filePath},
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        // The scan runs whether the download succeeded or failed; its completion
                        // listener does nothing.
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });

            // The progress notification is removed before the outcome is reported.
            removeNotification(notificationId);

            if (result == null) {
                // The failure message puts the coursework title in place of _TITLE_.
                Utils.showToast(MyApplication.getInstance().getString(R.string.msg_coursework_download_failed).replace("_TITLE_", name));
                return;
            }

            // show snackbar on download complete
            Snackbar snackbar = Snackbar
                    .make(MainActivity.coordinatorLayout,
                            name + " is downloaded", Snackbar.LENGTH_LONG)
                    .setAction("OPEN", new View.OnClickListener() {
                        // OPEN rebuilds the local path from the file name and previews it; the
                        // snackbar is anchored to MainActivity's static coordinatorLayout.
                        @Override
                        public void onClick(View view) {
                            // preview downloaded file
                            previewLoadFile(getFilePath(fileName));
                        }
                    });

            snackbar.show();
        }
    }


    /**
     * Touch for recycler view
     */
    class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        /**
         * Turns raw touches into clicks for an ArticlesFragment.ClickListener: a tap reports
         * onClick and a long press reports onLongClick, each with the child view under the finger
         * and its position.
         */
        private GestureDetector gestureDetector;
        private ArticlesFragment.ClickListener clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ArticlesFragment.ClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true marks a completed single tap, which onInterceptTouchEvent
                    // waits for before reporting a click.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    // A long press outside any child, or without a listener, is ignored.
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildPosition(child));
            }
            // Returns false so the RecyclerView and its children still receive every touch.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }
}

/*
 * Lets the user search online subtitle sites for the video whose path is passed in, pick a result,
 * download it and extract it next to the video. Requests come from the first load, from the
 * spinners and search view in the non-mobile layout, or from the options menu in the mobile
 * layout, and all go through searchForSubtitle. That method starts a SubtitleSearchTask whose
 * results fill EndlessSearchListAdapter, which fetches further pages with LoadMoreTask once its
 * last data row is drawn. A confirmed row click runs DownloadTask, whose saved file goes through
 * prepareExtract, checkIfSubtitleExists and extractSubtitle. The fragment is retained, so the
 * tasks, the selections and the isDead flag outlive activity re-creation.
 */
package jallador.videoplayer.gom.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jallador.videoplayer.gom.App;
import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.activities.MediaBrowserActivity;
import jallador.videoplayer.gom.archive.Archive;
import jallador.videoplayer.gom.archive.ArchiveEntry;
import jallador.videoplayer.gom.database.VideoTable;
import jallador.videoplayer.gom.dialog.GetProDialog;
import jallador.videoplayer.gom.subserch.SubtitleApi;
import jallador.videoplayer.gom.subserch.SubtitleItem;
import jallador.videoplayer.gom.subserch.SubtitleSearch;
import jallador.videoplayer.gom.utils.DataFolderUtils;
import jallador.videoplayer.gom.utils.NumberFormatUtils;
import jallador.videoplayer.gom.utils.VideoFileUtils;

import org.apache.commons.io.FilenameUtils;

/**
 * Also acts as the list's click listener, so a tap on a result row lands in onItemClick, which
 * starts the download flow.
 */
public class FindSubtitleFragment extends AdViewFragment implements AdapterView.OnItemClickListener {

    /**
     * Public tag string that other code can use to identify this fragment.
     */
    public static final String FRAGMENT_ID_FIND_SUBTITLE = "find_subtitle";

    /**
     * Menu item ids 997 to 999 sit between the site item ids (0 up to the number of sites) and the
     * language item ids (1000 and up), so onOptionsItemSelected can tell the groups apart by
     * numeric range alone.
     */
    public static final int MENU_ACTION_SEARCH = 997;
    private static final int MENU_ACTION_SITE = 998;
    private static final int MENU_ACTION_LANGUAGE = 999;

    private VideoTable mVideoTable;

    /**
     * Video path taken from the "path" argument in onCreate. It seeds the first query and is the
     * target folder and base name for extraction.
     */
    private String mPath = null;

    /**
     * The latest search task. searchForSubtitle reads it to drop duplicate requests or to cancel a
     * different search that is still running.
     */
    private SubtitleSearchTask mSubtitleSearchTask;
    private ProgressBar mProgress;
    private EndlessSearchListAdapter mSearchAdapter;
    /**
     * Site and language are indexes into the lists from SubtitleApi and the language utils. The
     * language index only means something for the currently selected site.
     */
    private int mSelectedSite = 0;
    private int mSelectedLanguage = 0;
    /**
     * Last non-empty query handed to searchForSubtitle. The mobile menu reuses it when the site or
     * language changes, because that layout has no search view to read from.
     */
    private String mLastQuery = "";

    /**
     * Cleared by the first searchForSubtitle call that gets past its empty-query check. Because
     * the instance is retained, onActivityCreated runs the automatic search only once, not again
     * after re-creation.
     */
    private boolean isFirstSearch = true;

    private ArrayAdapter<CharSequence> mLangAdapter;

    private ArrayAdapter<CharSequence> mSiteAdapter;

    private SubtitleSearch mSubtitleSearch;

    /**
     * The single active download. onItemClick cancels it before replacing it, and the lifecycle
     * methods move its progress dialog between activities.
     */
    private DownloadTask mDownloadTask;

    // Views
    private SearchView mSearchView;
    private Spinner mLangSpinner;
    private Spinner mSiteSpinner;

    private ListView mList;
    private TextView mEmptyView;

    private LayoutInflater mLayoutInflater;
    private LinearLayout mListLayout;

    private Button mCloseButton;

    // Dialogs
    private Dialog mInfoDialog;
    private Dialog mMultipleFilesDialog;
    private Dialog mWarningDialog;

    /**
     * True between onStop and onStart. The search and download tasks read it so that they do not
     * touch views or show toasts while the fragment is stopped, and the download loop stops
     * reading when it is set.
     */
    private boolean isDead = false;

    /**
     * Factory that stores the video path under the "path" key. onCreate reads the same key back,
     * so both must change together.
     */
    public static FindSubtitleFragment newInstance(String videoPath) {
        FindSubtitleFragment f = new FindSubtitleFragment();
        Bundle args = new Bundle();
        args.putString("path", videoPath);

        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both helpers get the application context, so they do not hold on to an activity that the
        // retained fragment outlives.
        mVideoTable = VideoTable.getInstance(getActivity().getApplicationContext());
        mSubtitleSearch = new SubtitleSearch(getActivity().getApplicationContext());

        Bundle args = getArguments();
        if (args != null) {
            mPath = args.getString("path");
        }

        // Built once here because the site list does not depend on the layout. The language
        // adapter, by contrast, depends on the selected site and is rebuilt in setUpViews and
        // whenever the site changes.
        mSiteAdapter = new ArrayAdapter<CharSequence>(getActivity().getApplicationContext(),
                android.R.layout.simple_spinner_item, SubtitleApi.getAllSites());
        mSiteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps mSubtitleSearchTask, mDownloadTask and mSearchAdapter alive
        // across configuration changes. The rest of this method reconnects them to the new views
        // and activity.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        setUpViews();

        App.debug("onActivityCreated()");

        // Reuses the retained adapter, so results found before a rotation show up again without a
        // new search.
        if (mSearchAdapter == null) {
            mSearchAdapter = new EndlessSearchListAdapter();
        }
        mList.setAdapter(mSearchAdapter);

        // init search for a subtitle
        if (isFirstSearch) {
            // The first query comes from getQueryForPath. For a known TV episode it is the show
            // title plus season and episode, otherwise a title derived from the file name.
            searchForSubtitle(getQueryForPath(mPath), mSelectedSite, mSubtitleSearch
                    .getLanguageUtils().getLanguageId(mSelectedLanguage, mSelectedSite));
        }
        // and we return to the find subtitle fragment with a search result to
        // show
        else {
            // A search is still running from before re-creation, so the progress bar is shown
            // again without animation until that task's onPostExecute shows the list.
            if (mSubtitleSearchTask != null && mSubtitleSearchTask.isRunning()) {
                setListShown(false, false);
            }
        }

        // attach dialog
        if (mDownloadTask != null && mDownloadTask.isRunning()) {
            // The download's old progress dialog was dismissed in onDetach, so a new one is built
            // for the new activity.
            mDownloadTask.attachDialog(getActivity());
        }

    }

    /**
     * Restores the saved site but falls back to site 0 for non-pro builds. Only the non-mobile
     * layout has spinners, a search view and a close button. The mobile layout gets the same
     * controls from onCreateOptionsMenu.
     */
    private void setUpViews() {
        mSelectedSite = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(
                "subtitle_search_site", 0);

        if (!App.isProVersion())
            mSelectedSite = 0;

        // The view fields used in this block are only looked up by onCreateView in the non-mobile
        // layout, so this guard must match the one there.
        if (!isMobileLayout()) {
            mSearchView.setSubmitButtonEnabled(true);
            mSearchView.setFocusable(false);

            mEmptyView.setTypeface(App.MUSEOSANS_500);

            mLangAdapter = new ArrayAdapter<CharSequence>(getActivity()
                    .getApplicationContext(), android.R.layout.simple_spinner_item, mSubtitleSearch
                    .getLanguageUtils().getLanguageList(mSelectedSite));
            mLangAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mLangSpinner.setAdapter(mLangAdapter);
            mLangSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Changing the language runs a new search with the text now in the search
                    // view. An identical search that is still running is not restarted, because
                    // searchForSubtitle drops it.
                    mSelectedLanguage = position;
                    int site = mSiteSpinner.getSelectedItemPosition();
                    String lang = mSubtitleSearch.getLanguageUtils().getLanguageId(position, site);
                    searchForSubtitle(mSearchView.getQuery().toString(), site, lang);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });

            mSiteSpinner.setAdapter(mSiteAdapter);

            // Guards against a saved index that is out of range for the current site list, for
            // example when fewer sites are returned than when the value was stored.
            if (mSelectedSite < mSiteAdapter.getCount()) {
                mSiteSpinner.setSelection(mSelectedSite);
            }

            mSiteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    // Non-pro users may only use site 0. Any other pick shows the upgrade dialog
                    // and snaps the spinner back to 0.
                    if (!App.isProVersion() && position != 0) {
                        if (position != 0) {
                            new GetProDialog(getActivity(), 2)
                                    .show();
                            mSiteSpinner.setSelection(0);
                        }
                    }

                    else if (position != mSelectedSite) {
                        mSelectedSite = position;
                        // A new site has its own language list, so the language spinner gets a new
                        // adapter. The language id is then read from the spinner's position in
                        // that new adapter, not from mSelectedLanguage.
                        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                                getActivity(), android.R.layout.simple_spinner_item, mSubtitleSearch
                                        .getLanguageUtils().getLanguageList(position));
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        mLangSpinner.setAdapter(adapter);
                        App.debug("onItemSelected()");
                        String lang = mSubtitleSearch.getLanguageUtils().getLanguageId(
                                mLangSpinner.getSelectedItemPosition(), position);
                        searchForSubtitle(mSearchView.getQuery().toString(), position, lang);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }

            });

            SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Hide Keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard and moves focus to the list before searching, so the
                    // results are not hidden behind the input.
                    imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                    mList.requestFocus();

                    int site = mSiteSpinner.getSelectedItemPosition();
                    String lang = mSubtitleSearch.getLanguageUtils().getLanguageId(
                            mLangSpinner.getSelectedItemPosition(), site);
                    searchForSubtitle(mSearchView.getQuery().toString(), site, lang);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            };
            mSearchView.setOnQueryTextListener(listener);
            // Puts the automatic first query into the box without submitting it. Later spinner
            // changes re-run the search with this text.
            mSearchView.setQuery(getQueryForPath(mPath), false);

            mCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing is delegated to the host activity, which is assumed here to be a
                    // MediaBrowserActivity.
                    getMediaActivity().setFindSubtitleFragmentVisible(null, false);
                }
            });

        }

        // The empty view only shows while the list layout is visible and the adapter reports
        // isEmpty.
        mList.setOnItemClickListener(this);
        mList.setEmptyView(mEmptyView);

    }

    @Override
    public void onStop() {
        // Set before super.onStop so that task callbacks arriving after this point skip their UI
        // work.
        isDead = true;
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        isDead = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        int selectedSite;
        // In the mobile layout there is no site spinner, so mSelectedSite is persisted. Otherwise
        // the spinner's position is the source of truth. Either way, setUpViews reads
        // "subtitle_search_site" back.
        if (isMobileLayout()) {
            selectedSite = mSelectedSite;
        } else {
            selectedSite = mSiteSpinner.getSelectedItemPosition();
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putInt("subtitle_search_site", selectedSite);
        editor.commit();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // detach the dialog
        if (mDownloadTask != null && mDownloadTask.isRunning()) {
            // The progress dialog belongs to the activity that is going away, so it is dismissed
            // here. onActivityCreated builds a new one while the task keeps running.
            mDownloadTask.detatchDialog();
        }

        // Each dialog is dismissed and its reference dropped, so no window stays tied to the
        // detached activity.
        if (mInfoDialog != null && mInfoDialog.isShowing()) {
            mInfoDialog.dismiss();
            mInfoDialog = null;
        }

        if (mMultipleFilesDialog != null && mMultipleFilesDialog.isShowing()) {
            mMultipleFilesDialog.dismiss();
            mMultipleFilesDialog = null;
        }

        if (mWarningDialog != null && mWarningDialog.isShowing()) {
            mWarningDialog.dismiss();
            mWarningDialog = null;
        }

    }

    /**
     * Keeps the inflater for the adapter's row inflation in getView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        App.debug("onCreateView()");

        mLayoutInflater = inflater;
        View layout = inflater.inflate(R.layout.fragment_find_subtitle, container, false);

        // The search view, spinners and close button are only looked up in the non-mobile layout.
        // In the mobile layout those fields stay null.
        if (!isMobileLayout()) {
            mSearchView = (SearchView) layout.findViewById(R.id.search_view);
            mLangSpinner = (Spinner) layout.findViewById(R.id.spinner_language);
            mSiteSpinner = (Spinner) layout.findViewById(R.id.spinner_site);
            mCloseButton = (Button) layout.findViewById(R.id.download_subtitle_button_close);
        }

        mList = (ListView) layout.findViewById(android.R.id.list);
        mProgress = (ProgressBar) layout.findViewById(android.R.id.progress);
        mEmptyView = (TextView) layout.findViewById(android.R.id.empty);
        mListLayout = (LinearLayout) layout.findViewById(R.id.listview_layout);

        return layout;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (isMobileLayout()) {

            // get all entrys of the site
            SubMenu site = menu.addSubMenu(Menu.NONE, MENU_ACTION_SITE, 0, "Site");
            // get all entrys of the language
            SubMenu language = menu.addSubMenu(Menu.NONE, MENU_ACTION_LANGUAGE, 0, "Language");

            // Site items use their site index as the menu id (0, 1, 2, …). onOptionsItemSelected
            // treats any id below the site count as a site choice, and the check mark follows
            // mSelectedSite.
            for (int i = 0; i < SubtitleApi.getAllSites().length; i++)
                site.add(Menu.NONE, i, 0, SubtitleApi.getSiteName(i)).setCheckable(true)
                        .setChecked(i == mSelectedSite);

            // Language ids are shifted by 1000 so they never clash with site ids. For example, the
            // fourth language (index 3) gets id 1003, and onOptionsItemSelected subtracts 1000
            // again.
            int offset = 1000;
            String[] langList = mSubtitleSearch.getLanguageUtils().getLanguageList(mSelectedSite);
            for (int i = 0; i < langList.length; i++)
                language.add(Menu.NONE, i + offset, 0, langList[i]).setCheckable(true)
                        .setChecked(i == mSelectedLanguage);

            // The search action is only added in the mobile layout. Its handling is not in
            // onOptionsItemSelected, which returns false for id 997.
            menu.add(Menu.NONE, MENU_ACTION_SEARCH, 0, R.string.action_search)
                    .setIcon(R.drawable.ic_action_search)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            menu.findItem(MENU_ACTION_SITE).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            menu.findItem(MENU_ACTION_LANGUAGE).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Choosing the site that is already selected falls through to the later branches and ends
        // at return false, so no new search runs.
        if (item.getItemId() < SubtitleApi.getAllSites().length
                && item.getItemId() != mSelectedSite) {
            // don't let changing sites if not pro version
            if (!App.isProVersion() && item.getItemId() != 0) {
                if (item.getItemId() != 0)
                    new GetProDialog(getActivity(), 2).show();
            }

            else {
                // Switching sites resets the language to index 0, because the old index may not
                // exist in the new site's list. The menu is then invalidated so
                // onCreateOptionsMenu rebuilds the language list and check marks.
                mSelectedSite = item.getItemId();
                mSelectedLanguage = 0;
                searchForSubtitle(mLastQuery, mSelectedSite, mSubtitleSearch.getLanguageUtils()
                        .getLanguageId(mSelectedLanguage, mSelectedSite));
                getSherlockActivity().invalidateOptionsMenu();
            }
        }

        else if (item.getItemId() > 999 && (item.getItemId() - 1000) != mSelectedLanguage) {
            // language checker
            mSelectedLanguage = item.getItemId() - 1000;
            // Runs only when the chosen language differs from the current one. It re-runs the last
            // query with the same site.
            searchForSubtitle(mLastQuery, mSelectedSite, mSubtitleSearch.getLanguageUtils()
                    .getLanguageId(mSelectedLanguage, mSelectedSite));
            getSherlockActivity().invalidateOptionsMenu();
        }

        else {
            // Returning false lets other handlers process ids this fragment does not own, such as
            // the search action.
            return false;
        }

        return true;
    }

    /**
     * Central entry point for every search. Null or empty queries are ignored and leave mLastQuery
     * and isFirstSearch unchanged.
     */
    private void searchForSubtitle(final String query, final int site, final String language) {

        if (query == null || query.length() == 0) {
            return;
        }

        mLastQuery = query;
        // Normalises the inputs before comparing them with the running task. For example, the
        // query " The Wire " becomes "The+Wire" and the language "EN " becomes "en". Only spaces
        // are replaced; no other URL encoding is done here.
        String languageId = language.toLowerCase().trim();
        String encodedQuery = query.trim().replace(" ", "+");
        App.debug("query: " + encodedQuery + " site: " + site + " language: " + languageId);

        // if same search is not already running.. Cancel non-relevant tasks to avoid multiple tasks
        if (mSubtitleSearchTask != null
                && mSubtitleSearchTask.isSearchAlreadyRunning(encodedQuery, languageId, site)) {
            // An identical query, language and site is already running, so nothing changes and
            // that task's results will be shown.
            App.debug("Search not started because the same search is already running.");
            return;
        } else if (mSubtitleSearchTask != null && mSubtitleSearchTask.isRunning()) {
            // A different search is still running. Its cancel only sets a flag, so it keeps
            // working in the background, but its onPostExecute will not overwrite the list.
            mSubtitleSearchTask.cancel();
            mSubtitleSearchTask = null;
        }

        // start one
        if (mSubtitleSearchTask == null || !mSubtitleSearchTask.isRunning()) {
            // By this point the field is null or holds a finished task, so this branch always
            // starts a fresh task.
            mSubtitleSearchTask = new SubtitleSearchTask(encodedQuery, languageId, site);
            mSubtitleSearchTask.execute();
        }
        isFirstSearch = false;
    }

    /**
     * Lets outside callers search with the currently selected site and language. Duplicate and
     * empty-query handling come from searchForSubtitle.
     */
    public void doNewSearch(String query) {
        searchForSubtitle(query, mSelectedSite, mSubtitleSearch.getLanguageUtils().getLanguageId(
                mSelectedLanguage, mSelectedSite));
    }

    public String getLastQuery() {
        return mLastQuery;
    }

    /**
     * Switches between the progress bar and the list layout. When animate is false, clearAnimation
     * stops any fade still running so it cannot leave a view half-faded after the visibility
     * change.
     */
    private void setListShown(boolean shown, boolean animate) {

        if (shown == true) {
            if (animate == true) {
                mProgress.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_out));
                mListLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_in));
            } else {
                mProgress.clearAnimation();
                mListLayout.clearAnimation();
            }
            // Visibility is set after the animation starts. The fade then plays while the view
            // takes its final state.
            mProgress.setVisibility(View.GONE);
            mListLayout.setVisibility(View.VISIBLE);
        } else {
            if (animate == true) {
                mProgress.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_in));
                mListLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_out));
            } else {
                mProgress.clearAnimation();
                mListLayout.clearAnimation();
            }
            mProgress.setVisibility(View.VISIBLE);
            mListLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long arg3) {

        // Each tap asks for confirmation before downloading. The dialog is kept in mInfoDialog so
        // onDetach can dismiss it.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setIcon(android.R.drawable.ic_dialog_info);
        alert.setTitle(R.string.dialog_title_information);
        alert.setMessage(R.string.find_subtitle_dialog_info_message);
        alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // first, cancel old tasks if running
                if (mDownloadTask != null && mDownloadTask.isRunning()) {
                    mDownloadTask.cancel();
                }

                // then, add a new one
                mDownloadTask = new DownloadTask();
                // The position is captured when the dialog is created. If the list changes before
                // OK is pressed, the item at that index is downloaded.
                mDownloadTask.execute(mSearchAdapter.getItem(position));

            }
        });
        alert.setNegativeButton(R.string.button_cancel, null);
        // The loading row is disabled by the adapter's isEnabled, so taps only reach this code for
        // real result rows.
        mInfoDialog = alert.show();
    }

    private MediaBrowserActivity getMediaActivity() {
        return (MediaBrowserActivity) getActivity();
    }

    /**
     * Builds the first search query from the video database. For a TV episode it is title + " s" +
     * season + "e" + episode, each formatted by NumberFormatUtils with a width argument of 2.
     * Other known videos use the stored title, and videos not in the table use a title taken from
     * the path.
     */
    public String getQueryForPath(final String videoPath) {
        Cursor cursor = mVideoTable.queryVideo(videoPath);
        String returnString = "";

        // The cursor is closed only on this branch, because the else branch either has no cursor
        // or an empty one.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // video type 1 is a tv show episode
            if (cursor
                    .getInt(cursor.getColumnIndex("video_type")) == VideoTable.VIDEO_TYPE_TV) {
                // Column indexes are looked up by name each time, so the column names must match
                // the video table's schema.
                String title = cursor.getString(cursor.getColumnIndex("title"));
                title += " s"
                        + NumberFormatUtils.formatInt(
                                cursor.getInt(cursor.getColumnIndex("tv_season")), 2);

                title += "e"
                        + NumberFormatUtils.formatInt(
                                cursor.getInt(cursor.getColumnIndex("tv_episode")), 2);
                cursor.close();
                returnString = title;
            } else {
                returnString = cursor.getString(cursor.getColumnIndex("title"));
                cursor.close();
            }

        } else {
            // Fallback for videos with no row in the table.
            returnString = VideoFileUtils.getTitle(videoPath, false);
        }

        return returnString;
    }

    /**
     * Layout mode comes from a boolean resource, so it can differ between device configurations.
     */
    private boolean isMobileLayout() {
        return (getResources().getBoolean(R.bool.is_mobile_layout));
    }

    public SubtitleSearch getSubtitleSearch() {
        return mSubtitleSearch;
    }

    // Browse files inside the archive
    private void prepareExtract(final String videoPath, final String archivePath) {
        // Lists the archive entries and keeps only files that are not ".nfo" files, compared
        // case-insensitively. Directories are skipped because they cannot be a subtitle.
        final Archive archive = new Archive(archivePath);
        Iterable<ArchiveEntry> entries = archive.listFilesInside();

        final ArrayList<ArchiveEntry> subFilesInside = new ArrayList<ArchiveEntry>();

        // Filter files
        for (ArchiveEntry entry : entries) {
            if (!entry.isDirectory() && !entry.getName().toLowerCase().endsWith(".nfo")) {
                subFilesInside.add(entry);
            }
        }

        // Check if the folder contains more than one valid file
        if (subFilesInside.size() > 1) {
            // With more than one candidate, the user picks one from a single-choice list. Choosing
            // an entry closes the dialog and moves on to the existence check.
            String[] fileNames = new String[subFilesInside.size()];
            for (int i = 0; i < subFilesInside.size(); i++) {
                fileNames[i] = subFilesInside.get(i).getName();
            }

            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

            dialog.setTitle(R.string.find_subtitle_extract_multiple_files);
            // Passing -1 starts the list with nothing checked, so no file is chosen until the user
            // taps one.
            dialog.setSingleChoiceItems(fileNames, -1, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkIfSubtitleExists(archive, subFilesInside.get(which), videoPath);
                    dialog.dismiss();
                }
            });
            mMultipleFilesDialog = dialog.show();
        } else if (!subFilesInside.isEmpty()) {
            // Exactly one candidate goes straight to the existence check. An archive with no
            // candidates ends here without any message.
            checkIfSubtitleExists(archive, subFilesInside.get(0), videoPath);
        }

    }

    // Check if a subtitle of this video already exists
    private void checkIfSubtitleExists(final Archive archive, final ArchiveEntry entry, final String videoPath) {
        // The name to check is the video's title from VideoFileUtils plus the archive entry's
        // extension, in the video's folder. For example, "Movie.mkv" with entry "x.srt" checks for
        // "Movie.srt".
        File subtitle = new File(FilenameUtils.getFullPath(videoPath),
                VideoFileUtils.getTitle(videoPath, false) + "."
                        + FilenameUtils.getExtension(entry.getName()));

        // Warn user if subtitle exists.
        if (subtitle.exists()) {
            // An existing file is only overwritten after the user confirms. Cancel leaves the
            // downloaded archive unextracted.
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.setTitle(R.string.dialog_title_warning);
            dialog.setMessage(R.string.find_subtitle_extract_already_exists);
            dialog.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    extractSubtitle(archive, entry, videoPath);
                }
            });
            dialog.setNegativeButton(R.string.button_cancel, null);
            mWarningDialog = dialog.show();
        } else {
            extractSubtitle(archive, entry, videoPath);
        }
    }

    /**
     * Writes the chosen entry next to the video as the video's base name plus the entry's
     * extension, and reports the outcome in a toast. The returned flag is not read by its callers.
     */
    private boolean extractSubtitle(Archive archive, ArchiveEntry entry, String videoPath) {
        String name = FilenameUtils.getBaseName(videoPath);
        String path = FilenameUtils.getFullPath(videoPath);
        String extension = FilenameUtils.getExtension(entry.getName());
        // FilenameUtils.getFullPath already ends with a separator, so the extra "/" gives a
        // doubled separator in the path.
        boolean success = archive.extractFile(entry, path + "/" + name + "." + extension);

        // tell the user whether the extraction was successful or not
        if (success) {
            Toast.makeText(getActivity(), R.string.find_subtitle_extract_success, Toast.LENGTH_LONG)
                    .show();
        } else {
            Toast.makeText(getActivity(), R.string.find_subtitle_extract_error, Toast.LENGTH_LONG)
                    .show();
        }
        return success;

    }

    /**
     * Runs one search off the UI thread. The parameters are fixed in the constructor so that
     * isSearchAlreadyRunning can compare them with a new request.
     */
    private class SubtitleSearchTask extends AsyncTask<Void, String, ArrayList<SubtitleItem>> {
        private String mQuery = "";
        private int mSite = 0;
        private String mLangID = "all";

        /**
         * Soft-cancel flag. AsyncTask.cancel is not used, so doInBackground always finishes and
         * only the result is thrown away.
         */
        private boolean cancel = false;

        // Constructor sets the search parameters
        public SubtitleSearchTask(String query, String langID, int site) {
            mSite = site;
            mLangID = langID;
            mQuery = query;
        }

        /**
         * Only marks the task. Callers drop their reference right after, so a later search can
         * start without waiting.
         */
        public void cancel() {
            cancel = true;
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress bar with a fade while the search runs.
            setListShown(false, true);
        }

        @Override
        protected ArrayList<SubtitleItem> doInBackground(Void... params) {
            // Any exception from the search API is swallowed, so failures show up as an empty
            // result list and the empty view rather than an error.
            long startTime = SystemClock.elapsedRealtime();
            ArrayList<SubtitleItem> searchItems = new ArrayList<SubtitleItem>();
            // search

            try {
                ArrayList<SubtitleItem> temp = mSubtitleSearch.search(mQuery, mLangID, mSite);
                if (temp != null)
                    searchItems.addAll(temp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // keep the progress view visible for at least 800 ms
            if (SystemClock.elapsedRealtime() - startTime < 800l) {
                // Pads short searches up to the minimum time. For example, a search that took 300
                // ms sleeps another 500 ms.
                SystemClock.sleep(800l - (SystemClock.elapsedRealtime() - startTime));
            }
            return searchItems;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(ArrayList<SubtitleItem> result) {
            // Set new data if loading was not canceled.
            if (!cancel && !isDead) {
                // The list is replaced only if this search was not superseded and the fragment is
                // started. A search that finished while stopped is lost, and onActivityCreated
                // does not repeat it because isFirstSearch is already false.
                mSearchAdapter.clear();
                mSearchAdapter.setList(result);
                setListShown(true, true);

            }
        }

        /**
         * Used by searchForSubtitle to drop repeated identical requests. The query and language
         * must already be normalised in the same way.
         */
        public boolean isSearchAlreadyRunning(String query, String langID, int site) {
            return isRunning() && mQuery.equals(query) && mLangID.equals(langID)
                    && mSite == site;

        };

        /**
         * PENDING counts as running, so a task created but not yet started still blocks
         * duplicates.
         */
        public boolean isRunning() {
            return this.getStatus() == AsyncTask.Status.PENDING
                    || this.getStatus() == AsyncTask.Status.RUNNING;
        }
    }

    /**
     * Downloads one chosen subtitle file into the app's "subtitles" data folder with a progress
     * dialog, then passes the saved path to the extraction flow. Errors are stored in mError and
     * reported in onPostExecute.
     */
    private class DownloadTask extends AsyncTask<SubtitleItem, Integer, String> {

        /**
         * May be null while the fragment is detached or after cancel. Every use checks for null.
         */
        private ProgressDialog mDialog;

        private boolean cancel = false;
        /**
         * Set on either failure path in doInBackground, which then returns null. onPostExecute
         * checks it after the cancel flag.
         */
        private Exception mError = null;

        @Override
        protected void onPreExecute() {
            // The dialog is created on the UI thread before the background work starts, so
            // progress updates have a target from the first one.
            attachDialog(getActivity());
        }

        /**
         * Only dismisses the dialog. The task itself continues, and attachDialog can create a new
         * one later.
         */
        public void detatchDialog() {
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
        }

        public void attachDialog(Activity activity) {
            // The dialog is built from the fragment's current activity, while the passed activity
            // only supplies the button label. It cannot be cancelled by back or outside taps; only
            // its button stops the download.
            mDialog = new ProgressDialog(getActivity());
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDialog.setTitle(R.string.dialog_title_downloading);
            mDialog.setMax(100);
            mDialog.setCancelable(false);

            mDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    activity.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // cancel download task, close dialog
                            DownloadTask.this.cancel();
                            return;
                        }
                    });

            mDialog.show();
        }

        @Override
        protected String doInBackground(SubtitleItem... params) {

            // Starts at 0 and is replaced by the server's Content-Length, which HttpURLConnection
            // reports as -1 when the header is missing.
            int contentLength = 0;
            // Default name kept when neither the Content-Disposition header nor the final URL
            // gives a usable file name.
            String remoteFileName = "subtitle.zip";
            String path = DataFolderUtils.getExternalFilesDirectory(getActivity(), "subtitles")
                    + "/";
            URL url = null;
            boolean nameFromHeader = false;
            // Only the first item passed to execute is downloaded.
            SubtitleItem item = params[0];

            try {
                // Some sites need an extra step to find the real file link from the item's
                // description page. Either way, a bad or missing link ends up as mError via the
                // URL constructor or the API call.
                SubtitleApi api = mSubtitleSearch.getSubtitleApi(item.getSubtitleSite());

                // get the download link of the subtitle
                if (api.parseDownloadLinkNeeded()) {
                    url = new URL(api.parseDownloadLink(item.getDescriptionLink()));
                } else {
                    url = new URL(item.getDownloadLink());
                }

            } catch (Exception e) {
                e.printStackTrace();
                mError = e;
                return null;
            }

            HttpURLConnection con = null;
            InputStream is = null;
            OutputStream os = null;

            try {

                // The User-Agent is set to a desktop browser string before connecting. Redirects
                // are followed, and the final address is read afterwards from con.getURL().
                con = (HttpURLConnection) url.openConnection();
                con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1) " +
                        "AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.122 Safari/534.30");
                con.setRequestMethod("GET");
                con.setInstanceFollowRedirects(true);
                // Only reads are limited, to 10 seconds per blocking read. No connect timeout is
                // set.
                con.setReadTimeout(10000);
                con.connect();

                // Download file
                is = con.getInputStream();
                int byteWritten = 0;
                int byteRead = 0;
                int updateCount = 0;

                // get remote filename if possible
                contentLength = con.getContentLength();
                // After redirects this is the final address, which is where the URL-based name
                // guess below comes from.
                String returnUrl = con.getURL().toString();
                App.debug(returnUrl);
                String headerField = con.getHeaderField("Content-Disposition");
                // The header is used as the name source only if it mentions "filename". Otherwise
                // the code falls back to the URL pattern.
                if (headerField != null && headerField.contains("filename")) {
                    nameFromHeader = true;
                }

                App.debug("Use Content-Disposition: " + nameFromHeader
                        + " Header: " + headerField);
                if (nameFromHeader == true) {
                    // Takes everything after "filename=" with optional spaces around "=". For
                    // example, attachment; filename="sub.zip" yields "sub.zip", and the quote
                    // stripping below turns it into sub.zip.
                    Pattern p = Pattern.compile("filename\\s?=\\s?(.*)");
                    Matcher m = p.matcher(headerField);
                    if (m.find()) {
                        String fName = m.group(1).trim();
                        // trim " characters on the beginning and end of the String
                        if (fName.startsWith("\""))
                            fName = fName.substring(1);
                        if (fName.endsWith("\""))
                            fName = fName.substring(0, fName.length() - 1);

                        // keep only the file name so the server can't choose another directory
                        remoteFileName = FilenameUtils.getName(fName);
                    }

                }
                // try to get the remote Filename from the url
                else {
                    Pattern p = Pattern.compile("^http:\\/\\/.*?\\/.*?\\.\\w{1,8}$");
                    Matcher m = p.matcher(returnUrl);
                    if (m.matches()) {
                        int x = returnUrl.lastIndexOf("/");
                        remoteFileName = returnUrl.substring(x + 1);
                    }
                }
                // write data to file
                os = new BufferedOutputStream(new FileOutputStream(path + remoteFileName));

                // Copies 1 KB at a time. The loop also stops early when the user cancels or the
                // fragment stops, and in that case the partial file stays on disk.
                byte[] buf = new byte[1024];
                while ((byteRead = is.read(buf)) != -1 && !cancel && !isDead) {
                    os.write(buf, 0, byteRead);
                    byteWritten += byteRead;
                    // Progress is reported on every third buffer to limit UI updates.
                    if (updateCount == 2) {
                        // Between updates up to three reads pass, so at most 3 × 1024 bytes are
                        // written between progress calls.
                        publishProgress(byteWritten, contentLength);
                        updateCount = 0;
                    } else {
                        updateCount++;
                    }
                }
            } catch (Exception e) {
                // Any network or file error ends the task with null after the finally block closes
                // whatever was opened.
                e.printStackTrace();
                mError = e;
                return null;
            } finally {
                // Any of is, os or con may still be null if the failure happened before it was
                // opened.
                try {

                    if (is != null)
                        is.close();
                    if (os != null)
                        os.close();
                    if (con != null)
                        con.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Returned even when the loop was stopped by cancel or isDead. onPostExecute handles
            // those cases before using the path.
            return path + remoteFileName;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // The dialog's max is set to the content length after each update, so the bar shows
            // bytes written against total bytes rather than a percentage.
            if (mDialog != null) {
                mDialog.setProgress(progress[0]);
                mDialog.setMax(progress[1]);
            }
        }

        @Override
        protected void onPostExecute(String path) {
            // Nothing is shown if the fragment is stopped. The dialog was already dismissed by
            // onDetach in that case.
            if (isDead)
                return;
            if (mDialog != null) {
                mDialog.dismiss();
            }
            // Cancel is checked first, so a user abort is reported as aborted even if the
            // connection also failed.
            if (cancel) {
                Toast.makeText(getActivity(), R.string.find_subtitle_download_aborted,
                        Toast.LENGTH_LONG).show();
            }

            else if (mError != null) {
                Toast.makeText(
                        getActivity(),
                        getActivity().getString(R.string.find_subtitle_download_error)
                                + "\n\n" + mError.toString(), Toast.LENGTH_LONG).show();
            }

            else if (path != null && new File(path).exists()) {
                // Extraction only starts when the file really exists. The archive path is the
                // downloaded file and the target is the video's folder.
                prepareExtract(mPath, path);
            }

        }

        /**
         * Stops the copy loop at its next check and closes the dialog at once. The HTTP connection
         * is closed in doInBackground's finally block.
         */
        public void cancel() {
            cancel = true;

            // close dialog
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
        }

        /**
         * Same rule as the search task: a pending or running task counts as running.
         */
        public boolean isRunning() {
            return this.getStatus() == AsyncTask.Status.PENDING
                    || this.getStatus() == AsyncTask.Status.RUNNING;
        }
    }

    /**
     * Result list that appends further pages while the user scrolls. The extra row at the end is a
     * loading indicator, shown only while a LoadMoreTask is running.
     */
    private class EndlessSearchListAdapter extends BaseAdapter {
        private ArrayList<SubtitleItem> mData = new ArrayList<SubtitleItem>();

        /**
         * When true, getCount adds one row at index mData.size() for the loading view.
         */
        private boolean showLoadingView = false;
        /**
         * Whether the current site can give more pages. setList sets it from the API of the first
         * item's site, and it gates LoadMoreTask in getView.
         */
        private boolean keepOnAppending = true;

        /**
         * At most one page load runs at a time. getView checks isRunning before starting another.
         */
        private LoadMoreTask mLoadMoreTask = null;

        /**
         * Replaces the data and works out whether more pages exist. It also flags any page load
         * still in flight so it does not apply stale results to the new list.
         */
        public void setList(ArrayList<SubtitleItem> list) {
            mData = list;
            notifyDataSetChanged();

            // An empty or null list stops further page loads until a new list with items arrives.
            if (mData != null && !mData.isEmpty()) {
                int site = mData.get(0).getSubtitleSite();
                keepOnAppending = mSubtitleSearch.getSubtitleApi(site).hasMoreSubtitles();
            } else {
                keepOnAppending = false;
            }
            if (mLoadMoreTask != null && mLoadMoreTask.isRunning()) {
                mLoadMoreTask.cancel();
                mLoadMoreTask = null;
            }
        }

        /**
         * ListView reads this to decide when the empty view should show. A null list counts as
         * empty.
         */
        public boolean isEmpty() {
            return mData == null ? true : mData.isEmpty();
        }

        /**
         * Clears the current list object in place, which is the list given to the last setList
         * call.
         */
        public void clear() {
            mData.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // For example, 10 results while loading gives 11 rows, with row 10 being the loading
            // row.
            return mData == null ? 0 : showLoadingView ? mData.size() + 1 : mData.size();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public SubtitleItem getItem(int position) {
            // Returns null for the loading row's position, or whenever the list is null.
            return mData != null && position < mData.size() ? mData.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 marks the loading row, which sits right after the last data row.
            // getViewTypeCount returns 2 so recycled views are never reused across the two types.
            return position == mData.size() ? 1 : 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabling the loading row keeps taps on it from reaching onItemClick.
            return position == mData.size() ? false : true;

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row is only reused for the same view type, because ListView keeps
            // separate pools for each type returned by getItemViewType.
            View row = convertView;

            // Start a background task
            if (keepOnAppending && position == mData.size() - 1
                    && (mLoadMoreTask == null || !mLoadMoreTask.isRunning())) {

                // Drawing the last data row starts loading the next page for that item's site, but
                // only if the API reported more pages and no load is already running.
                SubtitleItem item = getItem(position);
                if (item != null) {
                    int site = item.getSubtitleSite();
                    mLoadMoreTask = new LoadMoreTask();
                    mLoadMoreTask.execute(site);
                }
            }

            // Data rows use a holder cached in the row's tag, so the child views are only looked
            // up once per inflated row.
            if (getItemViewType(position) == 0) {

                SearchViewHolder holder;

                if (row == null) {
                    row = mLayoutInflater.inflate(R.layout.list_item_find_subtitle, null);
                    holder = new SearchViewHolder(row);
                    row.setTag(holder);

                } else {
                    holder = (SearchViewHolder) row.getTag();
                }

                // getItem is non-null here because type 0 positions are always below mData.size().
                SubtitleItem item = getItem(position);
                holder.getTitleView().setText(item.getReleaseName());
                holder.getLanguageView().setText(item.getLanguageName());
                holder.getIconView().setImageResource(item.getFlagResourceId());

            } else if (getItemViewType(position) == 1) {
                // if last item.. then return progress dialog
                if (row == null) {
                    // Inflate the loading layout;
                    row = mLayoutInflater.inflate(R.layout.item_loading, null);
                }
            }
            return row;
        }

        /**
         * Fetches the next page from the site API that the last search used, then swaps it into
         * the adapter on the UI thread.
         */
        private class LoadMoreTask extends AsyncTask<Integer, Void, ArrayList<SubtitleItem>> {
            private boolean isCancelled = false;

            @Override
            protected void onPreExecute() {
                // Shows the loading row while the page is fetched.
                showLoadingView = true;
                notifyDataSetChanged();
            }

            @Override
            protected ArrayList<SubtitleItem> doInBackground(Integer... params) {
                // The search API object keeps the paging state between calls, so loadMoreSubtitles
                // continues from the last search on that site.
                SubtitleApi s = mSubtitleSearch.getSubtitleApi(params[0]);

                ArrayList<SubtitleItem> list = null;

                try {
                    // A failed load leaves list null, which onPostExecute treats as "no new data".
                    list = s.loadMoreSubtitles();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<SubtitleItem> result) {

                // The loading row is removed in every case, before the early return below.
                showLoadingView = false;

                // The result is ignored if setList cancelled this task, if the current list is
                // gone or empty, or if the fetch failed. The adapter is still refreshed so the
                // loading row disappears.
                if (isCancelled || mData == null || mData.isEmpty() || result == null) {
                    notifyDataSetChanged();
                    return;
                }

                // A copy of the returned list replaces the adapter's data entirely. setList then
                // re-checks the site's hasMoreSubtitles to decide whether more loads may start.
                ArrayList<SubtitleItem> oldAndNewData = (ArrayList<SubtitleItem>) result.clone();

                setList(oldAndNewData);

            }

            /**
             * Soft cancel: the fetch still completes, and only onPostExecute discards its result.
             */
            public void cancel() {
                isCancelled = true;
            }

            /**
             * Same pending-or-running rule as the other tasks, so getView will not start a second
             * page load.
             */
            public boolean isRunning() {
                return this.getStatus() == AsyncTask.Status.PENDING
                        || this.getStatus() == AsyncTask.Status.RUNNING;
            }
        }

        /**
         * Holds one row and finds its icon, title and language views on first use, so each lookup
         * happens at most once per inflated row.
         */
        private class SearchViewHolder {

            View base;
            ImageView icon = null;
            TextView title = null;
            TextView language = null;

            public SearchViewHolder(View base) {
                this.base = base;
            }

            public ImageView getIconView() {
                // Cached after the first lookup. The same holder stays with its row through
                // recycling, so the reference stays valid.
                if (icon == null) {
                    icon = (ImageView) base.findViewById(android.R.id.icon);
                }
                return icon;
            }

            public TextView getTitleView() {
                if (title == null) {
                    title = (TextView) base.findViewById(android.R.id.title);
                }
                return title;
            }

            public TextView getLanguageView() {
                if (language == null) {
                    language = (TextView) base.findViewById(android.R.id.text1);
                }
                return language;
            }

        }// SearchViewHolder
    }
}

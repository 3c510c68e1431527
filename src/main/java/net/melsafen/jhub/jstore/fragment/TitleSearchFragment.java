/*
 * Runs an inline title search over a results grid. Edits to the input are debounced through a
 * Handler: search stores the query and, for three or more characters, posts showSearchRunnable,
 * which starts SearchTask to fetch matching items for the content type and fill the
 * ClipContentAdapter. The search key or button instead opens GlobalSearchActivity with the text
 * and hides the panel shortly after. setSearchVisible and setResultVisible switch the root and
 * result views and clear the adapter when hiding, and the layout and content type come from the
 * arguments set by newInstance.
 */
package net.melsafen.jhub.jstore.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.log.LoggerFactory;
import app.track.TrackedName;

import net.melsafen.jhub.R;
import net.melsafen.jhub.adapter.ClipContentAdapter;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.jstore.activity.GlobalSearchActivity;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.viewholders.Marker;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

@TrackedName(value = "TitleSearch")
public class TitleSearchFragment extends BaseFragment implements View.OnClickListener, Marker {

    private static ArrayList<String> historyCodes = new ArrayList<String>();

    {
        LoggerFactory.getInstance().getLogger("TitleSearchFragment");
    }

    /**
     * Last text accepted by search; SearchTask reads this field when it runs, not a copy taken
     * when it was scheduled.
     */
    String query = "";
    public EditText searchInput;
    public View searchButton;
    public View closeSearchButton;
    public ViewGroup searchLayout;
    private Handler handler = new Handler();
    /**
     * A single or double tap on the background closes the search; onDown returns true so the
     * detector keeps receiving the rest of each gesture.
     */
    private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            closeSearch();
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            closeSearch();
            return super.onSingleTapConfirmed(e);
        }
    });


    private void initViews(View parent) {
        searchLayout = (ViewGroup) parent.findViewById(R.id.linTitleSearch);
        searchInput = (EditText) parent.findViewById(R.id.editSearchTitle);
        searchButton = parent.findViewById(R.id.btnDoSearch);
        closeSearchButton = parent.findViewById(R.id.btnTitleCloseSearch);
        // Only searchLayout is checked, after all four lookups, so the layout from getLayoutId
        // must contain linTitleSearch.
        if (searchLayout == null) {
            throw new IllegalStateException("Set content view for activity before initializing search decorator");
        }
        closeSearchButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action opens global search; returning false leaves other
                // actions to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    launchGlobalSearch();
                    return true;
                }
                return false;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit goes through search, which ignores text equal to the stored query.
                search(s.toString());
            }
        });

        RecyclerView recyclerView = getRecyclerView();
        recyclerView.setHasFixedSize(true);
        // The adapter starts with an empty list and is refilled by each SearchTask.
        recyclerView.setAdapter(new ClipContentAdapter(TitleSearchFragment.this, getContext(), "GLOBAL", new ArrayList<>(),null));

        // Both the root view and the result view start hidden; setSearchVisible(true) is needed to
        // show the panel.
        setSearchVisible(false);
        setResultVisible(false);
        getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        // Touching the results hides the keyboard and returns false so the list still scrolls and
        // handles taps.
        getRecyclerView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                GeneralUtil.hideKeyboard(v);
                return false;
            }
        });
    }

    // No loading indicator is shown for the title search.
    private void setLoading(boolean isLoading) {
    }

    private ClipContentAdapter getSearchAdapter() {
        return (ClipContentAdapter) getRecyclerView().getAdapter();
    }

    private AutofitGridRecyclerView getRecyclerView() {
        return (AutofitGridRecyclerView) (getView().findViewById(R.id.recycler_view_search));
    }

    /**
     * Fetches items matching query for the content type; the callbacks touch views only while the
     * view exists and the activity is present and not finishing, since the reply can arrive after
     * the search was closed.
     */
    private class SearchTask extends SonSuccessTask<Object, Void, SonList> {
        @Override
        protected void onWarnings(List<String> warnings) {

        }

        @Override
        protected void onFailure(SonList result) {
            if (getView() != null && !(getActivity() == null || getActivity().isFinishing())) {
                setLoading(false);
                setResultVisible(false);
            }
        }

        @Override
        protected void onSuccess(SonList result) {
            if (getView() != null && !(getActivity() == null || getActivity().isFinishing())) {
                setLoading(false);
                // The results replace what the adapter holds. An empty result then hides the
                // result view.
                getSearchAdapter().clearItems();
                getSearchAdapter().addItems(result.getItems());
                if (result.getItems().size() == 0) {
                    setResultVisible(false);
                } else {
                    setResultVisible(true);
                }
            }
        }

        @Override
        protected SonList doInBackground(Object... params) {
            return ApiService.getInstance()
                    .getListByCode(query, getContentType());
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }
    }

    private void launchGlobalSearch() {
        Intent intent = new Intent(getActivity(), GlobalSearchActivity.class);
        intent.putExtra("PARAM_THEME", getContentType());
        intent.putExtra("search", searchInput.getText().toString());
        getActivity().startActivity(intent);
        scheduleHide();
    }

    /**
     * Posted by search after the pause; storing the task in loadTask lets the next edit cancel it.
     */
    private Runnable showSearchRunnable = new Runnable() {
        @Override
        public void run() {
            loadTask = new SearchTask();
            loadTask.execute();
        }
    };

    /**
     * Typing "ab" stores it and schedules nothing; "abc" posts a request for 600 ms later; "abcd"
     * within those 600 ms removes that post, cancels any running task and posts again, so a
     * request is sent only after a 600 ms pause.
     */
    public void search(String query) {
        // The same text as the stored query is ignored.
        if (this.query.equals(query)) {
            return;
        }

        // Any change drops the pending request. Clearing the field stores the empty query,
        // cancels the running task and drops the shown results.
        handler.removeCallbacks(showSearchRunnable);
        if (TextUtils.isEmpty(query)) {
            this.query = query;
            if (loadTask != null)
                loadTask.cancel(true);
            getSearchAdapter().clearItems();
            setResultVisible(false);
            return;
        } else {
            if (loadTask != null)
                loadTask.cancel(true);
            // One- and two-character queries are stored, and nothing is scheduled.
            this.query = query;
            if (query.length() < 3)
                return;
            handler.postDelayed(showSearchRunnable, 600);
        }
    }

    /**
     * Hides the keyboard and the root view, which also clears the results, then marks searchLayout
     * invisible, the flag that closeSearch and scheduleHide test.
     */
    private Runnable hideSearchRunnable = new Runnable() {
        public void run() {
            GeneralUtil.hideKeyboard(searchInput);
            setSearchVisible(false);
            searchLayout.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Returns true only when the visibility actually changed, and false when there is no view;
     * hiding also hides and clears the results.
     */
    public boolean setSearchVisible(boolean visible) {
        if (getView() == null)
            return false;
        if (visible && getView().getVisibility() != View.VISIBLE) {
            getView().setVisibility(View.VISIBLE);
            return true;
        } else if (!visible && getView().getVisibility() == View.VISIBLE) {
            getView().setVisibility(View.INVISIBLE);
            setResultVisible(false);
            getSearchAdapter().clearItems();
            return true;
        }
        return false;
    }

    /**
     * Returns true only on a change; hiding the result view also empties the adapter.
     */
    public boolean setResultVisible(boolean visible) {
        if (getView() == null)
            return false;
        View v = getView().findViewById(R.id.resultView);
        if (visible && v.getVisibility() != View.VISIBLE) {
            v.setVisibility(View.VISIBLE);
            return true;
        } else if (!visible && v.getVisibility() == View.VISIBLE) {
            v.setVisibility(View.INVISIBLE);
            getSearchAdapter().clearItems();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.equals(closeSearchButton)) {
            closeSearch();
        } else if (view.equals(searchButton)) {
            launchGlobalSearch();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
    }

    /**
     * Returns true only if results were showing, after clearing them; the search panel itself
     * stays open.
     */
    public boolean closeResults() {
        if (getView().findViewById(R.id.resultView).getVisibility() == View.VISIBLE) {
            getSearchAdapter().clearItems();
            setResultVisible(false);
            return true;
        }
        return false;
    }

    /**
     * Tests searchLayout rather than the root view and hides at once through hideSearchRunnable.
     */
    public boolean closeSearch() {
        if (searchLayout.getVisibility() == View.VISIBLE) {
            hideSearchRunnable.run();
            return true;
        }
        return false;
    }

    /**
     * Hides the panel 50 ms later on a new Handler, rechecking searchLayout when it fires so a
     * panel already closed is left alone.
     */
    public void scheduleHide() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (searchLayout.getVisibility() != View.VISIBLE) {
                    return;
                }
                hideSearchRunnable.run();
            }
        }, 50);
    }

    /**
     * getInt yields 0 when contentLayoutId is absent, so the arguments from newInstance are
     * needed.
     */
    public Integer getLayoutId() {
        return getArguments().getInt("contentLayoutId");
    }

    public String getContentType() {
        return getArguments().getString("contentType");
    }


    /**
     * Stores the content type and layout id read back by getContentType and getLayoutId; the
     * layout must contain the views that initViews looks up.
     */
    public static TitleSearchFragment newInstance(String type, Integer layoutSource) {

        TitleSearchFragment fragment = new TitleSearchFragment();
        Bundle args = new Bundle();
        args.putString("contentType", type);
        args.putInt("contentLayoutId", layoutSource);
        fragment.setArguments(args);
        return fragment;
    }
}

/*
 * Shows a searchable list of the device's contacts for the content passed in the "PARAM_CONTENT"
 * extra, marks which contacts are members, and opens ProposeActivity with the tapped contact. A
 * search starts when the search field changes or from showProposeHint: each one becomes a
 * SearchTask on a single-thread executor, which queries ContactService, builds a ContactAdapter
 * and posts it to the UI thread. While membershipMap is empty, a finished search also starts a
 * MembershipTask that asks CloudApi about every phone found. The executor thread and the UI thread
 * share that map under its own lock. The members-only checkbox re-filters the last search result
 * through refreshList.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.melsafen.date.DateFormatter;
import app.log.LoggerFactory;
import net.melsafen.text.PersianText;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.ContentTypeFlags;
import net.melsafen.jhub.entities.DisplayContact;
import net.melsafen.jhub.jstore.drawable.ThumbDrawable;
import net.melsafen.jhub.jstore.service.ContactService;
import net.melsafen.jhub.jstore.widget.ContentInfoView;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonMembership;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.CloudApi;
import app.track.ViewTracker;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.AsyncLoader;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.PrefsHelper;
import net.melsafen.jhub.views.StoreThumbView;

public class ContactListActivity extends Activity implements HintListener {

    LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("ContactListActivity");
    private ThemedActivityHelper actionBarHelper;
    private SonContent content;
    EditText searchField;
    private SearchTask searchTask;
    private List<DisplayContact> contacts;

    private ActivityResultHelper resultHandler;
    /**
     * The helpers are built and initHelpers runs before super.onCreate and setContentView;
     * setupViews and configureToolbar rely on actionBarHelper already existing.
     */
    protected void onCreate(Bundle savedInstanceState) {
        actionBarHelper = new ThemedActivityHelper(this);
        resultHandler = new ActivityResultHelper(this);
        initHelpers();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_list);

        setupViews();
        ViewTracker.trackView(this, getClass().getSimpleName());
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to resultHandler first; in addition, a cancelled result for request
        // code 9800 closes this screen.
        resultHandler.onActivityResult(requestCode, resultCode);
        if (requestCode == 9800 && resultCode == RESULT_CANCELED)
            finish();
    }

    protected void setupViews() {
        TextView titleTextView = TextView.class.cast(findViewById(R.id.textTitle));
        titleTextView.setText(getString(R.string.propose));
        // The launching intent must carry extras with "PARAM_CONTENT"; the rest of this method
        // reads its fields.
        content = (SonContent) getIntent().getExtras().getSerializable("PARAM_CONTENT");

        searchField = EditText.class.cast(findViewById(R.id.text_search));
        ContentInfoView pcv = new ContentInfoView(this);

        // Theme flag 8 puts the publish date, formatted as yyyy/MM/dd and passed through
        // PersianText.localize, in the author slot. Otherwise flag 4 puts the author there, and
        // with neither flag the author is left unset.
        if (ContentTypeFlags.hasFlag(actionBarHelper.getTheme(), 8)) {
            String dateText = new DateFormatter("yyyy/MM/dd").format(new Date(content.getPublishDate()));
            pcv.setAuthor(PersianText.localize(dateText));
        } else if (ContentTypeFlags.hasFlag(actionBarHelper.getTheme(), 4))
            pcv.setAuthor(content.getAuthor());

        pcv.setPublisher(content.getProducerTitle());
        pcv.setTitle(content.getTitle());

        ThumbDrawable thumbDrawable = new ThumbDrawable();
        thumbDrawable.setContent(content.getUuid(), actionBarHelper.getTheme(), content.getVersionCode());
        StoreThumbView storeThumbView = StoreThumbView.class.cast(findViewById(R.id.imgThumb));
        storeThumbView.setImageDrawable(thumbDrawable);
        pcv.populateToView();

        configureToolbar();

        searchField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
            // Each edit searches with the whole current text, so fast typing queues several
            // searches and each replaces the one before.
            public void afterTextChanged(Editable editable) {
                search(searchField.getText().toString());
            }
        });

        membersOnlyCheckBox = CheckBox.class.cast(findViewById(R.id.checkMemebersOnly));
        // Toggling does not query again; refreshList only re-filters the contacts from the last
        // completed search.
        membersOnlyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ContactListActivity.this.refreshList();
            }
        });


    }

    private CheckBox membersOnlyCheckBox;

    /**
     * The work is submitted to the same single-thread executor as the searches, so it waits for
     * any running or queued search before reading contacts.
     */
    private void refreshList() {
        findViewById(R.id.progressOnscreen).setVisibility(View.VISIBLE);
        executor.submit(new Runnable() {
            public void run() {
                // When the box is unchecked the list is used as is; when checked, filterMembers
                // may still return the full list if membership is unknown.
                final List<DisplayContact> displayContacts = membersOnlyCheckBox.isChecked() ?
                        filterMembers(contacts, true) : contacts;
                final ContactAdapter contactAdapter = new ContactAdapter(displayContacts, ContactListActivity.this);
                runOnUiThread(new Runnable() {
                    public void run() {
                        getRecyclerView().setAdapter(contactAdapter);
                        findViewById(R.id.progressOnscreen).setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Keeps only contacts whose phone maps to TRUE. Example: map {A=true, B=false} with contacts
     * A, B, C gives [A]. If membersOnly is false or the map is empty, the same input list is
     * returned, so an empty map shows everyone even with the box checked.
     */
    private List<DisplayContact> filterMembers(List<DisplayContact> displayContacts, boolean membersOnly) {
        if (membersOnly && membershipMap != null && membershipMap.size() != 0) {
            List<DisplayContact> membersContact = new ArrayList<>();
            // Locked because MembershipTask.onSuccess writes the map on the UI thread while this
            // runs on the executor thread.
            synchronized (membershipMap) {
                for (DisplayContact displayContact : displayContacts)
                    if (Boolean.TRUE.equals(membershipMap.get(displayContact.getPhone())))
                        membersContact.add(displayContact);
            }
            displayContacts = membersContact;
        }
        return displayContacts;
    }

    private void search(String s) {
        // Flags the previous task so a late result is not shown; a task still queued returns at
        // its first check without querying.
        if (searchTask != null) searchTask.cancelled = true;
        searchTask = new SearchTask(s);
        executor.submit(searchTask);
    }

    private void startProposeActivity(Object object) {
        DisplayContact contact = DisplayContact.class.cast(object);
        Intent proposeIntent = new Intent(this, ProposeActivity.class);
        proposeIntent.putExtra("PARAM_CONTENT", content);
        proposeIntent.putExtra("PARAM_CONTACT_NAME", contact.getDisplayName());
        proposeIntent.putExtra("PARAM_CONTACT_MOBILE", contact.getPhone());
        // The value is null when the phone has no entry in membershipMap, for example before
        // membership has loaded.
        proposeIntent.putExtra("PARAM_IS_MEMBER", membershipMap.get(contact.getPhone()));
        proposeIntent.putExtra("PARAM_THEME", actionBarHelper.getTheme());
        startActivity(proposeIntent);

    }

    /**
     * Maps each phone to its member flag; only MembershipTask.onSuccess fills it, and an empty map
     * is what makes SearchTask request membership.
     */
    Map<String, Boolean> membershipMap = new HashMap<>();

    protected void onResume() {
        super.onResume();
        reloadHelpers();
    }

    /**
     * One thread, so searches and refreshes run one at a time in submission order; onDestroy shuts
     * it down.
     */
    ExecutorService executor = Executors.newFixedThreadPool(1);

    class SearchTask implements Runnable {

        // set when a newer search replaces this one
        volatile boolean cancelled = false;
        private String query;

        SearchTask(String s) {
            query = s;
        }

        public void run() {
            // Skips a task that a newer search replaced while it was still queued.
            if (cancelled) return;
            runOnUiThread(new Runnable() {
                public void run() {
                    findViewById(R.id.progressOnscreen).setVisibility(View.VISIBLE);
                }
            });

            // The shared contacts field is overwritten even if this task was cancelled meanwhile,
            // so refreshList sees the most recent query result.
            contacts = ContactService.getInstance().searchContacts(
                    ContactListActivity.this, query);

            // Built before the cancel check; a cancelled task simply never installs it.
            final ContactAdapter contactAdapter = new ContactAdapter(
                    filterMembers(contacts, membersOnlyCheckBox.isChecked()), ContactListActivity.this);

            // Until a response fills the map, each search that is not cancelled starts another
            // fetch for its own result. The fetch is posted to the UI thread, where the task and
            // its progress dialog are started.
            if (!cancelled && membershipMap.size() == 0) {
                final List<DisplayContact> foundContacts = contacts;
                runOnUiThread(new Runnable() {
                    public void run() {
                        fetchMembership(foundContacts);
                    }
                });
            }

            runOnUiThread(new Runnable() {
                public void run() {
                    // Only the current search installs its adapter, but the progress view is
                    // hidden either way.
                    if (!cancelled) getRecyclerView().setAdapter(contactAdapter);
                    findViewById(R.id.progressOnscreen).setVisibility(View.GONE);
                }
            });


        }
    }

    /**
     * Phones are collected in the same order as the contacts, and onSuccess relies on that order
     * to pair each phone with its result. The new task replaces the one held in membershipTask,
     * which onStop and the progress dialog cancel.
     */
    private void fetchMembership(List<DisplayContact> contacts) {
        List<String> phones = new ArrayList<String>();
        for (DisplayContact contact : contacts)
            phones.add(contact.getPhone());
        membershipTask = new MembershipTask();
        membershipTask.execute(phones);
    }

    private AsyncLoader<List<String>, Void, ? extends SonSuccess> membershipTask;

    private class MembershipTask extends AsyncLoader<List<String>, Void, SonMembership> {

        private List<String> phones;


        @Override
        protected SonMembership doInBackground(List<String>... membersPhones) {
            // Kept so onSuccess can pair each result with the phone sent at the same index.
            phones = membersPhones[0];
            return CloudApi.getInstance().getMembership(resultHandler.getAccount(), membersPhones[0]);
        }

        @Override
        protected void onSuccess(SonMembership result) {
            // A result arriving after the activity started finishing is dropped.
            if (isFinishing()) return;
            showProgress(false);
            // results are matched to the phones sent in the request by position
            synchronized (membershipMap) {
                // The loop runs over the phones sent, so the result list must have at least
                // that many entries in the same order as the phones.
                for (int i = 0; i < phones.size(); i++)
                    membershipMap.put(phones.get(i),
                            result.getResult().get(i));
            }
            // The members-only box is enabled here, once the map holds data for filtering.
            membersOnlyCheckBox.setEnabled(true);
            // Rebinding every row lets onBindViewHolder swap in the member icon for phones now
            // marked true.
            getRecyclerView().getAdapter().notifyDataSetChanged();
            showProgress(false);
        }

        @Override
        protected void onFailure(SonMembership result) {
            if (isFinishing()) return;
            showProgress(false);
            showError(result);

        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }


    }

    @Override
    protected void onStop() {
        // Cancels an outstanding membership request when the screen leaves view.
        if (membershipTask != null) membershipTask.cancel(true);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running search and drops queued ones.
        executor.shutdownNow();
        super.onDestroy();
    }

    public void configureToolbar() {
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        actionBarHelper.setupToolbar();
        findViewById(R.id.linUser).setVisibility(View.GONE);
        findViewById(R.id.btnSearch).setVisibility(View.GONE);
        findViewById(R.id.btnToggleFav).setVisibility(View.GONE);
        findViewById(R.id.btnSetting).setVisibility(View.GONE);
        findViewById(R.id.btnPropose).setVisibility(View.GONE);

    }


    private RecyclerView getRecyclerView() {
        return (RecyclerView) findViewById(R.id.recycler_view);
    }


    private class ContactAdapter extends RecyclerView.Adapter<RowHolder> {
        private List<DisplayContact> contacts;
        Context context;


        public ContactAdapter(List<DisplayContact> contacts, Context context) {
            this.contacts = contacts;
            this.context = context;
        }

        public List<DisplayContact> getContacts() {
            return contacts;
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses the one layout, so a single constant type is returned; its value only
            // has to stay the same for each position.
            return 333;
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int mType) {

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_contact_chooser, parent, false);
            return new RowHolder(v);

        }


        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            TextView textTitle
                    = TextView.class.cast(holder.rowView.findViewById(R.id.textTitle));
            TextView textPhone
                    = TextView.class.cast(holder.rowView.findViewById(R.id.textPhone));

            final DisplayContact contact = getContact(position);

            final View cardSelector = holder.rowView.findViewById(R.id.cardSelector);
            cardSelector.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    startProposeActivity(contact);
                }
            });

            textTitle.setText(contact.getDisplayName());
            textPhone.setText(contact.getPhone());

            ImageView imgContactThumb
                    = ImageView.class.cast(holder.rowView.findViewById(R.id.imgContactThumb));
            imgContactThumb.setImageResource(R.drawable.no_pic_contact);

            // Reads the android:src attribute of the contact_adamak_framed style to find the
            // drawable used as the member icon.
            TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                    R.style.contact_adamak_framed, 
                    new int[] { android.R.attr.src });
            int drawableId = styledAttributes.getResourceId(0, 0);
            styledAttributes.recycle();
            Drawable adamakIcon = getResources().getDrawable(drawableId);

            // The null check comes first so a phone missing from the map is not unboxed; only an
            // explicit true shows the member icon.
            synchronized (membershipMap) {
                if (membershipMap.get(contact.getPhone()) != null
                        && membershipMap.get(contact.getPhone()))
                    imgContactThumb.setImageDrawable(adamakIcon);
            }
        }

        DisplayContact getContact(int position) {
            return contacts.get(position);
        }

        @Override
        public int getItemCount() {
            return contacts.size();
        }

    }

    protected static class RowHolder extends RecyclerView.ViewHolder {
        protected View rowView;

        private RowHolder(View v) {
            super(v);
            this.rowView = v;

        }
    }

    /**
     * The dismiss listener fetches membership again for the list the adapter currently shows, and
     * the cancel listener closes the screen.
     */
    public void showError(SonSuccess result) {
        DialogPal.showAlert(this, getString(R.string.error), GeneralUtil.getErrorMessage(this, result),
                getString(R.string.retry), getString(R.string.cancel),
                new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        ContactAdapter adapter = ((ContactAdapter) getRecyclerView().getAdapter());
                        fetchMembership(adapter.getContacts());
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
    }

    /**
     * The progress dialog can be cancelled; cancelling stops the membership task and closes the
     * screen.
     */
    public void showProgress(boolean show) {
        if (show) DialogPal.showProgress(this, getString(R.string.download),
                getString(R.string.getting_memebership_status), false,
                true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (membershipTask != null) membershipTask.cancel(true);
                        finish();
                    }
                });
        else DialogPal.dismissProgress();
    }

    @Override
    public void showProposeHint(String hintTag) {

        if (getRecyclerView().getAdapter() == null)
            if (PrefsHelper.getString(this, "PREFS_HINT_PROPOSE_TO_GET_REWARD") != null &&
                    !PrefsHelper.getString(this, "PREFS_HINT_PROPOSE_TO_GET_REWARD").equals
                            ("false"))
                search(searchField.getText().toString());
            else
                DialogPal.showHint(this, getString(R.string.propose), getString(R.string.propsoe_to_get_reward),

                        new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                search(searchField.getText().toString());
                            }
                        },
                        new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
                                PrefsHelper.putString(ContactListActivity.this,
                                        "PREFS_HINT_PROPOSE_TO_GET_REWARD",
                                        checked ? "true" : "false" );
                            }
                        });


    }

    /**
     * Applies the theme; onCreate calls it before super.onCreate.
     */
    public void initHelpers() {
        actionBarHelper.applyTheme();
    }

    /**
     * Lets resultHandler react on each onResume.
     */
    public void reloadHelpers() {
        resultHandler.onResume();
    }


}

/*
 * Composes and sends an SMS invitation that recommends one content item to a contact. initViews
 * fills a content summary (title, publisher, and either a formatted date or the author). It also
 * fills a message form with a prepared text and a receiver taken from the intent or a matched
 * contact. On confirm, sendProposal reads the form back and either shows its first validation
 * error or records the message with ContentStore and sends it with SmsSender. After a one-second
 * delay it shows a toast and closes. The presenter supplies the content type used for the summary,
 * the stored record and the link in the SMS.
 */
package net.melsafen.jhub.jstore.activity;


import net.melsafen.jhub.views.ToastUtils;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.List;

import net.melsafen.date.DateFormatter;
import net.melsafen.form.FormActivity;
import net.melsafen.form.FormLayout;
import app.log.LoggerFactory;
import net.melsafen.text.PersianText;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.ContentTypeFlags;
import net.melsafen.jhub.content.model.SentSms;
import net.melsafen.jhub.entities.DisplayContact;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.jstore.drawable.ThumbDrawable;
import net.melsafen.jhub.jstore.binding.ContentInfoView;
import net.melsafen.jhub.jstore.binding.MessageForm;
import net.melsafen.jhub.jstore.service.ContentStore;
import net.melsafen.jhub.service.SmsSender;
import app.track.ViewTracker;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.SessionUtils;
import net.melsafen.jhub.views.StoreThumbView;

/**
 * Binds the form to the propose_activity layout with btnOk and btnCancel as its buttons, gives the
 * other parts -1 and turns scrolling off.
 */
@FormLayout(titleId = -1, layoutId = R.layout.propose_activity, headerId = -1, footerId = -1, menuId = -1,
        progressId = -1, cancelButtonId = R.id.btnCancel, okButtonId = R.id.btnOk, scrollable = false)
public class ProposeActivity extends FormActivity implements View.OnClickListener, HintListener {

    LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("ProposeActivity");

    private ActivityResultHelper resultHelper;
    private ThemedActivityHelper presenter;

    private String contactName;
    private String contactMobile;
    private Boolean isMember;
    private SmsSender smsSender;
    private SonContent content;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The presenter is created and initialised before super.onCreate so it is ready before any
        // form setup; initViews reads the content type and toolbar from it.
        presenter = new ThemedActivityHelper(this);
        resultHelper = new ActivityResultHelper(this);
        initPresenter();
        super.onCreate(savedInstanceState);
        ViewTracker.trackView(this, getClass().getSimpleName());
    }

    @Override
    protected void onConfirm() {
        sendProposal();
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {

        ((TextView) findViewById(R.id.textTitle)).setText(getString(R.string.propose));

        // The intent extras must hold the content under PARAM_CONTENT. A missing PARAM_IS_MEMBER
        // reads as false.
        content = (SonContent) getIntent().getExtras().getSerializable("PARAM_CONTENT");
        showProposeLayout();

        contactName = getIntent().getExtras().getString("PARAM_CONTACT_NAME");
        contactMobile = getIntent().getExtras().getString("PARAM_CONTACT_MOBILE");
        isMember = getIntent().getExtras().getBoolean("PARAM_IS_MEMBER");

        ContentInfoView info = new ContentInfoView(this);
        // The content-type flags choose the summary's author line. With flag 8 it shows the
        // publish date as yyyy/MM/dd with Persian digits; otherwise, with flag 4, it shows the
        // author; with neither it stays unset. Flag 8 wins when both are present.
        if (ContentTypeFlags.hasFlag(presenter.getContentType(), 8)) {
            info.setAuthor(
                    PersianText.convertDigits(
                            new DateFormatter("yyyy/MM/dd")
                                    .format(new Date(content.getPublishDate()))
                    )
            );
        } else if (ContentTypeFlags.hasFlag(presenter.getContentType(), 4)) {
            info.setAuthor(content.getAuthor());
        }
        info.setPublisher(content.getProducerTitle());
        info.setTitle(content.getTitle());

        String category = ThemedActivityHelper.getCategoryTitle(this, presenter.getContentType());
        // A space is appended only to a non-empty category, so "X" becomes "X " while an empty
        // category adds nothing before the quoted title and the message never gets a double space.
        if (category.length() > 0)
            category += " ";

        MessageForm messageForm = new MessageForm(this);
        // Builds the default text: greeting, CRLF, invitation, category and quoted title. It then
        // ends with one closing phrase when the content is this app itself and another phrase
        // otherwise.
        messageForm.setProposedMessage(getString(R.string.hi)
                + "\r\n"
                + getString(R.string.youre_invited_to_download)
                + " " + category
                + "\""
                + content.getTitle()
                + "\" "
                + (JHubApp.getAppUuid() == content.getUuid() ? getString(R.string.market_goal) :
                getString(R.string.from_parsehub))
        );

        // When the mobile number matches a stored contact, that contact's display name and phone
        // fill the receiver fields. Otherwise the raw number is used for both.
        DisplayContact contact = ContentStore.getInstance().findContact(this,
                contactMobile);
        messageForm.setReceiverName(contact != null ? contact.getDisplayName() : contactMobile);
        messageForm.setReceiverNumber(contact != null ? contact.getPhone() : contactMobile);

        ThumbDrawable drawable = new ThumbDrawable();
        drawable.load(
                content.getUuid(), presenter.getContentType(), content.getVersionCode());
        ((StoreThumbView) findViewById(R.id.imgThumb)).setImageDrawable(drawable);

        info.populateToView();
        messageForm.populateToView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeHelper();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        resultHelper.onActivityResult(requestCode, resultCode);
    }

    @Override
    protected Class<? extends Activity> getParentActivityClass() {
        return null;
    }

    public void initPresenter() {
        presenter.init();
    }

    public void showProposeLayout() {
        presenter.setupToolbar();

        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        findViewById(R.id.linUser).setVisibility(View.GONE);
        findViewById(R.id.btnSearch).setVisibility(View.GONE);
        findViewById(R.id.btnToggleFav).setVisibility(View.GONE);
        findViewById(R.id.btnSetting).setVisibility(View.GONE);
        findViewById(R.id.btnPropose).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Starts by hiding any earlier error. A fresh MessageForm reads what the user edited. If
     * validation reports errors, only the first is shown and nothing is stored or sent.
     */
    private void sendProposal() {
        showError(null);

        MessageForm messageForm = new MessageForm(this);
        messageForm.populateToBean();
        if (messageForm.getErrors() != null && messageForm.getErrors().size() > 0) {
            showErrors(messageForm.getErrors());
        } else {
            // The message is stored before sending so its record id can be passed to SmsSender.
            // The record keeps the form's receiver number, while the SMS itself goes to
            // contactMobile from the intent.
            SentSms sentSms = ContentStore.getInstance().saveSentSms(
                    content.getUuid(),
                    presenter.getContentType(),
                    isMember,
                    messageForm.getProposedMessage(),
                    messageForm.getReceiverNumber(),
                    SessionUtils.getSessionId()
            );

            // The sent text is the form message followed by CRLF, the push prefix string, the
            // content type, a slash and the content uuid.
            smsSender = new SmsSender(
                    contactMobile,
                    messageForm.getProposedMessage() + "\r\n"
                            + getString(R.string.get_parsehub_push_prefix) + presenter.getContentType()
                            + "/" + content.getUuid()
                    ,
                    false, sentSms.getId());

            DialogPal.showProgress(this, getString(R.string.send), getString(R.string.sending), false,
                    false, new DialogInterface.OnCancelListener(){
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            DialogPal.dismissProgress();
                        }
                    });

            // run() is called directly, so sending happens on the current thread before the
            // delayed close is posted.
            smsSender.run();

            // wait a second before confirming and closing
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.makeText(
                            ProposeActivity.this,
                            R.string.sent, Toast.LENGTH_SHORT).show();

                    finish();
                }
            }, 1000);
        }
    }

    @Override
    public void onHint(String errorMessage) {
    }

    public void resumeHelper() {
        resultHelper.onResume();
    }

    /**
     * A null error hides and clears the text. A non-null one shows it and scrolls the form to the
     * top so the message is visible.
     */
    private void showError(String error) {
        TextView textError = ((TextView) findViewById(R.id.textError));
        textError.setVisibility(error != null ? View.VISIBLE : View.GONE);
        textError.setText(error != null ? error : "");
        if (error != null) {
            ((ScrollView) findViewById(R.id.scroller)).scrollTo(0, 0);
        }
    }


    @Override
    protected void showErrors(List<String> errors) {
        if (errors != null && errors.size() > 0) {
            showError(errors.get(0));
        }
    }

}

/*
 * Displays a received push message and carries out its action. onCreate marks the matching stored
 * cloud message as read and may report a click. If the message text is missing or blank, it runs
 * the action at once and closes without inflating a layout. Otherwise it builds the screen, fills
 * the header, and bindView picks the visible sections from the action code. Pressing OK calls
 * performAction, which may report a view, opens the message URL if there is one, and finishes.
 * Both fields are set in onCreate and read later, so onCreate must run first.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.picture.LazyPicture;
import app.track.ViewTracker;
import net.melsafen.jhub.json.SonGcmData;
import net.melsafen.jhub.jstore.model.CloudMessageData;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.StoreThumbView;

public class PushedViewActivity extends BaseActivity implements View.OnClickListener {

    private Button okButton;
    /**
     * Push payload taken from the "PARAM_MESSAGE" intent extra; onCreate dereferences it at once,
     * so the extra must be present.
     */
    private SonGcmData message;

    /**
     * Toggles the top (title, thumbnail, URL), message and bottom sections for the action code.
     * The default case hides the top and message sections, and shows the bottom section only when
     * there is text.
     */
    private void bindView(SonGcmData item, View view) {
        TextView title = (TextView) view.findViewById(R.id.thumbTitle);
        TextView urlText = (TextView) view.findViewById(R.id.textUrl);
        TextView textComment = (TextView) view.findViewById(R.id.textComment);
        StoreThumbView thumbImage = (StoreThumbView) view.findViewById(R.id.imgThumb);
        StoreThumbView bannerImage = (StoreThumbView) view.findViewById(R.id.banner);
        View linImage = view.findViewById(R.id.linImgThumb);
        View bannerLinear = view.findViewById(R.id.bannerLinear);

        LazyPicture lazy;
        Uri pictureUri = null;
        // The banner is shown only for asset picture URLs; the fourth path segment holds the asset id
        if ((item.getPictureUrl() != null) && ((pictureUri = Uri.parse(item.getPictureUrl())) != null)
                && (pictureUri.getPathSegments().size() > 3)
                && (pictureUri.getPathSegments().get(2).equals("asset"))) {
            bannerLinear.setVisibility(View.VISIBLE);
            lazy = bannerImage.getLazyPicture();
            // Reuses the LazyPicture the view already holds, and creates one only when there is
            // none.
            if (lazy == null)
                lazy = new LazyPicture();
            // For a path such as /x/y/asset/42, the segments are [x, y, asset, 42], so 42 is
            // parsed as the id; a non-numeric segment makes parseLong throw NumberFormatException.
            lazy.loadImage(Long.parseLong(pictureUri.getPathSegments().get(3)), 4);
            bannerImage.setImageDrawable(lazy);
        } else
            bannerLinear.setVisibility(View.GONE);

        String action = item.getAction();
        // The action must be non-null, because a switch on a String calls hashCode and throws
        // NullPointerException for null.
        switch (action) {
            case "SURF":
                linImage.setVisibility(View.GONE);
                urlText.setVisibility(View.VISIBLE);
                urlText.setText(item.getUrl());
                // In SURF the title shows a fixed label, and the URL itself goes into urlText.
                title.setText(R.string.url_dotted);
                if (item.getText() != null) {
                    setBottomVisible(true);
                    setMessageVisible(true);
                    textComment.setText(item.getText());
                } else {
                    setMessageVisible(false);
                    setBottomVisible(false);
                }
                break;
            case "MESG":
                setBottomVisible(true);
                setTopVisible(false);
                setMessageVisible(false);
                textComment.setText(item.getText());
                // okButton must already be assigned before bindView runs, which is why onCreate
                // sets it up first.
                okButton.setText(R.string.close);
                break;
            case "PROP":
                setTopVisible(true);
                urlText.setVisibility(View.GONE);
                linImage.setVisibility(View.VISIBLE);
                title.setVisibility(View.VISIBLE);

                title.setText(item.getProduct());
                if (item.getText() != null) {
                    setBottomVisible(true);
                    setMessageVisible(true);
                    textComment.setText(item.getText());
                } else {
                    setBottomVisible(false);
                    setMessageVisible(false);
                }
                GeneralUtil.setThumbType(thumbImage, item.getContentType());
                lazy = thumbImage.getLazyPicture();
                if (lazy == null)
                    lazy = new LazyPicture();
                // The thumbnail is looked up by uuid, content type and version code; setThumbType
                // is applied first with the same content type.
                lazy.loadByName(item.getUuid(), item.getContentType(), item.getVersionCode());
                thumbImage.setImageDrawable(lazy);
                break;
            default:
                setTopVisible(false);
                setMessageVisible(false);
                if (item.getText() != null) {
                    setBottomVisible(true);
                    textComment.setText(item.getText());
                } else
                    setBottomVisible(false);
                break;
        }
    }

    private void setBottomVisible(boolean b) {
        findViewById(R.id.linBottom).setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private void setMessageVisible(boolean b) {
        findViewById(R.id.lineMessage).setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private void setTopVisible(boolean b) {
        findViewById(R.id.linTop).setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * Reports a view only for the five listed actions, and only when the report flag is set. The
     * URL is opened for any action that has one. The activity finishes even if no app can handle
     * the URL.
     */
    private void performAction() {
        String action = message.getAction();

        switch (action) {
            case "CATG":
            case "COLL":
            case "SRCH":
            case "SURF":
            case "PROP":
                // getReport returns a Boolean, and the null check avoids a NullPointerException
                // when it is unboxed.
                if ((message.getReport() != null) && message.getReport())
                    ViewTracker.trackEvent("push", "view", message.getId());
                break;
        }

        if (message.getUrl() != null) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(message.getUrl()));
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        // Only the OK button is routed here, since the back button has its own listener.
        if (view.equals(okButton)) {
            performAction();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the window being created.
        setTheme(R.style.global);

        ThemedActivityHelper.setTranslucentStatus(this);
        super.onCreate(savedInstanceState);

        message = (SonGcmData) getIntent().getSerializableExtra("PARAM_MESSAGE");
        // Marking the message read is skipped when no stored message has this id.
        CloudMessageData cloudMessage = AppService.getInstance().findCloudMessage(message.getId());
        if (cloudMessage != null) {
            cloudMessage.setRead(true);
            AppService.getInstance().updateCloudMessage(cloudMessage);
        }

        if ((message.getReport() != null) && message.getReport())
            ViewTracker.trackEvent("push", "click", message.getId());

        // Text such as "   " trims to length zero, so the message is treated as having no text.
        // The return stops the layout from being inflated.
        if ((message.getText() == null) || (message.getText().trim().length() == 0)) {
            performAction();
            this.finish();
            return;
        }

        setContentView(R.layout.pushed_view_activity);

        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PushedViewActivity.this.finish();
            }
        });

        TextView headerTitle = (TextView) findViewById(R.id.textTitle);
        // Falls back to the R.string.message text when the notification title is null or empty.
        headerTitle.setText((message.getNotificationTitle() != null) && (message.getNotificationTitle().length() > 0) ? message.getNotificationTitle() : getString(R.string.message));

        okButton = (Button) findViewById(R.id.btnOk);
        okButton.setOnClickListener(this);

        // Must come after okButton is assigned, because the MESG case relabels it.
        bindView(message, findViewById(R.id.linSonitem));
    }

}

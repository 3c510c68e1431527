/*
 * Shows a waveform seek bar in a horizontal scroll view that follows playback, a panning cover
 * background, an elapsed and total time label, and short messages that appear when playback
 * reaches a marker's second. Position arrives as UPDATE broadcasts, received only between onResume
 * and onPause. handleUpdate refreshes the background and, unless the user is dragging, calls
 * updateProgress, which moves the seek bar, scroll view and pan animation and fires markers. While
 * the user drags, scroll offsets are turned into a position and sent to PlaybackService as a seek,
 * and a STOP broadcast finishes the activity.
 */
package net.melsafen.jhub.jmedia.wavebar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lib.text.format.TimeFormatter;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Cover;
import net.melsafen.jhub.content.model.Track;
import net.melsafen.jhub.jmedia.wavebar.soundParser.DensityUtils;
import net.melsafen.jhub.jmedia.wavebar.soundParser.WaveformSeekBar;
import net.melsafen.jhub.service.ContentService;
import net.melsafen.jhub.service.PlaybackManager;
import net.melsafen.jhub.service.PlaybackService;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.SmoothScrollerLayoutManager;

public class WaveMainActivity extends AppCompatActivity {
    /**
     * Timed messages, filled in onCreate. updateProgress shows each marker whose second equals the
     * whole-second playback position.
     */
    ArrayList<WaveMarker> markers;
    RecyclerView recyclerView;
    /**
     * Second of the last marker fired, starting at 0. A marker at second 0 is therefore skipped
     * until some other second has fired first.
     */
    private int currentMarker;
    Animation zoomOutAnimation, zoomInAnimation;
    WaveformSeekBar waveformSeekBar;
    ScrollViewExt scrollView;
    ImageView leftImage, rightImage;
    /**
     * screenWidth comes from the display metrics; scrollUnit is progress as a whole percentage
     * from 0 to 100, kept between updates.
     */
    int screenWidth, scrollUnit;
    double scrollOffset;
    /**
     * Last reported track length in milliseconds; handleUpdate falls back to 1 when the extra is
     * missing, so divisions by it do not hit zero.
     */
    int duration = 0;
    /**
     * True from a touch down or move on the scroll view until release or cancel. While true,
     * handleUpdate skips updateProgress and scroll changes are sent as seeks instead.
     */
    boolean userScrolling = false;
    /**
     * Message that scrollToPendingMessage should bring into view; it is cleared once used.
     */
    private WaveMarker pendingMessage = null;
    /**
     * Lets updateProgress start the background pan once; it is turned off after starting and
     * turned back on when the user lifts a finger, so the next update restarts the pan from the
     * new position.
     */
    boolean animateOnProgress = true;
    /**
     * When true, handleUpdate skips the progress and time refresh but still redraws the
     * background.
     */
    private boolean suppressUpdates = false;

    /**
     * Both values are in seconds; each is run through GeneralUtil.formatTime and TimeFormatter and
     * shown as "elapsed | total".
     */
    private void showTime(Integer max, Integer progress) {
        TextView tt = (TextView) findViewById(R.id.wave_time);

        // A null value leaves the previous text in place rather than showing a partial time.
        if (max == null || progress == null)
            return;
        tt.setText(TimeFormatter.format(GeneralUtil.formatTime(progress)) + " | " + TimeFormatter.format(GeneralUtil.formatTime(max)));
    }

    /**
     * Only valid after onCreate, which installs a MessageAdapter on recyclerView.
     */
    private MessageAdapter getMessageAdapter() {
        return (MessageAdapter) recyclerView.getAdapter();
    }

    /**
     * Brings a newly added message into view, or otherwise the last row.
     */
    private void scrollToPendingMessage() {
        if (pendingMessage != null) {
            int index = getMessageAdapter().getMessages().indexOf(pendingMessage);
            // A message still in the list is jumped to and aligned to the top with offset 0. One
            // already removed by its timer falls back to a smooth scroll to the end.
            if (index >= 0)
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(index, 0);
            else
                recyclerView.smoothScrollToPosition(getMessageAdapter().getItemCount() - 1);
            pendingMessage = null;
        } else {
            recyclerView.smoothScrollToPosition(getMessageAdapter().getItemCount() - 1);
        }
    }

    /**
     * Holds one message row; only the text view is kept for binding.
     */
    protected class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView messageText;

        public MessageViewHolder(View itemView) {
            super(itemView);

            messageText = (TextView) itemView.findViewById(R.id.cm_txt);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.cm_img);
            LinearLayout l = (LinearLayout) itemView.findViewById(R.id.cm_lnr);
        }

        /**
         * Every bind, including a rebind of a recycled row, schedules its own removal. The Handler
         * is created on the main thread, so the removal also runs there and can change the
         * adapter.
         */
        public void bind(final WaveMarker marker) {
            messageText.setText(marker.text);

            // the shown message is taken off the list after eight seconds
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The position is looked up when the timer runs, because earlier removals
                    // shift rows. A negative index means the marker is already gone, for example
                    // removed by the timer of an earlier bind.
                    int index = getMessageAdapter().getMessages().indexOf(marker);
                    if (index < 0)
                        return;
                    getMessageAdapter().getMessages().remove(marker);
                    // Uses the index found before removal so the RecyclerView animates away the
                    // row that was actually removed.
                    getMessageAdapter().notifyItemRemoved(index);
                    return;
                }
            }, 8000);
        }

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Keeps the caller's list itself rather than a copy. getMessages returns that same list, which
     * both addMessage and the row timers change.
     */
    public class MessageAdapter extends RecyclerView.Adapter<MessageViewHolder> {
        protected List<WaveMarker> messages = new ArrayList<>();

        public MessageAdapter(List<WaveMarker> messages) {
            this.messages = messages;
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            boolean shouldAttachToParentImmediately = false;
            // Passes the parent so the row gets the parent's layout params, but does not attach
            // it, since the RecyclerView adds rows itself.
            View view = inflater.inflate(R.layout.wave_bar_mesaage, viewGroup, shouldAttachToParentImmediately);
            MessageViewHolder viewHolder = new MessageViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(MessageViewHolder messageViewHolder, int i) {
            WaveMarker message = getMessage(i);
            messageViewHolder.bind(message);
        }

        private WaveMarker getMessage(int position) {
            return messages.get(position);
        }


        /**
         * Appends the marker and notifies an insert at the last position. It then marks the marker
         * as pending, so scrollToPendingMessage finds it at the end and aligns it to the top. The
         * i argument is not read.
         */
        public void addMessage(final WaveMarker marker, final int i) {
            synchronized (messages) {
                messages.add(marker);
                getMessageAdapter().notifyItemInserted(getItemCount() - 1);
                pendingMessage = marker;
                scrollToPendingMessage();
                pendingMessage = null;
            }
        }


        public List<WaveMarker> getMessages() {
            return messages;
        }
    }

    /**
     * Truncates to whole seconds; for example 15999 ms gives 15, so every update within the same
     * second maps to that second.
     */
    public int millisToSeconds(long millis) {
        long secs = (millis % 3600) % 60;

        long mSec = TimeUnit.MILLISECONDS.toSeconds(millis);
        int i = (int) TimeUnit.MILLISECONDS.toSeconds(millis);
        return i;
    }

    /**
     * Both arguments are in milliseconds. handleUpdate calls this only while the user is not
     * dragging, so the scrollTo below is never turned into a seek by the scroll listener in
     * onCreate.
     */
    public void updateProgress(final int duration, final int position) {
        waveformSeekBar.setmMax(duration);
        waveformSeekBar.setProgress(position);
        Log.i("LOG", "setProgress: " + waveformSeekBar.getProgress() + " position:" + position);
        // This is the scroll_img view, not the scrollView field (R.id.scrollview) that is scrolled
        // further down.
        final ScrollViewExt scrollview = (ScrollViewExt) findViewById(R.id.scroll_img);

        final int firedSecond = currentMarker;
        // Compares each marker with the whole-second position. For example, position 15400 gives
        // 15, which fires both markers at second 15 in list order during the same update.
        for (int i = 0; i < markers.size(); i++) {
            if (millisToSeconds(position) == markers.get(i).second) {
                // firedSecond holds the second that last fired before this update. Skipping its
                // markers stops that second from firing twice, while the scroll and pan work still
                // runs and all markers sharing a newly reached second are shown.
                if (firedSecond == markers.get(i).second)
                    continue;
                getMessageAdapter().addMessage(markers.get(i), i);
                Log.i("LOG", "no 36: " + getMessageAdapter().getItemCount());
                currentMarker = markers.get(i).second;
            }
        }
        // Guards the divisions by duration below.
        if (duration != 0) {
            // Progress as a whole percentage of duration. For example, 50000 of 200000 ms gives
            // 5000000 / 200000 = 25.
            scrollUnit = (int) (waveformSeekBar.getProgress() * 100L / duration);
            // Skipped until the view has been measured. Otherwise the offset is the position's
            // share of the view width: width 1080, position 50000 and duration 200000 give 270.
            if (scrollview.getMeasuredWidth() != 0)
                scrollOffset = scrollview.getWidth() * position / duration;
            int divid = (findViewById(R.id.scroll_img).getMeasuredHeight() - 0) / duration;
            Log.i("LOG", "progress : " + waveformSeekBar.getProgress() + " : " + duration + " b: " + scrollOffset + " w: " + scrollview.getWidth());
        }
        scrollview.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 0);
        // Converts the percentage to pixels on the seek bar, which onCreate makes two screen
        // widths wide. With screenWidth 1080, each percent is 2160 / 100 = 21 px, so 25% scrolls
        // to 525 and 100% reaches 2100 rather than 2160.
        scrollView.scrollTo(scrollUnit * (screenWidth * 2 / 100), 1);
        // Only one pan animation is started at a time; animateOnProgress stays false until the
        // user releases a drag.
        if (duration != 0 && animateOnProgress) {
            int tempScrollUnit = (int) (waveformSeekBar.getProgress() * 100L / duration);
            // Takes scroll_img's measured height as the background's width, since updateBackground
            // sets img_bkg's width from a measured height. The difference is how far the image can
            // slide beyond one screen.
            int newWidth = findViewById(R.id.scroll_img).getMeasuredHeight() - screenWidth;
            // Position's share of the pan distance, with a long multiply against overflow. For
            // example, newWidth 920, position 50000 and duration 200000 give 230.
            float newY = position * (long) newWidth / duration;
            Log.i("LOGANIMSCROL", "new y: " + newY + " divid: " + position / duration + " height: " + findViewById(R.id.scroll_img).getMeasuredHeight() + " dur: " + duration + " posi: " + position);
            // Jumps the image straight to where the current position puts it, so the animation
            // below starts from the right point.
            findViewById(R.id.img_bkg).setTranslationX(-1 * newY);
            Log.i("LOGANIMSCROL", "newWidth: " + newWidth);
            // Slides the rest of the way over the remaining playback time so the image ends fully
            // panned when the track ends. In the example above, that is 690 px over 150000 ms.
            findViewById(R.id.img_bkg).animate().translationXBy(-1 * (newWidth - newY)).setDuration(duration - position);
            Log.i("LOGANIMSCROL", "width: " + screenWidth + " findViewById(R.id.scroll_img).getMeasuredWidth(): " + findViewById(R.id.scroll_img).getMeasuredWidth());
            animateOnProgress = false;
        }
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 0);
    }

    /**
     * Handles each UPDATE broadcast on the main thread, refreshing both backgrounds before
     * touching progress.
     */
    public void handleUpdate(Intent intent) {
        // The default of 1 keeps the later divisions by duration defined when the extra is absent.
        duration = intent.getIntExtra("net.melsafen.jhub.jmediahub.DURATION", 1);
        int position = intent.getIntExtra("net.melsafen.jhub.jmediahub.POSITION", 0);
        if(intent.hasExtra("net.melsafen.jhub.jmediahub.BUFFER")) {
            int buffer = intent.getIntExtra("net.melsafen.jhub.jmediahub.BUFFER", 0);
        }
        resetLayoutBackground();
        updateBackground();
        if (!suppressUpdates) {
            Track track = PlaybackManager.getInstance().getCurrentTrack();

            // Positions of 0 or 1 ms, or no current track, reset the label to zero rather than
            // moving the bar.
            if (position > 1 && track != null) {
                if (!userScrolling)
                    updateProgress(duration, position);
                // The maximum is set even while the user drags, so the total time stays current
                // while the progress follows the drag.
                waveformSeekBar.setmMax(duration);
                showTime(waveformSeekBar.getmMax() / 1000, waveformSeekBar.getProgress() / 1000);
            } else {
                showTime(0, 0);
            }
        }
    }

    /**
     * Requests a new layout, but the width is set from the measured height of the previous pass,
     * so before the first layout it is 0. The cover bytes are decoded again on every update.
     */
    private void updateBackground() {
        ImageView imgvw = (ImageView) findViewById(R.id.img_bkg);
        ScrollViewExt scroll = (ScrollViewExt) findViewById(R.id.scroll_img);
        RelativeLayout wrapper = (RelativeLayout) findViewById(R.id.mainL);
        imgvw.requestLayout();
        scroll.requestLayout();
        wrapper.requestLayout();
        imgvw.getLayoutParams().width = imgvw.getMeasuredHeight();

        Track track = PlaybackManager.getInstance().getCurrentTrack();
        if (track == null)
            return;

        ContentService contentSvr = ContentService.getInstance();

        // Looks up the cover through the content record of the current track's content id.
        Cover cover = contentSvr.getCover(contentSvr.getContent(track.getContentId().longValue()));
        if (cover != null) {
            byte[] b = cover.getIconData();
            if (b != null) {
                InputStream is = new ByteArrayInputStream(b);
                try {
                    Bitmap bmp = BitmapFactory.decodeStream(is);
                    imgvw.setBackgroundDrawable(new BitmapDrawable(getResources(), bmp));
                } catch (Throwable e) {
                    // ignore problem in setting image
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on every update and only acts when there is no track or playback is stopped.
     */
    protected void resetLayoutBackground() {
        RelativeLayout wrapper = (RelativeLayout) findViewById(R.id.mainL);
        Track track = PlaybackManager.getInstance().getCurrentTrack();

        // The null check covers a layout without mainL; clearing the resource first drops any
        // earlier background before the note icon is set.
        if (wrapper != null && (track == null || PlaybackManager.getInstance().isStopped())) {
            wrapper.setBackgroundResource(0);
            wrapper.setBackgroundDrawable(GeneralUtil.getTintedDrawable(R.drawable.ic_music_note_black, R.color.gray_800));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // use it.
        setTheme(R.style.jmedia);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wave_bar);
        LayoutAnimationController layoutAnimationController = AnimationUtils.loadLayoutAnimation(this, R.anim.wave_bar_layout_animation);
        LayoutAnimationController layoutAnimationControllerOut = AnimationUtils.loadLayoutAnimation(this, R.anim.wave_bar_layout_animation_out);
        Animation zoomIn = AnimationUtils.loadAnimation(this, R.anim.wave_bar_zoom_in);
        Animation zoomOut = AnimationUtils.loadAnimation(this, R.anim.wave_bar_zoom_out);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new SmoothScrollerLayoutManager(this, 1, false));
        recyclerView.setAdapter(new MessageAdapter(new ArrayList<WaveMarker>()));
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);

        // Fixed list of markers between seconds 10 and 35, with two sharing second 15; the middle
        // argument is not read in this class.
        markers = new ArrayList<>();
        markers.add(new WaveMarker(10, 123, "not bad"));
        markers.add(new WaveMarker(12, 123, "good o0o0o0o"));
        markers.add(new WaveMarker(13, 123, "woooo0000oooww"));
        markers.add(new WaveMarker(15, 123, "@@@@@$$90876$$$$$***"));
        markers.add(new WaveMarker(15, 123, "@@@@@$$$$$$$***"));
        markers.add(new WaveMarker(17, 123, "%%%####"));
        markers.add(new WaveMarker(19, 123, "&&&&&&*******"));
        markers.add(new WaveMarker(21, 123, "&&&&&&**55588*****"));
        markers.add(new WaveMarker(23, 123, "@@@@@$$889634$$$$$"));
        markers.add(new WaveMarker(25, 123, "@@@@@$$$$$$$"));
        markers.add(new WaveMarker(27, 123, "****@//**5@####"));
        markers.add(new WaveMarker(29, 123, "****@@####"));
        markers.add(new WaveMarker(31, 123, "@@@@@6754&&$$$$$$$***"));
        markers.add(new WaveMarker(33, 123, "&&&&&&*******"));
        markers.add(new WaveMarker(35, 123, "%%%####"));

        int conPx12 = DensityUtils.dpToPx(this, 12);
        Log.i("dp:...: ", conPx12 + "");
        waveformSeekBar = (WaveformSeekBar) findViewById(R.id.waveformSeekBar);
        zoomOutAnimation = AnimationUtils.loadAnimation(this, R.anim.wave_bar_zoom_out);
        zoomOutAnimation.reset();
        waveformSeekBar.clearAnimation();
        // Starts the zoom-out first; the listener added below still applies because the animation
        // only runs on later frames.
        waveformSeekBar.startAnimation(zoomOutAnimation);
        zoomInAnimation = AnimationUtils.loadAnimation(this, R.anim.wave_bar_zoom_in);
        // When the zoom-out ends, zoom-in starts 300 ms later. Zoom-in has no listener, so the
        // sequence plays once.
        zoomOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        waveformSeekBar.startAnimation(zoomInAnimation);
                    }
                }, 300);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        scrollView = (ScrollViewExt) findViewById(R.id.scrollview);
        leftImage = (ImageView) findViewById(R.id.imgL);
        rightImage = (ImageView) findViewById(R.id.imgR);

        Handler handler1 = new Handler();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int heightPixels = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
        Log.i("123 width", "width: " + screenWidth);
        Log.i("123 height", "height: " + heightPixels);
        // Each side image is half a screen wide.
        leftImage.getLayoutParams().width = screenWidth / 2;
        rightImage.getLayoutParams().width = screenWidth / 2;
        // The seek bar is two screen widths wide, the same factor that updateProgress and the
        // scroll observer use to convert between scroll offset and progress.
        waveformSeekBar.getLayoutParams().width = screenWidth * 2;
        waveformSeekBar.setProgress(0);
        Log.i("scrool  ", "MeasuredWidth: " + scrollView.getMeasuredWidth());

        scrollView.setScrollViewListener(new ScrollListener() {
            @Override
            public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy) {
                boolean scrolling = userScrolling;
            }
        });

        // The listener runs before the view's own touch handling and returns false, so
        // ScrollViewExt still receives every event. Turning scrolling on at down or move lets the
        // drag reach the superclass.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.e("SCROLL", "ACTION_DOWN");
                        userScrolling = true;
                        scrollView.setEnableScrolling(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_SCROLL:
                        Log.e("SCROLL", "ACTION_SCROLL");
                        userScrolling = true;
                        scrollView.setEnableScrolling(true);
                        break;
                    // Scrolling is disabled before the view sees this event, so
                    // ScrollViewExt.onTouchEvent returns false for the release itself.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        Log.e("SCROLL", "SCROLL_STOP");
                        scrollView.setEnableScrolling(false);
                        userScrolling = false;
                        animateOnProgress = true;
                        break;
                }
                return false;
            }
        });

        // Fires for scroll changes anywhere in the view tree, including programmatic scrollTo
        // calls, so only changes made while the user is dragging are acted on.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                if (userScrolling) {
                    int scrollY = scrollView.getScrollY();
                    Log.i("scrool  ", "Y: " + scrollY);
                    int scrollX = scrollView.getScrollX(); // For HorizontalScrollView
                    Log.i("scrool  ", "X: " + scrollX);
                    Log.i("scrool  ", "posii: " + duration / ((screenWidth + 1) * 2) * scrollX);
                    // Divides before multiplying, so the step is whole milliseconds per pixel.
                    // With duration 200000 and screenWidth 1080, the step is 200000 / 2162 = 92,
                    // and scrollX 525 gives 48300 ms.
                    waveformSeekBar.setProgress(scrollX * (duration / ((screenWidth + 1) * 2)));
                    Log.i("LOG", " :: scroll:: " + waveformSeekBar.getProgress());
                    showTime(waveformSeekBar.getmMax() / 1000, waveformSeekBar.getProgress() / 1000);

                    // Sends one seek request to the playback service for every scroll change
                    // during the drag.
                    Intent intent = new Intent(WaveMainActivity.this, PlaybackService.class);
                    intent.setAction("net.melsafen.jhub.jmediahub.SEEK_TO");
                    intent.putExtra("net.melsafen.jhub.jmediahub.SEEK_TO", waveformSeekBar.getProgress());
                    WaveMainActivity.this.startService(intent);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    }).start();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dropping both receivers when paused means updates and stop requests are ignored while
        // the activity is not in front.
        GeneralUtil.unregisterSafely(this, updateReceiver);
        GeneralUtil.unregisterSafely(this, stopReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The permission argument means only senders that hold that permission can deliver these
        // broadcasts.
        registerReceiver(updateReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.UPDATE"), JHubApp.me.getBroadcastPermission(), null);
        registerReceiver(stopReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.STOP"), JHubApp.me.getBroadcastPermission(), null);
    }

    /**
     * Claims every touch that reaches the activity without being handled by a view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        return true;
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and handleUpdate can
     * change views directly.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("LOGSEC", "SEC: " + System.currentTimeMillis() + " position: " + intent.getIntExtra("net.melsafen.jhub.jmediahub.POSITION", 0));
            handleUpdate(intent);
        }
    };

    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("LOG", "STOP>>>");
            // Closes the screen whenever playback reports a stop.
            finish();
        }
    };
}

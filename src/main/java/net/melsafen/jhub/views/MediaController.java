package net.melsafen.jhub.views;

import android.content.Context;
import android.view.View;

import net.melsafen.jhub.core.MediaScreen;

/**
 * The platform's media controls, which keep the screen's subtitles clear of them while shown and
 * step to the next subtitle file with the "next" button.
 */
public class MediaController extends android.widget.MediaController {

    private final MediaScreen screen;
    private boolean subtitles = true;

    public MediaController(Context context, MediaScreen screen) {
        super(context);
        this.screen = screen;
    }

    public void disableSubtitles() {
        subtitles = false;
    }

    public void initControls() {
        setPrevNextListeners(subtitles ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                screen.reloadSubtitles();
            }
        } : null, null);
    }

    @Override
    public void show(int timeout) {
        super.show(timeout);
        screen.onShow();
        if (subtitles)
            screen.raiseSubtitles();
    }

    @Override
    public void hide() {
        super.hide();
        if (subtitles)
            screen.lowerSubtitles();
    }
}

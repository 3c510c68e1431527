package net.melsafen.jhub.core;

/** A player screen that its MediaController tells when the controls show or hide. */
public interface MediaScreen {

    void reloadSubtitles();

    void onShow();

    void raiseSubtitles();

    void lowerSubtitles();
}

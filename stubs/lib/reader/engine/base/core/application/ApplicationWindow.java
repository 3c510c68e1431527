package reader.engine.base.core.application;

import reader.engine.base.core.view.ViewWidget;

/**
 * Stand-in (stubs/lib) for the e-book text engine's application window: the activity that hosts
 * the reader implements it.
 */
public interface ApplicationWindow {

    ViewWidget getViewWidget();

    void close();
}

package reader.engine.base.core.view;

import app.reader.library.core.view.PageMove;

/**
 * Stand-in (stubs/lib) for the e-book text engine's view widget (the surface the text is drawn
 * on), under the name its callers use.
 */
public interface ViewWidget {

    void repaint();

    void reset();

    void scrollPage(PageMove.Direction direction, PageMove.Orientation orientation, int speed);

    void scrollPage(PageMove.Direction direction, int x, int y, PageMove.Orientation orientation, int speed);

    void setScreenBrightness(int percent);
}

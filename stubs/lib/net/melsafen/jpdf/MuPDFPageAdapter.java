package net.melsafen.jpdf;
/*
 * Stand-in (stubs/lib) for the native PDF library's viewer classes (MuPDF's Android viewer under
 * net.melsafen.jpdf, served by no registry); pages are opened and drawn by pdfbox-android. This one
 * stands in for the page adapter: one view per page, drawn by MuPDFCore.
 */

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import net.melsafen.jhub.listener.Refreshable;

import java.io.IOException;

public class MuPDFPageAdapter extends BaseAdapter {

    private final Context context;
    private final MuPDFCore core;
    private final Refreshable limit;

    /**
     * limit may be null (every page). Else its getCount caps the pages shown, isEnabled puts them
     * in right-to-left order (position 0 is the last page shown) and refresh is called when the
     * reader is moved past the cap.
     */
    public MuPDFPageAdapter(Context context, FilePicker.FilePickerSupport picker, MuPDFCore core,
            Refreshable limit) {
        this.context = context;
        this.core = core;
        this.limit = limit;
    }

    @Override
    public int getCount() {
        int pages = core.countPages();
        return limit == null ? pages : Math.min(pages, limit.getCount());
    }

    @Override
    public Object getItem(int position) {
        return pageAt(position);
    }

    @Override
    public long getItemId(int position) {
        return pageAt(position);
    }

    private int pageAt(int position) {
        return limit != null && limit.isEnabled() ? getCount() - 1 - position : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PageView view = convertView instanceof PageView ? (PageView) convertView : new PageView(context);
        int width = parent != null && parent.getWidth() > 0 ? parent.getWidth()
                : context.getResources().getDisplayMetrics().widthPixels;
        try {
            view.setImageBitmap(core.drawPage(pageAt(position), width));
        } catch (IOException e) {
            view.setImageBitmap(null);
        }
        return view;
    }

    /** The reader was moved to a position it does not have; past the cap toward later pages, the limit is told. */
    void onMovePastEnd(int position) {
        if (limit == null || getCount() >= core.countPages())
            return;
        if (limit.isEnabled() ? position < 0 : position >= getCount())
            limit.refresh();
    }

    static class PageView extends ImageView implements MuPDFView {

        PageView(Context context) {
            super(context);
            setScaleType(ScaleType.FIT_CENTER);
        }

        /** No annotation is ever selected here, so there is nothing to clear. */
        @Override
        public void deselectAnnotation() {
        }
    }
}

/*
 * Lists books and magazines already stored on the device as cards, built on
 * BaseProductListFragment. reloadItems queries BookContentService for the fragment's content type,
 * and createAdapter wraps the results in a LocalBookAdapter. BookViewHolder fills each card with
 * the title and either a publish date or the first author, or with a placeholder layout when the
 * item has no content. Tapping a card opens the content once external storage write permission is
 * granted, and asks for that permission otherwise.
 */
package net.melsafen.jhub.jstore.fragment;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.calendar.SafeDateFormat;
import app.log.LoggerFactory;
import app.track.TrackedName;
import app.util.DeviceUtils;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Author;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.database.dao.ContentCatalog;
import net.melsafen.jhub.jbook.adapter.BookItems;
import net.melsafen.jhub.service.BookContentService;
import net.melsafen.jhub.adapter.BookAdapter;
import net.melsafen.jhub.viewholders.BookItemHolder;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PermissionUtil;

@TrackedName("DownloadedBookList")
public class DownloadedBookListFragment extends BaseProductListFragment {

    /**
     * Formats magazine publish dates as year/month/day before DeviceUtils.toPersianDigits is
     * applied.
     */
    private SafeDateFormat dateFormat = new SafeDateFormat("yyyy/MM/dd");

    public DownloadedBookListFragment() {
        LoggerFactory.getInstance().getLogger("DownloadedBookListFragment");
    }

    /**
     * Stores the content type and the load-on-creation flag in the arguments, next to those from
     * BaseFragment.createArguments.
     */
    public static Fragment newInstance(int position, String contentType, boolean loadOnCreation) {
        Bundle args = BaseFragment.createArguments(position);
        args.putString("contentType", contentType);
        args.putBoolean("loadOnCreation", loadOnCreation);
        Fragment fragment = new DownloadedBookListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    protected class BookViewHolder extends BookItemHolder {

        public BookViewHolder(View itemView) {
            super(itemView);

        }

        @Override
        public void setBookItems(BookItems items) {
            super.setBookItems(items);

            // A loaded item shows its title, author line and cover and hides the download layout;
            // an item without content shows the download layout with placeholder text instead.
            if (items.getContent() != null) {

                titleView.setVisibility(View.VISIBLE);
                authorView.setVisibility(View.VISIBLE);
                thumbView.setVisibility(View.VISIBLE);
                downloadLayout.setVisibility(View.GONE);

                // Magazines show the formatted publish date in the author line, left-aligned.
                // Text-book types show the first author from BookContentService, right-aligned
                // when that author's title is write and left-aligned otherwise, or an empty line
                // when there are no authors. Other types set no text here.
                if ("MAGAZINE".equals(items.getContent().getType())) {

                    titleView.setText(items.getContent().getName());
                    authorView.setText(DeviceUtils.toPersianDigits(dateFormat.format(items.getContent().getPublishDate())));
                    authorView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                } else {
                    if (ContentCatalog.isTextBookType(items.getContent().getType())) {
                        titleView.setText(items.getContent().getName());
                        List<Author> authors = BookContentService.getInstance().getAuthors(items.getContent());
                        if (authors != null && authors.size() > 0) {
                            authorView.setText(authors.get(0).getName());
                            if (authors.get(0).getTitle().equals("write"))
                                authorView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            else
                                authorView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        } else
                            authorView.setText("");
                    }
                }

                // The cover is only replaced when a bitmap is available.
                if (items.getCoverBitmap() != null) {
                    thumbView.setImageBitmap(items.getCoverBitmap());
                }
                contentView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.INVISIBLE);
                authorView.setVisibility(View.INVISIBLE);
                thumbView.setVisibility(View.INVISIBLE);
                downloadLayout.setVisibility(View.VISIBLE);
                contentView.setVisibility(View.INVISIBLE);

                titleView.setText(DeviceUtils.toPersianDigits("نام"));

                // For types that are neither MAGAZINE nor a text-book type the method returns
                // early, leaving the author line's text untouched.
                if ("MAGAZINE".equals(getContentType())) {
                    authorView.setText(DeviceUtils.toPersianDigits("1394/12/9"));
                } else {
                    if (!ContentCatalog.isTextBookType(getContentType())) {
                        return;
                    }
                    authorView.setText(DeviceUtils.toPersianDigits("نام"));
                }
            }
        }

        @Override
        public void onClick(View view) {

            // Without write permission the fragment requests it with a rationale string and
            // request code 1246, and the card does not open.
            if (PermissionUtil.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                GeneralUtil.openContent(getActivity(), bookItems.getContent());
            } else {
                PermissionUtil.requestPermissionWithRationale(DownloadedBookListFragment.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.storage_permission),
                        1246);
            }
        }

    }

    @Override
    public BookAdapter createAdapter() {
        // Builds the adapter from a fresh query, converting the Content list with toBookItems.
        return new LocalBookAdapter(toBookItems(reloadItems()));
    }

    @Override
    public void setupRecycler() {
        // Installs an empty adapter, so the list shows nothing until items are loaded.
        recyclerView.setAdapter(new LocalBookAdapter(new ArrayList<BookItems>()));
    }

    private class LocalBookAdapter extends BookAdapter {

        private LocalBookAdapter(List<BookItems> items) {
            super(items);
        }

        @Override
        public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row is inflated from row_local_list_card, whatever the view type.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_local_list_card, parent, false);
            BookViewHolder pvh = new BookViewHolder(v);
            return pvh;
        }

    }

    /**
     * BOOK is widened to also match PBOOK and EBOOK; any other type is searched alone. The content
     * type must be non-null, since equals is called on it.
     */
    public List<Content> reloadItems() {
        String[] contentArray = null;
        if (getContentType().equals("BOOK")) {
            contentArray = new String[] { getContentType(), "PBOOK", "EBOOK" };
        } else {
            contentArray = new String[] { getContentType() };
        }
        return BookContentService.getInstance().searchContentsByName(contentArray, null, "");
    }
}

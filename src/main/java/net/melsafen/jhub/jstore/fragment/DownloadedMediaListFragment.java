/*
 * Lists music, audiobooks and movies already stored on the device as cards, built on
 * BaseProductListFragment. reloadItems asks MediaService for contents of the fragment's type, and
 * createAdapter wraps them in a MediaAdapter. MediaViewHolder fills each card with the title and
 * the first author from the content's SonContent, or with a placeholder layout when content is
 * missing. Tapping a card opens the tabbed screen for that type once storage write permission is
 * held.
 */
package net.melsafen.jhub.jstore.fragment;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.log.LoggerFactory;
import app.track.TrackedName;
import app.util.DeviceUtils;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.database.dao.ContentCatalog;
import net.melsafen.jhub.jbook.adapter.BookItems;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.service.MediaService;
import net.melsafen.jhub.adapter.BookAdapter;
import net.melsafen.jhub.viewholders.BookItemHolder;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PermissionUtil;

@TrackedName(value = "DownloadedMediaList")
public class DownloadedMediaListFragment extends BaseProductListFragment {

    public DownloadedMediaListFragment() {
        LoggerFactory.getInstance().getLogger("DownloadedMediaListFragment");
    }

    /**
     * Uses the same argument layout as the book list: position from BaseFragment.createArguments
     * plus contentType and loadOnCreation.
     */
    public static Fragment newInstance(int position, String contentType, boolean loadOnCreation) {
        Bundle args = BaseFragment.createArguments(position);
        args.putString("contentType", contentType);
        args.putBoolean("loadOnCreation", loadOnCreation);
        Fragment fragment = new DownloadedMediaListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public class MediaViewHolder extends BookItemHolder {

        public MediaViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onClick(View view) {
            // Picks the tab intent from the content type: MUSIC, ABOOK and MOVIE each have their
            // own GeneralUtil factory, given the content's uuid as a long, and other types start
            // nothing. Without permission it is requested with request code 1246 instead.
            if (PermissionUtil.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (getContentType().equals("MUSIC")) {
                    startActivity(GeneralUtil.createMediaTabsIntent(getActivity(), 1,
                            bookItems.getContent().getUuid().longValue()));
                }

                if (getContentType().equals("ABOOK")) {
                    startActivity(GeneralUtil.createAudioBookTabsIntent(getActivity(), 1,
                            bookItems.getContent().getUuid().longValue()));
                }

                if (getContentType().equals("MOVIE")) {
                    startActivity(GeneralUtil.createMovieTabsIntent(getActivity(), 1,
                            bookItems.getContent().getUuid().longValue()));
                }
            } else {
                PermissionUtil.requestPermissionWithRationale(DownloadedMediaListFragment.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.storage_permission),
                        1246);
            }

        }

        @Override
        public void setBookItems(BookItems items) {
            super.setBookItems(items);

            // The author line takes the first author of the content's SonContent and is cleared
            // when there is no SonContent or no authors, so a reused card does not keep an old
            // name.
            if (items.getContent() != null) {

                contentView.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                authorView.setVisibility(View.VISIBLE);
                thumbView.setVisibility(View.VISIBLE);
                downloadLayout.setVisibility(View.GONE);
                titleView.setText(items.getContent().getName());
                SonContent sc = items.getContent().getSonContentObject();
                if (sc != null && sc.getAuthors() != null && sc.getAuthors().size() > 0)
                    authorView.setText(sc.getAuthors().get(0).getName());
                else
                    authorView.setText("");
                // A null cover bitmap leaves the thumbnail as it was.
                if (items.getCoverBitmap() != null) {
                    thumbView.setImageBitmap(items.getCoverBitmap());
                }
            } else {
                titleView.setVisibility(View.INVISIBLE);
                authorView.setVisibility(View.INVISIBLE);
                thumbView.setVisibility(View.INVISIBLE);
                downloadLayout.setVisibility(View.VISIBLE);
                contentView.setVisibility(View.INVISIBLE);

                titleView.setText(DeviceUtils.toPersianDigits("نام"));

                // Placeholder text follows the same type rules as the book list; for non-magazine,
                // non-text-book types the method returns before setting the author line.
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

    }

    @Override
    public BookAdapter createAdapter() {
        // Queries MediaService and converts the Content list with toBookItems.
        return new MediaAdapter(toBookItems(reloadItems()));
    }

    @Override
    public void setupRecycler() {
        // Starts with an empty adapter until items are loaded.
        recyclerView.setAdapter(new MediaAdapter(new ArrayList<BookItems>()));
    }

    private class MediaAdapter extends BookAdapter {

        private MediaAdapter(List<BookItems> items) {
            super(items);
        }

        @Override
        public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_local_list_card, parent, false);
            MediaViewHolder pvh = new MediaViewHolder(v);
            return pvh;
        }

    }

    public List<Content> reloadItems() {
        // Searches only the fragment's own content type, passing CON_INSTALL_DATE as the last
        // argument.
        List<Content> c = MediaService.getInstance().searchContents(new String[] { getContentType() }, "",
                "CON_INSTALL_DATE");
        return c;
    }
}

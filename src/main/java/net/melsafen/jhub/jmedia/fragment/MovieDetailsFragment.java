/*
 * Shows a movie's details screen: its name, cover, credit rows grouped by role, and one row per
 * video file with download, cancel and play actions. Calling setContent and then refreshViews, or
 * updateContent, builds the screen and rebuilds the row list through DetailAdapter. Each ListRow
 * type is drawn by its own holder class. A single task field, loadTask2, is shared by the
 * item-metadata load and the stream request, so starting either one cancels the other. Downloads
 * are handed to the DownloadScheduleReceiver singleton, and row icons and progress are read back
 * from it.
 */
package net.melsafen.jhub.jmedia.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.log.LoggerFactory;
import app.track.TrackedName;
import app.util.DeviceUtils;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.Cover;
import net.melsafen.jhub.content.model.DRM;
import net.melsafen.jhub.content.model.Track;
import net.melsafen.jhub.exception.RuntimeAppException;
import net.melsafen.jhub.json.SonAuthor;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonDownload;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadScheduleReceiver;
import net.melsafen.jhub.jstore.service.InstallStateEvent;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.service.MediaService;
import net.melsafen.jhub.service.file.FileHelper;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.BroadcastHandler;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PrefsHelper;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.ThumbView;
import net.melsafen.jhub.views.ToastUtils;

@TrackedName("MovieDetails")
public class MovieDetailsFragment extends BaseFragment {

    /**
     * Recreated on every setupRecycler call, so its adapter always holds rows built from the
     * current content.
     */
    private RecyclerView recyclerView;
    private LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger("MovieDetailsFragment");
    /**
     * The movie being shown. When it is null, refreshViews hides the whole main layout and stops
     * there.
     */
    private Content content;
    /**
     * Catalogue metadata fetched by ItemLoadTask. It is cleared on every setContent, and
     * updateOnlineButton reads its stream-support flag.
     */
    private SonItem item;
    /**
     * Holds whichever background request ran last, either ItemLoadTask or DownloadTask. Starting a
     * new one or destroying the view cancels the previous one.
     */
    private SonSuccessTask<Void, Void, ? extends SonSuccess> loadTask2;
    /**
     * While true, each credit group is cut down to three names plus a "more" row. DetailHolder's
     * click sets it to false, and nothing in this class sets it back to true.
     */
    private Boolean showMore = true;

    /**
     * Opens a payment URI built for the given uuid and this app's package name, with the last two
     * builder arguments left null.
     */
    private void openContentUri(Long uuid) {
        Uri uri = GeneralUtil.buildPaymentUri(getContext(), uuid, JHubApp.me.getPackageName(), null, null);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        getContext().startActivity(intent);
    }

    /**
     * Queues every track row that is not already cached (rows whose selected flag is false) as one
     * batch handed to addDownloads. All of them share the same start and end minutes-of-day
     * window.
     */
    private void queueDownloads(Long from, Long to) {
        Integer fromM = AppService.getInstance().toMinutesOfDay(from);
        Integer toM = AppService.getInstance().toMinutesOfDay(to);

        List<Dwn> downloads = new ArrayList<Dwn>();
        List<MovieDetailsFragment.ListRow> list = getDetailAdapter().getItems();
        for (MovieDetailsFragment.ListRow row : list) {
            // Credit rows have no track and are skipped. Cached rows are skipped as well, so files
            // already on the device are not fetched again.
            if (row.getTrack() != null && !row.isSelected()) {
                Dwn download = new Dwn();
                download.setTitle(row.track.getTitle());
                download.setType("MOVIE");
                download.setUuid(row.track.getUuid());
                download.setParentUuid(content.getUuid());
                download.setStatus(Dwn.DownloadStatus.QUEUED);
                download.setStartTimeMin(fromM);
                download.setEndTimeMin(toM);
                downloads.add(download);
            }
        }

        DownloadScheduleReceiver.getInstance().addDownloads(getActivity(), downloads.toArray(new Dwn[0]));
        ToastUtils.makeText(getActivity(), getString(R.string.download_added_to_q), 0).show();
    }

    /**
     * Queues a single track as a MOVIE download under this content's uuid. Null fromM and toM
     * leave the start and end times unset, which updateIcon and updateProgress show as an
     * immediate queue rather than a scheduled one.
     */
    private void queueDownload(Track track, Integer fromM, Integer toM) {
        Dwn download = new Dwn();
        download.setTitle(track.getTitle());
        download.setType("MOVIE");
        download.setUuid(track.getUuid());
        download.setParentUuid(content.getUuid());
        download.setStatus(Dwn.DownloadStatus.QUEUED);
        download.setStartTimeMin(fromM);
        download.setEndTimeMin(toM);
        DownloadScheduleReceiver.getInstance().addDownloads(getActivity(), download);

        // Pauses the calling thread for 200 ms after each enqueue, and ignores any interruption.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
    }

    private void updateOnlineButton() {
        // The button is shown only when item is loaded, its stream support is explicitly true, and
        // the device runs API 16 or newer. Any other case hides it.
        if (item == null || item.getStreamSupport() == null || !item.getStreamSupport() || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getView().findViewById(R.id.btnShowOnline).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.btnShowOnline).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadStream();
                }
            });
            getView().findViewById(R.id.btnShowOnline).setVisibility(View.VISIBLE);
        }
    }

    private void openBuyPage() {
        // Builds a deep link from the app's scheme resource, for example content uuid 42 gives
        // "<scheme>://menu/buycontent/MOVIE/42".
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(getContext().getString(R.string.schemeName)
                        + "://menu/buycontent/MOVIE/" + content.getUuid()));
        getContext().startActivity(intent);
    }

    private DetailAdapter getDetailAdapter() {
        return ((DetailAdapter) recyclerView.getAdapter());
    }

    /**
     * Cancels any running request first, because both tasks share loadTask2 and only the newest
     * result should reach the UI.
     */
    private void loadItem() {
        if (loadTask2 != null) {
            loadTask2.cancel(true);
        }
        loadTask2 = new ItemLoadTask();
        loadTask2.execute();
    }

    private void loadStream() {
        if (loadTask2 != null) {
            loadTask2.cancel(true);
        }
        loadTask2 = new DownloadTask();
        loadTask2.execute();
    }

    /**
     * Called from refreshViews after content is set, because the DetailAdapter constructor reads
     * content right away to build its rows.
     */
    private void setupRecycler() {
        recyclerView = ((RecyclerView) getView().findViewById(R.id.vertical_detail_recycler));

        DetailAdapter ad = new DetailAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(ad);
        // Nested scrolling is turned off, so the list scrolls along with its parent layout instead
        // of on its own.
        recyclerView.setNestedScrollingEnabled(false);
        // Sets the view cache to the starting row count, so that many off-screen rows keep their
        // views instead of being rebound.
        recyclerView.setItemViewCacheSize(ad.getItemCount());

    }

    /**
     * Brings the whole screen in line with content. It shows or hides the layout, fetches item if
     * it is missing, sets the name and cover, and rebuilds the list.
     */
    public void refreshViews() {
        if (content == null) {
            getActivity().findViewById(R.id.main_layout).setVisibility(View.GONE);
            return;
        } else {
            getActivity().findViewById(R.id.main_layout).setVisibility(View.VISIBLE);
            // Sends an "update_download_btn" broadcast whenever valid content is shown, and
            // TrackHolder.updateIcon sends the same one.
            BroadcastHandler.sendBroadcast("update_download_btn");
        }

        // If item is missing, it is fetched, and ItemLoadTask.onSuccess then calls
        // updateOnlineButton. If it is already present, the button is updated at once.
        if (item == null) {
            loadItem();
        } else {
            updateOnlineButton();
        }

        ((TextView) getActivity().findViewById(R.id.album_name)).
                setText(content.getName());

        loadCover();

        getActivity().findViewById(R.id.main_layout).invalidate();

        setupRecycler();
    }

    /**
     * For an UPDATED event only the matching row's holder is refreshed, and only if one is
     * currently bound at that position. Any other event rebuilds all rows and redraws the list.
     */
    public void onInstallStateChanged(long uuid, InstallStateEvent stateEvent) {
        MovieDetailsFragment.TrackHolder trackHolder = null;
        if (stateEvent.getEvent().equals(InstallStateEvent.EventKind.UPDATED)) {
            int index = getDetailAdapter().indexOfUuid(uuid);
            trackHolder = ((MovieDetailsFragment.TrackHolder) recyclerView.findViewHolderForAdapterPosition(index));
        } else {
            getDetailAdapter().reloadItems();
            getDetailAdapter().notifyDataSetChanged();
        }
        if (trackHolder != null) {
            trackHolder.refreshState();
        }
    }

    public Content getContent() {
        return content;
    }

    /**
     * Clears item and hides the online button, so stream support is checked again for the new
     * content before the button can reappear.
     */
    public void setContent(Content content) {
        this.content = content;
        item = null;
        // Calls getView, so this must run after onCreateView has returned a view.
        getView().findViewById(R.id.btnShowOnline).setVisibility(View.GONE);
    }

    /**
     * The schedule preference "0" queues the track right away. Any other value, including a
     * missing one, opens the schedule dialog first.
     */
    public void downloadTrack(Track track) {
        String schedule = PrefsHelper.getStringPref(getActivity(), "PREFS_SETTINGS_DOWNLOAD_SCHEDULE");
        if ("0".equals(schedule)) {
            queueDownload(track, null, null);
            ToastUtils.makeText(getActivity(), getString(R.string.download_added_to_q), 0).show();
        } else {
            DialogPal.showScheduleDownload(getActivity(), schedule, false,
                    new DialogPal.ScheduleListener() {
                @Override
                public void onScheduled(long from, long to, boolean rememberDefault) {
                    // Ticking "remember" stores "1" when a time window is chosen and "0" when
                    // download-now is chosen. That stored value decides whether the next call
                    // skips the dialog.
                    if (rememberDefault) {
                        PrefsHelper.putStringPref(getActivity(), "PREFS_SETTINGS_DOWNLOAD_SCHEDULE", "1");
                    }
                    queueDownload(track, AppService.getInstance().toMinutesOfDay(from), AppService.getInstance().toMinutesOfDay(to));
                    ToastUtils.makeText(getActivity(), getString(R.string.download_scheduled), 0).show();
                }

                @Override
                public void onDownloadNow(boolean rememberDefault) {
                    if (rememberDefault) {
                        PrefsHelper.putStringPref(getActivity(), "PREFS_SETTINGS_DOWNLOAD_SCHEDULE", "0");
                    }
                    queueDownload(track, null, null);
                    ToastUtils.makeText(getActivity(), getString(R.string.download_added_to_q), 0).show();
                }
            });
        }
    }

    /**
     * Does nothing when the same content uuid is already shown, so repeated calls do not rebuild
     * the list. Any other content, or no current content, triggers setContent and then
     * refreshViews.
     */
    public void updateContent(Content content) {
        if (this.content == null || !this.content.getUuid().equals(content.getUuid())) {
            setContent(content);
            refreshViews();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.movie_fragment, container, false);
    }

    /**
     * Cancels the shared task before the view goes away, so no callback touches views that have
     * been destroyed.
     */
    @Override
    public void onDestroyView() {
        if (loadTask2 != null) {
            loadTask2.cancel(true);
        }
        super.onDestroyView();
    }

    /**
     * Returns true as soon as one track row would still need a download. It counts rows that are
     * not cached and not already known to the scheduler, and whose format does not contain "jvf"
     * unless a DRM record exists for it.
     */
    public boolean hasPendingDownloads() {
        if (content == null) {
            return false;
        }

        List<MovieDetailsFragment.ListRow> list = getDetailAdapter().getItems();
        for (MovieDetailsFragment.ListRow row : list) {
            if (row.getTrack() != null
                    && DownloadScheduleReceiver.getInstance().findDownload(row.getTrack().getUuid()) == null
                    && !row.isSelected()
                    && (!row.getTrack().getDataFormat().contains("jvf") || row.getDrm() != null)) {
                return true;
            }
        }
        return false;
    }

    public void downloadAll() {

        // Follows the same schedule-preference rules as downloadTrack, but queues every uncached
        // track in one batch.
        String schedule = PrefsHelper.getStringPref(getActivity(), "PREFS_SETTINGS_DOWNLOAD_SCHEDULE");
        if ("0".equals(schedule)) {
            queueDownloads(null, null);
        } else {
            DialogPal.showScheduleDownload(getActivity(), schedule, false,
                    new DialogPal.ScheduleListener() {
                @Override
                public void onScheduled(long from, long to, boolean rememberDefault) {
                    if (rememberDefault) {
                        PrefsHelper.putStringPref(getActivity(), "PREFS_SETTINGS_DOWNLOAD_SCHEDULE", "1");
                    }
                    queueDownloads(from, to);
                }

                @Override
                public void onDownloadNow(boolean rememberDefault) {
                    if (rememberDefault) {
                        PrefsHelper.putStringPref(getActivity(), "PREFS_SETTINGS_DOWNLOAD_SCHEDULE", "0");
                    }
                    queueDownloads(null, null);
                }
            });
        }
    }

    /**
     * Decodes the cover bytes into the image view. If there is no cover or no icon data, the
     * current image is left as it is, and decode failures are only logged.
     */
    public void loadCover() {
        Cover cover = MediaService.getInstance().getCover(content);
        ThumbView coverImage = (ThumbView) getActivity().findViewById(R.id.lyric_cover);
        if (cover != null && cover.getIconData() != null) {
            try {
                coverImage.setImageBitmap(BitmapFactory.decodeStream(new ByteArrayInputStream(cover.getIconData())));
            } catch (Throwable th) {
                log.error(th.getMessage());
            }
        }
    }

    /**
     * Builds and serves the mixed row list. Credit rows come first, grouped by role title, and
     * track rows follow. The view type equals ListRow.rowType: 1 is a track, 2 is a credit, and 3
     * is "more".
     */
    private class DetailAdapter extends RecyclerView.Adapter<BaseHolder> {

        private List<MovieDetailsFragment.ListRow> items = new ArrayList<MovieDetailsFragment.ListRow>();

        /**
         * Rows are built in the constructor, so content must already be set when the adapter is
         * created.
         */
        public DetailAdapter() {
            reloadItems();
        }

        /**
         * Returns the position of the first track row whose uuid equals the given one, or -1 if
         * there is none. Credit rows are skipped because they have no track.
         */
        private int indexOfUuid(Long uuid) {
            int index = -1;
            int i = 0;
            while (i < items.size()) {
                if (items.get(i).getTrack() != null
                        && items.get(i).getTrack().getUuid().equals(uuid)) {
                    index = i;
                    break;
                }
                i++;
            }
            return index;
        }

        /**
         * Rebuilds items from scratch. Credits are grouped by title, and each group gives a title
         * row followed by name-only rows. Example: a group of five names gives name0 with its
         * title, then name1, name2 and a "more" row while showMore is true. After "more" is
         * clicked, all five names appear.
         */
        private void reloadItems() {
            items.clear();

            SonContent sta = content.getSonContentObject();
            if (sta != null) {
                List<SonAuthor> authors = sta.getAuthors();
                if (authors != null && authors.size() > 0) {
                    // Authors are gathered into lists keyed by title. HashMap iteration order is
                    // not insertion order, so the order of the groups on screen is not fixed.
                    Map<String, List<SonAuthor>> map = new HashMap<String, List<SonAuthor>>();
                    for (SonAuthor s : authors) {
                        List<SonAuthor> list = map.get(s.getTitle());
                        if (list == null) {
                            list = new ArrayList<SonAuthor>();
                        }
                        list.add(s);
                        map.put(s.getTitle(), list);
                    }
                    Iterator<String> keysIterator = map.keySet().iterator();
                    while (keysIterator.hasNext()) {
                        String key = keysIterator.next();
                        List<SonAuthor> list = map.get(key);
                        for (int i = 0; i < list.size(); i++) {
                            if (i == 0) {
                                // first item contains titles
                                items.add(new ListRow(2,
                                        list.get(i).getTitle(),
                                        list.get(i).getName()));
                            } else {
                                // Only the first three names of a group are shown. At the fourth
                                // name a "more" row is added in its place, and the rest of the
                                // group is skipped.
                                if (i >= 3 && showMore) {
                                    items.add(new ListRow(3, "", getString(R.string.more)));
                                    break;
                                } else {
                                    items.add(new ListRow(2, "", list.get(i).getName()));
                                }
                            }
                        }
                    }
                }
            }

            // Track rows always come after the credit rows. Each one stores whether the file is
            // cached, which becomes the row's selected flag, and its DRM record.
            List<Track> tracks = MediaService.getInstance().getTracks(content);
            if (tracks != null && tracks.size() > 0) {
                try {
                    MediaService ms = MediaService.getInstance();
                    for (Track track : tracks) {
                        // A track whose state cannot be read is logged and left out, and the
                        // remaining tracks are still added.
                        try {
                            items.add(new ListRow(1, track, ms.isTrackCached(track), ms.getDrm(track.getUuid())));
                        } catch (RuntimeAppException e) {
                            log.error("failed loading track state", e);
                        }
                    }
                } catch (RuntimeAppException e) {
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            MovieDetailsFragment.ListRow vo = items.get(position);
            if (holder instanceof MovieDetailsFragment.ArtistHolder) {
                ((MovieDetailsFragment.ArtistHolder) holder).bind(vo);
            } else if (holder instanceof MovieDetailsFragment.TrackHolder) {
                ((MovieDetailsFragment.TrackHolder) holder).bind(vo);
            } else if (holder instanceof MovieDetailsFragment.DetailHolder) {
                ((MovieDetailsFragment.DetailHolder) holder).bind(vo);
            }
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getType();
        }

        /**
         * Each view type gets its own layout and holder. An unknown type returns null.
         */
        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;

            switch (viewType) {
                case 1: // tracks
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.jmovie_row_track_list, parent, false);
                    return new MovieDetailsFragment.TrackHolder(view);
                case 2: // artists
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.jmovie_row_artist_list, parent, false);
                    return new MovieDetailsFragment.ArtistHolder(view);
                case 3: // more
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.row_detail_item, parent, false);
                    return new MovieDetailsFragment.DetailHolder(view);
            }
            return null;
        }

        public List<MovieDetailsFragment.ListRow> getItems() {
            return items;
        }
    }

    /**
     * Binds one track row and handles taps on it. It shows the scheduler's current download state
     * as an icon and a progress bar, and either plays the cached file or offers to download or
     * cancel.
     */
    private class TrackHolder extends BaseHolder implements View.OnClickListener {

        private TextView nameView, timeView, sizeView, qualityView;
        private ImageView checkIcon;
        private ProgressBar progressBar;

        private MovieDetailsFragment.ListRow item;

        public TrackHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.name);
            timeView = (TextView) view.findViewById(R.id.time);
            sizeView = (TextView) view.findViewById(R.id.size);
            qualityView = (TextView) view.findViewById(R.id.quality);
            progressBar = ((ProgressBar) rootView.findViewById(R.id.line_progress));
            checkIcon = ((ImageView) rootView.findViewById(R.id.check));
            rootView.setOnClickListener(this);
        }

        /**
         * The PREFS_MOVIE_PLAYER value picks the action: "0" opens the chooser intent, "1" opens
         * an external player, and "2" asks each time. Any other value does nothing.
         */
        private void playTrack() {
            final File input = FileHelper.getTrackMp4File(item.getTrack());
            String chosen = PrefsHelper.getStringPref(getActivity(), "PREFS_MOVIE_PLAYER");

            if (chosen.equals("2")) {
                DialogPal.showPlayerChoice(getActivity(), new DialogPal.PlayerChoiceListener() {
                    @Override
                    public void onPlayerChosen(int which) {
                        if (which == 0) {
                            openWithChooser(input);
                        } else if (which == 1) {
                            openInPlayer(input);
                        }
                    }
                });
            } else if (chosen.equals("0")) {
                openWithChooser(input);
            } else if (chosen.equals("1")) {
                openInPlayer(input);
            }
        }

        /**
         * Looks up the scheduler's entry for this track, and passes it to both updateIcon and
         * updateProgress. A null entry means the track has no download.
         */
        private void refreshState() {
            Dwn download = DownloadScheduleReceiver.getInstance().findDownload(item.getTrack().getUuid());
            updateIcon(download);
            updateProgress(download);
        }

        private void openInPlayer(File input) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? FileProvider.getUriForFile(getActivity(), getString(R.string.file_provider_authority), input)
                        : Uri.fromFile(input);
                intent.setDataAndType(uri, "video/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            } catch (Exception e) {
                log.error("failed opening intent to view movie", e);
                ToastUtils.makeText(getActivity(), getString(R.string.error_opening_movie_intent), 0).show();
            }
        }

        /**
         * Icon rules: a running, queued or initialising download shows pause, and a queued one
         * with a start time shows a gray schedule icon. Any other status returns early and keeps
         * the previous icon. With no download, the icon is play if the file is cached and download
         * if it is not.
         */
        private void updateIcon(Dwn download) {
            BroadcastHandler.sendBroadcast("update_download_btn");
            Drawable drawable;
            Integer color = R.color.jf_first_color;

            if (download != null) {

                if (download.getStatus() == Dwn.DownloadStatus.PROGRESS || download.getStatus() == Dwn.DownloadStatus.QUEUED ||
                        download.getStatus() == Dwn.DownloadStatus.INITTING) {
                    drawable = GeneralUtil.getTintedDrawable(R.drawable.ic_pause_black_36dp, color);
                } else {
                    return;
                }

                if (download.getStatus() == Dwn.DownloadStatus.QUEUED && download.getStartTimeMin() != null) {
                    drawable = GeneralUtil.getTintedDrawable(R.drawable.ic_schedule_black, R.color.gray_600);
                }
            } else {
                int icon = item.isSelected() ? R.drawable.ic_play_arrow_black_36dp : R.drawable.ic_file_download_black;
                drawable = GeneralUtil.getTintedDrawable(icon, color);
            }
            checkIcon.setImageDrawable(drawable);
        }

        private void openWithChooser(File input) {
            Intent intent = GeneralUtil.createMoviePlayerIntent(getActivity(), input.getPath(), item.getTrack().getUuid());
            startActivity(intent);
        }

        private void updateProgress(Dwn download) {
            // The bar is made visible first, so a download in any other status keeps it showing.
            progressBar.setVisibility(View.VISIBLE);
            if (download != null) {
                if (download.getStatus() == Dwn.DownloadStatus.PROGRESS || download.getStatus() == Dwn.DownloadStatus.INITTING) {
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(download.getProgress());
                    progressBar.setVisibility(View.VISIBLE);
                } else if (download.getStatus() == Dwn.DownloadStatus.QUEUED) {
                    progressBar.setIndeterminate(true);
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.VISIBLE);

                    // A download queued with a start time is waiting for its window, so the bar is
                    // hidden rather than spinning.
                    if (download.getStartTimeMin() != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }

        /**
         * Sets item before refreshState, because refreshState reads the track uuid from item.
         */
        public void bind(MovieDetailsFragment.ListRow vo) {
            this.item = vo;
            refreshState();
            nameView.setText(vo.getTrack().getTitle());
            // Duration and size are formatted and then converted to Persian digits. The quality
            // label is the track type with its first two characters removed.
            timeView.setText(DeviceUtils.toPersianDigits(GeneralUtil.formatDuration((long) vo.getTrack().getLength().intValue())));
            sizeView.setText(DeviceUtils.toPersianDigits(GeneralUtil.formatSizeEnglish(vo.getTrack().getSize(), true)));
            qualityView.setText(DeviceUtils.toPersianDigits(vo.getTrack().getType().substring(2)));

        }

        /**
         * If the file is cached, the track's own selected flag is flipped and the state refreshed,
         * and then it plays, because the row's cached flag has not changed. If it is not cached,
         * the outcome depends on the scheduler: with no entry it asks to download, at 100 percent
         * it does nothing, and otherwise it asks to cancel.
         */
        @Override
        public void onClick(View v) {
            if (item.isSelected()) {
                item.getTrack().setSelected(!item.getTrack().isSelected());
                refreshState();
            }

            if (!item.isSelected()) {
                Dwn d = DownloadScheduleReceiver.getInstance().findDownload(item.getTrack().getUuid());
                int percent = -1;
                if (d != null) {
                    percent = d.getProgress();
                }

                if (d == null) {
                    DialogPal.showAlert(getActivity(), getString(R.string.download), getString(R.string.ask_download_movie_track),
                            getString(R.string.download), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // getOuter is used here because this anonymous listener sits inside
                            // the holder, and downloadTrack belongs to the fragment.
                            getOuter().downloadTrack(item.getTrack());
                            getDetailAdapter().notifyDataSetChanged();
                        }
                    }, null);
                } else if (percent == 100) {
                    // do nothing
                } else {
                    DialogPal.showAlert(getActivity(), getString(R.string.download), getString(R.string.ask_cancel_download_film),
                            getString(R.string.yes), getString(R.string.no), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            DownloadScheduleReceiver.getInstance().cancelDownload(item.getTrack().getUuid());
                            getDetailAdapter().notifyDataSetChanged();
                        }
                    }, null);
                }
            } else {
                playTrack();
            }
        }

        final MovieDetailsFragment getOuter() {
            return MovieDetailsFragment.this;
        }
    }

    /**
     * Draws the "more" row. Tapping it expands every credit group by turning off showMore and
     * rebuilding the rows.
     */
    private class DetailHolder extends BaseHolder implements View.OnClickListener {

        private View rowView, lin, more;
        private TextView valueView, titleView;

        public DetailHolder(View view) {
            super(view);
            this.rowView = view;
            // This layout also contains a horizontal list, which is always hidden for this row.
            rowView.findViewById(R.id.age_horizontal_recycler).setVisibility(View.GONE);
            lin = rowView.findViewById(R.id.detail_lin);
            more = rowView.findViewById(R.id.detail_more);
            valueView = (TextView) rowView.findViewById(R.id.detail_value);
            titleView = (TextView) rowView.findViewById(R.id.detail_title);
            lin.setOnClickListener(this);
        }

        public void bind(MovieDetailsFragment.ListRow vo) {
            lin.setClickable(true);
            more.setVisibility(View.VISIBLE);
            titleView.setText(vo.getTitle());
            valueView.setText(vo.getValue());
        }

        @Override
        public void onClick(View v) {
            showMore = false;
            getDetailAdapter().reloadItems();
            getDetailAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Shows a credit's role title and name. Later rows in a group have an empty title.
     */
    private class ArtistHolder extends BaseHolder {

        private TextView valueView;
        private TextView titleView;


        public ArtistHolder(View view) {
            super(view);
            valueView = (TextView) rootView.findViewById(R.id.detail_value);
            titleView = (TextView) rootView.findViewById(R.id.detail_title);
        }

        public void bind(MovieDetailsFragment.ListRow vo) {
            // The holder only fills in its text for type-2 rows.
            if (vo.getType() == 2) {
                titleView.setText(vo.getTitle());
                valueView.setText(vo.getValue());
            }
        }
    }

    /**
     * One adapter row. The track constructor sets track, selected and drm, and the other
     * constructor sets title and value, so fields outside each constructor stay at their defaults.
     */
    private class ListRow {
        private int rowType;

        private String title;
        private String value;
        private DRM drm;
        private Track track;
        /**
         * Holds whether the track's file was already cached when the rows were built. It is not
         * the track's own selected flag.
         */
        private boolean selected;

        public ListRow(int rowType, Track track, boolean selected, DRM drm) {
            this.rowType = rowType;
            this.track = track;
            this.selected = selected;
            this.drm = drm;
        }

        public String getValue() {
            return value;
        }

        public DRM getDrm() {
            return drm;
        }

        public ListRow(int rowType, String title, String value) {
            this.rowType = rowType;
            this.title = title;
            this.value = value;
        }

        public String getTitle() {
            return title;
        }

        public Track getTrack() {
            return track;
        }

        public int getType() {
            return rowType;
        }

        public boolean isSelected() {
            return selected;
        }
    }

    /**
     * Fetches catalogue metadata for the current content by listing it with its uuid as a
     * one-element id list.
     */
    private class ItemLoadTask extends SonSuccessTask<Void, Void, SonList> {
        @Override
        protected SonList doInBackground(Void... params) {
            List<String> uuids = new ArrayList<String>();
            uuids.add(String.valueOf(content.getUuid()));
            return ApiService.getInstance().getListByIds(uuids);
        }

        @Override
        protected void onWarnings(List<String> warningMessages) {

        }

        @Override
        protected void onFailure(SonList result) {

        }

        /**
         * Keeps only the first returned item. updateOnlineButton runs even if the list is empty,
         * and then the button stays hidden. It stops early if the fragment is no longer attached.
         */
        @Override
        protected void onSuccess(SonList result) {
            if (!isAttached())
                return;
            if (result.getItems() != null && result.getItems().size() > 0) {
                item = result.getItems().get(0);
            }

            updateOnlineButton();
        }
    }

    /**
     * Asks the API for a stream ticket for the current movie. On success it launches the stream
     * player, and on failure it sends the user to subscribe or to the buy page.
     */
    protected class DownloadTask extends SonSuccessTask<Void, Void, SonDownload> {
        @Override
        protected SonDownload doInBackground(Void... params) {
            return ApiService.getInstance().getDownloadInfo(AccountUtil.getAuthToken(),
                    "movie", "stream", content.getUuid(), null, null, null, null, null, null);
        }

        @Override
        protected void onWarnings(List<String> warningMessages) {

        }

        @Override
        protected void onFailure(SonDownload result) {
            if (!isAttached())
                return;
            // When the error code is 125, the user is sent towards purchase: to the subscription
            // offer if the movie_subscribe flag is set, and otherwise straight to the buy page.
            // Any other error is shown as a toast.
            if (result.getErrorCode() == 125) {
                if (getResources().getBoolean(R.bool.movie_subscribe)) {
                    // Dismissing the offer opens the subscription payment for the uuid taken from
                    // an integer resource. Cancelling it falls back to the buy page.
                    DialogPal.showAsk(getContext(), getContext().getString(R.string.special_offer),
                            getContext().getString(R.string.subscribe_movie),
                            getContext().getString(R.string.subscribe_me), getContext().getString(R.string.dont_want),
                            true, new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    openContentUri((long) getContext().getResources().getInteger(R.integer.movie_subscriber_uuid));
                                }
                            }, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    openBuyPage();
                                }
                            });
                } else {
                    openBuyPage();
                }
            } else {
                ToastUtils.makeText(getContext(), GeneralUtil.getErrorMessage(getContext(), result),
                        0).show();
            }
        }

        @Override
        protected void onSuccess(SonDownload result) {
            if (!isAttached())
                return;
            // Passes the content uuid and the returned download ticket to the stream player
            // intent.
            startActivity(GeneralUtil.createStreamPlayerIntent(getActivity(), content.getUuid(), result.getDownloadTicket()));
        }
    }

}

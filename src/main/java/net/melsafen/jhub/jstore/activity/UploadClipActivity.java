/*
 * Lets a signed-in user pick a video from device storage, preview and upload it, then fill in a
 * metadata form and submit it. The flow runs as a chain of calls. checkLogin starts
 * authentication, and onTokenReceived and the permission callbacks lead to loadData, which fetches
 * categories, collections and permissions and builds the thumbnail grid. A thumbnail tap calls
 * preparePlayer in the uploading state, and the send button runs UploadFileTask, whose result
 * opens the form with frame previews. Submitting runs SubmitClipTask, which creates the content
 * and then attaches the uploaded video. All background work shares the currentTask slot, and the
 * visible panels follow currentState.
 */
package net.melsafen.jhub.jstore.activity;

import app.log.LoggerFactory;
import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import b.b.a.a.j0;
import app.media.watch.h0;

import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.melsafen.jhub.R;
import net.melsafen.jhub.forms.CollectionSubjectForm;
import net.melsafen.jhub.json.ReqMovieQuality;
import net.melsafen.jhub.json.SonCategory;
import net.melsafen.jhub.json.SonCategoryList;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonContentCollection;
import net.melsafen.jhub.json.SonContentCollectionList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.json.SonVideo;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PermissionUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.LoaderClipScreenShot;
import net.melsafen.jhub.views.ToastUtils;
import net.melsafen.ui.SpinnerItem;

/**
 * Screen controller that switches between four panels: thumbnail grid, player with send button,
 * metadata form, and a notification shown when no videos are found. It keeps the picked video, its
 * upload token and the server's video record across those panels.
 */
@app.track.TrackedName("UploadClip")
public class UploadClipActivity extends BaseActivity implements ActivityFlag, AuthTokenListener, View.OnClickListener {

	/**
	 * Runs authentication in checkLogin, supplies the token for every API call made by the
	 * background tasks, and receives every activity result before this class handles it.
	 */
	private AuthTokenFetcher tokenStore;
	private LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger("UploadClipActivity");
	private NestedScrollView formScroller;

	/**
	 * Categories and collections from the last successful LoadDataTask. populateForm and
	 * addCollectionLocally read it, so it must be set before the form is shown or a collection is
	 * created.
	 */
	private LookupResult lookupData;
	/**
	 * True from UploadFileTask.onPreExecute until the upload fails or the player panel is shown
	 * again. onBackPressed uses it to ask before cancelling a running upload.
	 */
	private Boolean isUploading = false;

	private PlayerView playerView;

	/**
	 * Server record of the uploaded clip, set by UploadFileTask.onSuccess. submitClip reads its
	 * frame list and SubmitClipTask reads its valid formats, so a clip must be uploaded before the
	 * form can be submitted.
	 */
	private SonVideo video;
	private Uri videoUri;
	/**
	 * Token returned by the upload call. SubmitClipTask passes it to submitVideo to link the
	 * uploaded file to the newly created content.
	 */
	private String uploadToken;
	/**
	 * Result of the permissions call made in LoadDataTask. When it is null or carries a non-zero
	 * error code, the form's amount field becomes read-only and opens a dialog instead.
	 */
	private SonSuccess storageStatus;
	/**
	 * One slot for the running background task. loadData, submitClip and uploadFile cancel
	 * whatever task it holds before starting their own.
	 */
	private SonSuccessTask<Void, Void, ? extends SonSuccess> currentTask;

	private j0 player;

	private static final int REQUEST_ACCOUNT = 9800;
	private static final int REQUEST_STORAGE_PERMISSION = 1246;

	/**
	 * Panel codes passed to setState and kept in currentState. setState tests the literals 0, 1
	 * and 2 directly, so these values must keep matching those branches.
	 */
	private int STATE_NOTIFICATION = -1;
	private int STATE_IDLE = 0;
	private int STATE_UPLOADING = 1;
	private int STATE_FORM = 2;

	private int currentState = STATE_IDLE;

	private ThemedActivityHelper accountHelper;

	protected PlayerBarDecorator sessionObserver;

	/**
	 * Tags entered by the user, newest first because onClick inserts at index 0. refreshTagList
	 * draws them and submitClip joins them.
	 */
	private List<String> tags = new ArrayList<>();

	/**
	 * Returns false for empty text and for text whose length falls outside min..max inclusive. For
	 * example, with min 1 and max 50, a 51-character title gives false.
	 */
	private Boolean isLengthValid(String subject,int min,int max){
		if(subject.matches(""))
			return false;
		if(!(subject.length() >= min && subject.length() <= max))
			return false;
		return true;
	}

	/**
	 * Stores the URI for later file access by uploadFile and SubmitClipTask. It releases any
	 * earlier player before building a new one, so picking another thumbnail never leaves two
	 * players alive. The new player is attached to playerView before its media source is set, then
	 * startPlayback begins playback.
	 */
	private void preparePlayer(Uri videoUri) {
		this.videoUri = videoUri;
		b.b.a.a.w0.p bandwidthMeter = new b.b.a.a.w0.p();
		b.b.a.a.v0.a_2.a_3 mediaDataSourceFactory = new b.b.a.a.v0.a_2.a_3(
				bandwidthMeter);
		b.b.a.a.v0.c_2 trackSelector =
				new b.b.a.a.v0.c_2(mediaDataSourceFactory);
		b.b.a.a.g.a_2 loadControl = new b.b.a.a.g.a_2();

		loadControl.a(15000, 50000, 1000, 2000);

		releasePlayer();
		player = b.b.a.a.l
				.a(this, new b.b.a.a.i(this), trackSelector, loadControl.a());

		b.b.a.a.w0.r dataSourceFactory = new b.b.a.a.w0.r(this,
				h0
						.a(this, getString(R.string.app_name)), bandwidthMeter);

		b.b.a.a.t0.t mediaSource = new b.b.a.a.t0.t.b_2(
				new b.b.a.a.w0.r(this, dataSourceFactory)).a(videoUri);
		b.b.a.a.m0.h.b_2 trackSelectionParam = new b.b.a.a.m0.h.b_2();

		trackSelectionParam.b(1);
		trackSelectionParam.a(3);
		b.b.a.a.m0.h trackSelectionParameters = trackSelectionParam.a();

		player.a(trackSelectionParameters, true);

		player.a(true);

		playerView.setPlayer(player);
		player.a(mediaSource, false, false);
		startPlayback();
	}


	/**
	 * Shows the panel for the given state, clears any retry strip, and records the state last.
	 * Leaving for the idle grid pauses playback. Entering the player panel re-enables sending and
	 * resets isUploading. Entering the form installs a fresh preview adapter through
	 * setupPreviewList.
	 */
	private void setState(Integer state) {
		showRetryStrip(false, null);
		if (state == 0) {
			getThumbnailRecycler().setVisibility(View.VISIBLE);
			findViewById(R.id.form_scroller).setVisibility(View.GONE);
			findViewById(R.id.player_view).setVisibility(View.GONE);
			findViewById(R.id.sendServerLayout).setVisibility(View.GONE);
			findViewById(R.id.notificationLayout).setVisibility(View.GONE);
			if (player != null) {
				player.a(false);
			}
		} else if (state == 1) {
			isUploading = false;
			getThumbnailRecycler().setVisibility(View.GONE);
			findViewById(R.id.form_scroller).setVisibility(View.GONE);
			findViewById(R.id.player_view).setVisibility(View.VISIBLE);
			findViewById(R.id.sendServerLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.notificationLayout).setVisibility(View.GONE);

			setSendEnabled(true);
		} else if(state == 2) {
			getThumbnailRecycler().setVisibility(View.GONE);
			EditText amount=(EditText) findViewById(R.id.amount);
			// A null status, meaning the permissions call returned nothing, is treated the same as
			// an error code. In both cases the price field cannot be typed into and a tap opens a
			// dialog that leads to an external page.
			if(storageStatus==null || (storageStatus.getErrorCode() != null && storageStatus.getErrorCode() != 0)){
				amount.setFocusable(false);
				amount.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogPal.showAsk(UploadClipActivity.this, getString(R.string.cost), getString(R.string.submit_amount_hint), getString(R.string.continue_), getString(R.string.cancel), true, new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								Intent browserIntent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("https://seller.store.example/my-profile/commercialize"));
								startActivity(browserIntent);
							}
						},null);
					}
				});
			}
			findViewById(R.id.form_scroller).setVisibility(View.VISIBLE);
			findViewById(R.id.sendServerLayout).setVisibility(View.GONE);
			findViewById(R.id.sendServerLayout).setVisibility(View.GONE);
			findViewById(R.id.notificationLayout).setVisibility(View.GONE);
			setupPreviewList();
			playerView.a(true);
		}
		else if(state==STATE_NOTIFICATION){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getThumbnailRecycler().setVisibility(View.GONE);
					findViewById(R.id.form_scroller).setVisibility(View.GONE);
					findViewById(R.id.sendServerLayout).setVisibility(View.GONE);
					findViewById(R.id.sendServerLayout).setVisibility(View.GONE);
					findViewById(R.id.notificationLayout).setVisibility(View.VISIBLE);
				}
			});
		}
		currentState = state;
	}

	/**
	 * Retry strip for a failed collection creation. Tapping it hides the strip and runs submitClip
	 * rather than repeating the collection request.
	 */
	private void showSubmitError(SonSuccess result) {
		showRetryStrip(true, result);
		findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.linRetryStrip).setVisibility(View.GONE);
				submitClip();
			}
		});
	}

	/**
	 * Switches the send button between ready and busy. Busy pauses the player, hides the button
	 * behind the progress bar and greys it out. Ready restores the normal background, with the
	 * text color depending on the marketId string resource.
	 */
	private void setSendEnabled(boolean enabled) {
		Button btnSend = (Button) findViewById(R.id.btnSendServer);
		btnSend.setEnabled(enabled);
		setUploadProgress(!enabled);
		int color = R.color.global_first_color;
		if (enabled) {
			playerView.a(true);
			btnSend.setBackgroundResource(R.drawable.global_bg_btn);
			// Only when the marketId resource equals "2" does the enabled button use the title
			// color; otherwise it keeps the global first color.
			if (getString(R.string.marketId).equals("2")) {
				color = R.color.title_color;
			}
		} else {
			pausePlayer();
			playerView.a(false);
			playerView.a();
			btnSend.setBackgroundResource(R.drawable.btn_diactive);
			color = R.color.gray_500;
		}
		btnSend.setTextColor(ContextCompat.getColor(this,color));
	}

	private void showRetryStrip(boolean show, SonSuccess result) {
		GeneralUtil.showRetryStrip(this, findViewById(R.id.linRetryStrip), show, result);
	}

	/**
	 * Maps each category to a spinner item with the category's id and title, keeping server order.
	 * The array length equals the category count, so an empty list gives an empty array.
	 */
	private SpinnerItem[] buildSubjectItems(LookupResult lookupResult) {
		SpinnerItem[] subjectItems = new SpinnerItem[lookupResult.getCategoryList().getCategories().size()];
		int index = 0;
		SpinnerItem item;
		for (SonCategory cat : lookupResult.getCategoryList().getCategories()) {
			item = new SpinnerItem();
			item.setId(cat.getId());
			item.setLabel(cat.getTitle());
			subjectItems[index++] = item;
		}
		return subjectItems;
	}

	/**
	 * Redraws the selection mark of one preview frame. When its holder is on screen it is updated
	 * directly; otherwise notifyItemChanged makes the next bind pick up the new flag.
	 */
	private void selectFrame(int index) {
		PreviewHolder holder = (PreviewHolder) getPreviewRecycler().findViewHolderForAdapterPosition(index);
		if (holder != null) {
			holder.updateSelection();
		} else {
			getPreviewAdapter().notifyItemChanged(index);
		}

	}

	private void showSubmitFailure(SonSuccess lookupResult) {
		showRetryStrip(true, lookupResult);
		findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.linRetryStrip).setVisibility(View.GONE);
				submitClip();
			}
		});
	}

	/**
	 * The visible flag means "show the add-collection input": true hides the collection picker and
	 * shows the input, false does the reverse.
	 */
	private void setCollectionFormVisible(boolean visible) {
		if (visible) {
			findViewById(R.id.layoutCollection).setVisibility(View.GONE);
			findViewById(R.id.layoutCollectionAdd).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.layoutCollection).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutCollectionAdd).setVisibility(View.GONE);
		}
	}

	/**
	 * Same mapping as buildSubjectItems, applied to the collections in lookupData.
	 * addCollectionLocally relies on it to rebuild the list before appending a new entry.
	 */
	private SpinnerItem[] buildCollectionItems(LookupResult lookupResult) {
		SpinnerItem[] collectionItems = new SpinnerItem[lookupResult.getCollectionList().getCollections().size()];
		int index = 0;
		SpinnerItem item;
		for (SonContentCollection cat : lookupResult.getCollectionList().getCollections()) {
			item = new SpinnerItem();
			item.setId(cat.getId());
			item.setLabel(cat.getTitle());
			collectionItems[index++] = item;
		}
		return collectionItems;
	}

	/**
	 * Retry strip for a failed lookup; a tap hides it and reruns loadData.
	 */
	private void showLoadError(SonSuccess lookupResult) {
		showRetryStrip(true, lookupResult);
		findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.linRetryStrip).setVisibility(View.GONE);
				loadData();
			}
		});
	}

	private void setProgressVisible(boolean visible) {
		if (visible) {
			findViewById(R.id.progressOnscreen).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.progressOnscreen).setVisibility(View.GONE);
		}
	}

	/**
	 * Retry strip for a failed upload; a tap hides it and reruns uploadFile on the same videoUri.
	 */
	private void showUploadError(SonSuccess result) {
		showRetryStrip(true, result);
		findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.linRetryStrip).setVisibility(View.GONE);
				uploadFile();
			}
		});
	}

	private void setUploadProgress(boolean visible) {
		if (visible) {
			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			findViewById(R.id.btnSendServer).setVisibility(View.GONE);
		} else {
			findViewById(R.id.progressBar).setVisibility(View.GONE);
			findViewById(R.id.btnSendServer).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fills the subject and collection spinners from lookupData with both selections reset to 0.
	 * Called only after LoadDataTask succeeds.
	 */
	private void populateForm() {
		CollectionSubjectForm form = new CollectionSubjectForm(formScroller);
		form.setSubjectList(buildSubjectItems(lookupData));
		form.setCollectionList(buildCollectionItems(lookupData));
		form.setSubjectId(0L);
		form.setCollectionId(0L);
		form.populateToView();
	}

	private ThumbnailAdapter getThumbnailAdapter() {
		return (ThumbnailAdapter) getThumbnailRecycler().getAdapter();
	}

	private PreviewAdapter getPreviewAdapter() {
		return (PreviewAdapter) getPreviewRecycler().getAdapter();
	}

	/**
	 * Row for the device video grid: the file path read from MediaStore and its thumbnail bitmap.
	 */
	private class ThumbnailItem {

		private String path;
		private Bitmap bitmap;

		public ThumbnailItem(String path, Bitmap bitmap) {
			this.path = path;
			this.bitmap = bitmap;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public String getPath() {
			return path;
		}

	}

	/**
	 * Row for a preview frame. The path is passed to SubmitClipTask as the chosen cover when the
	 * frame is selected. The index argument is not stored.
	 */
	private class FrameItem {

		private String path;
		private boolean selected;

		public FrameItem(int index, String path, boolean selected) {
			this.path = path;
			this.selected = selected;
		}

		public String getPath() {
			return path;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public boolean isSelected() {
			return selected;
		}

	}

	/**
	 * Returns the file path of every video row that MediaStore lists on external storage, in
	 * cursor order. A null cursor or any read error is logged, and the paths collected so far are
	 * returned. The cursor is always closed in the finally block.
	 */
	private List<String> loadVideoPaths() {
		List<String> paths = new ArrayList<>();
		String[] projection = { MediaStore.Video.Media.DATA,
				MediaStore.Video.Media.DISPLAY_NAME };
		String where = null;
		String[] whereVal = null;
		// no special criteria
		String whereBy = null;

		ContentResolver cr = getContentResolver();
		Cursor movieCursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, where, whereVal, whereBy);
		try {
			movieCursor.moveToFirst();

			do {
				paths.add(movieCursor.getString(movieCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
			} while (movieCursor.moveToNext());
		} catch (Exception e) {
			log.error("unable to get media",  e);
		} finally {
			if (movieCursor != null) {
				movieCursor.close();
			}
		}
		return paths;
	}

	/**
	 * Five fixed format ids mapped to the quality entries sent with submitVideo. SubmitClipTask
	 * looks up each valid format of the clip here and skips ids with no entry.
	 */
	private HashMap<Integer, ReqMovieQuality> buildQualityMap() {
		HashMap<Integer, ReqMovieQuality> map = new HashMap<>();
		map.put(1080, new ReqMovieQuality(0  , 0  , 2));
		map.put(720 , new ReqMovieQuality(1  , 1  , 2));
		map.put(480 , new ReqMovieQuality(2  , 2  , 2));
		map.put(240 , new ReqMovieQuality(3  , 3  , 2));
		map.put(180 , new ReqMovieQuality(4  , 4  , 2));
		return map;
	}

	/**
	 * Grid cell for one device video. A tap scrolls the form back to the top, switches to the
	 * player panel and plays that file.
	 */
	private class ThumbnailHolder extends BaseHolder {

		private ImageView thumbnailView;
		private ThumbnailItem thumbnail;

		ThumbnailHolder(View view) {
			super(view);
			thumbnailView = (ImageView) view.findViewById(R.id.imgVideo);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					formScroller.scrollTo(0, 0);
					setState(STATE_UPLOADING);
					// The stored path is parsed as a URI. String.valueOf(videoUri) later turns it
					// back into the same path for File access.
					getActivity().preparePlayer(Uri.parse(thumbnail.getPath()));
				}
			});
		}

		public void bind(ThumbnailItem thumbnail) {
			this.thumbnail = thumbnail;
			thumbnailView.setImageBitmap(this.thumbnail.getBitmap());
		}

		final UploadClipActivity getActivity() {
			return UploadClipActivity.this;
		}
	}

	/**
	 * Adapter for the device video grid. Its list is replaced wholesale through setItems, and the
	 * caller must then call notifyDataSetChanged.
	 */
	private class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailHolder> {

		private List<ThumbnailItem> items;

		ThumbnailAdapter(List<ThumbnailItem> items) {
			this.items = items;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		public void setItems(List<ThumbnailItem> items) {
			this.items = items;
		}

		@Override
		public void onBindViewHolder(ThumbnailHolder holder, int position) {
			holder.bind(items.get(position));
		}

		@Override
		public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int position) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_upload_clip, parent, false);
			return new ThumbnailHolder(view);
		}

		public List<ThumbnailItem> getItems() {
			return items;
		}
	}

	/**
	 * Preview frame cell. A tap on its card clears every other selection and marks this frame as
	 * the cover.
	 */
	private class PreviewHolder extends BaseHolder implements View.OnClickListener {

		FrameLayout frameLayout;
		private FrameItem frameItem;
		private LoaderClipScreenShot screenshotView;
		private AppCompatImageView selectImage;

		PreviewHolder(View view) {
			super(view);
			screenshotView = (LoaderClipScreenShot) rootView.findViewById(R.id.loaderImageView);
			frameLayout = (FrameLayout) rootView.findViewById(R.id.frame);
			selectImage = (AppCompatImageView) rootView.findViewById(R.id.imgSelect);
			rootView.findViewById(R.id.cardSelector).setOnClickListener(this);
		}

		/**
		 * Selected frames get the theme's category color and a check icon; unselected frames get a
		 * transparent background and no icon.
		 */
		public void updateSelection() {
			if (frameItem.isSelected()) {
				frameLayout.setBackgroundColor(GeneralUtil.getCategoryColor(UploadClipActivity.this, accountHelper.getThemeName()));
				selectImage.setVisibility(View.VISIBLE);
			} else {
				frameLayout.setBackgroundColor(Color.TRANSPARENT);
				selectImage.setVisibility(View.GONE);
			}
		}

		public void bind(FrameItem frameItem) {
			this.frameItem = frameItem;
			updateSelection();
			screenshotView.setMaxHeight(100);
			screenshotView.loadClip(frameItem.getPath());
			screenshotView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));
		}

		@Override
		public void onClick(View view) {
			// refreshSelection runs first so at most one frame stays selected after this holder
			// marks itself.
			getPreviewAdapter().refreshSelection();
			frameItem.setSelected(true);
			updateSelection();
		}
	}

	/**
	 * Adapter for the frames the server returned for the uploaded clip. At most one frame is
	 * selected at a time.
	 */
	private class PreviewAdapter extends RecyclerView.Adapter<PreviewHolder> {

		private List<FrameItem> frames;

		PreviewAdapter(List<FrameItem> frames) {
			this.frames = frames;
		}

		@Override
		public int getItemCount() {
			return frames.size();
		}

		/**
		 * Marks the first frame as selected so submitClip has a cover even if the user never taps
		 * one. An empty list is stored unchanged.
		 */
		public void setFrames(List<FrameItem> frames) {
			if (frames.size() > 0) {
				frames.get(0).setSelected(true);
			}
			this.frames = frames;
		}

		@Override
		public void onBindViewHolder(PreviewHolder holder, int position) {
			holder.bind(frames.get(position));
		}

		@Override
		public PreviewHolder onCreateViewHolder(ViewGroup parent, int position) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_upload_clip_preview, null);
			return new PreviewHolder(view);
		}

		/**
		 * Returns the index of the last selected frame, or 0 when none is selected. With flags
		 * [false, true, false] it returns 1.
		 */
		public int getSelectedIndex() {
			int selected = 0;

			for (int i = 0; i < frames.size(); i++) {
				if (frames.get(i).isSelected()) {
					selected = i;
				}
			}

			return selected;
		}

		/**
		 * Clears every selected flag and redraws the last frame that had one, or frame 0 when none
		 * had a flag, so the old mark disappears before the tapped frame is marked.
		 */
		public void refreshSelection() {
			int selected = 0;

			for (int i = 0; i < frames.size(); i++) {
				if (frames.get(i).isSelected()) {
					frames.get(i).setSelected(false);
					selected = i;
				}
			}
			selectFrame(selected);
		}

	}

	/**
	 * Starts a fresh lookup, cancelling any task already running. Used after authentication, after
	 * permission is granted, and from the load retry strip.
	 */
	private void loadData() {
		showRetryStrip(false, null);
		if (currentTask != null) {
			currentTask.cancel(true);
		}

		currentTask = new LoadDataTask();
		currentTask.execute();
	}

	/**
	 * Fetches form lookups and builds the device video thumbnails in one background pass. Success
	 * stores lookupData and fills the form.
	 */
	private class LoadDataTask extends SonSuccessTask<Void, Void, LookupResult> {

		@Override
		protected LookupResult doInBackground(Void... voids) {
			SonCategoryList categories = ApiService.getInstance().getCategories(accountHelper.getThemeName());

			SonContentCollectionList collections = ApiService.getInstance().getContentCollections(tokenStore.getAuthToken(), accountHelper.getThemeName());

			// Written from the background thread, and later read by setState when the form opens.
			storageStatus = ApiService.getInstance().getPermissions(tokenStore.getAuthToken());


			LookupResult result = new LookupResult();

			// A category error takes precedence. A collection error is copied only when categories
			// came back clean. Both lists are attached to the result either way.
			if (!(categories.getErrorCode() != null && categories.getErrorCode() != 0)) {
				if (collections.getErrorCode() != null && collections.getErrorCode() != 0) {
					result.setErrorCode(collections.getErrorCode());
					result.setErrorDetail(collections.getErrorDetail());
				}
			} else {
				result.setErrorCode(categories.getErrorCode());
				result.setErrorDetail(categories.getErrorDetail());
			}

			result.setCategoryList(categories);
			result.setCollectionList(collections);

			// Thumbnails are built in the background and the adapter's list is swapped on the UI
			// thread.
			List<String> paths = loadVideoPaths();
			if (paths != null && paths.size() > 0) {
				final List<ThumbnailItem> items = new ArrayList<>();

				for (String path : paths) {
					items.add(new ThumbnailItem(path, ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND)));
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getThumbnailAdapter().setItems(items);
						getThumbnailAdapter().notifyDataSetChanged();
					}
				});
			} else {
				// No device videos means the notification panel is shown instead of the grid.
				setState(STATE_NOTIFICATION);
			}

			return result;
		}

		@Override
		protected void onWarnings(List<String> warnings) {
		}

		@Override
		protected void onFailure(LookupResult lookupResult) {
			if (isFinishing()) {
				return;
			}

			setProgressVisible(false);
			showLoadError(lookupResult);
		}

		@Override
		protected void onSuccess(LookupResult lookupResult) {
			if (isFinishing()) {
				return;
			}

			// Refreshes the grid again here, since the list swap was posted from the background
			// thread.
			getThumbnailAdapter().notifyDataSetChanged();
			setProgressVisible(false);
			lookupData = lookupResult;
			populateForm();
		}

		@Override
		protected void onPreExecute() {
			setProgressVisible(true);
		}
	}

	/**
	 * Gathers the form values and starts SubmitClipTask. It needs video, set by a successful
	 * upload, and a preview adapter holding that video's frames. Each tag is prefixed with a
	 * space, so tags ["y", "x"] become " y x".
	 */
	private void submitClip() {
		showRetryStrip(false, null);
		if (currentTask != null) {
			currentTask.cancel(true);
		}

		String tagsStr = "";

		for(String tag:tags){
			tagsStr=tagsStr.concat(" ".concat(tag));
		}

		CollectionSubjectForm form = new CollectionSubjectForm(formScroller);
		form.populateToBean();
		// The cover URL is the frame at the selected preview index, so preview frames and
		// video.getFrames() must be in the same order.
		currentTask = new SubmitClipTask(form.getSubjectId(), form.getCollectionId(), video.getFrames().get(getPreviewAdapter().getSelectedIndex()),
				((EditText)findViewById(R.id.commentBig)).getText().toString(),
				tagsStr, ((EditText)findViewById(R.id.commentSmall)).getText().toString(),((EditText)findViewById(R.id.title)).getText().toString(),((EditText)findViewById(R.id.amount)).getText().toString());
		currentTask.execute();
	}

	/**
	 * Creates the content record and then attaches the uploaded video to it. On success the screen
	 * moves to the user's content list and this activity finishes.
	 */
	private class SubmitClipTask extends SonSuccessTask<Void, Void, SonSuccess> {

		private Long amount;
		private Long collectionId;
		private Long subjectId;
		private String frameUrl;
		private String commentBig;
		private String commentSmall;
		private String tags;
		private String title;

		public SubmitClipTask(Long subjectId, Long collectionId, String frameUrl, String commentBig, String tags, String commentSmall,String title,String amount) {
			this.subjectId = subjectId;
			this.collectionId = collectionId;
			this.frameUrl = frameUrl;
			this.commentBig = commentBig;
			this.commentSmall = commentSmall;
			this.tags = tags;
			this.title = title;
			try {
				// The typed amount is multiplied by 10 before it is sent, so "25" becomes 250.
				// Text that does not parse leaves the amount null.
				this.amount = Long.valueOf(amount) * 10;
			}catch (Exception e){}
		}

		@Override
		protected SonSuccess doInBackground(Void... voids) {
			SonContent result = ApiService.getInstance().submitContent(tokenStore.getAuthToken(), title,amount, commentSmall, commentBig, tags,
					subjectId, collectionId, frameUrl);
			// submitVideo runs only after the content was created without an error code. Otherwise
			// the content error is returned unchanged.
			if (!(result.getErrorCode() != null && result.getErrorCode() != 0)) {
				List<ReqMovieQuality> qualities = new ArrayList<>();
				ReqMovieQuality movieQuality;
				for (Integer movieFormatId : video.getValidVFormats()) {
					movieQuality = buildQualityMap().get(movieFormatId);
					if (movieQuality != null) {
						qualities.add(movieQuality);
					}
				}

				// The extension comes from the picked file's name, for example "clip.mp4" gives
				// "mp4". The content id links the video to the record just created.
				SonSuccess response = ApiService.getInstance().submitVideo(tokenStore.getAuthToken(), result.getId(),
						uploadToken, MimeTypeMap.getFileExtensionFromUrl(new File(String.valueOf(videoUri)).getName()),
						qualities);
				return response;
			} else {
				return result;
			}
		}

		@Override
		protected void onWarnings(List<String> warnings) {

		}

		@Override
		protected void onFailure(SonSuccess result) {
			if (isFinishing()) {
				return;
			}

			setProgressVisible(false);
			showSubmitFailure(result);
		}

		@Override
		protected void onSuccess(SonSuccess result) {
			if (isFinishing()) {
				return;
			}

			setProgressVisible(false);
			ToastUtils.makeText(UploadClipActivity.this, getString(R.string.upload_clip_finish), Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(UploadClipActivity.this, MyContentActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
		}

		@Override
		protected void onPreExecute() {
			setProgressVisible(true);
		}
	}

	/**
	 * Opens the picked file as a stream and starts UploadFileTask with its name, guessed MIME type
	 * and length under the field name "file". A missing file shows a toast and starts no task.
	 */
	private void uploadFile() {
		showRetryStrip(false, null);
		if (currentTask != null) {
			currentTask.cancel(true);
		}

		app.http.AvatarUpload avatarUpload = null;
		try {
			avatarUpload = new app.http.AvatarUpload();
			File file = new File(String.valueOf(videoUri));
			avatarUpload.fileName = file.getName();
			avatarUpload.mimeType = URLConnection.guessContentTypeFromName(file.getName());
			avatarUpload.length = file.length();
			avatarUpload.fieldName = "file";
			avatarUpload.stream = new FileInputStream(file);
			isUploading = false;
			currentTask = new UploadFileTask(avatarUpload);
			currentTask.execute();
		} catch (FileNotFoundException e) {
			ToastUtils.makeText(UploadClipActivity.this, getString(R.string.error_upload_clip), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Uploads the file, then fetches the server's record of it using the token the upload
	 * returned.
	 */
	private class UploadFileTask extends SonSuccessTask<Void, Void, SonVideo> {

		app.http.AvatarUpload fileInfo;

		public UploadFileTask(app.http.AvatarUpload fileInfo) {
			this.fileInfo = fileInfo;
		}

		@Override
		protected SonVideo doInBackground(Void... voids) {
			SonSuccess token = ApiService.getInstance().uploadVideoFile(tokenStore.getAuthToken(), fileInfo);
			if (!(token.getErrorCode() != null && token.getErrorCode() != 0)) {
				// On a successful upload, the token is carried in the error detail field of the
				// response.
				uploadToken = token.getErrorDetail();
				return ApiService.getInstance().getVideo(tokenStore.getAuthToken(), uploadToken);
			} else {
				// An upload error is wrapped in an empty video record, so onFailure receives the
				// same code and detail.
				SonVideo video = new SonVideo();
				video.setErrorCode(token.getErrorCode());
				video.setErrorDetail(token.getErrorDetail());
				return video;
			}

		}

		@Override
		protected void onWarnings(List<String> warnings) {

		}

		@Override
		protected void onFailure(SonVideo result) {
			if (isFinishing()) {
				return;
			}
			isUploading = false;
			setSendEnabled(true);
			showUploadError(result);
		}

		@Override
		protected void onSuccess(SonVideo result) {
			if (isFinishing()) {
				return;
			}
			// setState runs before setFrames because entering the form installs a fresh, empty
			// PreviewAdapter. The frames must go into that new adapter.
			DialogPal.dismissAsk(UploadClipActivity.this);
			video = result;
			setState(STATE_FORM);
			List<FrameItem> frames = new ArrayList<>();
			for (int i = 0; i < result.getFrames().size(); i++) {
				frames.add(new FrameItem(i, result.getFrames().get(i), false));
			}
			getPreviewAdapter().setFrames(frames);
			getPreviewAdapter().notifyDataSetChanged();
		}

		@Override
		protected void onPreExecute() {
			// Disabling send also pauses the player and shows the progress bar until the task
			// finishes.
			setSendEnabled(false);
			isUploading = true;
		}
	}

	private AutofitGridRecyclerView getThumbnailRecycler() {
		return (AutofitGridRecyclerView) findViewById(R.id.recycler_view);
	}

	private AutofitGridRecyclerView getPreviewRecycler() {
		return (AutofitGridRecyclerView) findViewById(R.id.recycler_preview);
	}

	/**
	 * Builds a horizontal, reversed list with a new empty adapter each time the form opens, which
	 * discards frames from any earlier upload.
	 */
	private void setupPreviewList() {
		RecyclerView recyclerView = getPreviewRecycler();
		LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true);
		recyclerView.setLayoutManager(linear);
		recyclerView.setAdapter(new PreviewAdapter(new ArrayList<FrameItem>()));
		recyclerView.setNestedScrollingEnabled(false);
		recyclerView.setItemViewCacheSize(6);
	}

	/**
	 * Creates a collection on the server and, on success, adds it to the form's collection spinner
	 * and to lookupData.
	 */
	private class CreateCollectionTask extends SonSuccessTask<Void, Void, SonContentCollection> {

		private String collectionTitle;
		private SonContentCollection created;

		public CreateCollectionTask(String collectionTitle) {
			this.collectionTitle = collectionTitle;
		}

		/**
		 * Appends the created collection, with the id the server returned, to the rebuilt spinner
		 * items, and redraws the form with both selections reset to 0. It writes the extended list
		 * back into lookupData so later rebuilds keep it, then clears the title field. It reads
		 * created, so onSuccess must assign it first.
		 */
		private void addCollectionLocally(String title) {
			CollectionSubjectForm form = new CollectionSubjectForm(formScroller);
			SpinnerItem[] collectionItems = buildCollectionItems(lookupData);

			if (collectionItems != null) {
				int size=collectionItems.length;
				// A collection created here gets the id returned by the server.
				collectionItems=Arrays.copyOf(collectionItems, size+1);
				SpinnerItem item = new SpinnerItem();
				item.setId(created.getId());
				item.setLabel(title);
				collectionItems[size]=item;
				form.setCollectionList(collectionItems);
				form.setCollectionId(0L);
				form.setSubjectList(buildSubjectItems(lookupData));
				form.setSubjectId(0L);
				form.populateToView();

				List<SonContentCollection> list = new ArrayList<>();

				for (SpinnerItem cat : collectionItems) {
					list.add(new SonContentCollection(cat.getId(), cat.getLabel()));
				}
				lookupData.getCollectionList().setCollections(list);

				((EditText) findViewById(R.id.txtCollection)).setText("");
			}
		}

		@Override
		protected SonContentCollection doInBackground(Void... voids) {
			return ApiService.getInstance().createCollection(tokenStore.getAuthToken(), accountHelper.getThemeName(), collectionTitle);
		}

		@Override
		protected void onWarnings(List<String> warnings) {

		}

		@Override
		protected void onFailure(SonContentCollection result) {
			if (isFinishing()) {
				return;
			}
			setProgressVisible(false);
			showSubmitError(result);
		}

		@Override
		protected void onSuccess(SonContentCollection result) {
			if (isFinishing()) {
				return;
			}
			// Must be set before addCollectionLocally, which reads its id.
			created = result;
			addCollectionLocally(result.getTitle());
			setProgressVisible(false);
			setCollectionFormVisible(false);
		}

		@Override
		protected void onPreExecute() {
			setProgressVisible(true);
		}
	}

	/**
	 * Finds the form and player views and installs an empty thumbnail adapter. This must run
	 * before checkLogin so the load callbacks find an adapter in place.
	 */
	private void bindViews() {
		formScroller = (NestedScrollView) findViewById(R.id.form_scroller);
		playerView = (PlayerView) findViewById(R.id.player_view);
		playerView.setUseController(true);
		playerView.requestFocus();
		playerView.setErrorMessageProvider(new com.google.android.exoplayer2.ui.c_2());

		AutofitGridRecyclerView recyclerView = getThumbnailRecycler();
		recyclerView.setFocusable(false);
		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(new ThumbnailAdapter(new ArrayList<ThumbnailItem>()));
		findViewById(R.id.addTags).setOnClickListener(this);
	}

	private void pausePlayer() {
		if (player != null) {
			player.a(false);
			player.getPlaybackState();
		}
	}

	private void startPlayback() {
		if (player != null) {
			player.a(true);
			player.getPlaybackState();
		}
	}

	/**
	 * Frees the player and clears the field, so preparePlayer and later releasePlayer calls start
	 * from no player.
	 */
	private void releasePlayer() {
		if (player != null) {
			player.z();
			player = null;
		}
	}

	/**
	 * Rebuilds the tag rows from the tags list. Empty tags are removed in place, and i is
	 * decremented so the element that shifts into that index is still checked. Each delete button
	 * removes the first equal tag and redraws.
	 */
	private void refreshTagList() {
		LinearLayout listLayout = ((LinearLayout) findViewById(R.id.layoutTagsList));
		listLayout.removeAllViews();
		for (int i = 0; i < tags.size(); i++) {
			final String tag = tags.get(i);

			if (tag.isEmpty()) {
				tags.remove(tag);
				i--;
				continue;
			}

			View cons = getLayoutInflater().inflate(R.layout.insert_review_pros_wrap,listLayout,false);
			((TextView) cons.findViewById(R.id.prosText)).setText(tag);
			((ImageButton) cons.findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tags.remove(tag);
					refreshTagList();
				}
			});
			listLayout.addView(cons);
		}
	}


	/**
	 * AuthTokenListener callback. Loading starts only when storage write permission is already
	 * held; otherwise permission is requested, and onRequestPermissionsResult starts loading after
	 * a grant.
	 */
	@Override
	public void onTokenReceived(String authToken) {
		if (!PermissionUtil.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			PermissionUtil.requestPermissionWithRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
					getString(R.string.storage_permission), REQUEST_STORAGE_PERMISSION);
		} else {
			loadData();
		}
	}

	/**
	 * Without an account the screen closes; otherwise tokenStore authenticates and leads to
	 * onTokenReceived.
	 */
	public void checkLogin() {
		if (AccountUtil.getAccount() != null) {
			tokenStore.startAuthentication();
		} else {
			finish();
		}
	}

	public void showBackButton() {
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		accountHelper.bindButtons();
	}

	public void stopLoader() {
		accountHelper.applyTheme();
	}

	/**
	 * tokenStore sees every result first. A cancelled account request closes the screen. Returning
	 * to REQUEST_STORAGE_PERMISSION closes the screen if permission is still missing or another
	 * panel is open, skips reloading if thumbnails already exist, and otherwise loads.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		tokenStore.onActivityResult(requestCode, resultCode);
		switch (requestCode) {
			case REQUEST_ACCOUNT:
				if (resultCode == Activity.RESULT_CANCELED) {
					finish();
				}
				break;
			case REQUEST_STORAGE_PERMISSION:
				if (!PermissionUtil.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) || currentState != STATE_IDLE) {
					finish();
				} else if (getThumbnailAdapter().getItems() != null &&
						getThumbnailAdapter().getItems().size() != 0) {
					break;
				} else {
					loadData();
				}
				break;
		}
	}

	/**
	 * Back from the grid or the notification panel closes the screen. From the player panel during
	 * an upload it asks first, and on dismissal cancels the task and returns to the grid. From the
	 * player or form otherwise it returns to the grid.
	 */
	@Override
	public void onBackPressed() {
		if (currentState == STATE_NOTIFICATION || currentState == STATE_IDLE) {
			if (currentState == STATE_IDLE) {
				releasePlayer();
			}
			finish();
		} else if (currentState == STATE_UPLOADING) {
			if (isUploading) {
				DialogPal.showAlert(this, getString(R.string.upload_clip), getString(R.string.cancel_upload),	getString(R.string.yes), getString(R.string.no), new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						setProgressVisible(false);
						if (currentTask != null) {
							currentTask.cancel(true);
						}
						setState(STATE_IDLE);
					}
				}, null);
				return;
			}
			setState(STATE_IDLE);
		}
		else if(currentState == STATE_FORM) {
			setState(STATE_IDLE);
		}
	}

	/**
	 * Handles only the add-tags button. Blank input shows a toast; otherwise the trimmed text is
	 * inserted at the front of tags, the field is cleared and the rows are redrawn.
	 */
	@Override
	public void onClick(View v) {
		if (v.equals(findViewById(R.id.addTags))) {
			EditText tagsEditText = ((EditText) findViewById(R.id.tags));
			if (tagsEditText.getText().toString().trim().isEmpty()) {
				ToastUtils.makeText(UploadClipActivity.this, R.string.insert_tags, Toast.LENGTH_SHORT).show();
			} else {
				GeneralUtil.hideKeyboard(v);
				tags.add(0, tagsEditText.getText().toString().trim());
				tagsEditText.setText("");
				refreshTagList();
			}
		}
	}

	/**
	 * accountHelper and tokenStore are created, and the helper's theme applied, before
	 * super.onCreate and setContentView. Button listeners are attached after checkLogin has
	 * started authentication.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		accountHelper = new ThemedActivityHelper(this);
		tokenStore = new AuthTokenFetcher(this);
		stopLoader();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_clip);
		sessionObserver = new PlayerBarDecorator(this);
		showBackButton();

		setCollectionFormVisible(false);
		((TextView) findViewById(R.id.textTitle)).setText(getString(R.string.upload_clip));

		bindViews();

		checkLogin();

		findViewById(R.id.addCollection).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCollectionFormVisible(true);
			}
		});
		findViewById(R.id.submitCollection).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Collection titles must be 1 to 50 characters after trimming. The task is started
				// without cancelling currentTask.
				if (!isLengthValid(((EditText) findViewById(R.id.txtCollection)).getText().toString().trim(),1, 50)) {
					ToastUtils.makeText(UploadClipActivity.this, getString(R.string.insert_Collection), Toast.LENGTH_SHORT).show();
				} else {
					GeneralUtil.hideKeyboard(getWindow().getDecorView());
					currentTask = new CreateCollectionTask(((EditText) findViewById(R.id.txtCollection)).getText().toString().trim());
					currentTask.execute();
				}
			}
		});
		findViewById(R.id.removeCollection).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EditText) findViewById(R.id.txtCollection)).setText("");
				setCollectionFormVisible(false);
			}
		});

		findViewById(R.id.btnSendServer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				uploadFile();
			}
		});
		// Checks every field, shows one toast per failed rule, and submits only when none failed.
		// Limits are: title 1–50, a selected subject and collection whose labels are 1–100, at
		// least one tag, short comment 1–1000, and long comment 1–5000 characters.
		findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showRetryStrip(false, null);
				List<String> errorMessages = new ArrayList<>();
				if (!isLengthValid(((EditText)findViewById(R.id.title)).getText().toString().trim(),1,50))
					errorMessages.add(getString(R.string.insert_title));
				if (!(((Spinner)findViewById(R.id.subjectSpinner)).getSelectedItem() != null && isLengthValid(((Spinner)findViewById(R.id.subjectSpinner)).getSelectedItem().toString().trim(),1,100)))
					errorMessages.add(getString(R.string.select_subject));
				if (!(((Spinner)findViewById(R.id.collectionSpinner)).getSelectedItem() != null && isLengthValid(((Spinner)findViewById(R.id.collectionSpinner)).getSelectedItem().toString().trim(),1,100)))
					errorMessages.add(getString(R.string.select_collection));
				if (tags.size() == 0)
					errorMessages.add(getString(R.string.insert_tags_error));
				if (!isLengthValid(((EditText)findViewById(R.id.commentSmall)).getText().toString().trim(),1,1000))
					errorMessages.add(getString(R.string.insert_comment_small));
				if (!isLengthValid(((EditText)findViewById(R.id.commentBig)).getText().toString().trim(),1,5000))
					errorMessages.add(getString(R.string.insert_comment_big));
				for (String errorMessage : errorMessages) {
					ToastUtils.makeText(UploadClipActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
				}
				if (errorMessages.size() == 0) {
					submitClip();
				}
			}
		});
	}

	/**
	 * Cancels any running task and frees the player so neither outlives the screen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		sessionObserver = null;
		if (currentTask != null) {
			currentTask.cancel(true);
		}
		releasePlayer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Receivers are registered in onResume and unregistered here, so they stay active only
		// while the screen is in the foreground.
		sessionObserver.unregisterReceivers();
	}

	/**
	 * A grant starts loading. A denial with "don't ask again" set opens a settings dialog that
	 * closes the screen if cancelled, and any other denial closes the screen at once.
	 */
	@Override
	@TargetApi(23)
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_STORAGE_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					loadData();
				} else {
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						PermissionUtil.showPermissionSettingsDialog(this, getString(R.string.storage_permission), REQUEST_STORAGE_PERMISSION, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								finish();
							}
						});
					} else {
						finish();
					}
				}
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		sessionObserver.registerReceivers();
	}

	/**
	 * Combined lookup result: its own error code and detail, set in LoadDataTask, plus the
	 * category and collection lists used to build the form spinners.
	 */
	private class LookupResult extends SonSuccess {

		private SonCategoryList categoryList;
		private SonContentCollectionList collectionList;

		public SonCategoryList getCategoryList() {
			return categoryList;
		}

		public void setCategoryList(SonCategoryList categoryList) {
			this.categoryList = categoryList;
		}

		public void setCollectionList(SonContentCollectionList collectionList) {
			this.collectionList = collectionList;
		}

		public SonContentCollectionList getCollectionList() {
			return collectionList;
		}

	}

}

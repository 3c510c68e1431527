/*
 * Shows a grid of page thumbnails for one newspaper issue, downloads pages on request and opens
 * downloaded pages in PDFPaperActivity. onCreate calls initViews, which opens a BookProxy, wires
 * the buttons and attaches an empty adapter. loadAdapterAsync then builds the thumb list on a
 * background thread and swaps it in on the UI thread. startDownload queues a PageThumbDownloader
 * on a single-thread executor and records it in downloadTasks. The downloader reports back through
 * onThumbLoaded, which updates the row and drops the task on completion, cancel or error. Page
 * states are shorts: 0 and 4 can be downloaded, 3 opens the page, and 1, 2, 5 and 6 are set while
 * a download is queued, running or cancelled.
 */
package net.melsafen.jhub.jbook.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.calendar.SafeDateFormat;
import app.http.DownloadEvent;
import app.log.LoggerFactory;
import app.util.DeviceUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.PageThumb;
import net.melsafen.jhub.jstore.activity.BaseActivity;
import net.melsafen.jhub.jstore.activity.ThemedActivityHelper;
import net.melsafen.jhub.jstore.service.PageThumbDownloader;
import net.melsafen.jhub.listeners.ThumbCallback;
import net.melsafen.jhub.picture.PageThumbLoader;
import net.melsafen.jhub.util.BookProxy;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.CustomTextView;
import net.melsafen.jhub.views.ThumbView;
import net.melsafen.jhub.views.ToastUtils;

/**
 * Acts as the ThumbCallback that each PageThumbDownloader reports to, so download events arrive in
 * onThumbLoaded.
 */
public class NewsPaperThumbActivity extends BaseActivity implements ThumbCallback {	
	private static LoggerFactory.TagLogger log= LoggerFactory.getInstance().getLogger("NewsPaperThumbActivity");
			
	private Content content;
	private BookProxy contentReader;
	private PageThumbLoader thumbLoader;
	private AppCompatImageButton selectButton;
	private List<PageThumb> thumbs;		
	/**
	 * Keyed by the page number string, which is the chapter title. An entry means that page has a
	 * download in flight, and clicks and batch downloads skip such pages.
	 */
	private Map<String, PageDownloadTask> downloadTasks;
	/**
	 * Goes up in startDownload and down on each terminal event, both under the downloadTasks lock.
	 * onKeyDown reads it to decide whether leaving needs confirmation.
	 */
	private volatile int activeDownloads;
	/**
	 * Created in initViews as a single-thread executor, so queued pages download one after another
	 * in submission order.
	 */
	private ExecutorService downloadExecutor;
	/**
	 * One thread that builds the adapter, keeping the TOC walk off the UI thread.
	 */
	private ExecutorService loadExecutor = Executors.newFixedThreadPool(1);
	
	/**
	 * Zero-based position in thumbs, while PageThumb.getIndex is one-based, hence the recurring "-
	 * 1".
	 */
	private int currentIndex; // current PDF page index
	private boolean selectMode;

    protected AutofitGridRecyclerView recyclerView;

	/**
	 * Last progress value pushed to a row. It is shared by all downloads rather than kept per
	 * page.
	 */
	private int lastPercent;
	
	/**
	 * The page that the download prompt acts on. Row clicks and viewer navigation set it.
	 */
	private PageThumb selectedThumb;
	
	/**
	 * Handles the result of the viewer started with request code 1 in openPage. Its "whatotdo"
	 * extra is -1 for the previous page and 1 for the next; any other value does nothing. For
	 * example, currentIndex 4 with -1 gives thumbs.get(3), the page whose getIndex is 4. A
	 * downloaded neighbour is opened at once, which starts the viewer again and loops back here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 1) {
			if (resultCode != Activity.RESULT_CANCELED) {
				int index = 1;
				// When the result is not cancelled, the returned intent must carry extras, because
				// nothing here checks for null.
				switch (intent.getExtras().getInt("whatotdo")) {
				case -1:
					// previous
					if (currentIndex == 0)
						break;
					index = currentIndex - 1;
					currentIndex = index;
					selectedThumb = thumbs.get(currentIndex);
					if (downloadTasks.get(selectedThumb.getPageNumber()) != null)
						break;
					if (selectedThumb.getDownloadState() == 0
							|| selectedThumb.getDownloadState() == 4) {
						showDownloadPrompt();
					} else if (selectedThumb.getDownloadState() == 3) {
						openPage(currentIndex);
					}
					break;
				case 1:
					// next
					if (currentIndex == thumbs.size()-1)
						break;
					index = currentIndex + 1;
					currentIndex = index;
					selectedThumb = thumbs.get(currentIndex);
					if (downloadTasks.get(selectedThumb.getPageNumber()) != null)
						break;
					if (selectedThumb.getDownloadState() == 0
							|| selectedThumb.getDownloadState() == 4) {
						showDownloadPrompt();
					} else if (selectedThumb.getDownloadState() == 3) {
						openPage(currentIndex);
					}
					break;
				}
			}
		}
	}
	
	
	   /**
	    * Pairs the Future with its downloader so that cancel can reach both.
	    */
	   public class PageDownloadTask {
	        private PageThumbDownloader downloader;
	        
			private Future future;


	        /**
	         * Does nothing for a task that was never submitted or has already finished.
	         * cancel(false) does not interrupt a running task, so the downloader's own cancel is
	         * called as well.
	         */
	        public void cancel() {
	            if (future != null) {
	                if (!future.isDone()) {
						future.cancel(false);
	                	downloader.cancel();
	                }
	            }
	        }

			public void setFuture(Future future) {
				this.future = future;
				
			}

			public void setDownloader(PageThumbDownloader downloader) {
				this.downloader = downloader;
				
			}
	    }
	   
	   /**
	    * Start download.
	    *
	    * @param pageThumb the page to download
	    */
	   private void startDownload(PageThumb pageThumb) {
	        // If construction or submission throws, the exception is only logged and no entry or
	        // counter change is made.
	        try {
	            PageThumbDownloader downloader = new PageThumbDownloader(pageThumb, this, content.getType());
	            // Holding the map lock across submit and put means a fast terminal callback, which
	            // removes under the same lock, waits until the entry exists before removing it.
	            synchronized (downloadTasks) {
	            
	            Future mFuture = downloadExecutor.submit(downloader);
	            PageDownloadTask mtask=new PageDownloadTask();
	            mtask.setDownloader(downloader);
	            mtask.setFuture(mFuture);

	           
	            downloadTasks.put(pageThumb.getPageNumber(), mtask);
	            // State 1 marks the page as queued before the downloader's STARTED event arrives.
	            pageThumb.setDownloadStete((short) 1);
	            activeDownloads++;
	            }
	        } catch (Exception e) {
	            log.error("downloadPageThumb", e);
	        }
	    }

	/**
	 * Every toggle clears all checks, so a selection never survives leaving and re-entering select
	 * mode. The full rebind lets checkbox visibility follow selectMode.
	 */
	private void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
		clearSelection();
		getThumbAdapter().notifyDataSetChanged();
		updateSelectButton();
	}
	
	/**
	 * Takes a zero-based index. It passes that index, the page count and the content to the
	 * viewer. A null extracted file shows an error instead of starting it.
	 */
	private void openPage(int index) {
		currentIndex = index;
		File file = contentReader.extractChapterFile(index);
		if (file != null) {
			Intent intent = new Intent(getBaseContext(), PDFPaperActivity.class);
			intent.setData(Uri.fromFile(file));
			intent.putExtra("index", index);
			intent.putExtra("numberOfPages", thumbs.size());
			intent.putExtra("content", content);
			startActivityForResult(intent, 1);
		} else {
			DialogPal.showAlert(this, getString(R.string.error), getString(R.string.error_loading_file));
		}
	}
	
	private void cancelAllDownloads() {
		// Iterating the values of a synchronizedMap requires holding its lock; otherwise a
		// callback removing an entry could break the loop.
		synchronized (downloadTasks) {
			for (PageDownloadTask task : downloadTasks.values()) {
	            task.cancel();
	        }
		}
		
	}
	
	/**
	 * Posted to the UI thread because buildAdapter calls it from loadExecutor. Both buttons hide
	 * when no page is in state 0 or 4 without a task, and download-all also hides in select mode.
	 */
	private void updateButtons() {
		runOnUiThread(new Runnable() {
			public void run() {
				
				boolean canDownload = false;
				for (PageThumb pageThumb : thumbs) {
					if (downloadTasks.get(pageThumb.getPageNumber()) == null
							&& (pageThumb.getDownloadState() == 0
							|| pageThumb.getDownloadState() == 4)) {
						canDownload = true;
						break;
					}
				}
				
				findViewById(R.id.btnSelect).setVisibility((canDownload) ? View.VISIBLE : View.GONE);
				findViewById(R.id.btnDownloadAll).setVisibility((canDownload && !selectMode) ? View.VISIBLE : View.GONE);
			}
		});
	}
	
	private void clearSelection() {
		// Reads through the attached adapter, so before the async swap the list is empty and
		// nothing is cleared.
		for(int i=0;i<getThumbAdapter().getItemCount();i++) {
			PageThumb mpageThumb= getThumbAdapter().getThumb(i);
			mpageThumb.setSelected(false);
		}
	}
	
	/**
	 * The page to download is read from selectedThumb when the dismiss listener runs, not when the
	 * prompt is shown.
	 */
	private void showDownloadPrompt() {
		DialogPal.showAlert(NewsPaperThumbActivity.this, getString(R.string.downloading_page),
				getString(R.string.news_not_found), getString(R.string.yes),
				getString(R.string.no), new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						setSelectMode(false);
						startDownload(selectedThumb);
					}
				}, null);
	}
	
	/**
	 * Rebuilds thumbs from the TOC with one entry per chapter. Chapter i gets index i + 1 and its
	 * title as the page number and task key. The state is 3 if the chapter file is already
	 * present, otherwise 0. Icons start null so rows load them lazily through thumbLoader, which
	 * must exist before any row binds.
	 */
	private void loadThumbs() {
		if (thumbs != null) {
			for (PageThumb thumb : thumbs) {
				// Old bitmaps are recycled to release their memory before the list is replaced.
				thumb.getIcon().recycle();
			}
			thumbs.clear();
		}
		Runtime.getRuntime().gc();		
		thumbs = new ArrayList<PageThumb>();
		
		for (int i = 0; i < contentReader.getTOC().domChapters.size(); i++) {
			String thumbPath = contentReader.getTOC().domChapters.get(i).path;
			PageThumb pageThumb = new PageThumb();
			pageThumb.setIcon(null);
			pageThumb.setPageNumber(contentReader.getTOC().domChapters.get(i).title);
			pageThumb.setIndex(i + 1);
			pageThumb.setPath(thumbPath);
			pageThumb.setUuid(content.getUuid());
			if (!contentReader.hasChapterFile(i)) {
				pageThumb.setDownloadStete((short) 0);
			} else {
				pageThumb.setDownloadStete((short) 3);
			}
			thumbs.add(pageThumb);
		}
		
		thumbLoader = new PageThumbLoader(contentReader, this);
	}
	
	/**
	 * isFinishing is checked before and after the build so that an activity being closed neither
	 * does the work nor swaps in the result. The swap itself must run on the UI thread.
	 */
	private void loadAdapterAsync(){
		loadExecutor.submit(new Runnable() {
			
			@Override
			public void run() {
					if (isFinishing())
						return;
					final ThumbAdapter adapter = buildAdapter();
					if (isFinishing())
						return;
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
					    	recyclerView.swapAdapter(adapter, true);
						}
					});	
			}
		});	
	}
    /**
     * Runs on loadExecutor. It resets selectMode because the new list has no selections.
     */
    protected ThumbAdapter buildAdapter(){
		selectMode = false;
		loadThumbs();
        ThumbAdapter adapter = new ThumbAdapter (thumbs);
		updateButtons();
        return adapter;
    }


    /**
     * The cast holds because initViews attaches a ThumbAdapter before anything calls this.
     */
    public ThumbAdapter getThumbAdapter(){
        return (ThumbAdapter) recyclerView.getAdapter();
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content must be read before initViews builds the BookProxy from it.
		content = (Content) getIntent().getSerializableExtra("content");
		// The theme and status bar are set before super.onCreate and setContentView so the layout
		// inflates with them.
		setTheme(R.style.magazine);
		ThemedActivityHelper.setTranslucentStatus(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.newspaper_thumbs_list_activity);
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// shutdown stops new submissions but lets already-queued work run. thumbLoader is
		// null-checked because it exists only after loadThumbs.
		downloadExecutor.shutdown();
		loadExecutor.shutdown();
		if (thumbLoader != null)
			thumbLoader.shutdown();
	}
	
	protected void initViews() {
		downloadExecutor = Executors.newSingleThreadExecutor();
		// The synchronized map serialises the single get, put and remove calls from the UI thread
		// and the callbacks. Compound steps still lock it explicitly.
		downloadTasks = Collections.synchronizedMap(new HashMap<String, NewsPaperThumbActivity.PageDownloadTask>());
		
		try {
			contentReader = new BookProxy(content);
		} catch (Throwable e) {
			log.error("failed loading content", e);
			DialogPal.showAlert(this, getString(R.string.error), getString(R.string.error_loading_file),
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					});
			// Returns before any view or adapter is set up. The alert's dismiss closes the
			// activity.
			return;
		}
		
		((TextView) findViewById(R.id.textTitle)).setText(" - " + content.getName());
		// The publish date is shown as yyyy/MM/dd with Persian digits.
		SimpleDateFormat formatter = new SafeDateFormat("yyyy/MM/dd");
		((TextView) findViewById(R.id.dateTitle)).setText(DeviceUtils.toPersianDigits(formatter
				.format(content.getPublishDate())));
		
		activeDownloads = 0;
		
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		selectButton = (AppCompatImageButton) findViewById(R.id.btnSelect);
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first tap enters select mode. The second tap downloads every checked page in
				// state 0 or 4 with no task, then leaves select mode.
				if (!selectMode) {
					setSelectMode(true);
				} else {
					for (PageThumb pageThumb : thumbs) {
						if (downloadTasks.get(pageThumb.getPageNumber()) != null)
							continue;
						if (pageThumb.isSelected()) {
							if (pageThumb.getDownloadState() == 0
									|| pageThumb.getDownloadState() == 4) {
								startDownload(pageThumb);
							}
						}
					}
					setSelectMode(false);
					updateButtons();
				}
			}
		});

		findViewById(R.id.btnDownloadAll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Queues every downloadable page that is not already in flight, in list order.
				for (PageThumb pageThumb : thumbs) {
					if (downloadTasks.get(pageThumb.getPageNumber()) != null)
						continue;
					if (pageThumb.getDownloadState() == 0
							|| pageThumb.getDownloadState() == 4) {
						startDownload(pageThumb);
					}
				}
				setSelectMode(false);
				updateButtons();
			}

		});

		recyclerView = (AutofitGridRecyclerView) findViewById(R.id.recycler_view);
		recyclerView.setHasFixedSize(true);


        // An empty adapter is attached so that getThumbAdapter works before the async build
        // finishes.
        recyclerView.setAdapter(new ThumbAdapter(new ArrayList<PageThumb>()));

        loadAdapterAsync();
    }
	
	/**
	 * Shows download-all whenever select mode is off. updateButtons, called after the button
	 * handlers, recomputes its visibility from the page states.
	 */
	public void updateSelectButton() {
		if (selectMode) {
			findViewById(R.id.btnDownloadAll).setVisibility(View.GONE);
			selectButton.setImageResource(R.drawable.ic_file_download_black);
		} else {
			findViewById(R.id.btnDownloadAll).setVisibility(View.VISIBLE);
			selectButton.setImageResource(R.drawable.ic_select_black);
		}
	}	
	
	
	/**
	 * The checkbox and the card both route clicks to onClick, which acts on the thumb bound last.
	 */
	protected class ThumbViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private ThumbView thumbView;
		private CustomTextView numberText;
		private AppCompatCheckedTextView checkBox;
		private ProgressBar progressBar;
		private PageThumb thumb;
		private View checkboxLayout;
		

		public ThumbViewHolder(View itemView) {
			super(itemView);	

	        LinearLayoutCompat mll=(LinearLayoutCompat)itemView.findViewById(R.id.linear_layout_item_num);
			numberText = (CustomTextView) itemView.findViewById(R.id.draft_grid_item_num);
			thumbView = (ThumbView) itemView.findViewById(R.id.draft_grid_item_thumb);
			checkboxLayout = itemView.findViewById(R.id.checkbox_linear);
			checkBox = (AppCompatCheckedTextView) itemView.findViewById(R.id.checkForDownload);
			progressBar = (ProgressBar) itemView.findViewById(R.id.dialogpal_progressbar_horizontal_uni);
			checkBox.setOnClickListener(this);
		
			
			
			View c = itemView.findViewById((R.id.cardSelector));
			c.setOnClickListener(this);
			
			
		}		
		
		/**
		 * The progress bar shows only for percents strictly between 0 and 100. For example, 42
		 * shows the bar at 42, while 0 and 100 hide it. The checkbox appears only in select mode
		 * and only for pages in state 0 or 4.
		 */
		public void bindThumb(PageThumb thumb) {
			this.thumb= thumb;
	        numberText.setText(DeviceUtils.toPersianDigits(thumb.getPageNumber()));
			int percent = thumb.getDownloadPercent();
			
			log.info("PageNumber: "+ thumb.getPageNumber());
			if (percent != 0 && percent != 100) {
				progressBar.setVisibility(View.VISIBLE);
				log.info("percent2: "+percent);
				progressBar.setProgress(percent);
			} else {
				progressBar.setVisibility(View.GONE);
				log.info("percent1: "+percent);
			}
			if (3 == thumb.getDownloadState()) {
				// A downloaded page takes its number background from the thumb_bg_color attribute
				// of the downloaded style, and the TypedArray is recycled after reading.
				TypedArray ta = getTheme().obtainStyledAttributes(
			    		  R.style.downloaded, new int[] { R.attr.thumb_bg_color });
				int resHint = ta.getResourceId(0, 0);
				ta.recycle();
			    numberText.setBackgroundColor(ContextCompat.getColor(NewsPaperThumbActivity.this,resHint));
			} else {
				numberText.setBackgroundColor(ContextCompat.getColor(NewsPaperThumbActivity.this, R.color.news_thumb_default));
			}
			// A missing or recycled bitmap is fetched again through thumbLoader; otherwise the
			// cached one is reused.
			if (thumb.getIcon() == null || thumb.getIcon().isRecycled()) {
				thumbLoader.display(thumb, thumbView);
			} else {
				Bitmap bmp = thumb.getIcon();
				thumbView.setImageBitmap(bmp);
			}

			if (selectMode && (thumb.getDownloadState() == 0 || thumb.getDownloadState() == 4)) {
				checkboxLayout.setVisibility(View.VISIBLE);
			} else {
				checkboxLayout.setVisibility(View.GONE);
			}
			checkBox.setChecked(thumb.isSelected());
		}

		@Override
		public void onClick(View v) {
			// A checkbox click flips the check and copies it into the thumb, which the select
			// button reads later. Any other click acts on the whole page.
			if (v.equals(checkBox)) {
				checkBox.setChecked(!checkBox.isChecked());
				thumb.setSelected(checkBox.isChecked());
				
			} else {
				selectedThumb = thumb;
				log.info("selectedThumb.getIndex(): " + selectedThumb.getIndex() +
						"state: " + selectedThumb.getDownloadState() + 
						"selectedThumb.getPageNumber(): " + selectedThumb.getPageNumber() +
						"taskList.get(selectedThumb.getPageNumber(): " + downloadTasks.get(selectedThumb.getPageNumber()));
				if (downloadTasks.get(selectedThumb.getPageNumber()) != null)
					return;
				if (selectedThumb.getDownloadState() == 0
						|| selectedThumb.getDownloadState() == 4) {
					log.info("selectedThumb.getIndex():DOWNLOAD_STATE_NONE " + selectedThumb.getIndex());
					showDownloadPrompt();
				} else if (selectedThumb.getDownloadState() == 3) {
					log.info("selectedThumb.getIndex():DOWNLOAD_STATE_SUCCESS " + selectedThumb.getIndex());
					// getIndex is one-based and openPage expects zero-based. Pages in states 1, 2,
					// 5 and 6 ignore the click.
					openPage(selectedThumb.getIndex()-1);
				}
			}
		}
		
	}
	
	
	
	/**
	 * Stores the list it is given, so state changes made to thumbs show up after
	 * notifyItemChanged.
	 */
	public class ThumbAdapter extends RecyclerView.Adapter<ThumbViewHolder> {

		List<PageThumb> thumbs = new ArrayList<PageThumb>();

		private PageThumb getThumb(int position) {
			return thumbs.get(position);
		}

		public ThumbAdapter( List<PageThumb> thumbs) {
			this.thumbs = thumbs;
			
		}



		@Override
		public int getItemCount() {
			return thumbs.size();
		}

		@Override
		public void onBindViewHolder(ThumbViewHolder holder, int position) {
			PageThumb thumb = getThumb(position);
			holder.bindThumb(thumb);
		}

		@Override
		public ThumbViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			// Inflates without attaching, because RecyclerView adds the row view itself.
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.row_local_newspaper_thumb_card, parent, false);
			return new ThumbViewHolder(v);
		}

	}






	@Override
	public void onThumbLoaded(final PageThumb t, final DownloadEvent event) {
		if (event.equals(DownloadEvent.STARTED)) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					thumbs.get(t.getIndex() - 1).setDownloadStete((short) 2);
					thumbs.get(t.getIndex() - 1).setDownloadPercent(0);
					updateButtons();
					getThumbAdapter().notifyItemChanged(t.getIndex()-1);					
				}
			});
		} else if (event.equals(DownloadEvent.PROGRESS)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					thumbs.get(t.getIndex() - 1).setDownloadStete((short) 5);
					// The percent is copied only when it differs from the last one applied, though
					// the row is still rebound on every event.
					if (lastPercent!=t.getDownloadPercent()) {
						thumbs.get(t.getIndex() - 1).setDownloadPercent(t.getDownloadPercent());
						log.info("se.update: " + t.getDownloadPercent());
						lastPercent=t.getDownloadPercent();
					}
					getThumbAdapter().notifyItemChanged(t.getIndex()-1);
				}
			});
		} else if (event.equals(DownloadEvent.COMPLETED)) {
			runOnUiThread(new Runnable() {
				public void run() {
					thumbs.get(t.getIndex() - 1).setDownloadStete((short) 3);
					thumbs.get(t.getIndex() - 1).setDownloadPercent(100);
					updateButtons();
					getThumbAdapter().notifyItemChanged(t.getIndex()-1);				
				}
			});
			// Removing the entry makes the page clickable and downloadable again. The same happens
			// after CANCELLED and ERROR.
			synchronized (downloadTasks) {
				activeDownloads--;
				downloadTasks.remove(t.getPageNumber());
			}
		} else if (event.equals(DownloadEvent.CANCELLED)) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					thumbs.get(t.getIndex() - 1).setDownloadStete((short) 6);
					thumbs.get(t.getIndex() - 1).setDownloadPercent(0);
					updateButtons();
					getThumbAdapter().notifyItemChanged(t.getIndex()-1);				
				}
			});
			
			synchronized (downloadTasks) {
				activeDownloads--;
				downloadTasks.remove(t.getPageNumber());
			}
			
		} else if (event.equals(DownloadEvent.ERROR)) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					thumbs.get(t.getIndex() - 1).setDownloadStete((short) 4);
					thumbs.get(t.getIndex() - 1).setDownloadPercent(0);
					updateButtons();
					getThumbAdapter().notifyItemChanged(t.getIndex()-1);
					
					// The toast names the failed page by its one-based index in Persian digits.
					ToastUtils.makeText(NewsPaperThumbActivity.this,getString(R.string.error_downloading)+" "+
									getString(R.string.page) + " "+ DeviceUtils.toPersianDigits(String.valueOf(t.getIndex())), Toast.LENGTH_SHORT)
					.show();					
				}
			});
			
			synchronized (downloadTasks) {
				activeDownloads--;
				downloadTasks.remove(t.getPageNumber());
			}
			
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first leaves select mode. With downloads active it asks before exiting, and the
		// dismiss handler cancels all tasks and finishes. Otherwise the default back handling
		// runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && selectMode) {
			setSelectMode(false);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK && activeDownloads > 0) {
			DialogPal.showAlert(this, getString(R.string.exit),
					getString(R.string.exit_and_cancel_download), getString(R.string.yes), getString(R.string.no),
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							cancelAllDownloads();
							finish();
						}
					}, null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}

/*
 * Shows one PDF page file, given by the intent's data URI, inside a flow run by the calling
 * activity. The previous and next buttons return "whatotdo" as -1 or 1 with RESULT_OK, and the
 * thumbnail button and the back key return 0 with RESULT_CANCELED. The caller uses that result to
 * open a neighbouring page. The intent's "index" and "numberOfPages" extras decide which
 * navigation buttons are enabled. The file at the URI is deleted when the activity is destroyed.
 */
package net.melsafen.jhub.jbook.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.calendar.SafeDateFormat;
import app.log.LoggerFactory;
import app.log.LoggerFactory.TagLogger;
import app.util.DeviceUtils;

import java.io.File;

import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jstore.activity.BaseActivity;
import net.melsafen.jhub.jstore.activity.ThemedActivityHelper;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jpdf.FilePicker;
import net.melsafen.jpdf.MuPDFCore;
import net.melsafen.jpdf.MuPDFPageAdapter;
import net.melsafen.jpdf.MuPDFReaderView;
import net.melsafen.jpdf.MuPDFView;

public class PDFPaperActivity extends BaseActivity implements View.OnClickListener, FilePicker.FilePickerSupport {

    private Uri fileUri;
	/**
	 * Position of this page in the caller's page list, from the "index" extra. It is only used to
	 * enable or disable navigation.
	 */
	private int pageIndex;
	/**
	 * Page count of the caller's list, from the "numberOfPages" extra, where a missing extra
	 * becomes 0.
	 */
	private int pageCount;
	private ImageButton nextButton;
	private ImageButton thumbButton;
	private ImageButton prevButton;
	private MuPDFCore core;
	private MuPDFReaderView readerView;
	
	private TagLogger logger = LoggerFactory.getInstance().getLogger("PDFPaperActivity");

	/**
	 * The password is null at the only call site in onCreate.
	 */
	private void openDocument(String filePath, final byte[] password) {
		logger.debug("Trying to open " + filePath);

        try {
            core = new MuPDFCore(this, filePath);
        } catch (Exception e) {
            logger.error("Unable to open file ", e);
        }

        // A null core, a document with no pages or a wrong password shows the error dialog and
        // closes the activity.
        if (core == null || core.countPages() == 0
                || (core.needsPassword() && !core.authenticatePassword(password))) {
        	logger.warn("failed loading pdf, deleting files");
        	
			DialogPal.showAlert(PDFPaperActivity.this, getString(R.string.error),
					getString(R.string.error_opening_pdf), new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							PDFPaperActivity.this.finish();
						}
					});
            return;
        }

        // showReader runs only after the document opened and any password check passed.
        showReader();
    }
	
	/**
	 * Enables each button as b asks unless the position forbids it: index 0 of 5 disables
	 * previous, and index 4 of 5 disables next. With a single page, both buttons stay disabled.
	 */
	private void setNavEnabled(boolean b) {
		if (pageIndex != (pageCount - 1)) {
			nextButton.setEnabled(b);
		} else {
			nextButton.setEnabled(false);				
		}
		if (pageIndex != 0)
			prevButton.setEnabled(b);				
		else
			prevButton.setEnabled(false);				
	}
	
	/**
	 * Deletes the page file whether or not it opened, so every shown page file is removed.
	 */
	private void releaseResources() {
		if (core != null)
			core.onDestroy();

		(new File(fileUri.getPath())).delete();
	}
	
	private void showReader() {
		runOnUiThread(new Runnable() {
			public void run() {
		        readerView = new MuPDFReaderView(PDFPaperActivity.this) {
		            @Override
		            protected void onDocMotion() {
		            	
		            }
		            
		            @Override
		            protected void onHit(MuPDFView.Hit item) {
		                MuPDFView pageView = (MuPDFView) readerView.getDisplayedView();
		                
		                if (pageView != null) {
			                pageView.deselectAnnotation();
		                }
		            }

		            @Override
		            protected void onMoveToChild(int i) {                
		                if (core == null) {
		                    return;
	                    }

		                super.onMoveToChild(i);

		            }

		            @Override
		            protected void onTapMainDocArea() {
		            }
		        };
		        // No Refreshable is given, so this adapter gets no page limit or refresh callback
		        // from the activity.
		        readerView.setAdapter(new MuPDFPageAdapter(PDFPaperActivity.this,PDFPaperActivity.this, core, null));

		        ((RelativeLayout)findViewById(R.id.pdf_reader_pdfview)).addView(readerView);

		        // The navigation buttons stay disabled until the reader has been built.
		        setNavEnabled(true);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		// Next and previous disable both buttons before finishing, so a second tap cannot send a
		// second result. btnBack also comes here but matches no branch, so it finishes without
		// setting a result.
		Intent i = new Intent();
		if (v.equals(nextButton)) {
			setNavEnabled(false);				
			i.putExtra("whatotdo", 1);
			setResult(RESULT_OK, i);
		} else if (v.equals(thumbButton)) {
			i.putExtra("whatotdo", 0);
			setResult(RESULT_CANCELED, i);
			
		} else if (v.equals(prevButton)) {
			setNavEnabled(false);				
			i.putExtra("whatotdo", -1);
			setResult(RESULT_OK, i);
		}
		finish();		
	}
	
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The theme and the translucent status bar are set before super.onCreate and before any
    	// view is inflated.
    	setTheme(R.style.magazine);
		ThemedActivityHelper.setTranslucentStatus(this);
        super.onCreate(savedInstanceState);
        fileUri = GeneralUtil.cleanUri(getIntent().getData());
        pageIndex = getIntent().getIntExtra("index", 0);
        pageCount = getIntent().getIntExtra("numberOfPages",0);
        setContentView(R.layout.np_reader);
        nextButton = (ImageButton) findViewById(R.id.btnNext);
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(this);
        thumbButton = (ImageButton) findViewById(R.id.btnThumb);
        thumbButton.setOnClickListener(this);
        prevButton = (ImageButton) findViewById(R.id.btnPre);        
        prevButton.setEnabled(false);
        prevButton.setOnClickListener(this);
        findViewById(R.id.btnBack).setOnClickListener(this);
        
        // openDocument may show the error dialog here, but onCreate still finishes setting up the
        // buttons and title, and the dialog's dismiss closes the activity.
        openDocument(fileUri.getPath(), null);
        
        prevButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        
	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	        Content content = (Content) extras.getSerializable("content");
	        
	        ((TextView)findViewById(R.id.textTitle)).setText(DeviceUtils.toPersianDigits(new SafeDateFormat("yyyy/MM/dd").format(content.getPublishDate())) 
	        		+" - "+content.getName());
	    }
    }    
    
    @Override
    protected void onDestroy() {
    	releaseResources();
    	super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back returns the same cancel result as the thumbnail button, so the caller can tell it
    	// apart from a page move.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		Intent i = new Intent();
    		i.putExtra("whatotdo", 0);
			setResult(RESULT_CANCELED, i);
			finish();
    		return true;    		
    	} else 
    		return super.onKeyDown(keyCode,event);
    }

	@Override
	public void performPickFor(FilePicker filePicker) {
		
	}
}

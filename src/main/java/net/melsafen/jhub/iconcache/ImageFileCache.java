/*
 * Stores and loads image bytes as files keyed by id through FileHelper, apart from the icon map.
 * Loads and saves go through one single-thread executor, so they run one at a time in submission
 * order. Results reach the view through onBitmapLoaded, called on that executor thread.
 */
package net.melsafen.jhub.iconcache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.log.LoggerFactory;
import net.melsafen.jhub.service.file.FileHelper;
import net.melsafen.jhub.views.StretchAdsImageView;

public class ImageFileCache {
	
	static LoggerFactory.TagLogger logger = LoggerFactory.getInstance()
			.getLogger("AltCache");

	static ExecutorService executor = Executors.newFixedThreadPool(1);
	
	public synchronized static void loadBitmap(long id, StretchAdsImageView image) throws FileNotFoundException {
		// Nothing is queued for a missing file; the caller must handle the exception.
		if (!exists(id))
			throw new FileNotFoundException("");
		
		executor.submit(new LoadRunnable(id, image));
    }
	
	public ImageFileCache() {
	}

	public static void saveBitmap(Long id, byte[] value) {
		// An existing file is never overwritten.
		if (exists(id))
			return;
		
		executor.submit(new PersistRunnable(id, value));
		
	}
	
	public static boolean exists(Long id) {
		File file = FileHelper.getCachedIdFile(id);
		return file.exists();
	}
	
	private static class LoadRunnable implements Runnable {
		 
	    private long id;
	    private StretchAdsImageView view;
	    
	    public LoadRunnable(long id, StretchAdsImageView view) {
	    	this.id = id;
	    	this.view = view;
	    }
	 
	    @Override
	    public void run() {
	 
		    BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inPreferredConfig = Bitmap.Config.RGB_565;
		    
		    Bitmap bm;
			try {
				bm = BitmapFactory.decodeFile(FileHelper.getCachedIdFile(id).getAbsolutePath(), options);
				view.onBitmapLoaded(bm, id);
			} catch (Throwable e) {
		    	logger.error("LoadRunnable.run", e);
		    	view.onBitmapLoaded(null, id);
		    	System.gc();
			}
	    }
	 
	}
	
	private static class PersistRunnable implements Runnable {
		 
	    private Long id;
	    private byte[] value;
	    
	    public PersistRunnable(Long id, byte[] value) {
	    	this.id = id;
	    	this.value = value;
	    }
	 
	    @Override
	    public void run() {
	 
	        // Checked again because several saves for one id can be queued before the first writes
	        // its file.
	        if (exists(id))
	        	return;
	        
			File file = FileHelper.getCachedIdFile(id);
			FileOutputStream fout = null;
			try {
				fout = new FileOutputStream(file);
				fout.write(value);
				fout.close();				
				// Clearing the reference keeps the catch block from closing the stream twice.
				fout = null;
			} catch (IOException e) {
				logger.error("PersistRunnable.run", e);
				if (fout != null) {
					try {
						fout.close();
					} catch (IOException ignored) {
					}
				}
				// A partly written file is removed so exists does not report it later.
				file.delete();
			}

	    }
	 
	}
}

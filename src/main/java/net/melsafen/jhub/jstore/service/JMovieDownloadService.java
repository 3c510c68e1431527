/*
 * Runs movie downloads as service work. Each start intent becomes a worker that holds a wake lock
 * while its task gets a download ticket, streams the content into a temp file and moves the file
 * into place through ContentImporter. A temp file that already holds data is resumed from a 10 KB
 * boundary. The progress listener turns network events into exceptions, and start() maps those
 * exceptions to notifications, download status and broadcast events. Connection failures that
 * carry no server message are retried up to three times after a backoff sleep.
 */
package net.melsafen.jhub.jstore.service;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;

import app.http.DownloadEvent;
import app.http.DownloadException;
import app.http.DownloadListener;
import app.http.HttpConnection;
import app.http.HttpRequest;
import app.http.ResumableFileOutputStream;
import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import net.melsafen.jhub.cache.DwnDao;
import net.melsafen.jhub.exception.CancelledException;
import net.melsafen.jhub.exception.CancelledThreadException;
import net.melsafen.jhub.exception.JHubException;
import net.melsafen.jhub.exception.NetworkException;
import net.melsafen.jhub.exception.RuntimeAppException;
import net.melsafen.jhub.jstore.activity.DownloadListActivity;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.service.file.FileHelper;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ContentImporter;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.NamedCallback;

public class JMovieDownloadService extends BaseDownloadService {

	/**
	 * The smallest gain in percent that triggers a progress event and notification update. It is
	 * assigned from the float literal 0.1f, so it holds that float's value, not exactly 0.1.
	 */
	public static double updateThreshold = 0.1f;

	LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("JMovieDownloadService");

    /**
     * Holds the state of one download. The notification id is taken once at construction, so
     * retries update the same notification.
     */
    private class MovieDownloadTask {
        private long uuid;
        private long dwnId;
        private String title;
        private double progress; // percent completed.
        private String type;
        private Notification notification;
        private File tempFile;
        private String userAgent;
        private int retryCount = 0;
		HttpConnection connection;
        Integer notificationId = BaseDownloadService.nextRequestId();


		/**
		 * The type is always "MOVIE" and progress starts at zero.
		 */
		private MovieDownloadTask(Long dwnId, long uuid, String title, Long albumUuid) {
			this.dwnId = dwnId;
			this.uuid = uuid;
			this.progress = 0;
			this.title = title;

			type = "MOVIE";
		}

		/**
		 * Throws CancelledThreadException when the download record no longer exists. A stored
		 * ticket is reused; otherwise a new one is requested. A null ticket ends the method
		 * quietly, with no status change and no events.
		 */
		private void download() throws NetworkException {
			updateTextNotification(notification, getNotificationId(), title, null);
			
			Dwn dwn = AppService.getInstance().getDownload(dwnId);
			if(dwn==null) throw new CancelledThreadException("already cancelled");

			String ticket;
			if(dwn.getDownloadTicket() == null)
				ticket = requestDownloadTicket(dwnId, "movie", "part", uuid, null, null, false, userAgent);
			else ticket = dwn.getDownloadTicket(); 
			if (ticket == null)
				return;

			HttpRequest c = new NamedCallback(ServerUrls.contentDownloadUrl(ticket, userAgent), HttpRequest.HttpMethod.GET);

			try {
				// The temp file is named by uuid, so a later attempt for the same content finds
				// the partial data.
				tempFile = FileHelper.getTempDownload(String.valueOf(uuid));
				
				// File.length() returns 0 for a file that does not exist, so a missing or empty
				// file gets a plain stream from byte zero.
				if(tempFile.length()<=0) {
					c.setOutputStream(new FileOutputStream(tempFile));
				} else {
					// For example, with 25,000 bytes on disk rangeStart becomes 20480, and the
					// request starts there.
					c.setOutputStream(new ResumableFileOutputStream(tempFile));
					// resume from the last whole 10 KB block
					c.rangeStart = (tempFile.length() / 10240) * 10240;
				}

			} catch (IOException | RuntimeAppException e) {
				throw new DownloadException("Unable to make file", e);
			}

			// The connection is kept in a field so that cancel(), called from the worker, can stop
			// it.
			connection = new HttpConnection(c, new ProgressListener(title));
			updateTitleNotification(notification, getNotificationId(), getString(R.string.app_name));
			connection.execute();
			
			// After the fetch, the steps run in this order: FETCHED event, install, temp file
			// deletion, DONE status, then the DONE event.
			sendDownloadEvent(InstallStateEvent.EventKind.FETCHED, -1, uuid, dwnId, type, null, null, null, null);
			install();
			
			if(tempFile!=null) tempFile.delete();
			setDownloadStatus(dwnId, Dwn.DownloadStatus.DONE);
			sendDownloadEvent(InstallStateEvent.EventKind.DONE, -1, uuid, dwnId, type, null, null, null, null);
		}

		class ProgressListener implements DownloadListener {
			private String title;
			
			ProgressListener(String title) {
				this.title = title;
			}

			@Override
			public void onEvent(HttpRequest request, DownloadEvent value) {
				// Any event other than CANCELLED for a dwnId no longer in downloadMap aborts the
				// transfer. start() handles this by only clearing the notification.
				if (downloadMap.containsKey(dwnId) == false && !value.equals(DownloadEvent.CANCELLED)) {
					// the download was removed while still receiving updates
					logger.info("download removed is being updated by mistake, dwnid is :" + dwnId + ", is thread interupted::" + Thread.currentThread().isInterrupted());
					throw new CancelledThreadException("Cancelled by user by http download listener");
				} else if (value.equals(DownloadEvent.STARTED)) {
                    getService().updateFullNotification(notification, getNotificationId(), title, null, (int) progress, -1);
				}
				else if (value.equals(DownloadEvent.PROGRESS)) {
					// Any progress resets the counter, so the three-retry limit counts only
					// failures in a row without progress.
					retryCount = 0;
					// At 100 percent the update is always sent, so the final step is never lost to
					// the threshold.
					if (request.percent == 100) {
						sendDownloadEvent(InstallStateEvent.EventKind.UPDATED, request.percent, uuid, dwnId, type, null, request.speed, request.downloaded, request.contentLength);
						getService().updateProgressNotification(notification, getNotificationId(), request.percent, request.speed, request.downloaded, request.contentLength);

						progress = (double) (100F * request.downloaded) / request.contentLength;
					} else if (((double) (100F * request.downloaded) / request.contentLength - progress) >= updateThreshold) {
						// For example, with a contentLength of 1,000,000 and 124,500 bytes
						// downloaded, the value is 12.45 percent. If the last reported value was
						// 12.30, the gain of 0.15 reaches the threshold, so an update is sent and
						// progress becomes 12.45.
						sendDownloadEvent(InstallStateEvent.EventKind.UPDATED, request.percent, uuid, dwnId, type, null, request.speed, request.downloaded, request.contentLength);
						getService().updateProgressNotification(notification, getNotificationId(), request.percent, request.speed, request.downloaded, request.contentLength);

						progress = (double) (100F * request.downloaded) / request.contentLength;
					}
				} else if (value.equals(DownloadEvent.COMPLETED)) {
				} else if (value.equals(DownloadEvent.ERROR)) {
					String errorTxt = "";
					try {
						// A failed decode, including a null error, leaves the error text
						// empty instead of hiding the DownloadException.
						errorTxt = URLDecoder.decode(request.error, "utf-8");
					} catch (Exception e) {
					}
					// The response code and message travel with the exception to the
					// DownloadException handler in start().
					throw new DownloadException(request.responseCode, request.responseMessage, errorTxt);
				} else if (value.equals(DownloadEvent.CRC_ERROR)) {
					// A CRC failure becomes CancelledException. start() treats it as a failed
					// check and deletes the temp file, so the next attempt starts from zero.
					throw new CancelledException();
				} else if(value.equals(DownloadEvent.CANCELLED)) {
					throw new CancelledThreadException("Cancelled by user by http download listener, dwnid is " + dwnId);
				}
			}
		}

		/**
		 * The Dwn record is looked up fresh for each intent. FLAG_ACTIVITY_NEW_TASK is required to
		 * start an activity from a context that is not an activity.
		 */
		private Intent buildListIntent() {
			Intent intent = new Intent(getService(), DownloadListActivity.class);
			intent.putExtra("PARAM_DWN", (new DwnDao()).findById(dwnId));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	return intent;
    	}
  	
    	private int getNotificationId() {
    		return notificationId;
    	}
    	
        /**
         * Shows an installing notification at zero progress, moves the temp file into place by
         * uuid, then removes the notification.
         */
        private void install()
        throws NetworkException
        {
            ContentImporter importer = new ContentImporter();
            updateFullNotification(notification, getNotificationId(), getString(R.string.installing_movie) + " " + GeneralUtil.truncateText(title), null, 0, -1);
           
            importer.moveVideoFile(tempFile, uuid);
            cancelNotification(getNotificationId());
        }
        
        private void clearNotification() {
        	cancelNotification(getNotificationId());
        }
        
	    /**
	     * Before download() has created the connection, this does nothing.
	     */
	    public void cancel() {
	        if(connection!=null) connection.cancel();
        }

        /**
         * The notification is built only once, so recursive retries keep it. The auth token used
         * as userAgent is read again on each attempt.
         */
        public void start() {
	        String error = null;
	   
	        try {
	        	
	            if(notification==null)
	                notification = buildProgressNotification(title, buildListIntent(),getNotificationId(), false);	                
	            
	            userAgent = AccountUtil.getAuthToken();
		        download();
		        return;

		   } catch (CancelledThreadException e2) {
		       cancelNotification(getNotificationId());
		       return;
		   } catch(CancelledException e2) {
	       		if(tempFile!=null) {
	       			boolean status = tempFile.delete();
                    logger.error("crc check failure, deleteing " + tempFile.getName() + " = " + status, e2);

	       		}
	       		// The CRC message ends up in the shared failure path at the end of the method.
	       		error = getResources().getString(R.string.file) + " " + GeneralUtil.truncateText(title) + " " + getResources().getString(R.string.failed_crc_check);
	        } catch (DownloadException de) {
                logger.error("Download failed with error, error code is  " + de.code, de);
	       		// A message derived from the server response takes priority over the
	       		// classification by cause.
	       		String errorMessage = getDownloadErrorMessage(de, userAgent);
                if (errorMessage != null) {
                    error = getResources().getString(R.string.error_downloading) + " " + GeneralUtil.truncateText(title)+ " - " + errorMessage;
                } else{
                    int errorCode = de.code;
                    // A cause that is retryable, or a RuntimeAppException, is reported as an I/O
                    // error without a retry. Every other cause is reported as a connection failure
                    // and retried.
                    boolean isnetworkerror = isRetryableException(de.getCause()) ||
                            de.getCause() instanceof RuntimeAppException;
                    if (isnetworkerror) {
                        error = getResources().getString(R.string.error_downloading) + " " +
                                GeneralUtil.truncateText(title) + " - " + getString(R.string.io_error);
                    }else{
                        error = getResources().getString(R.string.error_downloading) + " " + GeneralUtil.truncateText(title) + " - " + getString(R.string.failed_connect);
                        // retry!
                        retryCount++;
                        // Retries 1 to 3 sleep and restart. The fourth failure in a row falls
                        // through to the failure notification.
                        if (retryCount <= 3) {
                            int sleepMs = BaseDownloadService.getBackoffDelay(retryCount);
                                //  Switch to retry icon and notify retry countdown
                                updateRetryNotification(notification, getNotificationId(),
                                        R.drawable.ic_download_retrying, (int) progress);

                                try {
                                    // Sleep in small increments so cancel is responsive
                                    for (int elapsed = 0; elapsed < sleepMs / 500; elapsed++) {
                                        sendDownloadEvent(InstallStateEvent.EventKind.RETRYING, (int) progress, uuid, dwnId, type, -1L, 0L, null, null);
                                        java.lang.Thread.sleep(500);

                                        if (BaseDownloadService.findDownloadByUuid(uuid) == null) {
                                            logger.warn("retry failed to abort. forcing interrupt");
                                            throw new InterruptedException();
                                        }
                                    }
                                } catch (InterruptedException ie) {
                                    logger.warn("cancelled during retry sleep!");
                                    // Cancelled during retry - clean up and exit
                                    clearNotification();
                                    return;
                                }
                                updateRetryNotification(notification, getNotificationId(),
                                        R.drawable.ic_downloading, null);
                                logger.info("retrying download...");
                                // start() calls itself recursively. Depth is bounded by retryCount
                                // unless progress events keep resetting it.
                                start();
                                return;
                            }
                        }
                }
                showNotification(title, error, R.drawable.ic_download_error, buildListIntent(), getNotificationId());

                // The FAILED status and error code are stored only when isInterrupted() is false,
                // but the FAILED event is always sent.
                if(!isInterrupted()) {
                    setDownloadStatus(dwnId, Dwn.DownloadStatus.FAILED);
                    AppService.getInstance().setDownloadError(dwnId, de.code);
                }
                sendDownloadEvent(InstallStateEvent.EventKind.FAILED, -1, uuid, dwnId, type, null, null, null, null);
                // Returning here avoids the shared failure path below, which would repeat the
                // notification and status update.
                return;
            } catch (JHubException ie) {
                if(tempFile!=null) {
                    tempFile.delete();
                }   
                logger.error("import failed with error, dwnid is  " + dwnId, ie);
               // The cause is checked in this order, and the first match picks the message. An
               // unknown cause gets the generic import error without the title.
               if (ie.getCause() instanceof GeneralSecurityException) {
                   error = getResources().getString(R.string.error_importing) + " " + GeneralUtil.truncateText(title) + " - " + getString(R.string.generic_security_error);
               }else if (ie.getCause() instanceof SecurityException) {
                   error = getResources().getString(R.string.error_importing) + " " + GeneralUtil.truncateText(title) + " - " + getString(R.string.security_error);
               }else if (ie.getCause() instanceof IOException) {
                   error = getResources().getString(R.string.error_importing) + " " + GeneralUtil.truncateText(title) + " - " + getString(R.string.io_error);
               }else{
                   error = getResources().getString(R.string.error_importing);
               }
            }

            // The shared failure path for CRC and import errors: an error notification, FAILED
            // status, then the FAILED event.
            showNotification(title, error, R.drawable.ic_download_error, buildListIntent(), getNotificationId());
            setDownloadStatus(dwnId, Dwn.DownloadStatus.FAILED);
            sendDownloadEvent(InstallStateEvent.EventKind.FAILED, -1, uuid, dwnId, type, null, null, null, null);
	    }
		
		/**
		 * Gives the nested listener access to the enclosing service's notification methods.
		 */
		final JMovieDownloadService getService() {
			return JMovieDownloadService.this;
		}
	}

	/**
	 * Bundle.getLong returns 0 for a missing dwnId or uuid. The title and album uuid become null
	 * when absent.
	 */
	class MovieDownloadWorker extends ServiceTask {

		public MovieDownloadWorker(Intent intent, int startId) {
			this.startId = startId;
			Bundle extras = intent.getExtras();
                        
            task = new MovieDownloadTask(extras.getLong("dwnId"), extras.getLong("uuid"),
                                intent.hasExtra("title")?intent.getStringExtra("title"):null, intent.hasExtra("albumuuid")?intent.getLongExtra("albumuuid", -1):null);
		}
        public MovieDownloadTask task;
        private int startId;

        @Override
		public void cancel() {
			if(task!=null) task.cancel();
		}
		
		@Override
		public void run() {
			// The wake lock is held across the whole of start(), including retry sleeps and
			// recursive attempts, and is released in finally. stopSelfResult then stops the
			// service only if startId is its latest start.
			PowerManager.WakeLock lock = null;
			try {
                 lock = acquireWakeLock(task.getNotificationId());
	             task.start();
			} finally {
				if(lock!=null) lock.release();
			}
			stopSelfResult(startId);
		}
	}

	@Override
	public ServiceTask createDownloadTask(Intent intent, int id) {
		return new MovieDownloadWorker(intent, id);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only through start
        // intents.
        return null;
    }
}

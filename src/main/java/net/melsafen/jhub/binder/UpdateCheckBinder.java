/*
 * Answers a bound client's request for the newest version code of its own package: the calling uid
 * becomes a package name, ApiService looks that name up on a one-shot worker thread, and the
 * binder thread waits for the item and returns its version code, or -1 on failure.
 */
package net.melsafen.jhub.binder;

import android.os.Binder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.log.LoggerFactory;
import net.melsafen.jhub.IUpdateCheckService;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.GeneralUtil;

public class UpdateCheckBinder extends IUpdateCheckService.IUpdateCheckServiceStub {

	private UpdateCheckService service;
	static LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger(
			"IUpdateCheckServiceImp");

	public UpdateCheckBinder(UpdateCheckService service) {
		this.service = service;
	}

	@Override
	public long getUpdateCode() {
		// Read on the binder thread, where it gives the uid of the process making this call.
		int callingUid = Binder.getCallingUid();
		final String packageName = service.getPackageManager().getNameForUid(
				callingUid);

		ExecutorService executor = Executors.newFixedThreadPool(1);

		// looks up the calling package's item on a worker thread
		Future<SonItem> submit = executor.submit(new Callable<SonItem>() {
			@Override
			public SonItem call() {
				return ApiService.getInstance().getItemByName(packageName);
			}
		});
		executor.shutdown();

		try {
			SonItem sonItem = submit.get();
			// A null error code counts as success; any failure, including a null item or an
			// exception from the lookup, ends at -1.
			if (sonItem.getErrorCode() != null && sonItem.getErrorCode() != 0) {
				logger.debug("failed get version code: "
						+ GeneralUtil.getErrorMessage(service, sonItem));
				return -1;
			} else {
				return sonItem.getVersionCode();
			}
		} catch (Throwable e) {
			logger.error("failed get version code", e);
			return -1;
		}
	}

}

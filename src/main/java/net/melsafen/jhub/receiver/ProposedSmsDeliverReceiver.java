/*
 * Handles delivery reports for proposed messages. The broadcast carries a stored record id, and
 * the record is checked against the signed-in account and its waiting status, then reported to the
 * store server on a background thread. The record moves to PROCESSING before the report and is
 * deleted when the server answers with success or failure, or when there is no account or ticket.
 */
package net.melsafen.jhub.receiver;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.melsafen.http.ApiRequest;
import net.melsafen.http.RequestListener;
import net.melsafen.http.RequestTask;
import net.melsafen.http.ResultStatus;
import app.log.LoggerFactory.TagLogger;
import app.log.LoggerFactory;
import net.melsafen.jhub.content.model.SentSms;
import net.melsafen.jhub.content.model.SentSms.Status;
import net.melsafen.jhub.jstore.service.ServiceUrls;
import net.melsafen.jhub.jstore.service.StoreDataService;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.StoreRequest;

public class ProposedSmsDeliverReceiver extends BroadcastReceiver {

	static TagLogger logger = LoggerFactory.getInstance().getLogger(
			"ProposedSmsDeliverReceiver");

	/**
	 * Runs on the worker thread started by onReceive; without a ticket the report cannot be sent,
	 * so the record is dropped at once.
	 */
	final void sendProposedSms(final SentSms sentSms) {
		String ticket = AccountUtil.getTicket();
		if (ticket != null) {
			ApiRequest req = new StoreRequest(ServiceUrls.getProposedSmsDeliverUrl());
			req.addParam("uuid", String.valueOf(sentSms.getContentUuid()));
			req.addParam("ticket", ticket);
			req.addParam("toTel", sentSms.getToTel());
			req.addParam("type", sentSms.getContentType());
			req.addParam("text", sentSms.getText());
			req.addParam("membership", sentSms.getIsMemeber().toString());
			req.addParam("dispatch", "store");

			new RequestTask(req, new RequestListener() {
				@Override
				public void onResult(ApiRequest req, ResultStatus result) {
					// Any result other than SUCCESS or FAILURE leaves the record stored in
					// PROCESSING, so a later delivery broadcast for it is ignored.
					if (result.equals(ResultStatus.SUCCESS)) {
						StoreDataService.getInstance().deleteSentSms(sentSms);
						logger.info("proposed message deliver registered with server.");
						return;
					} else if (result.equals(ResultStatus.FAILURE)) {
						StoreDataService.getInstance().deleteSentSms(sentSms);
					}
				}
			}).execute();
		} else {
			StoreDataService.getInstance().deleteSentSms(sentSms);
		}
	}

	@Override
	public void onReceive(final Context ctx, Intent intent) {
		// Without the id extra there is nothing to look up.
		if (intent == null || intent.getExtras() == null
				|| !intent.getExtras().containsKey("id")) {
			logger.info("null proposed message deliver bundle or inent! cannot process.");
			return;
		}
		long sentSmsId = intent.getExtras().getLong("id");
		logger.info("proposed message delivered, id is " + sentSmsId);

		final SentSms sentSms = StoreDataService.getInstance().getSentSms(sentSmsId);

		Account account = AccountUtil.getAccount();
		if (account == null) {
			if (sentSms != null) {
				StoreDataService.getInstance().deleteSentSms(sentSms);
			}
		} else {
			// Only a record still waiting, and sent by the account now signed in, is reported; the
			// status is saved first, so a duplicate delivery broadcast finds PROCESSING and skips
			// it.
			if (sentSms != null
					&& sentSms.getStatus() == Status.WAITING_DELIVERY
					&& account.name.equals(sentSms.getSender())) {
				sentSms.setStatus(Status.PROCESSING);
				StoreDataService.getInstance().updateSentSms(sentSms);
				Thread sendSmsThread = new Thread(new Runnable() {
					@Override
					public void run() {
						sendProposedSms(sentSms);
					}
				});
				sendSmsThread.start();
			}
		}
	}
}

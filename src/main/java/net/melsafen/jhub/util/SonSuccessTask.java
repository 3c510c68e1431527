package net.melsafen.jhub.util;

import android.os.AsyncTask;

import java.util.List;

import net.melsafen.jhub.json.SonSuccess;

/**
 * Result must not be null. A null or 0 error code goes to onSuccess, anything else to onFailure.
 * Warnings follow either callback, only when non-empty; by default they are ignored.
 */
abstract public class SonSuccessTask<Params,Progress,Result extends SonSuccess> extends AsyncTask <Params,Progress,Result> {

	@Override
	protected final void onPostExecute(Result result) {
	        super.onPostExecute(result);
	        if (result.getErrorCode()==null || result.getErrorCode()==0)
	        	onSuccess(result);
	        else
	        	onFailure(result);
	        if (result.getWarnings()!=null && result.getWarnings().size() != 0)
	        	onWarnings(result.getWarnings());
	}
	
	abstract protected void onSuccess(Result result);
	
	abstract protected void onFailure(Result result);
	
	protected void onWarnings(List<String> warnings) {
	}

}

/*
 * When a specific broadcast arrives, posts each queued rating to a survey form on a background
 * thread. After each post returns, the rating is removed from the queue and the queue is saved to
 * disk. onReceive stores the context in a field that processRatings reads, so processRatings
 * relies on onReceive having run first. A rating whose post throws stays queued for a later
 * broadcast.
 */
package com.bralatro.megafon.ui.ratings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.HttpTools;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * A broadcast receiver that posts queued ratings once the HTTP sender has finished
 */
public class RatingsReceiver extends BroadcastReceiver {

	/**
	 * Written in onReceive before the worker thread starts; Thread.start makes that write visible
	 * to the thread.
	 */
	private Context mContext;
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		try {
			String action = intent.getAction();
			Log.i(this.getClass().getName(), "onReceive: " + action);
			// Any other action is ignored; a null action throws here and is only logged.
			if (action.equals("com.bralatro.mcc.api.MccService.HTTP_SENDER_FINISHED")) {
				mContext = context;
				new Thread() {
					@Override
					public void run() {
						// One run at a time walks the shared queue, so two broadcasts cannot post
						// the same rating or remove each other's by index.
						synchronized (RatingsReceiver.class) {
							processRatings();
						}
					}
				}.start();
			}
		} catch (Exception exception) {
			BralatroTools.logException(this.getClass().getName(), exception);
		}
	}
	
	public void processRatings() {
		try {
			RegistrationManager registrationManager = RegistrationManager.getInstance(mContext);
			String deviceId = registrationManager.getRegistrationDetails().getDeviceId();
			
			RatingsQueue ratingsQueue = RatingsQueue.getInstance(mContext);
			
			if (ratingsQueue.size() > 0) {
				for (int i=0; i<ratingsQueue.size(); i++) {
					int rating = ratingsQueue.getRating(i);
					
					// Negative values, including the -1 that getRating returns for an index out of
					// range, are skipped and left in the queue.
					if (rating >= 0) {
						try {
			                String url = "https://survey-collect.example/mcccollect/Questionnaires/136/Questionnaire.aspx?deviceID=" + deviceId;
			                
			                url += "&app_operator=136&app_platform=android&language=en&questionnaireID=1&questionnaireLanguageCode=en";

			                // form post of the questionnaire page with the rating as the control's value
			                String data = "__EVENTTARGET=&__EVENTARGUMENT=&__VIEWSTATE=%2FwEPDwUJNjgxMTIyMzEzD2QWAgIDD2QWAgIBD2QWAgIDD2QWAgIBD2QWAgIFD2QWAgIBD2QWAmYPFCsAAw8WBB4XRW5hYmxlQWpheFNraW5SZW5kZXJpbmdoHgVWYWx1ZSgpW1N5c3RlbS5EZWNpbWFsLCBtc2NvcmxpYiwgVmVyc2lvbj00LjAuMC4wLCBDdWx0dXJlPW5ldXRyYWwsIFB1YmxpY0tleVRva2VuPWI3N2E1YzU2MTkzNGUwODkBMGRkZGQYAQUeX19Db250cm9sc1JlcXVpcmVQb3N0QmFja0tleV9fFgEFFWN0bDA3JGN0bDAwJHJhZFJhdGluZw3o2l5wgSiCxPDY6Zpo42Bhou1bQIz6vEjAEymeIABP&__EVENTVALIDATION=%2FwEWBwLLi%2B8MArOPnvkMApiPytAPApaPnvkMApeP2ooHApePzowKApmP7uUPyvqNJE7pA%2F5y5EnlpWlC1qMF4EC%2FrCNtO4u%2F3GKIXiA%3D&ctl07_ctl00_radRating_ClientState=%7B%22value%22%3A%22"
			                		+ rating
			                		+ "%22%2C%22readOnly%22%3Afalse%7D&Submit_en=Submit";
			                
			                String contentType = "application/x-www-form-urlencoded";
			                // Only an exception from postData keeps the rating queued; any
			                // returned result is logged and treated as sent.
			                String result = HttpTools.postData(mContext, url, data.getBytes(), contentType, false);
			                BralatroTools.logInfo(this.getClass().getName(), result);
			                ratingsQueue.removeRating(i);
			                // Saving after each post means a rating already sent is not sent again
			                // if the process stops partway through the loop.
			                ratingsQueue.saveQueue(mContext);
			                // Removal shifts later entries down, so stepping i back revisits the
			                // same index. With [4, 2], i=0 sends 4, the queue becomes [2], i goes
			                // to -1 and then back to 0, and 2 is sent next.
			                i--;
						} catch (Exception e) {
							BralatroTools.logException(this.getClass().getName(), e);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}
	
}

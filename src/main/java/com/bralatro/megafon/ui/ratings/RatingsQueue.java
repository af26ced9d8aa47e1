/*
 * Keeps pending integer ratings in one shared in-memory list and mirrors it to a private file so
 * they survive restarts. getInstance creates the instance once and fills it from the file. Callers
 * change the list and then call saveQueue, which writes the list or deletes the file when the list
 * is empty.
 */
package com.bralatro.megafon.ui.ratings;

import android.content.Context;

import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;

public class RatingsQueue {

	private static RatingsQueue mInstance = null;

	public ArrayList<Integer> mRatings = new ArrayList<>();
	
	/**
	 * The same name is used by saveQueue, loadQueue and queueExists, so all three refer to one
	 * file.
	 */
	private static String RATINGS_QUEUE_FILENAME = "ratings_queue.ser";
	
	/**
	 * Only the first call reads the file; later calls return the same object and do not use their
	 * context.
	 */
	public static synchronized RatingsQueue getInstance(Context context)
	{
		if (mInstance == null)
		{
			mInstance = new RatingsQueue();
			mInstance.loadQueue(context);
		}
		
		return mInstance;
	}
	
	/** Use getInstance(Context context) instead */
	protected RatingsQueue() {
	}

	public static String getRatingsQueueFilename() {
		return RATINGS_QUEUE_FILENAME;
	}
	
	public synchronized void addRating(int rating)
	{
		mRatings.add(rating);
	}
	
	public synchronized boolean isEmpty()
	{
		return mRatings.isEmpty();
	}
	
	public synchronized int size()
	{
		return mRatings.size();
	}
	
	public synchronized void clear()
	{
		mRatings.clear();
	}
	
	/**
	 * An index outside 0..size()-1 yields -1 instead of throwing, so callers cannot tell that case
	 * from a stored -1.
	 */
	public synchronized int getRating(int index) {
		try {
			return mRatings.get(index);
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * The int argument selects removal by position, which shifts later entries down one; an
	 * out-of-range index leaves the list unchanged.
	 */
	public synchronized void removeRating(int index)
	{
		try {
			mRatings.remove(index);
		} catch (Exception e) { }
	}
	
	/**
	 * An empty queue deletes the file rather than writing an empty list, so queueExists reports
	 * false once everything is gone.
	 */
	public synchronized void saveQueue(Context context)
	{
		if (isEmpty())
		{
			FileTools.deletePrivateFile(context, getRatingsQueueFilename());
		}
		else
		{
			try {
				FileTools.saveObjectToPrivateFile(context, getRatingsQueueFilename(), mRatings, true);
			} catch (Exception e) {
				BralatroTools.logException(this.getClass().getName(), e);
			}
		}
	}
	
	public static boolean queueExists(Context context)
	{
		return FileTools.privateFileExists(context, getRatingsQueueFilename());
	}
	
	@SuppressWarnings("unchecked")
	public synchronized void loadQueue(Context context)
	{	
		try	{
			if (FileTools.privateFileExists(context, getRatingsQueueFilename()))
			{
				// The cast checks only that the object is an ArrayList; the element types are not
				// checked here.
				ArrayList<?> array = (ArrayList<?>)FileTools.loadObjectFromPrivateFile(context, getRatingsQueueFilename());
				if (array == null) {
					mRatings = new ArrayList<Integer>();
				} else {
					mRatings = (ArrayList<Integer>)array;
				}
			}
			else
			{
				mRatings = new ArrayList<Integer>();
			}
		}
		catch (ClassCastException e) {
			// A file holding some other type leaves an empty queue, without logging.
			mRatings = new ArrayList<Integer>();
		}
		catch (Exception e)
		{
			BralatroTools.logException(this.getClass().getName(), e);
			mRatings = new ArrayList<Integer>();
		}
	}

}

package com.bralatro.mcc.api.queue;

import android.content.Context;
import android.location.Location;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.RamChecker;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.AlertEvent;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * A class used to hold alerts for processing. The AlertQueue and EventQueue are different, as the
 * AlertQueue may contain "bad" AlertEvents that need more processing before we can determine if we
 * need to send an alert to the server. We therefore don't send one half of an alert and then another;
 * we wait until the alert has been fully assembled, and then send it.
 */
public class AlertQueue {

    /**
     * Name of the private file that holds the serialised alert map between runs.
     */
    private static String ALERT_QUEUE_FILENAME = "alert_queue.ser";
    public static final int QUEUE_SIZE_LIMIT = 2000;
    public static final int QUEUE_SIZE_LIMIT_LOW_MEM = 400;
	
	private static AlertQueue mInstance;
	
	private Hashtable<String, AlertEvent> mAlerts;
	
	/**
	 * A static method that should be used to get an instance of an AlertQueue.
	 * @param context
	 */
	public static final synchronized AlertQueue getInstance(Context context) {
		// Only the first call builds the queue and loads it from disk; the context passed on later
		// calls is not used.
		if (mInstance == null) {
			mInstance = new AlertQueue();
			mInstance.loadQueue(context);
		}
		
		return mInstance;
	}
	
	protected AlertQueue() {
		mAlerts = new Hashtable<String, AlertEvent>();
	}

	/**
	 * Returns the filename used to store the AlertQueue to the file system.
	 * @return - filename
	 */
	public static String getAlertQueueFilename() {
		return ALERT_QUEUE_FILENAME;
	}

	/**
	 * Returns true if the AlertQueue has been stored to the file system.
	 * @param context
	 * @return - true or false
	 */
	public static boolean queueExists(Context context) {
		return FileTools.privateFileExists(context, getAlertQueueFilename());
	}
	
	/**
	 * Returns true if the AlertQueue is empty.
	 * @return - true or false
	 */
	public synchronized boolean isEmpty() {
		return mAlerts.isEmpty();
	}
	
	/**
	 * Returns the size of the AlertQueue;
	 * @return - size of the queue
	 */
	public synchronized int size() {
		return mAlerts.size();
	}
	
	/**
	 * Clears the AlertQueue.
	 */
	public synchronized void clear() {
		mAlerts.clear();
	}
	
	/**
	 * Adds a new AlertEvent to the AlertQueue.
	 * @param context
	 * @param alertEvent
	 * @return - true or false
	 */
	public synchronized boolean add(Context context, AlertEvent alertEvent) {

		// do not add any Events to the Queue if this device is dual sim and the operator SIM is not being used for data
		BralatroTelephonyManager mtm = BralatroTelephonyManager.getInstance(context);
		// Alerts are refused outright on a dual SIM device that is not using the operator SIM for
		// data, before the size limit is checked.
		if (mtm.isDualSim() && !mtm.isEnabledDataUsingOperatorSim()) {
			BralatroLogger.getInstance().log(getClass().getName(), "Operator SIM is not active on this dual sim device. Not adding this alert usage report to queue");
			return false;
		}
		BralatroLogger.getInstance().log(getClass().getName(), "Operator SIM is active on this dual sim device. Adding this alert usage report to queue");

        // Maximum size depends on whether it's low ram or not
        int queueSizeLimit = RamChecker.isLowRamDevice(context) ? QUEUE_SIZE_LIMIT_LOW_MEM : QUEUE_SIZE_LIMIT;
		// The limit is 400 on a low RAM device and 2000 otherwise. The check runs before the put,
		// so at the limit even an alert whose uid is already queued is rejected.
		if (mAlerts.size() < queueSizeLimit) {
			try {
				// Alerts are keyed by the uid of their start collection, so a second alert with
				// the same uid replaces the first without growing the queue.
				String uid = alertEvent.getStartDataCollection().getUid();
				mAlerts.put(uid, new AlertEvent(alertEvent));
				BralatroTools.log(getClass().getName(), "Added alert event " + uid + " to the alert queue.");
			} catch (Exception e) {
				return false;
			}
			return true;
		} else {
			BralatroTools.log(getClass().getName(), "Alert queue full!");
		}
		
		return false;
	}
	
	/**
	 * Writes the AlertQueue to the file system for later retrieval, or deletes the stored file if the queue is empty.
	 * @param context
	 */
	public synchronized void saveQueue(Context context) {
		// An empty queue deletes the file rather than writing an empty map, so a stale file is
		// never reloaded.
		if (isEmpty()) {
			FileTools.deletePrivateFile(context, getAlertQueueFilename());
		} else {
			try {
				FileTools.saveObjectToPrivateFile(context, getAlertQueueFilename(), mAlerts, true);
			} catch (Exception e) {
				BralatroTools.logException(getClass().getName(), e);
			}
		}
	}
	
	/**
	 * Loads the AlertQueue from the file system.
	 * @param context
	 */
	public synchronized void loadQueue(Context context) {
		// The whole map is replaced, never merged. A missing file, a null result, a wrong type or
		// any other failure all leave an empty queue.
		try {			
			if (FileTools.privateFileExists(context, getAlertQueueFilename())) {
				Object object = FileTools.loadObjectFromPrivateFile(context, getAlertQueueFilename());
				if (object == null) {
					mAlerts = new Hashtable<String, AlertEvent>();
				} else {
					mAlerts = (Hashtable<String, AlertEvent>) object;
				}
			} else {
				mAlerts = new Hashtable<String, AlertEvent>();
			}
		} catch (ClassCastException e) {
			mAlerts = new Hashtable<String, AlertEvent>();
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
			mAlerts = new Hashtable<String, AlertEvent>();
		}
	}
	
	/**
	 * Returns a set of alert uids.
	 * @return - set of alert uids
	 */
	public synchronized Set<String> uidsSet() {
		// Hashtable.keySet is a live view, so removing from it removes alerts from the queue, and
		// it reflects later additions.
		return mAlerts.keySet(); 
	}
	
	/**
	 * Returns an enumeration of the alert uids.
	 * @return - enumeration of alert uids
	 */
	public synchronized Enumeration<String> uids() {
		return mAlerts.keys();
	}
	
	/**
	 * Removes the list of alert uids passed in from the AlertQueue.
	 * @param uids - list of alert uids to be removed from the AlertQueue.
	 */
	public synchronized void removeUids(ArrayList<String> uids) {
		// Uids that are not queued are ignored. A null list or null element throws inside the try,
		// and that stops removal of the remaining uids.
		try {
			Iterator<String> pairs = uids.iterator();
	        while (pairs.hasNext()) {
	            String uid = pairs.next();
	            mAlerts.remove(uid);
	        }
		} catch (Exception e) { }
	}
	
	/**
	 * Returns the AlertEvent with the corresponding uid.
	 * @param uid
	 * @return - AlertEvent
	 */
	public synchronized AlertEvent getAlert(String uid) {
		return mAlerts.get(uid);
	}

	/**
	 * Returns true if AlertQueue has been updated with the most recent location.
	 * @param location
	 * @return - true or false
	 */
	public boolean locationUpdated(Location location) {
		// Returns true if at least one start or end location of any queued alert changed. Each
		// alert can count twice, once for each end.
		try {
			Enumeration<String> uids = mAlerts.keys();
			int updates = 0;
			while(uids.hasMoreElements()) {
				String uid = uids.nextElement();
				AlertEvent alert = mAlerts.get(uid);
				if (alert.updateStartLocation(location)) {
					updates++;
					BralatroTools.log(getClass().getName(), "Updated start location for AlertEvent "+uid);
				}
				if (alert.updateEndLocation(location)) {
					updates++;
					BralatroTools.log(getClass().getName(), "Updated end location for AlertEvent "+uid);
				}
			}
			
			if (updates > 0) {
				return true;
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
		return false;
	}
	
	/**
	 * Checks the alerts in the AlertQueue and determines if they are in suitable condition to be
	 * added to the EventQueue.
	 * The age of the alert's end time is used to determine whether an AlertEvent is ready to be sent.
	 * 
	 * Any Events deemed suitable are added to the EventQueue and then removed from the AlertQueue.
	 * @param context
	 * @param myEventQueue
	 * @return - true if an AlertEvent has been added to the EventQueue, false otherwise.
	 */
	public synchronized boolean processQueue(Context context, EventQueue myEventQueue) {
		boolean added = false;
		try {
			// An alert moves on only when its end time is older than twice
			// ALERT_LOCATION_AGE_THRESHOLD. With a threshold of 60000 ms, an alert that ended
			// 120001 ms ago is sent and one that ended 120000 ms ago waits.
			long now = BralatroTools.currentTimeMillis();
			Enumeration<String> uids = mAlerts.keys();
			while(uids.hasMoreElements()) {
				String uid = uids.nextElement();
				AlertEvent alert = mAlerts.get(uid);
				long age = now - alert.getEndTime();
				// The 2L literal forces long arithmetic so the doubled threshold cannot overflow
				// int.
				if (age > MccServiceSettings.ALERT_LOCATION_AGE_THRESHOLD*2L) {
					// Time to send this alert to the servers
					BralatroTools.log(getClass().getName(), "Adding good alert "+uid+" to event send queue");
					myEventQueue.add(context, alert);
					added = true;
					// Removing the current key while walking Hashtable.keys() is allowed, because
					// that enumeration is not fail-fast.
					mAlerts.remove(uid);
				}
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
		
		return added;
	}
}

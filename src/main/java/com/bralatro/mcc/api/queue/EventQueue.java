package com.bralatro.mcc.api.queue;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.SdCardTools;
import com.bralatro.mcc.api.types.AlertEvent;
import com.bralatro.mcc.api.types.DataCollection;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * A class used to handle the EventQueue.
 */
public class EventQueue {

	/**
	 * Upper bound on how many events one send request carries, separate from how many the queue
	 * may hold.
	 */
	public static final int MAX_SEND_EVENTS = 500;
	/** No queue should contain more than this number of events. The maximum number of
	 * events that will actually be sent to the servers in one go is {@link #MAX_SEND_EVENTS} */
	public static final int QUEUE_SIZE_LIMIT = 2000;
	/**
	 * The maximum number of log files that will be stored on the phone.
	 */
	public static final int MAX_LOG_FILES = 500;

	/**
	 * The filename of the old files.
	 */
	private static String EVENT_QUEUE_FILENAME = "event_queue.ser";
	/**
	 * Current on-disk format: a map of uid to JSON text.
	 */
	private static String JSON_EVENT_QUEUE_FILENAME = "json_event_queue.ser";
	
	private static EventQueue mInstance;
	
	private Hashtable<String, String> mEvents;
	
	/**
	 * Gets an instance of the class.
	 * @return
	 */
	public synchronized static EventQueue getInstance(Context context) {
		// The legacy file is converted and written as the JSON file first, so the following load
		// picks the converted events up.
		if (mInstance == null) {
			mInstance = new EventQueue();
			// Handle the queue being stored as objects in the old queue format
			mInstance.convertLegacyEventQueue(context);
			// Load the queue into memory
			mInstance.loadQueue(context);
		}
		
		return mInstance;
	}
	
	protected EventQueue() {
		mEvents = new Hashtable<String, String>();
	}
	
	/**
	 * Get the filename the old event queue is stored to on disk
	 * @return
	 */
	public static String getLegacyEventQueueFilename() {
		return EVENT_QUEUE_FILENAME;
	}
	
	/**
	 * Get the filename the JSON event queue is stored to on disk
	 * @return
	 */
	public static String getJsonEventQueueFilename() {
		return JSON_EVENT_QUEUE_FILENAME;
	}

	public static boolean queueExists(Context context) {
		return FileTools.privateFileExists(context, getJsonEventQueueFilename());
	}
	
	/**
	 * Determines if the Event Queue is empty or not.
	 * @return - true or false
	 */
	public synchronized boolean isEmpty() {
		return mEvents.isEmpty();
	}
	
	/**
	 * Returns the number of events in the Queue.
	 * @return - number of events in the Queue
	 */
	public synchronized int size() {
		return mEvents.size();
	}
	
	/**
	 * Clears all events from the Queue.
	 */
	public synchronized void clear() {
		mEvents.clear();
	}
	
	/**
	 * Adds a DataCollection object to the Event Queue.
	 * @param dataCollection
	 * @return - true or false, based on whether the process was successful or not
	 */
	public synchronized boolean add(DataCollection dataCollection) {
		// With no context, the debug copy on external storage is never written.
		return add(null, dataCollection);
	}
	
	public synchronized boolean add(Context context, DataCollection dataCollection) {
		// The queue limit is checked before the dual SIM rule, so a full queue reports "full" even
		// on a device whose reports would be refused anyway.
		if (mEvents.size() < QUEUE_SIZE_LIMIT) {
			
			// do not add any Events to the Queue if this device is dual sim and the operator SIM is not being used for data
			BralatroTelephonyManager mtm = BralatroTelephonyManager.getInstance(context);
			if (mtm.isDualSim() && !mtm.isEnabledDataUsingOperatorSim()) {
				BralatroLogger.getInstance().log(getClass().getName(), "Operator SIM is not active on this dual sim device. Not adding this data usage report to queue");
				return false;
			}
			BralatroLogger.getInstance().log(getClass().getName(), "Operator SIM is active on this dual sim device. Adding this data usage report to queue");
			
			String uid = dataCollection.getUid();
			// Events are stored as JSON text keyed by uid. A repeated uid overwrites the earlier
			// report.
			mEvents.put(uid, dataCollection.toJsonString());
			BralatroTools.log(this.getClass().getName() + ": pallet", "dataCollection: " + dataCollection.toJsonString());
			BralatroTools.log(getClass().getName(), "Added event report " + uid + " to the event queue.");
			if (com.bralatro.mcc.api.MccServiceSettings.DEBUG_MODE_ENABLED && context != null) {
				logDataCollection(context, dataCollection);
			}
			return true;
		} else {
			BralatroTools.log(getClass().getName(), "Event queue full!");
		}
		
		return false;
	}
	
	/**
	 * Writes the event to the file system.
	 * @param context
	 * @param dataCollection
	 */
	public void logDataCollection(final @NonNull Context context, final @NonNull DataCollection dataCollection) {
		// permission not accepted, cannot write to sd card
		if (BralatroTools.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			BralatroTools.logWarning(getClass().getName(), "Insufficient permissions " +
					"to write to external storage");
			// Without external storage permission the debug copy is skipped; the event is still
			// queued by the caller.
			return;
		}
		// we want to do this as a separate operation to avoid any lock ups
		Thread thread = new Thread(){
			@Override
            public void run() {
                try {
					String miniType = dataCollection.getString("json_event_type");

					if (miniType == null)
						miniType = "unknown";
					String subtype = "";

					if (miniType.equals("auto"))
						subtype = dataCollection.getString("json_auto_event_type");
					else if (miniType.equals("call"))
						subtype = dataCollection.getString("json_call_type");
					else if (miniType.equals("marked"))
						subtype = dataCollection.getString("json_marked_event_type");
					else if (miniType.equals("network_change"))
						subtype = dataCollection.getString("json_network_change_type");

					// Files go to MCC/events/<json_event_type>, with "unknown" when that type is
					// absent.
					String dir = "MCC/events/misc";
					if (miniType != null) {
						dir = "MCC/events/" + miniType;
					}
					int filesInDirectory = SdCardTools.filesInDirectory(dir);
					// Trimming happens before the new file is written, so a folder can end at
					// MAX_LOG_FILES + 1. For example, 503 files means the 3 oldest are deleted,
					// then one is added, giving 501.
					if (filesInDirectory > MAX_LOG_FILES) {
						int deleteCount = filesInDirectory - MAX_LOG_FILES;
						for (int i = 0; i < deleteCount; i++) {
							String fileToDelete = SdCardTools.deleteOldestFileInDirectory(dir);
							SdCardTools.registerFile(context, fileToDelete);
						}
					}
					// For example, subtype "dropped" and time stamp 1700 give
					// "dropped_1700.json.txt". An empty subtype gives "1700.json.txt".
					String filename = subtype + "_" + dataCollection.get("time_stamp") + ".json.txt";
					if (subtype.length() == 0)
						filename = dataCollection.get("time_stamp") + ".json.txt";
					String filepath = SdCardTools.saveBytesToFile(dir, filename, dataCollection.toJsonString(true).getBytes());
					SdCardTools.registerFile(context, filepath);
                } catch (Exception e) {
                    BralatroTools.logException(getClass().getName(), e);
                }
            }
        };
		thread.start();
	}

	/**
	 * Adds an AlertEvent to the Event Queue. Only the end event is added for a failed call setup,
	 * otherwise both the start and end events are added.
	 * @param alertEvent
	 * @return - true or false, based on whether the process was successful or not
	 */
	public synchronized boolean add(AlertEvent alertEvent) {
		return add(null, alertEvent);
	}
	
	public synchronized boolean add(Context context, AlertEvent alertEvent) {
		// The limit is checked once before up to two puts, so a queue holding 1999 events can
		// reach 2001 after a start and end pair.
		if (mEvents.size() < QUEUE_SIZE_LIMIT) {

			DataCollection dataStartCollection = alertEvent.getStartDataCollection();
			DataCollection dataEndCollection = alertEvent.getEndDataCollection();
			// A failed call setup queues only the end report; every other alert queues both its
			// start and end reports, under their own uids.
			if (dataEndCollection.getString("json_call_type") != null &&
					dataEndCollection.getString("json_call_type").equals("call_setup_fail")) {
				String uid = dataEndCollection.getUid();
				mEvents.put(uid, dataEndCollection.toJsonString());
				BralatroTools.log(getClass().getName(), "Added alert_end event report " + uid + " to the event queue.");
				if (com.bralatro.mcc.api.MccServiceSettings.DEBUG_MODE_ENABLED && context != null) {
					logDataCollection(context, dataEndCollection);
				}
			} else {
				String uid = dataStartCollection.getUid();
				mEvents.put(uid, dataStartCollection.toJsonString());
				BralatroTools.log(getClass().getName(), "Added alert_start event report " + uid + " to the event queue.");

				uid = dataEndCollection.getUid();
				mEvents.put(uid, dataEndCollection.toJsonString());
				BralatroTools.log(getClass().getName(), "Added alert_end event report " + uid + " to the event queue.");
				if (com.bralatro.mcc.api.MccServiceSettings.DEBUG_MODE_ENABLED && context != null) {
					logDataCollection(context, dataStartCollection);
					logDataCollection(context, dataEndCollection);
				}
			}
			return true;
		} else {
			BralatroTools.log(getClass().getName(), "Event queue full!");
		}
		
		return false;
	}
	
	/**
	 * Writes the Event Queue to the file system, or deletes the stored file if the queue is empty.
	 * @param context
	 */
	public synchronized void saveQueue(Context context) {
		// An empty queue deletes the JSON file so an old queue is not reloaded.
		if (isEmpty()) {
			FileTools.deletePrivateFile(context, getJsonEventQueueFilename());
		} else {
			try {
				FileTools.saveObjectToPrivateFile(context, getJsonEventQueueFilename(), mEvents, true);
			} catch (Exception e) {
				BralatroTools.logException(getClass().getName(), e);
			}
		}
	}
	
	/**
	 * Loads the Event Queue from the file system and restores it to memory.
	 * @param context
	 */
	public synchronized void loadQueue(Context context) {
		// The map is replaced, not merged. Any read or type failure gives an empty queue.
		try {			
			if (FileTools.privateFileExists(context, getJsonEventQueueFilename())) {
				Object object = FileTools.loadObjectFromPrivateFile(context, getJsonEventQueueFilename());
				if (object == null) {
					mEvents = new Hashtable<String, String>();
				} else {
					mEvents = (Hashtable<String, String>) object;
				}
			} else {
				mEvents = new Hashtable<String, String>();
			}
		} catch (ClassCastException e) {
			mEvents = new Hashtable<String, String>();
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
			mEvents = new Hashtable<String, String>();
		}
	}
	
	/**
	 * Returns the uids in the form of a set.
	 * @return - set of uids
	 */
	public synchronized Set<String> uidsSet() {
		return mEvents.keySet(); 
	}
	
	/**
	 * Returns an enumeration of the uids in the Event Queue.
	 * @return - enumeration of uids
	 */
	public synchronized Enumeration<String> uids() {
		return mEvents.keys();
	}
	
	/**
	 * Remove the uids specified in the parameter list.
	 * @param uids
	 */
	public void removeUids(ArrayList<String> uids) {
		// Uids not in the queue are ignored. A null element makes Hashtable.remove throw, and that
		// exception reaches the caller.
		synchronized (this) {
			Iterator<String> pairs = uids.iterator();
			while (pairs.hasNext()) {
				String uid = pairs.next();
				mEvents.remove(uid);
			}
		}
	}
	
	
	/**
	 * One-off migration from the object format to JSON text. Every failure, including those of the
	 * outer try, is swallowed, so startup always goes on to loadQueue.
	 */
	private synchronized void convertLegacyEventQueue(Context context) {
		Hashtable<String, DataCollection> legacyEvents = new Hashtable<String, DataCollection>();
		Hashtable<String, String> jsonEvents = new Hashtable<String, String>();
		try {
		try {
			if (FileTools.privateFileExists(context, getLegacyEventQueueFilename())) {
				BralatroTools.log(getClass().getName(), "Converting legacy events to JSON ...");
				Object object = FileTools.loadObjectFromPrivateFile(context, getLegacyEventQueueFilename());
				if (object == null) {
					legacyEvents = new Hashtable<String, DataCollection>();
				} else {
					legacyEvents = (Hashtable<String, DataCollection>) object;
				}
			} else {
				// With no legacy file there is nothing to convert, and the JSON file is left
				// untouched.
				return;
			}
		} catch (ClassCastException e) {
			legacyEvents = new Hashtable<String, DataCollection>();
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
			legacyEvents = new Hashtable<String, DataCollection>();
		}
		// The legacy file is deleted even when it could not be read, so conversion is attempted
		// only once.
		FileTools.deletePrivateFile(context, getLegacyEventQueueFilename());
			
		if (legacyEvents.size() > 0) {
			try {
				Set<String> uids = legacyEvents.keySet();
				for (String uid : uids) {
					DataCollection event = legacyEvents.get(uid);
					jsonEvents.put(uid, event.toJsonString());
				}
				FileTools.saveObjectToPrivateFile(context, getJsonEventQueueFilename(), jsonEvents, true);
				BralatroTools.log(getClass().getName(), "Converted "+jsonEvents.size()+" legacy events to JSON");
			} catch (Exception e) {
				BralatroTools.logException(getClass().getName(), e);
			}
		}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Builds a JSON array of queued events, oldest utc_timestamp first, and records the included
	 * uids in the same order so the caller can remove exactly what was sent.
	 */
	public EventQueueString toJsonEventQueueString(int sendLimit) {
		synchronized (this) {
			
			// Create a lists so we can sort in time order
			ArrayList<String> uids = new ArrayList<String>();
			ArrayList<Long> timestamps = new ArrayList<Long>();
			
			Enumeration<String> uidsEnum = mEvents.keys();
			while (uidsEnum.hasMoreElements()) {
				
				String uid = uidsEnum.nextElement();
				String jsonEvent = mEvents.get(uid);
				
				try {
					JSONObject object = new JSONObject(jsonEvent);
					// Events whose JSON lacks a readable utc_timestamp are left out of the array
					// but stay in the queue.
					long utcTimestamp = object.getLong("utc_timestamp");
					boolean added = false;
					for (int i=0; i<timestamps.size(); i++) {
						// Insertion sort. The strict greater-than places an equal timestamp after
						// those already listed, so ties keep enumeration order. For example,
						// stamps 30, 10, 20 come out as 10, 20, 30.
						if (timestamps.get(i) > utcTimestamp) {
							timestamps.add(i, utcTimestamp);
							uids.add(i, uid);
							added = true;
							break;
						}
					}
					if (!added) {
						timestamps.add(utcTimestamp);
						uids.add(uid);
					}
				} catch (Exception e) {
				}
				
			}
			
			EventQueueString eventQueueString = new EventQueueString("text/plain");
			
			StringBuilder builder = new StringBuilder();
			builder.append('[');
			
			int len = 0;
			for (int i=0; i<uids.size(); i++) {
				String uid = uids.get(i);
				String json = mEvents.get(uid);
				if (json != null) {
					eventQueueString.addUid(uid);
					if (len > 0) builder.append(',');
					builder.append(json);
					len++;
				}
				// A sendLimit of zero or less means no limit. With a limit of 2, the example above
				// sends 10 and 20 only.
				if (sendLimit > 0 && len >= sendLimit) {
					break;
				}
				
			}
			
			builder.append(']');
			
			eventQueueString.setString(builder.toString());
			
			return eventQueueString;
			
		}
	}
	
	
}

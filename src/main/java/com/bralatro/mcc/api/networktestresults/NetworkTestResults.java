package com.bralatro.mcc.api.networktestresults;

import android.content.Context;

import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.FileTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

/**
 * The network test results kept on the phone, keyed by each result's timestamp and stored in a
 * private file.
 */
public class NetworkTestResults {

	private static final String NETWORK_TEST_RESULTS_FILENAME = "network_test_results.ser";

	private static NetworkTestResults mInstance;

	private Hashtable<String, NetworkTestResult> mResults;

	/**
	 * Gets the instance, loading the stored results on first use.
	 */
	public synchronized static NetworkTestResults getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new NetworkTestResults();
			mInstance.load(context);
		}
		return mInstance;
	}

	protected NetworkTestResults() {
		mResults = new Hashtable<String, NetworkTestResult>();
	}

	public synchronized int size() {
		return mResults.size();
	}

	/**
	 * @param newestFirst true for the newest result first, false for the oldest first
	 * @return the keys ordered by the results' timestamps
	 */
	public synchronized ArrayList<String> getSortedKeys(final boolean newestFirst) {
		ArrayList<String> keys = new ArrayList<String>(mResults.keySet());
		Collections.sort(keys, new Comparator<String>() {
			@Override
			public int compare(String key1, String key2) {
				int order = Long.compare(mResults.get(key1).getTimestamp(), mResults.get(key2).getTimestamp());
				return newestFirst ? -order : order;
			}
		});
		return keys;
	}

	/**
	 * @return the result stored under the key, or null
	 */
	public synchronized NetworkTestResult getNetworkTestResult(String key) {
		return mResults.get(key);
	}

	/**
	 * Adds the result, replacing any with the same timestamp.
	 */
	public synchronized void addNetworkTestResult(NetworkTestResult result) {
		mResults.put(String.valueOf(result.getTimestamp()), result);
	}

	public synchronized void deleteNetworkTestResult(String key) {
		mResults.remove(key);
	}

	/**
	 * Writes the results to the private file; with none left the file is deleted.
	 */
	public synchronized void save(Context context) {
		if (mResults.isEmpty()) {
			FileTools.deletePrivateFile(context, NETWORK_TEST_RESULTS_FILENAME);
		} else {
			try {
				FileTools.saveObjectToPrivateFile(context, NETWORK_TEST_RESULTS_FILENAME, mResults, true);
			} catch (Exception e) {
				BralatroTools.logException(getClass().getName(), e);
			}
		}
	}

	/**
	 * Replaces the results in memory with the stored ones; a missing or unreadable file leaves
	 * none.
	 */
	@SuppressWarnings("unchecked")
	private synchronized void load(Context context) {
		try {
			if (FileTools.privateFileExists(context, NETWORK_TEST_RESULTS_FILENAME)) {
				Object object = FileTools.loadObjectFromPrivateFile(context, NETWORK_TEST_RESULTS_FILENAME);
				if (object != null) {
					mResults = (Hashtable<String, NetworkTestResult>) object;
				}
			}
		} catch (Exception e) {
			mResults = new Hashtable<String, NetworkTestResult>();
			BralatroTools.logException(getClass().getName(), e);
		}
	}
}

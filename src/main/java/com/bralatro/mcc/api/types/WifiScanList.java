/*
 * Keeps Wi-Fi scan results ordered by descending signal, with a connected network placed first,
 * trims the weakest entries off the tail, and exports the entries as a JSON array.
 */
package com.bralatro.mcc.api.types;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

public class WifiScanList extends CopyOnWriteArrayList<WifiScan> {

    private static final long serialVersionUID = 5639491067341474238L;

    public WifiScanList() {
    }

    public WifiScanList(WifiScanList list) {
        for (WifiScan ws : list) {
            this.add(new WifiScan(ws));
        }
    }

    public void addWifiScan(WifiScan wifiScan) {
        try {
            boolean added = false;

            // Keep the list ordered by signal, with a connected network at the front
            int count = 0;
            for (WifiScan listedScan : this) {
                // Inserts before the first entry with a weaker signal, or at index 0 for a
                // connected scan; equal signals go after existing ones. With signals 40, 20 and a
                // new 30, index 1 matches, giving 40, 30, 20. An empty list or no weaker entry
                // falls through to appending.
                if ((wifiScan.mIsConnected) || (listedScan.mSignal < wifiScan.mSignal)) {
                    this.add(count, wifiScan);
                    added = true;
                    break;
                }
                count++;
            }

            if (!added) {
                this.add(wifiScan);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Removes from the end, which under addWifiScan's ordering drops the weakest signals first.
     */
    public void prune(int max) {
        try {
            while (this.size() > max) {
                this.remove(this.size() - 1);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public synchronized String toString() {
        return "";
    }

    public JSONArray toJsonArray() {
        synchronized (this) {
            JSONArray jsonArray = new JSONArray();

            for (WifiScan wifiScan : this) {
                jsonArray.put(wifiScan.toJsonObject());
            }

            return jsonArray;
        }
    }
}

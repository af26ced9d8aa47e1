/*
 * Keeps one shared LiveData holding the latest heartbeat in the companion object, so every
 * observer watches the same instance without creating a view model.
 */
package com.bralatro.mcc.api.heartbeat

import androidx.lifecycle.MutableLiveData

class HeartbeatViewModel {

    companion object{
        @JvmStatic
        val latestHeartbeat: MutableLiveData<HeartbeatLiveDataObject> = MutableLiveData<HeartbeatLiveDataObject>().apply {
            //Initialise with blank data on launch
            postValue(HeartbeatLiveDataObject(""))
        }

    }

}

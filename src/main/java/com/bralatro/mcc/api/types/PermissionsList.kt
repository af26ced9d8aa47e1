package com.bralatro.mcc.api.types

import java.util.HashSet

import org.json.JSONArray

/**
 * A set of permission strings that can be serialized to a JSON array.
 */
class PermissionsList : HashSet<String>() {

    override val size: Int
        get() = super.size

    override operator fun contains(element: String): Boolean {
        return super.contains(element)
    }

    override fun remove(element: String): Boolean {
        return super.remove(element)
    }

    /**
     * Builds the array while holding this set's lock. Order follows HashSet iteration, so it is
     * not fixed, and an empty set gives an empty array.
     */
    fun toJsonArray(): JSONArray {
        synchronized(this) {
            val array = JSONArray()
            for (s in this) {
                array.put(s)
            }
            return array
        }
    }
}

/*
 * Checks the app's operator, read from MccServiceSettings.getAppOperator, against operator IDs. An
 * ID can be combined with a per-app offset, such as APTUS_APP, by addition. Every overload ends in
 * the vararg check, which returns true on the first match. The other forms only build the
 * candidate IDs.
 */
package com.bralatro.mcc.api

class Operators {
    companion object {
        const val MSS_APP = 0
        /**
         * Offsets step by 10,000 from 60,000 to 100,000. MSS_APP is 0, so asMSS leaves an ID
         * unchanged.
         */
        const val AUTOMOBILE_HELPER_APP = 60 * 1000
        const val AUTOMOBILE_APP = 70 * 1000
        const val BEACON_APP = 80 * 1000
        const val BEACON_HELPER_APP = 90 * 1000
        const val APTUS_APP = 100 * 1000

        // Rest of the World Operator Ids
        const val OPERATOR_EE_UK = 1L

        // Russia Operator Ids
        const val OPERATOR_MEGAFON_RU = 136L
        const val OPERATOR_TELE2_RU = 285L

        // Ukraine Operator Ids
        const val OPERATOR_KYIVSTAR_UA = 382L

        @Retention(AnnotationRetention.SOURCE)
        annotation class Operator

        @JvmStatic
        fun isCurrentOperator(vararg operatorToCompare: Long): Boolean {
            // Each Long is narrowed with toInt before comparing, so 136L matches an app operator
            // of 136. With no arguments, any returns false.
            return operatorToCompare.any { operator -> MccServiceSettings.getAppOperator() == operator.toInt() }
        }

        /**
         * Tries each ID in the list in order and stops at the first match; an empty list gives
         * false.
         */
        fun ArrayList<Long>.isCurrentOperator(): Boolean {
            for (operator in this) {
                if (isCurrentOperator(operator)) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun Long.isCurrentOperator(alsoCompare: List<Int>) : Boolean {
            for (app in alsoCompare)  {
                // Adds each offset to the receiver, e.g. 136L with APTUS_APP checks 100136.
                if (isCurrentOperator(this + app)) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun Long.isCurrentOperator(alsoCompareAptus: Boolean = false): Boolean {
            // With the flag, both the plain ID and its Aptus form count, so 285L matches 285 or
            // 100285.
            return if (alsoCompareAptus) {
                isCurrentOperator(
                    this,
                    asAptus(this)
                )
            } else {
                isCurrentOperator(this)
            }
        }

        @JvmStatic
        fun alsoCompareApps(vararg alsoCompare: Int): List<Int> {
            val apps: MutableList<Int> = mutableListOf()
            for (app in alsoCompare) {
                apps.add(app)
            }
            return apps
        }

        private fun asMSS(operatorId: Long) = operatorId + MSS_APP

        private fun asAptus(operatorId: Long) = operatorId + APTUS_APP

        private fun asAutoMobile(operatorId: Long) = operatorId + AUTOMOBILE_APP

        private fun asAutoMobileHelper(operatorId: Long) = operatorId + AUTOMOBILE_HELPER_APP

        private fun asBeacon(operatorId: Long) = operatorId + BEACON_APP

        private fun asBeaconHelper(operatorId: Long) = operatorId + BEACON_HELPER_APP
    }
}

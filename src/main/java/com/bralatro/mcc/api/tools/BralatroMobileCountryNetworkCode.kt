package com.bralatro.mcc.api.tools

/**
 * Both codes are held as numbers, so leading zeros are lost; an MNC of "01" becomes 1.
 */
data class BralatroMobileCountryNetworkCode(
    /** Mobile Country Code */
    val mcc: Int,
    /** Mobile Network Code, identifying an operator within the mcc */
    val mnc: Int
)

package com.bralatro.mcc.api.tools

/**
 * Keeps the codes as text, so leading zeros survive, and "01" and "001" stay distinct.
 */
data class BralatroMobileCountryNetworkCodeString(
    /** Mobile Country Code */
    val mcc: String,
    /** Mobile Network Code, identifying an operator within the mcc */
    val mnc: String
)

package com.bralatro.mcc.api.questionnaire

/**
 * Same layout as RateApp but with Type rate_operator; uid never reaches the XML.
 */
data class RateOperator (val uid: String = System.currentTimeMillis().toString(),
                         val rating: Int,
                         val reason:String = "",
                         val comment: String = "") {

    fun toXmlString(): String {
        var result = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
        result += "<Questionnaire>"
        result += "<Type>"
        result += "rate_operator"
        result += "</Type>"
        result += "<Rating>"
        result += "$rating"
        result += "</Rating>"
        result += "<Reason>"
        // Ampersands are escaped before angle brackets, so "a<b" becomes "a&lt;b" rather than the
        // double-escaped "a&amp;lt;b".
        result += escapeXml(reason)
        result += "</Reason>"
        result += "<Comment>"
        result += escapeXml(comment)
        result += "</Comment>"
        result += "</Questionnaire>"
        return result
    }

    // Free text must not break the surrounding XML document
    private fun escapeXml(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}

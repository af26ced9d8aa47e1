/*
 * Turns an app-rating answer into an XML questionnaire string: a fixed rate_app type, the numeric
 * rating, then reason and comment with &, < and > escaped.
 */
package com.bralatro.mcc.api.questionnaire

data class RateApp (val uid: String = System.currentTimeMillis().toString(),
                    val rating: Int,
                    val reason:String = "",
                    val comment: String = "") {

    fun toXmlString(): String {
        var result = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
        result += "<Questionnaire>"
        result += "<Type>"
        result += "rate_app"
        result += "</Type>"
        result += "<Rating>"
        // An Int needs no escaping; rating 4 gives <Rating>4</Rating>.
        result += "$rating"
        result += "</Rating>"
        result += "<Reason>"
        // An empty reason, the default, yields the empty element <Reason></Reason>.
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

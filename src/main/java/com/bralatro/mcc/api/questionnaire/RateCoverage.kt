/*
 * Builds the XML body for a coverage rating: a rate_coverage type, the rating and the escaped
 * technology and comment text.
 */
package com.bralatro.mcc.api.questionnaire

/**
 * Unlike the app rating, this has no uid field; technology and comment default to empty.
 */
data class RateCoverage (
    val rating: Int,
    val technology: String = "",
    val comment: String = ""
)
{
        fun toXmlString(): String {
            var result = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            result += "<Questionnaire>"
            result += "<Type>"
            result += "rate_coverage"
            result += "</Type>"
            result += "<Rating>"
            // Any Int is written as its decimal digits, e.g. 5 becomes <Rating>5</Rating>.
            result += "$rating"
            result += "</Rating>"
            result += "<Technology>"
            // For example, technology "3G & 4G" is written as <Technology>3G &amp;
            // 4G</Technology>.
            result += escapeXml(technology)
            result += "</Technology>"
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

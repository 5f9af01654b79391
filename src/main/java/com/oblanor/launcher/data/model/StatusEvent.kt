/*
 * Records one event as four required strings; time stays an unparsed string here.
 */
package com.oblanor.launcher.data.model

data class StatusEvent(
    val service: String,
    val level: String,
    val detail: String,
    val time: String
)

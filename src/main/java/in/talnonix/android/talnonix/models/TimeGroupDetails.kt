/*
 * Serializable holder of five lateinit strings; reading one before assignment throws.
 */
package `in`.talnonix.android.talnonix.models

import java.io.Serializable

class TimeGroupDetails : Serializable {
    lateinit var fromTime: String
    lateinit var toTime: String
    lateinit var days: String
    lateinit var date: String
    lateinit var months: String
}

/*
 * Holds a department's id, name, call counts and settings, plus fixed tables for its setting
 * values. Each table is two arrays, raw values and display names in the same order, zipped so that
 * each raw value sits next to its label.
 */
package `in`.talnonix.android.talnonix.models

import org.json.JSONObject

class Department(
        var id: String,
        var name: String
) {

    var departmentObject: JSONObject? = null
    /**
     * Counts start at zero and change only when assigned from outside.
     */
    var callAnswered: Int = 0
    var callMissed: Int = 0
    var numberOfAgents: Int = 0
    var description: String? = null
    var departmentStrategy: String? = null


    companion object {
        val ringStrategyRaw = arrayOf(
                "simultaneous",
                "order_by",
                "random",
                "round_robin",
                "longest_wait"
        )

        val ringStrategyDisplayNames = arrayOf(
                "Simultaneous",
                "Order By",
                "Random",
                "Round Robin",
                "Longest Wait Time"
        )

        /**
         * zip pairs entries by index and stops at the shorter array, so both arrays must keep the
         * same length and order; index 3 gives ("round_robin", "Round Robin"). The result is a
         * List of Pairs, not a Map, so finding a label means searching it.
         */
        val ringStrategyMap = ringStrategyRaw.zip(ringStrategyDisplayNames)

        val timeOutDestinationTypeRaw = arrayOf(
                "extension",
                "department",
                "voicemail",
                "ivr",
                "time_condition",
                "auto_attend",
                "custom_dialplan",
                "api_dialplan",
                "hangup"
        )

        val timeOutDestinationTypeDisplayNames = arrayOf(
                "Agent",
                "Department",
                "Voicemail",
                "IVR",
                "Time Condition",
                "Auto Attendant",
                "Custom Dial Plan",
                "API Dial Plan",
                "Hangup"
        )
        /**
         * Labels do not always follow the raw value, for example "extension" is shown as "Agent",
         * so the display name cannot be derived from the raw string.
         */
        val timeOutDestinationTypeMap = timeOutDestinationTypeRaw.zip(timeOutDestinationTypeDisplayNames)

        val stickyAgentTimeFrameRaw = arrayOf(
                "h",
                "d"
        )

        val stickyAgentTimeFrameDisplayNames = arrayOf(
                "HOURS",
                "DAYS"
        )
        /**
         * "h" pairs with "HOURS" and "d" with "DAYS".
         */
        val stickyAgentTimeFrameMap = stickyAgentTimeFrameRaw.zip(stickyAgentTimeFrameDisplayNames)

        val transcriptionLanguagesRaw = arrayOf(
                "english",
                "hindi"
        )

        val transcriptionLanguagesDisplayNames = arrayOf(
                "English",
                "Hindi"
        )
        /**
         * Two entries, paired in the same way as the tables above.
         */
        val transcriptionLanguagesMap = transcriptionLanguagesRaw.zip(transcriptionLanguagesDisplayNames)
    }


}

/*
 * Builds a form for a new or edited call-centre department and collects its settings into one JSON
 * request, which the next-button handler hands to AddDepartmentAgentsActivity along with the agent
 * names and ids. onCreateView binds the views, fills the spinners from three cached responses when
 * all three are stored, and then fetches destinations, SMS templates and recordings over Volley;
 * each response re-caches its data and rebuilds its spinners. Every dynamic spinner has an id list
 * whose index i matches entry i, so a listener turns a position into an id. When the host
 * activity's intent carries "editData", checkIntent and setTexts prefill the form, and they run
 * again after each fetch because a selection can only be made once its list exists. A loading
 * overlay stays up until all three fetches succeed and no prefill is running.
 */
package `in`.talnonix.android.talnonix.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.android.volley.Request
import com.android.volley.VolleyError
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.activities.AddDepartmentAgentsActivity
import `in`.talnonix.android.talnonix.interfaces.VolleyResponseListener
import `in`.talnonix.android.talnonix.models.Department
import `in`.talnonix.android.talnonix.utilities.Logger
import `in`.talnonix.android.talnonix.utilities.StorageUtility
import `in`.talnonix.android.talnonix.utilities.VolleySingletonUtility

import org.apache.http.client.utils.URIBuilder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AddDepartmentFragment : Fragment() {

    /**
     * These views are bound in setViews, which onCreateView calls before it installs any listener
     * that reads them.
     */
    private lateinit var nameEditText: TextInputEditText
    private lateinit var nameLabel: TextInputLayout
    private lateinit var descriptionEditText: TextInputEditText
    private lateinit var descriptionLabel: TextInputLayout
    private lateinit var ringStrategySpinner: Spinner
    private lateinit var timeoutDestinationTypeSpinner: Spinner
    private lateinit var timeoutDestinationSpinner: Spinner
    private lateinit var stickyAgentSwitch: Switch
    private lateinit var useAsQueueSwitch: Switch
    private lateinit var timePeriodEditText: EditText
    private lateinit var timeFormatSpinner: Spinner
    private lateinit var transcriptionSpinner: Spinner
    private lateinit var transcriptionAgentTimeEditText: EditText
    private lateinit var overlay: RelativeLayout
    private lateinit var nextButton: Button
    private lateinit var transcriptionSwitch: Switch
    private lateinit var mainLayout: ConstraintLayout
    private lateinit var queueTimeoutEditText: EditText
    private lateinit var failOverMusicSpinner: Spinner
    private lateinit var musicOnHoldSpinner: Spinner
    private lateinit var failOverMissedSmsSpinner: Spinner
    private lateinit var missedCallSmsSpinner: Spinner

    /**
     * Spinner positions that each list builder passes back to setSelection, so rebuilding an
     * adapter keeps the user's choice. For the music and SMS lists, position 0 is the "None"
     * entry.
     */
    var selectedDestination = 0
    var selectedMusicOnHold = 0
    var selectedFailOverMusic = 0
    var selectedFailOverMissedSms = 0
    var selectedMissedSms = 0
    /**
     * Index of the destination type read from the edit data. When the type spinner reports this
     * same position, selectedDestination is kept, so the edited destination survives the list
     * rebuild.
     */
    var savedDestinationType = 0
    /**
     * Null while failover music is on "None". The next button puts it into the request only when
     * the queue switch is on.
     */
    private var failOverMusicIdString: String? = null
    /**
     * Raw language code from Department.transcriptionLanguagesRaw. It stays null until the
     * transcription spinner has reported a selection.
     */
    private var transcriptionString: String? = null
    /**
     * Read from the field only when a click happens while the transcription switch is on.
     * Otherwise it keeps the last value read.
     */
    private var transcriptionAgentTime: String? = null
    /**
     * Raw time-frame code from Department.stickyAgentTimeFrameRaw. Only "d" and "h" carry an upper
     * limit, 10 and 240, in both the click check and the text watcher.
     */
    private var formatString: String? = null
    /**
     * Ids for the timeout destination spinner in entry order. createTimeoutList rebuilds this list
     * together with the spinner adapter.
     */
    private var listIds = java.util.ArrayList<String>()
    /**
     * Always starts with "none" and "default", matching the display entries "None" and "Default",
     * so server ids begin at index 2.
     */
    private var mohListIds = java.util.ArrayList<String>()
    private var failOverMusicIds = java.util.ArrayList<String>()
    /**
     * Names and ids from the "agent" array, passed to the next activity as "listitems" and
     * "lisids".
     */
    private var listAgentIds = java.util.ArrayList<String>()
    private var listAgentItems = java.util.ArrayList<String>()
    /**
     * Both SMS id lists start with "none" at index 0, mirroring the "None" display entry.
     */
    private var failOverMissedCallSmsIds = java.util.ArrayList<String>()
    private var missedCallSmsIds = java.util.ArrayList<String>()
    /**
     * Parsed copies of the cached or fetched responses. The list builders read these fields, not
     * the raw strings.
     */
    private var smsTemplates: JSONArray? = null
    private var recordings: JSONArray? = null
    private var departmentDestinations: JSONObject? = null
    private var listArrayAdapter: ArrayAdapter<String>? = null

    /**
     * Each flag is set when its fetch succeeds. overlayGone hides the overlay only when all three
     * are true.
     */
    var smsFetched = false
    var destinationsFetched = false
    var recordingsFetched = false


    /**
     * checkIntent sets this to false while setTexts prefills the form and setTexts sets it back to
     * true at its end, so overlayGone cannot hide the overlay partway through a prefill.
     */
    var edit: Boolean = true
    /**
     * Built in onCreateView before any prefill, because setTexts adds "agents" and "id" to it and
     * the next button adds the request and the agent lists.
     */
    var intent: Intent? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is inflated without attaching it; the fragment manager attaches the returned
        // view.
        val v = inflater.inflate(R.layout.fragment_add_department, container, false)

        // Must run first: every line below reads the lateinit views.
        setViews(v)

        // Touching the background hides the soft keyboard. Returning true consumes the touch, and
        // a detached fragment returns true without doing anything.
        mainLayout.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                val fragmentActivity = activity ?: return true
                val imm = fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(fragmentActivity.window.decorView.rootView.windowToken, 0)
                return true
            }
        })

        // One request object is shared by every spinner listener and the next button. Each
        // listener adds or removes its own key, and the next button drops its option keys before
        // adding those still on, so the object reflects the latest choices when the next activity
        // starts.
        val jsonObject = JSONObject()

        // Created before the cached prefill below, because setTexts writes into it through
        // intent!!.
        intent = Intent(activity, AddDepartmentAgentsActivity::class.java)

        // Responses saved by earlier fetches. The form is prefilled from them only when all three
        // are present.
        val departmentDestination = StorageUtility.getString("department_destination", context)
        val smsTemplatesPrefs = StorageUtility.getString("sms_templates", context)
        val recordingsPrefs = StorageUtility.getString("recordings", context)
        if (departmentDestination != null && smsTemplatesPrefs != null && recordingsPrefs != null) {
            try {
                // The overlay is shown in both branches. Only overlayGone or a failed fetch hides
                // it again.
                overlay.visibility = VISIBLE
                departmentDestinations = JSONObject(departmentDestination)
                smsTemplates = JSONArray(smsTemplatesPrefs)
                recordings = JSONArray(recordingsPrefs)
                // createArrayLists runs before checkIntent so the fixed spinners have entries that
                // setTexts can select. createTimeoutList("agent") fills listIds and the agent
                // lists from the cached data.
                createArrayLists()
                createTimeoutList("agent")
                musicOnHoldList()
                failOverMusicList()
                sms()
                checkIntent()
            } catch (e: Exception) {
                Logger.error(TAG , "Error parsing values from JSON", e)
            }
        } else {
            overlay.visibility = VISIBLE
        }

        // The fetches run whether or not the cache was used. Each response replaces the cached
        // data, so the form ends up showing the server's current lists.
        fetchDestinations()
        fetchSmsTemplates()
        fetchRecordings()


        nextButton.setOnClickListener {
            try {
                // The lambda trims every character up to the space, which covers control
                // characters as well as blanks.
                val name = nameEditText.text.toString().trim { it <= ' ' }
                val description = descriptionEditText.text.toString().trim { it <= ' ' }
                var timePeriod = timePeriodEditText.text.toString()

                if (transcriptionSwitch.isChecked) {
                    transcriptionAgentTime = transcriptionAgentTimeEditText.text.toString()
                }

                // An empty period counts as "0" so that toInt does not throw. Non-numeric input
                // throws, is logged by the catch at the end, and nothing is sent.
                if (timePeriod == "")
                    timePeriod = "0"

                val time = timePeriod.toInt()

                // The request proceeds only when name and description are non-empty and, if sticky
                // agent is on, the period is non-zero and within the limit for its unit. For
                // example, 12 with "d" fails and 12 with "h" passes; a unit other than "d" or "h"
                // has no upper limit.
                if (name != "" && description != "" && (!stickyAgentSwitch.isChecked || (time != 0 && !(time > 10 && formatString == "d") && !(time > 240 && formatString == "h")))) {
                    jsonObject.put("name", name)
                    jsonObject.put("description", description)
                    // The option keys are cleared first because jsonObject outlives a click.
                    // Without this, a switch turned off before a second click would leave the
                    // previous click's value in the request.
                    for (key in arrayOf("sticky_agent", "is_myqueue", "queue_timeout", "failover_music", "transcription", "language", "transcribe_agent_time"))
                        jsonObject.remove(key)
                    if (stickyAgentSwitch.isChecked) {
                        val stickyAgent = JSONObject()
                        // Always 1 here, because this branch runs only when the switch is checked.
                        stickyAgent.put("enable", if (stickyAgentSwitch.isChecked) 1 else 0)
                        // Period and unit are joined, so "5" with "d" gives "5d".
                        stickyAgent.put("time", timePeriod + formatString)
                        jsonObject.put("sticky_agent", stickyAgent)
                    }
                    if (useAsQueueSwitch.isChecked) {
                        jsonObject.put("is_myqueue", 1)
                        jsonObject.put("queue_timeout", queueTimeoutEditText.text.toString())
                        if (failOverMusicIdString != null) {
                            jsonObject.put("failover_music", failOverMusicIdString)
                        }
                        // The music-on-hold listener removes its key for "None", so a queue with
                        // "None" stops here while "Default" passes. The keys already put above
                        // remain in jsonObject for the next click.
                        if (!jsonObject.has("music_on_hold")) {
                            Toast.makeText(activity, "The Queue option is selected and music on hold is required for Queue.", Toast.LENGTH_SHORT).show()
                            return@setOnClickListener
                        }
                    }
                    if (transcriptionSwitch.isChecked) {
                        jsonObject.put("transcription", "on")
                        jsonObject.put("language", transcriptionString)
                        jsonObject.put("transcribe_agent_time", transcriptionAgentTime)
                    }
                    // The request is passed as a JSON string. The agent lists come from the most
                    // recent "agent" build.
                    intent!!.putExtra("params", jsonObject.toString())
                    intent!!.putStringArrayListExtra("listitems", listAgentItems)
                    intent!!.putExtra("lisids", listAgentIds)
                    startActivity(intent)
                } else {
                    if (name == "")
                        nameEditText.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorError))
                    if (description == "")
                        descriptionEditText.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorError))
                    if (stickyAgentSwitch.isChecked) {
                        when {
                            // This compares the text, so only an empty field or a literal "0"
                            // lands in this branch.
                            timePeriod == "0" -> {
                                timePeriodEditText.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorError))
                                return@setOnClickListener
                            }
                            time > 10 && formatString == "d" -> {
                                timePeriodEditText.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorError))
                                Toast.makeText(activity, "Sticky agent can not be for more than 10 days", Toast.LENGTH_SHORT).show()
                                return@setOnClickListener
                            }
                            time > 240 && formatString == "h" -> {
                                timePeriodEditText.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorError))
                                Toast.makeText(activity, "Sticky agent can not be for more than 240 hours", Toast.LENGTH_SHORT).show()
                                return@setOnClickListener
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.error(TAG, "AddDepartmentFragment.onCreateView: Error occurred", e)
            }
        }

        // As the period is typed, the maximum length is set to 2 digits for days or 3 for hours,
        // and the field turns red above 10 or 240.
        timePeriodEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (timePeriodEditText.text.toString() != "") {
                    when {
                        formatString == "d" -> {
                            // The filter applies to later edits. It remains in place until the
                            // watcher runs again under another unit.
                            timePeriodEditText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(2))
                            if (timePeriodEditText.text.toString().toInt() > 10) {
                                timePeriodEditText.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorError))
                            } else {
                                timePeriodEditText.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorPrimary))
                            }
                        }
                        formatString == "h" -> {
                            timePeriodEditText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(3))
                            if (timePeriodEditText.text.toString().toInt() > 240) {
                                timePeriodEditText.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorError))
                            } else {
                                timePeriodEditText.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorPrimary))
                            }
                        }
                    }
                }
            }
        })

        // The three switches only change visibility. Their checked state is read when the next
        // button is clicked.
        stickyAgentSwitch.setOnCheckedChangeListener { _, b ->
            if (b) {
                timeFormatSpinner.visibility = VISIBLE
                timePeriodEditText.visibility = VISIBLE
            } else {
                timeFormatSpinner.visibility = GONE
                timePeriodEditText.visibility = GONE
            }
        }

        useAsQueueSwitch.setOnCheckedChangeListener { _, b ->
            if (b) {
                failOverMusicSpinner.visibility = VISIBLE
                queueTimeoutEditText.visibility = VISIBLE
            } else {
                failOverMusicSpinner.visibility = GONE
                queueTimeoutEditText.visibility = GONE
            }
        }

        transcriptionSwitch.setOnCheckedChangeListener { _, b ->
            if (b) {
                transcriptionSpinner.visibility = VISIBLE
                transcriptionAgentTimeEditText.visibility = VISIBLE
            } else {
                transcriptionSpinner.visibility = GONE
                transcriptionAgentTimeEditText.visibility = GONE
            }
        }

        // The position is turned into a display name, and the ring-strategy map is searched for
        // the raw key whose value is that name.
        ringStrategySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Map the chosen display name back to its raw ring strategy value
                for ((k, v) in Department.ringStrategyMap) {
                    if (v == Department.ringStrategyDisplayNames[position]) {
                        jsonObject.put("ring_strategy", k)
                        break
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        // Setting the type adapter also calls this for the first entry. Keeping
        // selectedDestination when the position equals savedDestinationType lets an edit keep its
        // destination through that call.
        timeoutDestinationTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (savedDestinationType != position) {
                    selectedDestination = 0
                }
                // Enabled again here because changeList disables the spinner for "hangup".
                timeoutDestinationSpinner.isEnabled = true
                // The previous type's destination is dropped; the new list's selection puts its own.
                jsonObject.remove("timeout_destination")
                jsonObject.put("timeout_dest_type", Department.timeOutDestinationTypeRaw[position])
                // changeList rebuilds the list and sets its selection, which lets the destination
                // listener put the new "timeout_destination".
                changeList(Department.timeOutDestinationTypeRaw[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        // Only the raw code is stored. The period and unit are joined at click time.
        timeFormatSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                formatString = Department.stickyAgentTimeFrameRaw[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        transcriptionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                transcriptionString = Department.transcriptionLanguagesRaw[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }


        timeoutDestinationSpinner.onItemSelectedListener = (object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                try {
                    selectedDestination = position
                    // The position indexes listIds, which createTimeoutList keeps in the same
                    // order as the spinner entries.
                    jsonObject.put("timeout_destination", listIds[position])
                } catch (e: JSONException) {
                    Logger.error(TAG, "AddDepartmentFragment.timeoutDestinationSpinner.onItemSelectedListener: Error occurred", e)
                }

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        })

        // Releasing a tap rebuilds the list for the current type and restores the selection before
        // the dropdown opens. getString throws if no type has been put yet, and that is logged.
        // Returning false lets the spinner handle the touch as usual.
        timeoutDestinationSpinner.setOnTouchListener({ _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                try {
                    changeList(jsonObject.getString("timeout_dest_type"))
                    timeoutDestinationSpinner.setSelection(selectedDestination)
                } catch (e: JSONException) {
                    Logger.error(TAG, "AddDepartmentFragment.timeoutDestinationSpinner.setOnTouchListener: Error occurred", e)
                }
            }
            false
        })

        musicOnHoldSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                try {
                    selectedMusicOnHold = position
                    // The id is put and then removed for position 0, so "None" leaves no key and
                    // "Default" sends "default".
                    jsonObject.put("music_on_hold", mohListIds[position])
                    if (position == 0)
                        jsonObject.remove("music_on_hold")
                } catch (e: JSONException) {
                    Logger.error(TAG, "AddDepartmentFragment.musicOnHoldSpinner.onItemSelectedListener: Error occurred", e)
                }

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        // Rebuilt on tap from the latest departmentDestinations, keeping selectedMusicOnHold.
        musicOnHoldSpinner.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                musicOnHoldList()
            }
            false
        }

        failOverMusicSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Kept in a field rather than in jsonObject, so the next button can send it only
                // when the queue switch is on.
                selectedFailOverMusic = position
                failOverMusicIdString = if (position == 0)
                    null
                else
                    failOverMusicIds[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        failOverMusicSpinner.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                failOverMusicList()
            }
            false
        }

        failOverMissedSmsSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                try {
                    selectedFailOverMissedSms = position
                    // Same pattern as music on hold: position 0, "None", leaves no
                    // "failover_missed_call_sms" key.
                    jsonObject.put("failover_missed_call_sms", failOverMissedCallSmsIds[position])
                    if (position == 0)
                        jsonObject.remove("failover_missed_call_sms")
                } catch (e: JSONException) {
                    Logger.error(TAG, "AddDepartmentFragment.failOverMissedSmsSpinner.onItemSelectedListener: Error occurred", e)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        missedCallSmsSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                try {
                    selectedMissedSms = position
                    // Same pattern, under the request key "department_sms".
                    jsonObject.put("department_sms", missedCallSmsIds[position])
                    if (position == 0)
                        jsonObject.remove("department_sms")
                } catch (e: JSONException) {
                    Logger.error(TAG, "AddDepartmentFragment.missedCallSmsSpinner.onItemSelectedListener: Error occurred", e)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        return v
    }

    /**
     * Installs fixed adapters from the Department lists. Each call installs new adapters, so these
     * four spinners go back to their first entry, and setTexts reselects them during an edit.
     */
    private fun createArrayLists() {
        if (activity != null) {
            val ringStrategyAdapter = ArrayAdapter(activity!!, R.layout.spinner_add_campaign_list, Department.ringStrategyDisplayNames)
            ringStrategyAdapter.setDropDownViewResource(R.layout.spinner_add_campaign_list)
            ringStrategySpinner.adapter = ringStrategyAdapter

            val timeOutTypeAdapter = ArrayAdapter(activity!!, R.layout.spinner_add_campaign_list, Department.timeOutDestinationTypeDisplayNames)
            ringStrategyAdapter.setDropDownViewResource(R.layout.spinner_add_campaign_list)
            timeoutDestinationTypeSpinner.adapter = timeOutTypeAdapter

            val timeFormatAdapter = ArrayAdapter(activity!!, R.layout.spinner_add_campaign_list, Department.stickyAgentTimeFrameDisplayNames)
            timeFormatAdapter.setDropDownViewResource(R.layout.spinner_add_campaign_list)
            timeFormatSpinner.adapter = timeFormatAdapter

            val transcriptionAdapter = ArrayAdapter(activity!!, R.layout.spinner_add_campaign_list, Department.transcriptionLanguagesDisplayNames)
            timeFormatAdapter.setDropDownViewResource(R.layout.spinner_add_campaign_list)
            transcriptionSpinner.adapter = transcriptionAdapter
        }
    }

    /**
     * Looks up every view by id. A missing id or a wrong view type fails here instead of in a
     * listener.
     */
    private fun setViews(v: View) {
        nameEditText = v.findViewById(R.id.nameTextInput)
        nameLabel = v.findViewById(R.id.nameEditText)
        descriptionEditText = v.findViewById(R.id.descriptionTextInput)
        descriptionLabel = v.findViewById(R.id.descriptionTextInputLayout)
        ringStrategySpinner = v.findViewById(R.id.ringStrategySpinner)
        timeoutDestinationTypeSpinner = v.findViewById(R.id.timeoutDestinationTypeSpinner)
        timeoutDestinationSpinner = v.findViewById(R.id.timeoutDestinationSpinner)
        stickyAgentSwitch = v.findViewById(R.id.stickyAgentSwitch)
        useAsQueueSwitch = v.findViewById(R.id.useAsQueueSwitch)
        overlay = v.findViewById(R.id.Overlay)
        timePeriodEditText = v.findViewById(R.id.time)
        timeFormatSpinner = v.findViewById(R.id.format)
        transcriptionSpinner = v.findViewById(R.id.transcriptionSpinner)
        nextButton = v.findViewById(R.id.next)
        mainLayout = v.findViewById(R.id.mainLayout)
        failOverMusicSpinner = v.findViewById(R.id.failoverMusicSpinner)
        queueTimeoutEditText = v.findViewById(R.id.queueTimeoutEditText)
        transcriptionSwitch = v.findViewById(R.id.transcriptionSwitch)
        transcriptionAgentTimeEditText = v.findViewById(R.id.transcriptionAgentTimeEditText)
        musicOnHoldSpinner = v.findViewById(R.id.musicOnHoldSpinner)
        failOverMissedSmsSpinner = v.findViewById(R.id.failoverMissedSmsSpinner)
        missedCallSmsSpinner = v.findViewById(R.id.missedCallSmsSpinner)
    }

    /**
     * This builds the destination spinner from departmentDestinations[key], whose entries need
     * "name" and "id". An empty or missing array leaves the spinner and listIds empty. A
     * malformed entry throws a JSONException, which is swallowed.
     */
    private fun createTimeoutList(key: String, extensionAdded : Boolean = false) {
        if (activity != null) {
            try {
                // A missing key or a non-array value yields an empty array, which takes the else
                // branch.
                val jsonArray = departmentDestinations!!.optJSONArray(key) ?: JSONArray()
                val list = java.util.ArrayList<String>()
                if (jsonArray.length() > 0) {
                    // listIds is rebuilt in the same pass and order as the display list, so entry
                    // i and id i belong to the same destination.
                    listIds.clear()
                    for (i in 0 until jsonArray.length()) {
                        list.add(jsonArray.getJSONObject(i).getString("name"))
                        listIds.add(jsonArray.getJSONObject(i).getString("id"))
                    }
                    if (context != null) {
                        val timeOutDestinationAdapter = ArrayAdapter(
                            activity!!,
                            R.layout.spinner_add_campaign_list,
                            list
                        )
                        timeOutDestinationAdapter.setDropDownViewResource(R.layout.spinner_add_campaign_list)
                        timeoutDestinationSpinner.adapter = timeOutDestinationAdapter
                        // Restores the last chosen destination after the adapter is replaced.
                        timeoutDestinationSpinner.setSelection(selectedDestination)
                    }
                    // The agent array also feeds the lists for the next activity, so every build
                    // of the "agent" key refreshes them.
                    if (key == "agent") {
                        listAgentItems.clear()
                        listAgentIds.clear()
                        for (i in 0 until jsonArray.length()) {
                            listAgentItems.add(jsonArray.getJSONObject(i).getString("name"))
                            listAgentIds.add(jsonArray.getJSONObject(i).getString("id"))
                            listArrayAdapter = ArrayAdapter(
                                activity!!,
                                R.layout.spinner_add_campaign_list,
                                list
                            )
                        }
                    }
                } else {
                    // No entries: the ids are cleared and the spinner gets an empty adapter, so no
                    // destination is selected and none is put.
                    listIds.clear()
                    timeoutDestinationSpinner.adapter = ArrayAdapter(activity!!, R.layout.spinner_add_campaign_list, list)
                }
                // Only fetchDestinations passes true, so only a fresh server response with no
                // agents closes the host activity. The cached prefill passes false.
                if (key == "agent" && extensionAdded && jsonArray.length() == 0) {
                    Toast.makeText(context, "At least 1 agent is required to add a department.", Toast.LENGTH_SHORT).show()
                    activity?.finish()
                }
            } catch (ignored: JSONException) {}
        }
    }

    private fun fetchSmsTemplates(){
        // The GET target is built with URIBuilder; it has no query parameters.
        val smsUrl: String = URIBuilder()
            .setScheme("https")
            .setHost("api.callcenter.example")
            .setPath("/v1/sms_templates")
            .toString()

        if (context != null) {
            // The Volley response arrives on the main thread, after the view may already be gone.
            VolleySingletonUtility.makeRequest(smsUrl,  Request.Method.GET , context!!,  object : VolleyResponseListener {
                override fun onResponse(response: String) {
                    // A response that arrives after the view or activity is gone is dropped.
                    if (view != null && activity != null) {
                        // The raw text is cached before it is parsed.
                        StorageUtility.setString("sms_templates" , response , activity)
                        try {
                            smsTemplates = JSONArray(response)
                            sms()
                            // An edit's SMS choices are prefilled again now that their lists exist.
                            if (destinationsFetched) checkIntent()
                        } catch (e: Exception){
                            Logger.error(TAG, "Error parsing SMS Templates data", e)
                        }
                        // Set even when parsing failed, so a bad template response cannot keep the
                        // overlay up.
                        smsFetched = true
                        overlayGone()
                    }
                }

                override fun onError(error: VolleyError) {
                    if (view != null && activity != null) {
                        // A failed request hides the overlay so the form stays usable, even though
                        // the flag stays false.
                        overlay.visibility = GONE
                    }
                }
            })
        }
    }

    /**
     * Called after each fetch and at the end of setTexts. Whichever of these calls comes last
     * hides the overlay.
     */
    private fun overlayGone() {
        if (smsFetched && destinationsFetched && recordingsFetched && edit) {
            overlay.visibility = GONE
        }
    }

    private fun fetchDestinations(){
        // The same GET pattern as the other fetches, with the query "type=department".
        val destinationUrl: String = URIBuilder()
            .setScheme("https")
            .setHost("api.callcenter.example")
            .setPath("/v1/destinations")
            .addParameter("type", "department")
            .toString()

        if (context != null) {
            VolleySingletonUtility.makeRequest(destinationUrl,  Request.Method.GET , context!!,  object : VolleyResponseListener {
                override fun onResponse(response: String) {
                    if (view != null && activity != null) {
                        try {
                            // The order matters: the data is set first, then the spinners are
                            // rebuilt, and checkIntent selects within them. The response is cached
                            // only after every step has succeeded.
                            departmentDestinations = JSONObject(response)
                            destinationsFetched = true
                            overlayGone()
                            createArrayLists()
                            // Shows the agent list with the empty-agent check on. During an edit,
                            // setTexts later swaps in the list for the saved type.
                            createTimeoutList("agent" ,true)
                            musicOnHoldList()
                            checkIntent()
                            StorageUtility.setString("department_destination" , response , context)
                        } catch (e: Exception){
                            Logger.error(TAG, "Error parsing Destinations data", e)
                            // Any failure in parsing or rebuilding hides the overlay and leaves
                            // the previous cache as it was.
                            overlay.visibility = GONE
                        }
                    }
                }

                override fun onError(error: VolleyError) {
                    if (view != null && activity != null) {
                        overlay.visibility = GONE
                    }
                }
            })
        }
    }

    /**
     * Reads "editData" from the host activity's intent, not from the intent built for the next
     * screen.
     */
    private fun checkIntent() {
        if (activity!=null){
            val editData = activity!!.intent?.getStringExtra("editData")
            if (editData != null) {
                try {
                    // If setTexts throws, edit stays false, so later overlayGone calls keep the
                    // overlay shown.
                    edit = false
                    setTexts(editData)
                } catch (ignored: Exception) {}
            }
        }
    }


    @SuppressLint("SetTextI18n")
    private fun setTexts(editData: String) {
        // The edit data must contain every key read below; a missing key throws out of the whole
        // prefill.
        val jsonObject = JSONObject(editData)
        // Name and description are filled only when empty, so the repeated calls after each fetch
        // do not overwrite what the user typed.
        if (nameEditText.text.toString() == "")
            nameEditText.setText(jsonObject.getString("name"))
        if (descriptionEditText.text.toString() == "")
            descriptionEditText.setText(jsonObject.getString("description"))

        // A matching raw key selects that entry's display name. A stored "simultaneously" is
        // selected by the display name "Simultaneous" as soon as an entry with another key is met.
        for ((k, v) in Department.ringStrategyMap) {
            if (k == jsonObject.getString("ring_strategy")) {
                ringStrategySpinner.setSelection(Department.ringStrategyDisplayNames.indexOf(v))
                break
            } else if (jsonObject.getString("ring_strategy") == "simultaneously") {
                ringStrategySpinner.setSelection(Department.ringStrategyDisplayNames.indexOf("Simultaneous"))
                break
            }
        }
        // This loop has no break, so it checks every map entry. The matching type is selected and
        // its list is built, and savedDestinationType stops the type listener from resetting
        // selectedDestination.
        for ((k, v) in Department.timeOutDestinationTypeMap) {
            if (k == jsonObject.getString("timeout_dest_type")) {
                val i = Department.timeOutDestinationTypeDisplayNames.indexOf(v)
                timeoutDestinationTypeSpinner.setSelection(i)
                timeoutDestinationSpinner.isClickable = true
                changeList(k)
                savedDestinationType = i
            }
        }
        // Matches the saved destination id against listIds, which changeList has just rebuilt for
        // that type.
        for (i in listIds.indices) {
            if (jsonObject.getString("timeout_destination") == listIds[i]) {
                timeoutDestinationSpinner.setSelection(i)
                selectedDestination = i
                break
            }
        }
        // The existing agents and the department id go to the next activity.
        intent!!.putExtra("agents", jsonObject.getJSONArray("agents").toString())
        intent!!.putExtra("id", jsonObject.getString("id"))
        // The unit is matched through the time-frame map and selected by its display name.
        if (jsonObject.getJSONObject("sticky_agent").getBoolean("enabled")) {
            stickyAgentSwitch.isChecked = true
            timeFormatSpinner.visibility = VISIBLE
            timePeriodEditText.visibility = VISIBLE
            timePeriodEditText.setText(jsonObject.getJSONObject("sticky_agent").getString("time_period"))
            for ((k, v) in Department.stickyAgentTimeFrameMap) {
                if (k == jsonObject.getJSONObject("sticky_agent").getString("format")) {
                    timeFormatSpinner.setSelection(Department.stickyAgentTimeFrameDisplayNames.indexOf(v))
                    break
                }
            }
        }

        // getString returns the text "null" for a JSON null, so that case is treated like a blank
        // one. An id not found in the list leaves the selection unchanged.
        val musicOnHold = jsonObject.getString("music_on_hold")
        if (musicOnHold.isNotBlank() && musicOnHold != "null") {
            for ((index, item) in mohListIds.withIndex()) {
                if (musicOnHold == item) {
                    musicOnHoldSpinner.setSelection(index)
                    selectedMusicOnHold = index
                    break
                }
            }
        }
        // The edit data's key is "missed_call_sms_id", while the request key is "department_sms".
        val missedCallSms = jsonObject.getString("missed_call_sms_id")
        if (missedCallSms.isNotBlank() && missedCallSms != "null") {
            for ((index, item) in missedCallSmsIds.withIndex()) {
                if (missedCallSms == item) {
                    missedCallSmsSpinner.setSelection(index)
                    selectedMissedSms = index
                    break
                }
            }
        }
        val failOverMissedCallSms = jsonObject.getString("failover_missed_call_sms_id")
        if (failOverMissedCallSms.isNotBlank() && failOverMissedCallSms != "null") {
            for ((index, item) in failOverMissedCallSmsIds.withIndex()) {
                if (failOverMissedCallSms == item) {
                    failOverMissedSmsSpinner.setSelection(index)
                    selectedFailOverMissedSms = index
                    break
                }
            }
        }
        // A language of "hindi" selects position 1, and any other value selects position 0.
        if (jsonObject.getJSONObject("transcription").getBoolean("enabled")) {
            transcriptionSwitch.isChecked = true
            transcriptionSpinner.visibility = VISIBLE
            transcriptionAgentTimeEditText.visibility = VISIBLE
            transcriptionAgentTimeEditText.setText(jsonObject.getJSONObject("transcription").getString("agent_time"))
            if (jsonObject.getJSONObject("transcription").getString("language") == "hindi") {
                transcriptionSpinner.setSelection(1)
            } else {
                transcriptionSpinner.setSelection(0)
            }
        }
        // The failover music id is matched against failOverMusicIds, which is empty until
        // recordings have loaded. This is why fetchRecordings calls checkIntent again.
        if (jsonObject.getBoolean("use_as_queue")) {
            useAsQueueSwitch.isChecked = true
            failOverMusicSpinner.visibility = VISIBLE
            queueTimeoutEditText.visibility = VISIBLE
            queueTimeoutEditText.setText(jsonObject.getString("queue_timeout"))
            val failOverMusic = jsonObject.getString("failover_music")
            for ((index, item) in failOverMusicIds.withIndex()) {
                if (failOverMusic == item){
                    failOverMusicSpinner.setSelection(index)
                    selectedFailOverMusic = index
                    break
                }
            }
        }
        // Set back to true only after every step has succeeded, and overlayGone then gets its
        // chance.
        edit = true
        overlayGone()
    }

    /**
     * Maps a raw destination type to its key in departmentDestinations; for example "extension"
     * reads "agent" and "custom_dialplan" reads "custom_dial_plan". An unlisted type leaves the
     * list unchanged.
     */
    private fun changeList(timeoutDestType: String) {
        when (timeoutDestType) {
            "auto_attend" -> createTimeoutList("auto_attend")
            "time_condition" -> createTimeoutList("time_condition")
            "hangup" -> {
                createTimeoutList("hangup")
                // Disabled after the build. The type listener enables the spinner again before its
                // next changeList call.
                timeoutDestinationSpinner.isEnabled = false
            }
            "voicemail" -> createTimeoutList("voicemail")
            "extension" -> createTimeoutList("agent")
            "ivr" -> createTimeoutList("ivr")
            "timegroup" -> createTimeoutList("timegroup")
            "custom_dialplan" -> createTimeoutList("custom_dial_plan")
            "department" -> createTimeoutList("department")
            "api_dialplan" -> createTimeoutList("api_dial_plan")
        }

    }

    private fun fetchRecordings(){
        // Built like the other URLs, but this request uses the activity as its context.
        val url: String = URIBuilder()
            .setScheme("https")
            .setHost("api.callcenter.example")
            .setPath("/v1/recordings")
            .toString()

        if (activity != null) {
            VolleySingletonUtility.makeRequest(
                url, Request.Method.GET , activity!!,
                object : VolleyResponseListener {
                    override fun onResponse(response: String) {
                        if (view != null && activity != null) {
                            try {
                               // Cached before it is parsed, like the SMS templates.
                               StorageUtility.setString("recordings" , response , context)
                                recordings = JSONArray(response)
                                recordingsFetched = true
                                overlayGone()
                                // Rebuilds the failover list and keeps selectedFailOverMusic.
                                failOverMusicList()
                                // An edit's failover music is prefilled again now that its list exists.
                                if (destinationsFetched) checkIntent()
                            } catch (e: JSONException) {
                                // A parse failure leaves recordingsFetched false, so the overlay is
                                // hidden here, as on a failed request.
                                overlay.visibility = GONE
                                // The parse error text is shown to the user.
                                Toast.makeText(context , e.toString() , Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    override fun onError(error: VolleyError) {
                        if (view != null && activity != null) {
                            overlay.visibility = GONE
                            Toast.makeText(
                                context,
                                error.toString(),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                })
        }
    }

    /**
     * The two fixed entries come first, so with one server entry the positions are None 0, Default
     * 1 and the server entry 2, and mohListIds is "none", "default" and then its id.
     */
    private fun musicOnHoldList(){
        if (activity!=null){
            val musicOnHoldList = java.util.ArrayList<String>()
            musicOnHoldList.add("None")
            musicOnHoldList.add("Default")
            mohListIds.clear()
            mohListIds.add("none")
            mohListIds.add("default")
            try {
                // A missing array, or a null departmentDestinations, throws here. The error is
                // logged and the spinner keeps only None and Default.
                val jsonArray = departmentDestinations!!.getJSONArray("music_on_hold")
                if (jsonArray.length() > 0) {
                    for (i in 0 until jsonArray.length()) {
                        musicOnHoldList.add(jsonArray.getJSONObject(i).getString("name"))
                        mohListIds.add(jsonArray.getJSONObject(i).getString("id"))
                    }
                }
            } catch (e: Exception){
                Logger.error(TAG, "Error parsing music on hold data", e)
            }
            val musicOnHoldAdapter = ArrayAdapter(activity!!, R.layout.spinner_add_campaign_list, musicOnHoldList)
            musicOnHoldAdapter.setDropDownViewResource(R.layout.spinner_add_campaign_list)
            musicOnHoldSpinner.adapter = musicOnHoldAdapter
            // Restores the stored position on the new adapter.
            musicOnHoldSpinner.setSelection(selectedMusicOnHold)
        }

    }

    /**
     * Nothing happens while recordings is null or empty, so the previous ids and adapter stay.
     */
    private fun failOverMusicList(){
        if (recordings != null && recordings!!.length() > 0) {
            try {
                val failOverMusicList = java.util.ArrayList<String>()
                // "None" sits at index 0 and recording i moves to index i + 1 in both lists.
                failOverMusicIds.clear()
                failOverMusicList.add("None")
                failOverMusicIds.add("none")
                for (i in 0 until recordings!!.length()) {
                    failOverMusicList.add(recordings!!.getJSONObject(i).getString("name"))
                    failOverMusicIds.add(recordings!!.getJSONObject(i).getString("id"))
                }
                if (activity != null) {
                    val failOverMusicAdapter = ArrayAdapter(
                        activity!!,
                        R.layout.spinner_add_campaign_list,
                        failOverMusicList
                    )
                    failOverMusicAdapter.setDropDownViewResource(R.layout.spinner_add_campaign_list)
                    failOverMusicSpinner.adapter = failOverMusicAdapter
                    failOverMusicSpinner.setSelection(selectedFailOverMusic)
                }
            } catch (ignored: JSONException){}
        }
    }

    /**
     * Splits the templates by their "type" into the two SMS lists, each starting with "None".
     * Templates of any other type are left out.
     */
    private fun sms(){
        if (activity!=null){
            if (smsTemplates != null && smsTemplates!!.length() > 0) {
                val failOverMissedSmsList = java.util.ArrayList<String>()
                // This list is replaced while the other is cleared; either way each starts empty
                // before its "none" entry.
                failOverMissedCallSmsIds = java.util.ArrayList()
                failOverMissedSmsList.add("None")
                failOverMissedCallSmsIds.add("none")
                val missedCallSmsList = java.util.ArrayList<String>()
                missedCallSmsIds.clear()
                missedCallSmsList.add("None")
                missedCallSmsIds.add("none")

                try {
                    for (i in 0 until smsTemplates!!.length()) {
                        // A template whose type matches neither string goes into neither list.
                        if (smsTemplates!!.getJSONObject(i).getString("type") == "failover_missed_call_sms") {
                            failOverMissedSmsList.add(
                                smsTemplates!!.getJSONObject(i).getString(
                                    "name"
                                )
                            )
                            failOverMissedCallSmsIds.add(
                                smsTemplates!!.getJSONObject(i).getString(
                                    "id"
                                )
                            )
                        }
                        if (smsTemplates!!.getJSONObject(i).getString("type") == "department_sms_missed_call") {
                            missedCallSmsList.add(smsTemplates!!.getJSONObject(i).getString("name"))
                            missedCallSmsIds.add(smsTemplates!!.getJSONObject(i).getString("id"))
                        }
                    }
                } catch (ignored: JSONException) {}

                val failOverMissedSmsAdapter = ArrayAdapter(
                    activity!!,
                    R.layout.spinner_add_campaign_list,
                    failOverMissedSmsList
                )
                failOverMissedSmsAdapter.setDropDownViewResource(R.layout.spinner_add_campaign_list)
                failOverMissedSmsSpinner.adapter = failOverMissedSmsAdapter
                // Both spinners get back their stored positions after the new adapters are set.
                failOverMissedSmsSpinner.setSelection(selectedFailOverMissedSms)

                val missedCallSmsAdapter = ArrayAdapter(activity!!,
                    R.layout.spinner_add_campaign_list,
                    missedCallSmsList)
                missedCallSmsAdapter.setDropDownViewResource(R.layout.spinner_add_campaign_list)
                missedCallSmsSpinner.adapter = missedCallSmsAdapter
                missedCallSmsSpinner.setSelection(selectedMissedSms)
            }
        }
    }
    companion object {
        /**
         * Tag passed to Logger for every error logged in this fragment.
         */
        const val TAG = "AddDepartmentFragment"
    }
}

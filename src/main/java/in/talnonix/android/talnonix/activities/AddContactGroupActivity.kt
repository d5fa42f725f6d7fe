/*
 * A two-step form for creating a contact group. First the user enters a name and a description and
 * uses a switch to choose the kind of group. With the switch on, the user picks an existing list
 * from a spinner that is filled by a GET request. With it off, the user moves on to a page of up
 * to ten editable field-name boxes. Saving from the options menu checks that the name and
 * description are not empty, then POSTs either the chosen list id or the field names. On success
 * it registers the group through ContactGroups.addGroup and closes. The click, switch, spinner and
 * touch listeners share a few pieces of state: allEds, the field counter, checked, selectedId and
 * selectedFieldMap, and the three parallel lists listitems, listid and listMaps.
 */
package `in`.talnonix.android.talnonix.activities

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.android.volley.Request
import com.android.volley.VolleyError

import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.interfaces.VolleyResponseListener
import `in`.talnonix.android.talnonix.models.ContactGroups
import `in`.talnonix.android.talnonix.utilities.VolleySingletonUtility

import org.apache.http.client.utils.URIBuilder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AddContactGroupActivity : AppCompatActivity() {

    private lateinit var addButton: Button
    private lateinit var backButton: Button
    private lateinit var nameLayout: ConstraintLayout
    private lateinit var descriptionLayout: ConstraintLayout
    /**
     * Holds the spinner and is shown in place of fieldsLayout while the switch is on. It is
     * assigned near the end of onCreate, after the listeners that use it are set, which works
     * because those listeners only run after onCreate returns.
     */
    private lateinit var listFieldsLayout: LinearLayout
    private lateinit var fieldSwitch: Switch
    private lateinit var fieldsLayout: LinearLayout
    private lateinit var customFieldLayout: LinearLayout

    // nameLayout and descriptionLayouts below are
    //different views which act as parent for nameTexBoxEditText and descriptionTextBoxEditText
    // GradientDrawable is used for changing the strokes and background colors of the textboxes
    var nameGradientLayout: GradientDrawable? = null
    var descriptionGradientLayout: GradientDrawable? = null

    // name and description id for edit texts
    private lateinit var name: TextView
    private lateinit var description: TextView

    private lateinit var nextButton: Button
    private lateinit var listsoverlay: LinearLayout
    private lateinit var overlay: RelativeLayout
    private lateinit var generalDetailLabel: TextView
    private lateinit var mapFieldsLabel: TextView
    private lateinit var listSpinner: Spinner

    /**
     * These three lists run in parallel and are filled in the same loop in fetchLists, so index i
     * in each refers to the same list. An empty listitems is what tells the switch listener to
     * fetch.
     */
    var listitems: ArrayList<String>? = null
    var listid: ArrayList<Int>? = null
    var listMaps: ArrayList<String>? = null
    /**
     * Mirrors the switch state and decides whether saveContactGroup sends list_id or
     * custom_field_map.
     */
    var checked: Boolean = false
    /**
     * These keep their defaults of 0 and "" until the spinner reports a selection.
     */
    var selectedId: Int = 0
    /**
     * Both the id given to the next added EditText and the counter for the add limit. It starts at
     * 5 and the add button is hidden when it reaches 15, so at most ten fields exist at once.
     */
    var field: Int = 5
    var selectedFieldMap: String = ""

    /**
     * The custom field EditTexts in on-screen order. Their texts become custom_field_map in this
     * same order.
     */
    var allEds = ArrayList<EditText>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_contact_group)

        supportActionBar?.let{
            it.title = "Add Contact Group"
        }

        name = findViewById(R.id.nameEditText)
        nameLayout = findViewById(R.id.nameConstraintLayout)
        // The cast requires each layout's background to be a GradientDrawable. The stroke colour
        // changes below then act on that shared drawable.
        nameGradientLayout = nameLayout.background as GradientDrawable
        description = findViewById(R.id.descriptionEditText)
        descriptionLayout = findViewById(R.id.descriptionConstraintLayout)
        descriptionGradientLayout = descriptionLayout.background as GradientDrawable
        nextButton = findViewById(R.id.nextButton)
        listsoverlay = findViewById(R.id.listsOverlay)
        overlay = findViewById(R.id.addContactGroupOverlay)
        generalDetailLabel = findViewById(R.id.generalDetailsLabel)
        mapFieldsLabel = findViewById(R.id.mapFieldLabel)
        fieldsLayout = findViewById(R.id.fieldmapLayout)
        listSpinner = findViewById(R.id.listoptionSpinner)
        customFieldLayout = findViewById(R.id.customfieldsLayout)
        addButton = findViewById(R.id.addMoreFieldsButton)
        backButton = findViewById(R.id.backButton)

        listitems = ArrayList()
        listid = ArrayList()
        listMaps = ArrayList()

        //  making an empty stroke of ( initially ) width 3 and color light grey on nameLayouts's background
        nameGradientLayout?.setStroke(3,resources.getColor(R.color.light_grey))

        name.onFocusChangeListener = object :View.OnFocusChangeListener{
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if(hasFocus){
                    //  making border color on focus of nameLayouts's background's color to sky_blue
                    nameGradientLayout?.setStroke(3,resources.getColor(R.color.sky_blue))
                }else{
                    //  making border color on unfocus of nameLayouts's background's color to grey
                    nameGradientLayout?.setStroke(3,resources.getColor(R.color.light_grey))
                }
            }
        }

        //Add text Watcher to the name edit field
        name.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Every time a character is typed restore the stroke color to sky_blue
                nameGradientLayout?.setStroke(3, resources.getColor(R.color.sky_blue))
            }
        })

        //  making an empty stroke of ( initially ) width 3 and color light grey on descriptionLayouts's background
        descriptionGradientLayout?.setStroke(3,resources.getColor(R.color.light_grey))

        description.onFocusChangeListener = object :View.OnFocusChangeListener{
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if(hasFocus){
                    //  making border color on focus of descriptionLayouts's background's color to sky_blue
                    descriptionGradientLayout?.setStroke(3,resources.getColor(R.color.sky_blue))
                }else{
                    //  making border color on unfocus of descriptionLayouts's background's color to grey
                    descriptionGradientLayout?.setStroke(3,resources.getColor(R.color.light_grey))
                }
            }
        }

        //Add text Watcher to the description edit field
        description.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Every time a character is typed restore the stroke color to sky_blue
                descriptionGradientLayout?.setStroke(3, resources.getColor(R.color.sky_blue))
            }
        })

        // Switches the screen to the custom-field step. The three default fields are created only
        // on the first press, while allEds is still empty, so going back and forward again keeps
        // the fields the user already has.
        nextButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                if(allEds.size==0) {
                    addField()
                    addField()
                    addField()
                }
                generalDetailLabel.visibility = View.GONE
                nameLayout.visibility = View.GONE
                descriptionLayout.visibility = View.GONE
                mapFieldsLabel.visibility = View.GONE
                fieldSwitch.visibility = View.GONE
                fieldsLayout.visibility = View.GONE
                nextButton.visibility = View.GONE

                addButton.visibility = View.VISIBLE
                customFieldLayout.visibility = View.VISIBLE
                backButton.visibility = View.VISIBLE
            }
        })

        backButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?){
                showGeneralFields()
            }
        })

        addButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                addField()
            }
        })

        listFieldsLayout = findViewById(R.id.listFieldsLayout)

        fieldSwitch = findViewById(R.id.fieldSwitch)

        // Turning the switch on hides the field step and the Next button, and shows the list
        // picker instead. Lists are fetched only once, while none are loaded, so a failed or empty
        // fetch is retried on the next toggle.
        fieldSwitch.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                if(isChecked){
                    checked = true
                    fieldsLayout.visibility = View.GONE
                    listFieldsLayout.visibility = View.VISIBLE
                    nextButton.visibility = View.GONE
                    if(listitems?.size == 0){
                        fetchLists()
                    }
                }else{
                    checked = false
                    fieldsLayout.visibility = View.VISIBLE
                    listFieldsLayout.visibility = View.GONE
                    nextButton.visibility = View.VISIBLE
                }
            }
        })

        listSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The spinner's positions match the indices of the parallel lists because the
                // adapter is built from listitems in the same order.
                selectedId = listid!![position]
                selectedFieldMap = listMaps!![position]
            }
        }
    }

    /**
     * The reverse of the Next button's changes: it shows the general step and hides the
     * custom-field controls. Save validation also calls it so that a red border is visible.
     */
    fun showGeneralFields(){
        generalDetailLabel.visibility = View.VISIBLE
        nameLayout.visibility = View.VISIBLE
        descriptionLayout.visibility = View.VISIBLE
        mapFieldsLabel.visibility = View.VISIBLE
        fieldSwitch.visibility = View.VISIBLE
        fieldsLayout.visibility = View.VISIBLE
        nextButton.visibility = View.VISIBLE

        addButton.visibility = View.GONE
        customFieldLayout.visibility = View.GONE
        backButton.visibility = View.GONE
    }

    /**
     * Builds one field-name box in code and appends it to customFieldLayout and allEds. The dp
     * sizes are converted to pixels with density plus 0.5, then truncated. For example, at density
     * 2.0 the height is 50*2+0.5=100.5, giving 100px, and the side margins are 24*2+0.5, giving
     * 48px.
     */
    fun addField(){
        val context = this
        val et = EditText(context)
        val scale: Float = baseContext.resources.displayMetrics.density
        val pixels = (50*scale+0.5f).toInt()
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            pixels)
        var margins = (24*scale+0.5f).toInt()
        val padding = (10*scale+0.5f).toInt()
        val paddinghz = (5*scale+0.5f).toInt()
        val topMargins = (20*scale+0.5f).toInt()

        params.setMargins(margins,topMargins,margins,0)
        et.layoutParams = params
        et.setPadding(padding,paddinghz,padding,paddinghz)
        et.hint = "Enter Field Name (optional) "
        et.textSize = 16F
        et.gravity = Gravity.CENTER_VERTICAL
        // The view id comes from the running counter, so the first three boxes get ids 5, 6 and 7.
        et.id = field

        et.background = ContextCompat.getDrawable(context, R.drawable.circular_textbox_grey)
        et.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null, ContextCompat.getDrawable(context, R.drawable.ic_cross), null)
        customFieldLayout.addView(et)
        allEds.add(et)
        field += 1

        // After the tenth box, field goes from 14 to 15 and the add button is hidden. Removing a
        // box lowers the counter and shows the button again.
        if(field == 15){
            addButton.visibility = View.GONE
        }

        et.setOnTouchListener(object: View.OnTouchListener{
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    // a tap on the trailing cross icon removes this field
                    if(event.rawX >= (et.right - et.compoundDrawables[2].bounds.width())){
                        // The last remaining box cannot be removed. The tap is still consumed so
                        // that it does nothing.
                        if(allEds.size == 1){
                            return true
                        }else{
                            // Finds the list position of this box. It is removed from allEds, and
                            // the child at position index+1 is removed from customFieldLayout, so
                            // the list index and the child position are assumed to differ by one.
                            var index = 0
                            for(i in 0..allEds.size-1){
                                if(allEds[i]==et){
                                    index = i
                                }
                            }
                            allEds.removeAt(index)
                            customFieldLayout?.removeViewAt(index+1)
                            field -= 1
                            addButton?.visibility = View.VISIBLE
                            return true
                        }
                    }
                }
                // Returning false for other touches lets the EditText handle them normally, for
                // focus and cursor placement.
                return false
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu) : Boolean{
        val inflater:MenuInflater = menuInflater
        inflater.inflate(R.menu.save_menu,menu)
        return true
    }

    /**
     * For the save item, the name is checked first and then the description. Only the first empty
     * one is marked red, and the method returns false without sending. When both are filled, the
     * borders are reset and the save starts, and the method still returns super's result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.save_icon->{
                //check if name has been entered otherwise turn the layout border red
                if(name.text.toString().length==0){
                    nameGradientLayout?.setStroke(3,resources.getColor(R.color.colorError))
                    showGeneralFields()
                    return false
                }else{
                    nameGradientLayout?.setStroke(3,resources.getColor(R.color.light_grey))
                }

                // check if description has been entered otherwise turn the border of layout red
                if(description.text.toString().length==0){
                    descriptionGradientLayout?.setStroke(3,resources.getColor(R.color.colorError))
                    showGeneralFields()
                    return false
                }else{
                    descriptionGradientLayout?.setStroke(3,resources.getColor(R.color.light_grey))
                }
                saveContactGroup()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Loads the selectable lists with a GET request. listsoverlay covers the picker until the
     * response arrives. On a network error only the overlay is hidden, so listFieldsLayout stays
     * hidden and the lists stay empty.
     */
    fun fetchLists(){

        listsoverlay.visibility = View.VISIBLE
        listFieldsLayout.visibility = View.GONE

        val url = URIBuilder()
        url.setScheme("https")
        url.setHost("api.telephony.example")
        url.setPath("/v1/broadcast/lists")
        val formedUrl = url.toString()

        VolleySingletonUtility.makeRequest(
            formedUrl,
            Request.Method.GET,
            this,
            object: VolleyResponseListener{
                override fun onResponse(response: String) {
                    try {
                        // The response must be a JSON array of objects, each with name, id and
                        // field_map. A missing key raises JSONException.
                        val jsonArray = JSONArray(response)
                        // For a response such as [{"name":"A","id":3,"field_map":{...}}], this
                        // adds "A" to listitems, 3 to listid and the field_map text to listMaps,
                        // all at index 0.
                        for(i in 0..jsonArray.length()-1){
                            val jsonObject: JSONObject = jsonArray.getJSONObject(i)
                            listitems?.add(jsonObject.getString("name"))
                            listid?.add(jsonObject.getInt("id"))
                            listMaps?.add(jsonObject.get("field_map").toString())
                        }

                        //create a new adapter for the spinner and pass the array of options into it
                        val myAdapter: ArrayAdapter<String> = ArrayAdapter(this@AddContactGroupActivity, R.layout.spinner_add_campaign_list, listitems!!)
                        myAdapter.setDropDownViewResource(R.layout.spinner_add_campaign_list)
                        listSpinner.adapter = myAdapter

                        listsoverlay.visibility = View.GONE
                        listFieldsLayout.visibility = View.VISIBLE

                    } catch (e: JSONException) {
                        e.printStackTrace()
                        // The entries added before the bad one are dropped and the overlay is
                        // hidden as on an error, so toggling the switch again triggers a new fetch.
                        listitems?.clear()
                        listid?.clear()
                        listMaps?.clear()
                        listsoverlay.visibility = View.GONE
                    }
                }

                override fun onError(error: VolleyError) {
                    listsoverlay.visibility = View.GONE
                }
            }
        )
    }

    /**
     * Sends the new group as a JSON POST while overlay blocks the screen. The activity closes
     * after either outcome, with a toast saying which one happened.
     */
    fun saveContactGroup(){
        overlay.visibility = View.VISIBLE

        val url = URIBuilder()
        url.setScheme("https")
        url.setHost("api.telephony.example")
        url.setPath("/v1/contact/group")
        val formedUrl = url.toString()

        val jsonObject = JSONObject()

        jsonObject.put("name", name.text.toString())
        jsonObject.put("description", description.text.toString())

        // With the switch on, only the selected list id is sent. Otherwise every field box's text
        // is sent in order, including empty ones, as an array of strings.
        if(checked){
            jsonObject.put("list_id",selectedId)
        }else{
            val arrayObject = JSONArray()
            for(i in 0..allEds.size-1){
                val editText = allEds[i]
                arrayObject.put(editText.text.toString())
            }
            jsonObject.put("custom_field_map",arrayObject)
        }

        VolleySingletonUtility.makeJsonRequest(
            formedUrl,
            Request.Method.POST,
            this,
            jsonObject,
            object: VolleyResponseListener{
                override fun onResponse(response: String) {
                    overlay.visibility = View.GONE
                    Toast.makeText(this@AddContactGroupActivity,
                        "Contact Group added successfully", Toast.LENGTH_SHORT).show()

                    // The success body is parsed as a JSON object and its integer id is read. That
                    // id, the request body and the current spinner selection are then passed to
                    // ContactGroups.addGroup before the activity closes.
                    val responseJObj = JSONObject(response)
                    val id = responseJObj.getInt("id")

                    ContactGroups.addGroup(id, jsonObject, this@AddContactGroupActivity, selectedFieldMap, selectedId)
                    finish()
                }

                override fun onError(error: VolleyError) {
                    overlay.visibility = View.GONE
                    Toast.makeText(this@AddContactGroupActivity,
                        "Unable to add Contact Group. Please try again later", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        )
    }
}

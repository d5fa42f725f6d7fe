/*
 * Shows a form for adding a new contact or editing an existing one, sends it to a remote contact
 * API, and then records the result locally through Contacts. onCreate links the six fixed inputs
 * to border-colour feedback and fills a group spinner from ContactGroups.getFieldMaps. Each time a
 * group is selected, the form is rebuilt with one extra EditText for every field-map entry after
 * the fifth, and these are kept in allEds. A nonzero contact_id extra turns on edit mode: the form
 * is prefilled from Contacts.getContactDetails and the group is locked. The save menu item
 * validates the input, then calls updateContact (PUT) or saveContact (POST), and both send the
 * same field_N map.
 */
package `in`.talnonix.android.talnonix.activities

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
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
import `in`.talnonix.android.talnonix.models.Contacts
import `in`.talnonix.android.talnonix.utilities.VolleySingletonUtility

import java.util.regex.Pattern

import org.apache.http.client.utils.URIBuilder
import org.json.JSONObject

@Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
class AddContactActivity : AppCompatActivity() {
    private lateinit var phoneNumber : EditText
    private lateinit var firstname : EditText
    private lateinit var lastname : EditText
    private lateinit var email : EditText
    private lateinit var address : EditText
    private lateinit var company : EditText
    private lateinit var customField : LinearLayout
    /**
     * Group id taken from the "id" extra. In edit mode it is replaced by the contact's
     * contact_group_id. A nonzero value preselects the matching spinner row near the end of
     * onCreate, and zero leaves the spinner's default row.
     */
    var id : Int = 0
    /**
     * Zero means create mode. Any other value switches the title, prefills the form, disables the
     * spinner and makes save issue a PUT to this id.
     */
    var contact_id : Int = 0
    private lateinit var phoneNumberLayout : ConstraintLayout
    private lateinit var firstnameLayout: ConstraintLayout
    private lateinit var lastnameLayout: ConstraintLayout
    private lateinit var emailLayout: ConstraintLayout
    private lateinit var addressLayout: ConstraintLayout
    private lateinit var companyLayout: ConstraintLayout
    /**
     * Backgrounds of the six input wrappers, cast in onCreate. Their stroke colour signals focus
     * (sky blue), rest (light grey) or a failed validation (error colour). The cast throws if a
     * wrapper's background is not a GradientDrawable.
     */
    var phonenumberGradient: GradientDrawable? = null
    var firstnameGradient: GradientDrawable? = null
    var lastnameGradient: GradientDrawable? = null
    var emailGradient: GradientDrawable? = null
    var addressGradient: GradientDrawable? = null
    var companyGradient: GradientDrawable? = null
    /**
     * Stored details of the contact being edited, loaded only when contact_id is nonzero. The
     * spinner listener also reads it to fill the custom inputs.
     */
    var jsonObject: JSONObject? = null
    private lateinit var spinner : Spinner
    private lateinit var backButton : Button
    private lateinit var selectList : TextView
    private lateinit var general : TextView
    private lateinit var generalFields : LinearLayout
    private lateinit var overlay: RelativeLayout
    /**
     * Id of the group at the spinner's current position. saveContact uses it as the last path
     * segment of its POST URL.
     */
    var selectedGroupId : Int = 0
    /**
     * Inputs created for the current group's extra fields, in field-map order. The input at
     * position i is sent under key field_{i+5}.
     */
    var allEds: ArrayList<EditText> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_contact)
        supportActionBar?.title = "Add Contact"
        // Extras are optional. Without them both ids stay 0, so the screen opens in create mode
        // with no preselected group.
        val extras = intent.extras
        if (extras != null) {
            if (intent.hasExtra("id")) {
                id = extras.getInt("id")
            }
            if (intent.hasExtra("contact_id")) {
                contact_id = extras.getInt("contact_id")
                supportActionBar?.title = "Edit Contact"
            }
        }
        // Every wrapper background must be read after setContentView, because the gradients are
        // only available once the layout is inflated.
        overlay = findViewById(R.id.addContactOverlay)
        phoneNumberLayout = findViewById(R.id.phoneNumberConstraintLayout)
        phonenumberGradient = phoneNumberLayout.background as GradientDrawable
        phoneNumber = findViewById(R.id.phoneNumberEditText)
        firstnameLayout = findViewById(R.id.firstnameConstraintLayout)
        firstnameGradient = firstnameLayout.background as GradientDrawable
        firstname = findViewById(R.id.firstnameEditText)
        lastnameLayout = findViewById(R.id.lastnameConstraintLayout)
        lastnameGradient = lastnameLayout.background as GradientDrawable
        lastname = findViewById(R.id.lastnameEditText)
        emailLayout = findViewById(R.id.emailConstraintLayout)
        emailGradient = emailLayout.background as GradientDrawable
        email = findViewById(R.id.emailEditText)
        addressLayout = findViewById(R.id.addressConstraintLayout)
        addressGradient = addressLayout.background as GradientDrawable
        address = findViewById(R.id.addressEditText)
        companyLayout = findViewById(R.id.companyNameConstraintLayout)
        companyGradient = companyLayout.background as GradientDrawable
        company = findViewById(R.id.companyNameEditText)
        // Only the phone input also turns blue on every text change. This clears the error border
        // left by a failed save as soon as the user types; the other inputs change colour only on
        // focus.
        phoneNumber.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                phonenumberGradient?.setStroke(2, resources.getColor(R.color.sky_blue))            }

            override fun afterTextChanged(p0: Editable) {}
        })
        // Each fixed input gets its own focus listener: gaining focus paints its wrapper sky blue
        // and losing focus paints it light grey.
        phoneNumber.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(p0: View?, p1: Boolean) {
                if (p1) {
                    phonenumberGradient?.setStroke(2, resources.getColor(R.color.sky_blue))

                } else {
                    phonenumberGradient?.setStroke(2, resources.getColor(R.color.light_grey))
                }
            }
        }
        firstname.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(p0: View?, p1: Boolean) {
                if (p1) {
                    firstnameGradient?.setStroke(2, resources.getColor(R.color.sky_blue))

                } else {
                    firstnameGradient?.setStroke(2, resources.getColor(R.color.light_grey))
                }
            }
        }
        lastname.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(p0: View?, p1: Boolean) {
                if (p1) {
                    lastnameGradient?.setStroke(2, resources.getColor(R.color.sky_blue))

                } else {
                    lastnameGradient?.setStroke(2, resources.getColor(R.color.light_grey))
                }
            }
        }
        email.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(p0: View?, p1: Boolean) {
                if (p1) {
                    emailGradient?.setStroke(2, resources.getColor(R.color.sky_blue))

                } else {
                    emailGradient?.setStroke(2, resources.getColor(R.color.light_grey))
                }
            }
        }
        address.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(p0: View?, p1: Boolean) {
                if (p1) {
                    addressGradient?.setStroke(2, resources.getColor(R.color.sky_blue))

                } else {
                    addressGradient?.setStroke(2, resources.getColor(R.color.light_grey))
                }
            }
        }
        company.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(p0: View?, p1: Boolean) {
                if (p1) {
                    companyGradient?.setStroke(2, resources.getColor(R.color.sky_blue))

                } else {
                    companyGradient?.setStroke(2, resources.getColor(R.color.light_grey))
                }
            }
        }
        spinner = findViewById(R.id.groupsOptionSpinner)
        val nextButton: Button = findViewById(R.id.nextButton)
        backButton = findViewById(R.id.backButton)
        val context : Context = this
        // data holds parallel arrays "name", "id" and "fieldMap" that share the same index, so one
        // spinner position selects the label, group id and field map together.
        val data: JSONObject = ContactGroups.getFieldMaps(context)
        val myList = ArrayList<String>()
        val groupArraySize = data.getJSONArray("name").length()
        for (i in 0 until groupArraySize) {
            myList.add(data.getJSONArray("name").getString(i))
        }
        // Spinner rows are the group names in array order, which keeps a row position equal to the
        // index into data's other arrays.
        val adapter = ArrayAdapter(application, R.layout.spinner_add_campaign_list, myList)
        adapter.setDropDownViewResource(R.layout.spinner_add_campaign_list)
        spinner.adapter = adapter
        customField = findViewById(R.id.customFields)
        // Runs for the first selection and for every later change, rebuilding the custom inputs
        // each time.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        @SuppressLint("SetTextI18n")
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                selectedGroupId = data.getJSONArray("id").getInt(p2)
                // A fieldMap entry is read as a bracketed, comma-separated string. For example,
                // "[p,n,e,a,c,s]" loses its brackets and splits into six entries. An entry of "[]"
                // still yields one empty entry.
                val selectedFieldMap = data.getJSONArray("fieldMap").getString(p2).trimStart('[').trimEnd(']')
                val fieldArrayList = ArrayList<String>()
                val fieldOptions = selectedFieldMap.split(",")
                for (option in fieldOptions) {
                    fieldArrayList.add(option)
                }
                // The Next button appears only when there are more than five entries, meaning at
                // least one custom field exists. With six entries it shows; with five it is
                // hidden.
                if (fieldArrayList.size > 5) {
                    nextButton.visibility = View.VISIBLE
                } else {
                    nextButton.visibility = View.GONE
                }
                // The previous group's inputs are removed first, so that allEds and the
                // customFields layout hold only the current group's fields.
                if (allEds.size > 0) {
                    for (editTextField : EditText in allEds) {
                        customField.removeView(editTextField)
                    }
                    allEds.clear()
                }
                // The first five fields are the general ones; every further field gets its own input
                for (k in 5 until fieldArrayList.size) {
                    val editText = EditText(this@AddContactActivity)
                    val resources = this@AddContactActivity.baseContext.resources
                    val scale = resources.displayMetrics.density
                    // Converts dp to pixels, with +0.5f rounding to the nearest pixel. At density
                    // 2.0, a 50dp height becomes 100.5, which truncates to 100 px.
                    val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (50 * scale + 0.5f).toInt())
                    params.setMargins((24 * scale + 0.5f).toInt(),(20 * scale + 0.5f).toInt(),(24 * scale + 0.5f).toInt(),0)
                    editText.layoutParams = params
                    editText.setPadding((10 * scale + 0.5f).toInt(),(5 * scale + 0.5f).toInt(), (10 * scale + 0.5f).toInt(), (5 * scale + 0.5f).toInt())
                    editText.hint = fieldArrayList[k]
                    editText.textSize = 16F
                    editText.gravity = Gravity.CENTER_VERTICAL
                    // The view id is the field-map index, so the first custom input gets id 5.
                    editText.id = k
                    editText.background = ContextCompat.getDrawable(this@AddContactActivity, R.drawable.circular_textbox_grey)
                    customField.addView(editText)
                    allEds.add(editText)
                }
                // In edit mode, the custom input at position count is filled from key
                // field_{count+1} of the stored details when that key exists; otherwise it is left
                // blank.
                if (contact_id != 0) {
                    var count = 0
                    for (editTextField in allEds) {
                        if (jsonObject!!.has("field_${count+1}")) {
                            editTextField.setText(jsonObject?.getString("field_${count+1}"))
                        }
                        count += 1
                    }
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
            }

        }
        // Edit mode loads the contact before the spinner's first selection callback, so that the
        // listener can read jsonObject.
        if (contact_id != 0) {
            jsonObject = Contacts.getContactDetails(context, contact_id)
            // The group is fixed for an existing contact: the spinner is disabled and restyled,
            // and its label is changed.
            spinner.isEnabled = false
            selectList = findViewById(R.id.selectGroupLabel)
            spinner.background = ContextCompat.getDrawable(context, R.drawable.background_spinner)
            selectList.text = "Contact Group"
            // Overwriting id here makes the preselection step below pick the contact's own group.
            id = jsonObject!!.getInt("contact_group_id")
            // If there is no "number" key, the phone input is filled from "name" instead.
            if (jsonObject!!.has("number")) {
                phoneNumber.setText(jsonObject?.getString("number"))
            } else {
                phoneNumber.setText(jsonObject?.getString("name"))
            }
            if (jsonObject!!.has("email")) {
                email.setText(jsonObject?.getString("email"))
            }
            if (jsonObject!!.has("name")) {
                if (jsonObject!!.has("name")) {
                    val nameArrayList = ArrayList<String>()
                    val contactName = jsonObject!!.getString("name")
                    // Every word except the last becomes the first name, and the last word becomes
                    // the last name. For example, "A B C" gives first "A B" and last "C". A single
                    // word fills only the first name.
                    val splitName = contactName.split(" ")
                    for (name in splitName) {
                        nameArrayList.add(name)
                    }
                    if (nameArrayList.size > 1) {
                        var contactFirstName = ""
                        var i = 0
                        while (i < nameArrayList.size - 1) {
                            contactFirstName = if (contactFirstName == "") {
                                contactFirstName + nameArrayList[i]
                            } else {
                                "$contactFirstName ${nameArrayList[i]}"
                            }
                            i += 1
                        }
                        firstname.setText(contactFirstName)
                        lastname.setText(nameArrayList[nameArrayList.size-1])
                    } else {
                        firstname.setText(jsonObject?.getString("name"))
                    }
                }
            }
            if (jsonObject!!.has("address")) {
                address.setText(jsonObject?.getString("address"))
            }
            if (jsonObject!!.has("company_name")) {
                company.setText(jsonObject?.getString("company_name"))
            }
        }
        // Selects the spinner row whose group id equals id. setSelection then triggers
        // onItemSelected, which builds that group's custom inputs. If no id matches, the spinner
        // stays on its default row.
        if (id != 0) {
            val groupSize = data.getJSONArray("id").length()
            for (i in 0 until groupSize) {
                if (id == data.getJSONArray("id").getInt(i)) {
                    spinner.setSelection(i)
                    break
                }
            }
        }
        // Assigned unconditionally because showGeneralFields uses these views; in edit mode
        // selectList was already found above.
        selectList = findViewById(R.id.selectGroupLabel)
        general = findViewById(R.id.generalDetailsLabel)
        generalFields = findViewById(R.id.fieldmapLayout)
        // Switches to the second page: only the custom inputs and the Back button are shown.
        nextButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                customField.visibility = View.VISIBLE
                spinner.visibility = View.GONE
                selectList.visibility = View.GONE
                general.visibility = View.GONE
                generalFields.visibility = View.GONE
                backButton.visibility = View.VISIBLE
            }
        })
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                showGeneralFields()
            }
        })
        // Sets every wrapper to the resting light-grey border after the listeners are in place.
        phonenumberGradient?.setStroke(2, resources.getColor(R.color.light_grey))
        firstnameGradient?.setStroke(2, resources.getColor(R.color.light_grey))
        lastnameGradient?.setStroke(2, resources.getColor(R.color.light_grey))
        emailGradient?.setStroke(2, resources.getColor(R.color.light_grey))
        addressGradient?.setStroke(2, resources.getColor(R.color.light_grey))
        companyGradient?.setStroke(2, resources.getColor(R.color.light_grey))
    }

    /**
     * Returns to the first page. The Back button calls it, and so does every failed validation, so
     * that error borders on the general inputs are visible. onCreate must have assigned its
     * lateinit views first.
     */
    fun showGeneralFields() {
        customField.visibility = View.GONE
        spinner.visibility = View.VISIBLE
        selectList.visibility = View.VISIBLE
        general.visibility = View.VISIBLE
        generalFields.visibility = View.VISIBLE
        backButton.visibility = View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.save_menu, menu)
        return true
    }

    /**
     * Save runs three checks in order: required fields, phone format, then the request.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.save_icon -> {
                // Both emptiness checks run before returning, so an empty phone and an empty first
                // name are marked red at the same time.
                var someFieldsEmpty = false
                if (phoneNumber.text.toString().isEmpty()) {
                    phonenumberGradient?.setStroke(2, resources.getColor(R.color.colorError))
                    showGeneralFields()
                    someFieldsEmpty = true
                }
                if (firstname.text.toString().isEmpty()) {
                    firstnameGradient?.setStroke(2, resources.getColor(R.color.colorError))
                    showGeneralFields()
                    someFieldsEmpty = true
                }
                if (someFieldsEmpty) {
                    return false
                }
                // The phone must be exactly ten digits, with the first digit from 6 to 9.
                // "9876543210" passes; "5876543210" and "98765" fail and show a toast.
                if (phoneNumber.text.toString().length < 10 || !Pattern.matches("[6-9][0-9]{9}", phoneNumber.text.toString())) {
                    Toast.makeText(this, "Invalid mobile number", Toast.LENGTH_SHORT).show()
                    phonenumberGradient?.setStroke(2, resources.getColor(R.color.colorError))
                    showGeneralFields()
                    return false
                } else if (contact_id != 0) {
                    updateContact()
                } else {
                    saveContact()
                }
                // The request is only started here. Its callback later hides the overlay and
                // finishes the activity.
                return super.onOptionsItemSelected(item)
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    /**
     * This updates the contact at its own id path.
     */
    fun updateContact() {
        // The overlay stays visible until the request's success or error callback hides it.
        overlay.visibility = View.VISIBLE
        val setUri = URIBuilder()
        setUri.scheme = "https"
        setUri.host = "api.telephony.example"
        setUri.path = "/v1/contact/$contact_id"
        val REQUEST_URL = setUri.toString()
        val params = HashMap<String, String>()
        // field_0 is always sent, because save has already checked that the phone is non-empty.
        params["field_0"] = phoneNumber.text.toString()
        if (firstname.text.toString().isNotEmpty() || lastname.text.toString().isNotEmpty()) {
            // First and last name are joined with one space. A first name alone, such as "A", is
            // sent as "A " with a trailing space.
            params["field_1"] = "${firstname.text} ${lastname.text}"
        }

        if (email.text.toString().isNotEmpty()) {
            params["field_2"] = email.text.toString()
        }

        if (address.text.toString().isNotEmpty()) {
            params["field_3"] = address.text.toString()
        }

        if (company.text.toString().isNotEmpty()) {
            params["field_4"] = company.text.toString()
        }

        // Custom values are keyed by position plus five, and empty ones are left out. If only the
        // second custom input is filled, the request carries field_6 alone.
        for (i in 0 until allEds.size) {
            if (allEds[i].text.toString().isNotEmpty()) {
                params["field_${i+5}"] = allEds[i].text.toString()
            }
        }

        // On success, the local record is updated with the same params map that was sent. Both
        // success and error close the screen, so input typed before an error is not kept.
        VolleySingletonUtility.makeRequest(REQUEST_URL, Request.Method.PUT, this, params, object : VolleyResponseListener{
            override fun onResponse(response: String) {
                overlay.visibility = View.GONE
                Toast.makeText(this@AddContactActivity, "Contact updated successfully", Toast.LENGTH_SHORT).show()
                Contacts.updateContact(this@AddContactActivity, contact_id, params)
                finish()
            }

            override fun onError(error: VolleyError) {
                overlay.visibility = View.GONE
                Toast.makeText(this@AddContactActivity, "Unable to update Contact. Please try again later", Toast.LENGTH_SHORT).show()
                finish()
            }
        })
    }

    /**
     * Creates a contact under the selected group by sending a POST with the same field map that
     * updateContact builds.
     */
    fun saveContact() {
        overlay.visibility = View.VISIBLE

        val contactsUrl = URIBuilder()
        contactsUrl.scheme = "https"
        contactsUrl.host = "api.telephony.example"
        // The path ends with the group id, whereas updateContact's path ends with the contact id.
        contactsUrl.path = "/v1/contact/$selectedGroupId"
        val REQUEST_URL = contactsUrl.toString()
        val params = HashMap<String, String>()
        params["field_0"] = phoneNumber.text.toString()
        if (firstname.text.toString().isNotEmpty() || lastname.text.toString().isNotEmpty()) {
            params["field_1"] = "${firstname.text} ${lastname.text}"
        }

        if (email.text.toString().isNotEmpty()) {
            params["field_2"] = email.text.toString()
        }

        if (address.text.toString().isNotEmpty()) {
            params["field_3"] = address.text.toString()
        }

        if (company.text.toString().isNotEmpty()) {
            params["field_4"] = company.text.toString()
        }

        // Uses the same mapping as the update: the custom input at position i is sent as
        // field_{i+5}, and only when it is non-empty.
        for (i in 0 until allEds.size) {
            if (allEds[i].text.toString().isNotEmpty()) {
                params["field_${i+5}"] = allEds[i].text.toString()
            }
        }
        VolleySingletonUtility.makeRequest(REQUEST_URL, Request.Method.POST, this, params, object : VolleyResponseListener {
            override fun onResponse(response: String) {
                overlay.visibility = View.GONE
                Toast.makeText(this@AddContactActivity, "Contact added successfully", Toast.LENGTH_SHORT).show()
                // The response must be a JSON object with an integer "id"; getInt throws a
                // JSONException if it is missing. That new id is stored locally together with the
                // params and the group.
                val jsonResponse = JSONObject(response)
                val contact_id = jsonResponse.getInt("id")
                Contacts.addContact(contact_id, params, selectedGroupId, this@AddContactActivity)
                finish()
            }

            // On failure the activity finishes without storing anything locally, after showing a
            // toast.
            override fun onError(error: VolleyError) {
                overlay.visibility = View.GONE
                Toast.makeText(this@AddContactActivity, "Unable to add Contact. Please try again later", Toast.LENGTH_SHORT).show()
                finish()
            }
        })
    }
}

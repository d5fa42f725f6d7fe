package `in`.talnonix.android.talnonix.adapters

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.VolleyError

import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.activities.AddContactActivity
import `in`.talnonix.android.talnonix.fragments.ContactsFragment
import `in`.talnonix.android.talnonix.interfaces.VolleyResponseListener
import `in`.talnonix.android.talnonix.models.ContactGroups
import `in`.talnonix.android.talnonix.utilities.VolleySingletonUtility

import org.apache.http.client.utils.URIBuilder

// Adapter for contact groups RecyclerView
class EditContactGroupsRecyclerViewAdapter(private val contactGroupsList: ArrayList<ContactGroups>,
                                           val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds the options row of whichever item was tapped last, so only one row is open at a time
     * across all bound items. It is never reset to null once set.
     */
    var currentLayout: LinearLayout? = null

    // Viewholder for contact groups recycler view
    inner class ListItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var nameTextView: TextView = itemView.findViewById(R.id.nameTextView)
        var descriptionTextView: TextView = itemView.findViewById(R.id.descriptionTextView)
        var nameCharTextView: TextView = itemView.findViewById(R.id.nameCharTextView)
        var contactsHeaderTextView: TextView = itemView.findViewById(R.id.contactGroupsHeaderTextView)
        val addLayout: LinearLayout = itemView.findViewById(R.id.addContactLayout)
        val editLayout: LinearLayout = itemView.findViewById(R.id.editLinearLayout)
        val deleteLayout: LinearLayout = itemView.findViewById(R.id.deleteLinearLayout)
        val layout: ConstraintLayout = itemView.findViewById(R.id.groupsLayout)
        val addEditDeleteLayout: LinearLayout = itemView.findViewById(R.id.editDeleteLayout)
    }

    // Inflate recycler view layout which is used to create viewholder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.recyclerview_edit_contact_groups, parent, false)
        return ListItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return contactGroupsList.size
    }

    // Bind view holder with the data at position
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as ListItemViewHolder
        val contactgroup = contactGroupsList[position]
        // Null only at position 0. The header check below relies on it being non-null whenever
        // position is not 0.
        val previousContact: ContactGroups?

        // Get previous contact group for the current contact group displayed
        if (position >= 1) {
            previousContact = contactGroupsList[position - 1]
        }
        else {
            previousContact = null
        }

        // Set contact group name and description
        viewHolder.nameTextView.text = StringBuilder().append(contactgroup.name.substring(0, 1).toUpperCase())
                .append(contactgroup.name.substring(1)).toString()
        viewHolder.descriptionTextView.text = contactgroup.description

        // The trimmed name is split on single spaces. "Sales  Team", with two spaces, yields an
        // empty middle word, which is not used; the first and last words are never empty.
        val nameArray = contactgroup.name.trim().split(" ")

        // Set first letter of first and last word of the name in the circle
        // If the name has only one word, then use its first two letters
        if (nameArray.size == 1) {
            // A one-word name of length 1 shows that single letter. The name must be non-empty,
            // since the title and header lines also call substring(0, 1).
            if (contactgroup.name.length >= 2) {
                viewHolder.nameCharTextView.text = contactgroup.name.substring(0, 2).toUpperCase()
            }
            else {
                viewHolder.nameCharTextView.text = contactgroup.name.toUpperCase()
            }
        }
        else {
            // Uses the first letter of the first and last words. For example, "north east sales"
            // shows "NS".
            viewHolder.nameCharTextView.text = StringBuilder().append(nameArray[0].substring(0, 1).toUpperCase())
                    .append(nameArray[nameArray.size - 1].substring(0, 1).toUpperCase()).toString()
        }

        // Check whether first letter of current contact group is same as previous contact group
        // If it is same then remove group name header
        // else show group name header

        if (position != 0 && previousContact!!.name.substring(0, 1).equals(contactgroup.name.substring(0, 1), ignoreCase = true)) {
            // The header appears only on the first group of each initial letter, compared
            // case-insensitively. This relies on contactGroupsList already being sorted by name.
            // For "alpha", "Apex", "beta", only "alpha" and "beta" get a header. At position 0
            // previousContact is null, and the position check above keeps it from being
            // dereferenced.
            viewHolder.contactsHeaderTextView.visibility = View.GONE
        }
        else {
            viewHolder.contactsHeaderTextView.text = contactgroup.name.substring(0, 1).toUpperCase()
            viewHolder.contactsHeaderTextView.visibility = View.VISIBLE
        }

        // Bound views are reused, so the options row is hidden on every bind. Otherwise a recycled
        // view would show a row opened for a different group.
        viewHolder.addEditDeleteLayout.visibility = View.GONE

        // When a contact group is clicked display options to add, edit, delete contacts from groups
        viewHolder.layout.setOnClickListener {
            // If current layout displaying option to add, edit and delete a contact group exists then hide it
            if (currentLayout != null) {
                currentLayout!!.visibility = View.GONE
            }
            viewHolder.addEditDeleteLayout.visibility = View.VISIBLE
            // Set after showing the row so the next tap hides this one. The listener hides the old
            // row first, so tapping the same item again hides and re-shows it.
            currentLayout = viewHolder.addEditDeleteLayout
        }

        // Open AddContactActivity when + symbol is pressed
        viewHolder.addLayout.setOnClickListener {
            val intent = Intent(context, AddContactActivity::class.java)
            // AddContactActivity receives the group id under the "id" key.
            intent.putExtra("id", contactgroup.id)
            context.startActivity(intent)
        }

        viewHolder.editLayout.setOnClickListener {
            val dialog = Dialog(context, R.style.DialogNoMargin)
            dialog.setContentView(R.layout.layout_edit_contact_group)
            dialog.window!!.setGravity(Gravity.BOTTOM)
            // Copies the selected groups into checkedGroups when the edit dialog opens. Both
            // fields are shared statics on ContactsFragment.
            ContactsFragment.checkedGroups = ContactsFragment.selectedGroups
            dialog.show()
            // Called after show(). The width and height are applied to the window once the dialog
            // has been created.
            dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            val nameEditText = dialog.findViewById<EditText>(R.id.nameEditText)
            val descriptionEditText = dialog.findViewById<EditText>(R.id.descriptionEditText)
            val saveButton = dialog.findViewById<Button>(R.id.saveButton)
            val cancelTextView = dialog.findViewById<TextView>(R.id.cancelTextView)
            val nameConstraintLayout = dialog.findViewById<ConstraintLayout>(R.id.nameConstraintLayout)
            val descriptionConstraintLayout = dialog.findViewById<ConstraintLayout>(R.id.descriptionConstraintLayout)
            val overlay = dialog.findViewById<RelativeLayout>(R.id.overlay)
            // The field backgrounds must be GradientDrawables in the dialog layout, or this cast
            // throws. Their strokes are then changed to show focus, edits and validation errors.
            val nameGradientLayout = nameConstraintLayout.background as GradientDrawable
            val descriptionGradientLayout = descriptionConstraintLayout.background as GradientDrawable

            // Set existing contact group name and description to edit text
            nameEditText.setText(contactgroup.name)
            descriptionEditText.setText(contactgroup.description)

            // Change color of border of name edit text when it is in focus
            nameEditText.onFocusChangeListener = View.OnFocusChangeListener { view, focus ->
                if (focus) {
                    nameGradientLayout.setStroke(3, ContextCompat.getColor(context, R.color.sky_blue))
                }
                else {
                    nameGradientLayout.setStroke(3, ContextCompat.getColor(context, R.color.light_grey))
                }
            }

            // Change the border of the name edit text when its text is changed
            nameEditText.addTextChangedListener(object: TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Any edit turns the border blue again. This clears the error color set when
                    // saving with an empty field.
                    nameGradientLayout.setStroke(3, ContextCompat.getColor(context, R.color.sky_blue))
                }

                override fun afterTextChanged(s: Editable) {
                }
            })

            // Change color of border of description edit text when it is in focus
            descriptionEditText.onFocusChangeListener = View.OnFocusChangeListener { view, focus ->
                if (focus) {
                    descriptionGradientLayout.setStroke(3, ContextCompat.getColor(context, R.color.sky_blue))
                }
                else {
                    descriptionGradientLayout.setStroke(3, ContextCompat.getColor(context, R.color.light_grey))
                }
            }

            // Change the border of the description edit text when the text of description edit text is changed
            descriptionEditText.addTextChangedListener(object: TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    descriptionGradientLayout.setStroke(3, ContextCompat.getColor(context, R.color.sky_blue))
                }

                override fun afterTextChanged(s: Editable) {
                }
            })

            saveButton.setOnClickListener {

                // If name is empty then don't proceed
                if (nameEditText.text.toString().isEmpty()) {
                    // An empty name keeps the dialog open with a red border, and nothing is sent
                    // to the server. Whitespace-only text counts as non-empty.
                    nameGradientLayout.setStroke(3, ContextCompat.getColor(context, R.color.colorError))
                    return@setOnClickListener
                }
                else {
                    nameGradientLayout.setStroke(3, ContextCompat.getColor(context, R.color.light_grey))
                }

                // If description is empty then don't proceed
                if (descriptionEditText.text.toString().isEmpty()) {
                    // The description is also required. It is checked only after the name passes,
                    // so only one field is marked red per tap.
                    descriptionGradientLayout.setStroke(3, ContextCompat.getColor(context, R.color.colorError))
                    return@setOnClickListener
                }
                else {
                    descriptionGradientLayout.setStroke(3, ContextCompat.getColor(context, R.color.light_grey))
                }

                // The position is passed along but is not read inside updateContactGroup.
                updateContactGroup(contactgroup.id, nameEditText.text.toString(), descriptionEditText.text.toString(), dialog, overlay, position)
            }

            cancelTextView.setOnClickListener {
                // Cancelling closes the dialog without sending anything. The text already typed is
                // dropped.
                dialog.cancel()
            }

            // Set the border color of edit texts as grey when dialog is shown
            nameGradientLayout.setStroke(3, ContextCompat.getColor(context, R.color.light_grey))

            // Applied after the listeners are attached, so every time the dialog opens it starts
            // with grey borders, whatever the stroke was before.
            descriptionGradientLayout.setStroke(3, ContextCompat.getColor(context, R.color.light_grey))
        }

        // When delete button in edit, add and delete options is clicked, alert is displayed
        // When Yes is clicked inside the alert, contact group will be deleted
        viewHolder.deleteLayout.setOnClickListener {
            val alertDialog = AlertDialog.Builder(context, R.style.AlertDialogStyle)
                    .setTitle("Are you sure you want to delete this contact group?")
                    .setMessage("You will lose all your contacts associated with this group")
                    .setPositiveButton(android.R.string.yes) { dialogInterface, _ ->
                        deleteContactGroup(contactgroup)
                    }
                    .setNegativeButton(android.R.string.no) { dialogInterface, _ ->
                        dialogInterface.cancel()
                    }.show()

            // Button text colors can be set only after show(), because getButton returns the
            // buttons once the dialog is created.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK)
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK)
        }
    }

    // Function to update contact group on the server
    fun updateContactGroup(id: Int, name: String, description: String, alertDialog: Dialog, overlay: RelativeLayout, position: Int) {

        // The overlay stays visible until the request returns, and both callbacks hide it again.
        overlay.visibility = View.VISIBLE

        // Uri builder to create encoded url
        val builder = URIBuilder()
        // URIBuilder encodes the path. The group id is placed in the path, and the HTTP method
        // chooses the action: PUT updates and DELETE removes.
        builder.setScheme("https").setHost("api.callcenter.example").setPath("/v1/contact/group/${id}")
        val url = builder.toString()

        // Create params map to send request to the server
        val params = HashMap<String, String>()
        params["name"] = name
        params["description"] = description

        // The name and description are sent as request parameters with PUT. Volley delivers
        // onResponse and onError on the main thread, so views can be touched in them.
        VolleySingletonUtility.makeRequest(url, Request.Method.PUT, context, params, object: VolleyResponseListener{
            override fun onResponse(response: String) {
                overlay.visibility = View.GONE
                Toast.makeText(context, "Contact Group updated successfully", Toast.LENGTH_SHORT).show()
                alertDialog.cancel()
                // The local copy is updated only after the server confirms. This adapter's list
                // and views are not changed here.
                ContactGroups.updateContactGroup(context, id, name, description)
            }

            override fun onError(error: VolleyError) {
                overlay.visibility = View.GONE
                Toast.makeText(context, "Unable to update contact group. Please try again later", Toast.LENGTH_SHORT).show()
                // On failure the dialog is closed too, so the typed changes are discarded and the
                // user must reopen the editor to try again.
                alertDialog.cancel()
            }

        })
    }

    // Function to delete contact group on the server
    fun deleteContactGroup(contactGroup: ContactGroups) {

        // Uri builder to create encoded url
        val builder = URIBuilder()
        builder.setScheme("https").setHost("api.callcenter.example").setPath("/v1/contact/group/${contactGroup.id}")
        val url = builder.toString()

        // The delete request sends no parameters. The confirmation alert is the only guard before
        // it is sent.
        VolleySingletonUtility.makeRequest(url, Request.Method.DELETE, context, object: VolleyResponseListener {
            override fun onResponse(response: String) {
                Toast.makeText(context, "Contact Group deleted successfully", Toast.LENGTH_SHORT).show()
                // The local group is removed only on success. The id is passed as a string here,
                // while updates pass it as an Int.
                ContactGroups.deleteContactGroup(context, contactGroup.id.toString())
            }

            override fun onError(error: VolleyError) {
                Toast.makeText(context, "Unable to delete contact group. Please try again later", Toast.LENGTH_SHORT).show()
            }

        })
    }
}

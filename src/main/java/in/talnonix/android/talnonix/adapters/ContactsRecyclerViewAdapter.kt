/*
 * Shows a scrollable list of contacts and triggers loading more of them when the user nears the
 * end of the list. The scroll listener set up in the constructor calls the registered
 * OnLoadMoreListener and sets a loading flag, which blocks further calls until the caller runs
 * setLoaded. For each row, binding fills in the name, the optional number, two-letter initials and
 * an alphabet header. It also wires a tap-to-reveal panel with edit, info and delete actions.
 * Deleting sends an HTTP DELETE through the Volley singleton and, only on success, removes the
 * local record.
 */
package `in`.talnonix.android.talnonix.adapters

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.VolleyError

import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.activities.AddContactActivity
import `in`.talnonix.android.talnonix.activities.ContactDetailsActivity
import `in`.talnonix.android.talnonix.interfaces.OnLoadMoreListener
import `in`.talnonix.android.talnonix.interfaces.VolleyResponseListener
import `in`.talnonix.android.talnonix.models.Contacts
import `in`.talnonix.android.talnonix.utilities.VolleySingletonUtility

import java.util.Locale

import org.apache.http.client.utils.URIBuilder

/**
 * The RecyclerView passed in must already have a LinearLayoutManager, because the scroll listener
 * reads positions from it.
 */
class ContactsRecyclerViewAdapter(private val contactList: List<Contacts>, recyclerView: RecyclerView) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val context: Context = recyclerView.context
    /**
     * Shared by all rows, so that only one edit/delete panel is open at a time.
     */
    var currentLayout: ConstraintLayout? = null
    private var lastVisibleItem: Int = 0
    private var totalItemCount: Int = 0
    /**
     * How many rows before the end of the list a load is triggered.
     */
    private val visibleThreshold: Int = 5
    /**
     * While true, scrolling does not trigger another load, which keeps one scroll gesture from
     * firing many requests.
     */
    private var isLoading: Boolean = false
    private var onLoadMoreListener: OnLoadMoreListener? = null

    init {
        // The cast allows null, but onScrolled dereferences it with !!, so a missing layout
        // manager only fails on the first scroll.
        val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager?
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                totalItemCount = linearLayoutManager!!.itemCount
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                // Example: with 20 items and the last visible row at position 15, 20 <= 15 + 5
                // holds, so a load starts.
                if (!isLoading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener?.onLoadMore()
                    }
                    // Set even when no listener is registered, so loading stays blocked until
                    // setLoaded is called.
                    isLoading = true
                }
            }
        })
    }

    fun setOnLoadMoreListener(onLoadMoreListener: OnLoadMoreListener?) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    /**
     * Call this after the newly loaded items are added, otherwise no further loads are triggered.
     */
    fun setLoaded() {
        isLoading = false
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.recyclerview_contacts, parent, false)
        return ListItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return contactList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val listItemViewHolder = holder as ListItemViewHolder
        val contact = contactList[position]
        var previousContact: Contacts? = null
        if (position >= 1) {
            previousContact = contactList[position - 1]
        }

        // Upper-cases only the first character and keeps the rest as it is; an empty name would
        // throw here.
        listItemViewHolder.nameTextView.text = StringBuilder().append(contact.name.substring(0, 1).toUpperCase()).append(contact.name.substring(1)).toString()
        if (contact.phone_number.isNullOrBlank()) {
            listItemViewHolder.numberTextView.visibility = View.GONE
            // 56dp in pixels
            val px = (56 * context.resources.displayMetrics.density + 0.5f).toInt()
            listItemViewHolder.nameConstraintLayout.minHeight = px
        } else {
            listItemViewHolder.numberTextView.text = contact.phone_number
            listItemViewHolder.numberTextView.visibility = View.VISIBLE
            // Reset explicitly because view holders are recycled and may still carry the 56dp
            // height from a row without a number.
            listItemViewHolder.nameConstraintLayout.minHeight = 0
        }

        // Builds the initials. A single word gives its first two letters, so "li" becomes "LI".
        // Several words give the first letter of the first and last words, so "anna maria lee"
        // becomes "AL".
        val splitList: List<String> = contact.name.trim().split(" ")
        if (splitList.size == 1) {
            if (contact.name.length >= 2) {
                listItemViewHolder.nameCharTextView.text = contact.name.substring(0, 2).uppercase(Locale.getDefault())
            } else {
                listItemViewHolder.nameCharTextView.text = contact.name.uppercase(Locale.getDefault())
            }
        } else {
            listItemViewHolder.nameCharTextView.text = StringBuilder().append(splitList[0].substring(0, 1).uppercase(Locale.getDefault())).append(splitList[splitList.size - 1].substring(0, 1).uppercase(Locale.getDefault())).toString()
        }
        // The header letter is hidden when this row's first letter matches the previous row's,
        // ignoring case. For example, "adam" after "Alice" shows no header.
        var isPreviousSameAlphabet = false
        if (position != 0) {
            val previousString = previousContact!!.name.substring(0, 1)
            val currentString = contact.name.substring(0, 1)

            if (previousString.equals(currentString, true)) {
                listItemViewHolder.contactsHeaderTextView.visibility = View.GONE
                isPreviousSameAlphabet = true
            }
        }
        if (!isPreviousSameAlphabet) {
            listItemViewHolder.contactsHeaderTextView.text = contact.name.substring(0, 1).uppercase(Locale.getDefault())
            listItemViewHolder.contactsHeaderTextView.visibility = View.VISIBLE
        }
        // Recycled rows start with the panel closed, whatever state the previous row left them in.
        listItemViewHolder.editDeleteLayout.visibility = View.GONE
        listItemViewHolder.layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Closes the panel opened on another row before this one is shown.
                if (currentLayout != null) {
                    currentLayout!!.visibility = View.GONE
                }
                listItemViewHolder.editDeleteLayout.visibility = View.VISIBLE
                currentLayout = listItemViewHolder.editDeleteLayout
            }
        })
        listItemViewHolder.editImage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val editIntent = Intent(context, AddContactActivity::class.java)
                // Edit passes only the id, while info passes the whole Contacts object as an
                // extra.
                editIntent.putExtra("contact_id", contact.id)
                context.startActivity(editIntent)
            }
        })
        listItemViewHolder.infoImage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val contactDetailsIntent = Intent(context, ContactDetailsActivity::class.java)
                contactDetailsIntent.putExtra("contact", contact)
                context.startActivity(contactDetailsIntent)
            }
        })
        listItemViewHolder.deleteImage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Only the positive button triggers the server delete; the negative button just
                // cancels the dialog.
                val builder: AlertDialog.Builder = AlertDialog.Builder(context, R.style.AlertDialogStyle)
                val dialog = builder
                        .setTitle("Delete")
                        .setMessage("Are you sure you want to delete this contact?")
                        .setPositiveButton(android.R.string.yes) { dialog, whichButton ->
                            deleteContact(contact)
                        }
                        .setNegativeButton(android.R.string.no) { dialog, whichButton ->
                            dialog.cancel()
                        }.show()
                // getButton returns the buttons only after show(), which is why the colours are
                // set after the dialog is shown.
                val textViewYes: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                val textViewNo: Button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                textViewYes.setTextColor(Color.BLACK)
                textViewNo.setTextColor(Color.BLACK)
            }
        })

    }

    /**
     * Builds an https URL with the contact id as the last path segment and sends an HTTP DELETE
     * through VolleySingletonUtility.
     */
    fun deleteContact(contact: Contacts) {
        val uriBuilder = URIBuilder()
        uriBuilder.scheme = "https"
        uriBuilder.host = "api.cloudcall.example"
        uriBuilder.path = "/v1/contact/" + contact.id
        val url = uriBuilder.toString()
        VolleySingletonUtility.makeRequest(url, Request.Method.DELETE, context, object : VolleyResponseListener {
            override fun onResponse(response: String) {
                Toast.makeText(context, "Contact deleted successfully", Toast.LENGTH_SHORT).show()
                // The local record is removed only after the server confirms the delete, keyed by
                // the id as a string.
                Contacts.deleteContact(context, contact.id.toString())
            }

            override fun onError(error: VolleyError) {
                // On failure the local record is left as it is and only a toast is shown.
                Toast.makeText(context, "Unable to delete Contact. Please try again later", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Looks up each child view once at creation, so binding does not repeat the findViewById
     * calls.
     */
    inner class ListItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var nameTextView: TextView = itemView.findViewById(R.id.nameTextView)
        var numberTextView: TextView = itemView.findViewById(R.id.numberTextView)
        var nameCharTextView: TextView = itemView.findViewById(R.id.nameCharTextView)
        var contactsHeaderTextView: TextView = itemView.findViewById(R.id.contactsHeaderTextView)
        val editDeleteLayout: ConstraintLayout = itemView.findViewById(R.id.editDeleteLayout)
        val layout: ConstraintLayout = itemView.findViewById(R.id.contactsLayout)
        val editImage: ImageView = itemView.findViewById(R.id.editImage)
        val deleteImage: ImageView = itemView.findViewById(R.id.deleteImage)
        val infoImage: ImageView = itemView.findViewById(R.id.infoImage)
        val nameConstraintLayout: ConstraintLayout = itemView.findViewById(R.id.nameConstraintLayout)
    }


}

/*
 * Lists call notes, loads further pages as the user scrolls near the end, and deletes a note after
 * the user confirms. A scroll listener registered in init calls the OnLoadMoreListener and sets
 * isLoading, which stays set until the caller calls setLoaded. Deleting goes from a row's confirm
 * dialog, which stores the note's id in the shared id field, to deleteNote. That method sends a
 * DELETE request and, on success, calls afterNoteDelete on the AddNoteActivity and clears id.
 */
package `in`.talnonix.android.talnonix.adapters

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.VolleyError

import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.activities.AddNoteActivity
import `in`.talnonix.android.talnonix.interfaces.OnLoadMoreListener
import `in`.talnonix.android.talnonix.interfaces.VolleyResponseListener
import `in`.talnonix.android.talnonix.models.Notes
import `in`.talnonix.android.talnonix.utilities.VolleySingletonUtility

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat

import org.apache.http.client.utils.URIBuilder

/**
 * The adapter never changes notesList: getItemCount and binding read it directly, so items added
 * to the underlying list elsewhere appear once the adapter is notified.
 */
class CallLogsNotesRecyclerViewAdapter(private val notesList: List<Notes>, addNoteActivity: AddNoteActivity, recyclerView: RecyclerView) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var mOnLoadMoreListener: OnLoadMoreListener? = null
    private var isLoading: Boolean = false
    private val visibleThreshold = 5
    /**
     * Both counters are refreshed from the layout manager on every scroll event.
     */
    private var lastVisibleItem: Int = 0
    private var totalItemCount: Int = 0
    internal val context: Context = recyclerView.context
    /**
     * Held weakly, so a pending delete request does not keep a finished activity alive; get() then
     * returns null and the success callback skips the activity call.
     */
    private val activity = WeakReference<AddNoteActivity>(addNoteActivity)
    /**
     * Id of the note awaiting deletion, where empty means none. The confirm button sets it, and
     * both cancelling and a successful delete clear it.
     */
    internal var id  = ""

    fun setOnLoadMoreListener(onLoadMoreListener: OnLoadMoreListener?) {
        mOnLoadMoreListener = onLoadMoreListener
    }

    /**
     * Call this after each page has arrived. Otherwise onLoadMore never fires again.
     */
    fun setLoaded() {
        isLoading = false
    }

    /**
     * Formats as day, short month name and 24-hour time, using the device's default locale and
     * time zone.
     */
    private val simpleDateFormat = SimpleDateFormat("dd MMM HH:mm")


    init {

        // The layout manager must already be a LinearLayoutManager when the adapter is built,
        // because the scroll callback dereferences it with !!.
        val linearLayoutManager = recyclerView
                .layoutManager as LinearLayoutManager?

        // Ask for more notes once the last visible item gets near the end of the list
        recyclerView
                .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)

                        totalItemCount = linearLayoutManager!!.itemCount
                        lastVisibleItem = linearLayoutManager
                                .findLastVisibleItemPosition()
                        // Load more when the last visible item is within five of the end, e.g. 20
                        // items and item 15 visible asks once. isLoading then blocks further calls
                        // until setLoaded() is called.
                        if (!isLoading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                            if (mOnLoadMoreListener != null) {
                                mOnLoadMoreListener?.onLoadMore()
                            }
                            // Set even when no listener exists, so loading stays blocked until
                            // setLoaded is called.
                            isLoading = true
                        }
                    }
                })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.recyclerview_all_notes, parent, false)
        return ListItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val listItemViewHolder = holder as ListItemViewHolder
        val notes = notesList[position]
        listItemViewHolder.noteTextView.text = notes.message
        // notes.date is a numeric string that format treats as epoch milliseconds; toLong throws
        // if the string is not a number.
        val date: Long =  notes.date.toLong()
        val dateText = simpleDateFormat.format(date)

        // Any call type other than inbound or clicktocall, including empty or unknown values, is
        // shown as broadcast.
        when (notes.calltype) {
            "inbound" -> {
                listItemViewHolder.callTypeTextView.setText(R.string.callTypeIncoming)
                listItemViewHolder.callTypeImageView.setImageResource(R.drawable.ic_phone_callback)
            }
            "clicktocall" -> {
                listItemViewHolder.callTypeTextView.setText(R.string.callTypeClickToCall)
                listItemViewHolder.callTypeImageView.setImageResource(R.drawable.ic_phone)
            }
            else -> {
                listItemViewHolder.callTypeTextView.setText(R.string.callTypeBroadcast)
                listItemViewHolder.callTypeImageView.setImageResource(R.drawable.ic_ring_volume)
            }
        }
        // A name equal to the text "null", rather than a Kotlin null, marks a note that has no
        // contact.
        if (notes.name != "null"){
            listItemViewHolder.contactImageView.visibility = View.VISIBLE
            val details = notes.name+", "+dateText
            listItemViewHolder.noteDetailsTextView.text = details
        }
        else{
            // Views are recycled, so a note with a contact makes this image visible again.
            listItemViewHolder.contactImageView.visibility = View.GONE
            listItemViewHolder.noteDetailsTextView.text = dateText
        }
        // The listener is replaced on every bind and captures that bind's notes, so confirming
        // deletes the note the row currently shows.
        listItemViewHolder.deleteImageView.setOnClickListener {
            val dialog = AlertDialog.Builder(
                    context,
                    R.style.AlertDialogStyle
            )
                    .setTitle("Delete")
                    .setMessage("Are you sure you want to delete this note?")
                    .setPositiveButton(android.R.string.yes) { dialog, which ->
                        id = notes.id
                        deleteNote()
                    }
                    .setNegativeButton(android.R.string.no) { dialog, which ->
                        id = ""
                        dialog.cancel()
                    }
                    .show()
            // getButton only returns the buttons after show(), so the button colours are set here
            // rather than on the builder.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK)
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK)

        }
    }

    internal fun deleteNote() {
        // An empty id means no deletion was confirmed, so no request is sent.
        if(id == ""){
            return
        }
        val builder = URIBuilder()
        builder.scheme = "https"
        builder.host = "api.telephony.example"
        // The id becomes the last path segment, and URIBuilder joins scheme, host and path into
        // the request URL.
        builder.path = "/v1/call/note/$id"
        val url = builder.toString()
        VolleySingletonUtility.makeRequest(url, Request.Method.DELETE,
                context,

                object : VolleyResponseListener {
                    override fun onResponse(response: String) {
                        // If the activity has been collected, only id is cleared.
                        val activityReference = activity.get()
                        activityReference?.afterNoteDelete()
                        id = ""
                    }

                    override fun onError(error: VolleyError) {
                    }
                }
        )
    }


    override fun getItemCount(): Int {
        return notesList.size
    }

    /**
     * Looks up each row's views once, when the holder is created, so binding only sets text,
     * images and visibility.
     */
    inner class ListItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        lateinit var noteTextView: TextView
        lateinit var noteDetailsTextView: TextView
        lateinit var callTypeTextView: TextView
        lateinit var callTypeImageView: ImageView
        lateinit var contactImageView: ImageView
        lateinit var deleteImageView: ImageView

        init {
            noteTextView = itemView.findViewById(R.id.noteTextView)
            noteDetailsTextView = itemView.findViewById(R.id.noteDetailsTextView)
            callTypeTextView = itemView.findViewById(R.id.callTypeTextView)
            callTypeImageView = itemView.findViewById(R.id.notesCallTypeImageView)
            contactImageView = itemView.findViewById(R.id.contactImage)
            deleteImageView = itemView.findViewById(R.id.deleteImageView)
        }
    }
}

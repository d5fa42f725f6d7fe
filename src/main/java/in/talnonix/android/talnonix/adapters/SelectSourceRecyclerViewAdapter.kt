/*
 * Binds a list of Numbers into cards that show the name, the number and a short badge taken from
 * the name, and passes each card tap to the ClickToCallFragment given to the constructor. That
 * fragment must implement OnClickSourceListener, because the constructor assigns it straight to
 * the listener field.
 */
package `in`.talnonix.android.talnonix.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.fragments.ClickToCallFragment
import `in`.talnonix.android.talnonix.models.Numbers

/*Used as the adapter for the numbers tab in
ClickToCallFragment*/
class SelectSourceRecyclerViewAdapter(private val numberList: List<Numbers>,
                                      clickToCallFragment: ClickToCallFragment) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Set once in init and called with the adapter position of the tapped card.
     */
    val listener: OnClickSourceListener

    init {
        listener = clickToCallFragment
    }

    interface OnClickSourceListener{
        fun onClickSource(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        //Setting view for each numbers card.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.recyclerview_select_source,
            parent, false)

        return ListItemViewHolder(view)
    }

    inner class ListItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.nameTextView)
        val number: TextView = itemView.findViewById(R.id.numberTextView)
        val nameChar: TextView = itemView.findViewById(R.id.nameCharTextView)
        val layout : ConstraintLayout = itemView.findViewById(R.id.numberLayout)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // This cast holds because onCreateViewHolder only creates ListItemViewHolder instances.
        holder as ListItemViewHolder
        val currentNumber = numberList[position]
        //Assigning values to fields in number card.
        holder.name.text = currentNumber.name
        holder.number.text = currentNumber.number

        //Setting two characters of the name (all of a shorter one), skipping a prefix for 12 and
        //13 character names.
        val nameCharHelper: String= when(currentNumber.name.length){
            12 ->{
                currentNumber.name.substring(2,4)
            }
            13 -> {
                currentNumber.name.substring(3,5)
            }
            else -> {
                currentNumber.name.take(2)
            }
        }
        holder.nameChar.text = nameCharHelper

        //Setting click listener on each item
        holder.layout.setOnClickListener {
            // Reports the position captured when this card was bound, which the fragment uses to
            // pick from its own copy of the list.
            listener.onClickSource(position)
        }

    }

    override fun getItemCount(): Int = numberList.size
}

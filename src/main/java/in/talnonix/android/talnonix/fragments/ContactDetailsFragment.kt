/*
 * Shows one contact's details, taken from the host activity's intent extra "contact", on two
 * cards: a general card and an extra card with up to eleven custom fields. onCreateView inflates
 * the layout, stores every view in the file-level variables through setViews, wires the two flip
 * buttons, and then calls fillFields. A flip shrinks one card's scaleX to 0 over 200 ms. When that
 * animation ends, it swaps which card is visible and grows the other card back to 1. fillFields
 * also wires the call view, which starts ClickToCallActivity with the contact's number reduced to
 * digits and the characters :, # and ,.
 */
package `in`.talnonix.android.talnonix.fragments

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.activities.ClickToCallActivity
import `in`.talnonix.android.talnonix.models.ContactGroups
import `in`.talnonix.android.talnonix.models.Contacts

/**
 * These view references are file-level, not fields of a fragment, so one set is shared by every
 * instance. Each is null until setViews assigns it, and a use through !! before then throws a
 * NullPointerException.
 */
private var nameInitialsTextView: TextView? = null
/**
 * numberTextView and phoneNumberTextView both receive the same text from fillFields: the phone
 * number, or the name when there is no number.
 */
private var numberTextView: TextView? = null
private var phoneNumberTextView: TextView? = null
private var nameTextView: TextView? = null
private var emailTextView: TextView? = null
private var addressTextView: TextView? = null
private var companyNameTextView: TextView? = null
private var contactGroupNameTextView: TextView? = null
/**
 * Label and value for the custom rows 5 to 15. The label comes from the contact's custom_fields
 * list, and the value from the field with the same position, field_1 to field_11.
 */
private var field5LabelTextView: TextView? = null
private var field5TextView: TextView? = null
private var field6LabelTextView: TextView? = null
private var field6TextView: TextView? = null
private var field7LabelTextView: TextView? = null
private var field7TextView: TextView? = null
private var field8LabelTextView: TextView? = null
private var field8TextView: TextView? = null
private var field9LabelTextView: TextView? = null
private var field9TextView: TextView? = null
private var field10LabelTextView: TextView? = null
private var field10TextView: TextView? = null
private var field11LabelTextView: TextView? = null
private var field11TextView: TextView? = null
private var field12LabelTextView: TextView? = null
private var field12TextView: TextView? = null
private var field13LabelTextView: TextView? = null
private var field13TextView: TextView? = null
private var field14LabelTextView: TextView? = null
private var field14TextView: TextView? = null
private var field15LabelTextView: TextView? = null
private var field15TextView: TextView? = null
/**
 * After a flip only one of these two cards is visible. The button and image button below switch
 * between them.
 */
private var extraFieldsCardView: CardView? = null
private var generalFieldsCardView: CardView? = null
/**
 * Opens the extra card. It is hidden when the contact has no first custom label.
 */
private var otherFieldsButton: Button? = null
/**
 * Returns from the extra card to the general card.
 */
private var backImageButton: ImageButton? = null
/**
 * Row containers for custom rows 5 to 15. Each one is made visible only when its label exists.
 */
private var field5ConstraintLayout: ConstraintLayout? = null
private var field6ConstraintLayout: ConstraintLayout? = null
private var field7ConstraintLayout: ConstraintLayout? = null
private var field8ConstraintLayout: ConstraintLayout? = null
private var field9ConstraintLayout: ConstraintLayout? = null
private var field10ConstraintLayout: ConstraintLayout? = null
private var field11ConstraintLayout: ConstraintLayout? = null
private var field12ConstraintLayout: ConstraintLayout? = null
private var field13ConstraintLayout: ConstraintLayout? = null
private var field14ConstraintLayout: ConstraintLayout? = null
private var field15ConstraintLayout: ConstraintLayout? = null
/**
 * Gets its click listener only in fillFields, so it does nothing when no contact was found in the
 * intent.
 */
private var callNumberView: View? = null

/**
 * Holds no state of its own. Because all view references live in the file-level variables, a
 * second instance's setViews overwrites the first instance's references.
 */
class ContactDetailsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_contact_details, container, false)
        setViews(view)
        otherFieldsButton!!.setOnClickListener {
            // Flattens the general card horizontally over 200 ms. The card swap waits for the end
            // callback, so the card disappears only once it is flat.
            val generalFieldsHideAnimation = ObjectAnimator.ofFloat(generalFieldsCardView, "scaleX", 0f)
                .setDuration(200)
            generalFieldsHideAnimation.addListener(object: Animator.AnimatorListener, Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animator?) {
                    // INVISIBLE rather than GONE keeps the general card's space in the layout
                    // while the extra card is showing.
                    generalFieldsCardView!!.visibility = View.INVISIBLE
                    extraFieldsCardView!!.visibility = View.VISIBLE
                    // Given a single value, ofFloat animates from the card's current scaleX up to
                    // 1, whatever the starting value is.
                    ObjectAnimator.ofFloat(extraFieldsCardView, "scaleX", 1f)
                        .setDuration(200).start()
                }

                override fun onAnimationEnd(animation: Animation?) {

                }

                override fun onAnimationCancel(animation: Animator?) {

                }

                override fun onAnimationRepeat(animation: Animator?) {

                }

                override fun onAnimationRepeat(animation: Animation?) {

                }

                override fun onAnimationStart(animation: Animator?) {

                }

                override fun onAnimationStart(animation: Animation?) {

                }

            })
            generalFieldsHideAnimation.start()
        }

        backImageButton!!.setOnClickListener {
            // Mirror of the forward flip: flattens the extra card, then shows the general card and
            // grows it back to full width.
            val extraFieldsHideAnimation = ObjectAnimator.ofFloat(extraFieldsCardView, "scaleX", 0f)
                .setDuration(200)
            extraFieldsHideAnimation.addListener(object: Animator.AnimatorListener, Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animator?) {
                    generalFieldsCardView!!.visibility = View.VISIBLE
                    extraFieldsCardView!!.visibility = View.INVISIBLE
                    ObjectAnimator.ofFloat(generalFieldsCardView, "scaleX", 1f)
                        .setDuration(200).start()
                }

                override fun onAnimationEnd(animation: Animation?) {

                }

                override fun onAnimationCancel(animation: Animator?) {

                }

                override fun onAnimationRepeat(animation: Animator?) {

                }

                override fun onAnimationRepeat(animation: Animation?) {

                }

                override fun onAnimationStart(animation: Animator?) {

                }

                override fun onAnimationStart(animation: Animation?) {

                }

            })
            extraFieldsHideAnimation.start()
        }

        // activity!! throws when the fragment is detached. The contact comes from the host
        // activity's intent, not from fragment arguments.
        val intent = activity!!.intent
        if (intent.hasExtra("contact")) {
            // The safe cast turns an extra of another type into null. Then no field is filled, and
            // the layout's default texts stay.
            val contact = intent.getSerializableExtra("contact") as? Contacts
            if (contact != null) {
                fillFields(contact)
            }
        }
        return view
    }

    /**
     * Each lookup yields null when the id is missing from the layout, or when view itself is null.
     * A later !! on that reference then throws.
     */
    private fun setViews(view: View?) {
        numberTextView = view?.findViewById(R.id.numberTextView)
        nameInitialsTextView = view?.findViewById(R.id.nameInitialsTextView)
        phoneNumberTextView = view?.findViewById(R.id.contactNumberTextView)
        nameTextView = view?.findViewById(R.id.nameTextView)
        emailTextView = view?.findViewById(R.id.emailTextView)
        addressTextView = view?.findViewById(R.id.addressTextView)
        companyNameTextView = view?.findViewById(R.id.companyNameTextView)
        contactGroupNameTextView = view?.findViewById(R.id.contactGroupNameTextView)
        field5LabelTextView = view?.findViewById(R.id.field5LabelTextView)
        field6LabelTextView = view?.findViewById(R.id.field6LabelTextView)
        field7LabelTextView = view?.findViewById(R.id.field7LabelTextView)
        field8LabelTextView = view?.findViewById(R.id.field8LabelTextView)
        field9LabelTextView = view?.findViewById(R.id.field9LabelTextView)
        field10LabelTextView = view?.findViewById(R.id.field10LabelTextView)
        field11LabelTextView = view?.findViewById(R.id.field11LabelTextView)
        field12LabelTextView = view?.findViewById(R.id.field12LabelTextView)
        field13LabelTextView = view?.findViewById(R.id.field13LabelTextView)
        field14LabelTextView = view?.findViewById(R.id.field14LabelTextView)
        field15LabelTextView = view?.findViewById(R.id.field15LabelTextView)
        field5TextView = view?.findViewById(R.id.field5TextView)
        field6TextView = view?.findViewById(R.id.field6TextView)
        field7TextView = view?.findViewById(R.id.field7TextView)
        field8TextView = view?.findViewById(R.id.field8TextView)
        field9TextView = view?.findViewById(R.id.field9TextView)
        field10TextView = view?.findViewById(R.id.field10TextView)
        field11TextView = view?.findViewById(R.id.field11TextView)
        field12TextView = view?.findViewById(R.id.field12TextView)
        field13TextView = view?.findViewById(R.id.field13TextView)
        field14TextView = view?.findViewById(R.id.field14TextView)
        field15TextView = view?.findViewById(R.id.field15TextView)
        extraFieldsCardView = view?.findViewById(R.id.extraFieldsCardView)
        generalFieldsCardView = view?.findViewById(R.id.generalFieldsCardView)
        otherFieldsButton = view?.findViewById(R.id.otherFieldsButton)
        backImageButton = view?.findViewById(R.id.backImageButton)
        field5ConstraintLayout = view?.findViewById(R.id.field5ConstraintLayout)
        field6ConstraintLayout = view?.findViewById(R.id.field6ConstraintLayout)
        field7ConstraintLayout = view?.findViewById(R.id.field7ConstraintLayout)
        field8ConstraintLayout = view?.findViewById(R.id.field8ConstraintLayout)
        field9ConstraintLayout = view?.findViewById(R.id.field9ConstraintLayout)
        field10ConstraintLayout = view?.findViewById(R.id.field10ConstraintLayout)
        field11ConstraintLayout = view?.findViewById(R.id.field11ConstraintLayout)
        field12ConstraintLayout = view?.findViewById(R.id.field12ConstraintLayout)
        field13ConstraintLayout = view?.findViewById(R.id.field13ConstraintLayout)
        field14ConstraintLayout = view?.findViewById(R.id.field14ConstraintLayout)
        field15ConstraintLayout = view?.findViewById(R.id.field15ConstraintLayout)
        callNumberView = view?.findViewById(R.id.callNumberView)
    }

    private fun fillFields(contact: Contacts) {
        // Initials are the first character in upper case, replaced by the first two when the name
        // is longer. For example, "ab cd" gives "AB", "a b" gives "A " and "x" gives "X". An empty
        // name throws at [0].
        nameInitialsTextView!!.text = contact.name.toUpperCase()[0].toString()
        if (contact.name.length > 1) {
            nameInitialsTextView!!.text = contact.name.toUpperCase().substring(0, 2)
        }
        nameTextView!!.text = contact.name
        // Without a phone number, the name is shown in both number views.
        phoneNumberTextView!!.text = contact.phone_number ?: contact.name
        numberTextView!!.text = contact.phone_number ?: contact.name
        emailTextView!!.text = contact.email_id
        addressTextView!!.text = contact.address
        companyNameTextView!!.text = contact.company_name
        // When the contact carries no group name, the first entry that getContactGroups returns
        // for contact_group_id supplies it.
        val contactGroupName = contact.contact_group_name ?:
        ContactGroups.getContactGroups(context, contact.contact_group_id)[0].name
        contactGroupNameTextView!!.text = contactGroupName

        // Custom field labels map in order onto field_1..field_11, shown in rows 5..15
        val customFields = contact.custom_fields.trimStart(*charArrayOf()).trimEnd(*charArrayOf()).split(",")
        val customFieldsSize = customFields.size
        // An empty custom_fields string splits into one empty label, so its size is 1. Only this
        // check catches that case: it hides the extra-fields button, and the size checks below all
        // fail.
        if (customFieldsSize >= 1 && customFields[0] != "") {
            field5LabelTextView!!.text = customFields[0]
            field5TextView!!.text = contact.field_1
            field5ConstraintLayout!!.visibility = View.VISIBLE
            field5TextView!!.visibility = View.VISIBLE
            field5LabelTextView!!.visibility = View.VISIBLE
        } else {
            otherFieldsButton!!.visibility = View.GONE
        }
        // Each later block needs one more label. For example, with three labels, rows 5 to 7 show
        // field_1 to field_3, and rows 8 to 15 keep their layout visibility.
        if (customFieldsSize >= 2) {
            field6LabelTextView!!.text = customFields[1]
            field6TextView!!.text = contact.field_2
            field6ConstraintLayout!!.visibility = View.VISIBLE
            field6TextView!!.visibility = View.VISIBLE
            field6LabelTextView!!.visibility = View.VISIBLE
        }
        if (customFieldsSize >= 3) {
            field7LabelTextView!!.text = customFields[2]
            field7TextView!!.text = contact.field_3
            field7ConstraintLayout!!.visibility = View.VISIBLE
            field7TextView!!.visibility = View.VISIBLE
            field7LabelTextView!!.visibility = View.VISIBLE
        }
        if (customFieldsSize >= 4) {
            field8LabelTextView!!.text = customFields[3]
            field8TextView!!.text = contact.field_4
            field8ConstraintLayout!!.visibility = View.VISIBLE
            field8TextView!!.visibility = View.VISIBLE
            field8LabelTextView!!.visibility = View.VISIBLE
        }
        if (customFieldsSize >= 5) {
            field9LabelTextView!!.text = customFields[4]
            field9TextView!!.text = contact.field_5
            field9ConstraintLayout!!.visibility = View.VISIBLE
            field9TextView!!.visibility = View.VISIBLE
            field9LabelTextView!!.visibility = View.VISIBLE
        }
        if (customFieldsSize >= 6) {
            field10LabelTextView!!.text = customFields[5]
            field10TextView!!.text = contact.field_6
            field10ConstraintLayout!!.visibility = View.VISIBLE
            field10TextView!!.visibility = View.VISIBLE
            field10LabelTextView!!.visibility = View.VISIBLE
        }
        if (customFieldsSize >= 7) {
            field11LabelTextView!!.text = customFields[6]
            field11TextView!!.text = contact.field_7
            field11ConstraintLayout!!.visibility = View.VISIBLE
            field11TextView!!.visibility = View.VISIBLE
            field11LabelTextView!!.visibility = View.VISIBLE
        }
        if (customFieldsSize >= 8) {
            field12LabelTextView!!.text = customFields[7]
            field12TextView!!.text = contact.field_8
            field12ConstraintLayout!!.visibility = View.VISIBLE
            field12TextView!!.visibility = View.VISIBLE
            field12LabelTextView!!.visibility = View.VISIBLE
        }
        if (customFieldsSize >= 9) {
            field13LabelTextView!!.text = customFields[8]
            field13TextView!!.text = contact.field_9
            field13ConstraintLayout!!.visibility = View.VISIBLE
            field13TextView!!.visibility = View.VISIBLE
            field13LabelTextView!!.visibility = View.VISIBLE
        }
        if (customFieldsSize >= 10) {
            field14LabelTextView!!.text = customFields[9]
            field14TextView!!.text = contact.field_10
            field14ConstraintLayout!!.visibility = View.VISIBLE
            field14TextView!!.visibility = View.VISIBLE
            field14LabelTextView!!.visibility = View.VISIBLE
        }
        // Labels past the eleventh have no row and are not shown.
        if (customFieldsSize >= 11) {
            field15LabelTextView!!.text = customFields[10]
            field15TextView!!.text = contact.field_11
            field15ConstraintLayout!!.visibility = View.VISIBLE
            field15TextView!!.visibility = View.VISIBLE
            field15LabelTextView!!.visibility = View.VISIBLE
        }

        // Registered here rather than in onCreateView, so only a loaded contact can be called.
        callNumberView!!.setOnClickListener {
            val callIntent = Intent(context, ClickToCallActivity::class.java)
            // Removes every character except digits, ':', '#' and ','. For example, "+1 (555)
            // 010-99#2" becomes "155501099#2". A name used as the fallback with no digits gives an
            // empty string.
            val cleanPhoneNumber = if (contact.phone_number != null) contact.phone_number!!
                .replace("[^0-9:#,]".toRegex(), "") else contact.name.replace(
                "[^0-9:#,]".toRegex(),
                ""
            )
            // ClickToCallActivity receives the cleaned number under the key "phone_number".
            callIntent.putExtra("phone_number", cleanPhoneNumber)
            startActivity(callIntent)
        }
    }
}

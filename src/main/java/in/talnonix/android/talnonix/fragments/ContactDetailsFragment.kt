package `in`.talnonix.android.talnonix.fragments

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * These view references are file-level, not fields of a fragment, so one set is shared by every
 * instance. Each must be assigned before it is read, or an UninitializedPropertyAccessException is
 * thrown.
 */
internal lateinit var backImageButton: ImageButton
internal lateinit var nameTextView: TextView
internal lateinit var companyNameTextView: TextView
internal lateinit var emailTextView: TextView
internal lateinit var nameInitialsTextView: TextView
internal lateinit var numberTextView: TextView
internal lateinit var addressTextView: TextView
internal lateinit var contactGroupNameTextView: TextView
internal lateinit var callNumberView: View
internal lateinit var phoneNumberTextView: TextView
internal lateinit var generalFieldsCardView: CardView
internal lateinit var extraFieldsCardView: CardView
internal lateinit var otherFieldsButton: Button
/**
 * Fields 5 through 15 each come as a container, a label and a value; the container is what a row
 * is hidden or shown by, so all three must be kept in step for each number.
 */
internal lateinit var field5ConstraintLayout: ConstraintLayout
internal lateinit var field5LabelTextView: TextView
internal lateinit var field5TextView: TextView
internal lateinit var field6ConstraintLayout: ConstraintLayout
internal lateinit var field6LabelTextView: TextView
internal lateinit var field6TextView: TextView
internal lateinit var field7ConstraintLayout: ConstraintLayout
internal lateinit var field7LabelTextView: TextView
internal lateinit var field7TextView: TextView
internal lateinit var field8ConstraintLayout: ConstraintLayout
internal lateinit var field8LabelTextView: TextView
internal lateinit var field8TextView: TextView
internal lateinit var field9ConstraintLayout: ConstraintLayout
internal lateinit var field9LabelTextView: TextView
internal lateinit var field9TextView: TextView
internal lateinit var field10ConstraintLayout: ConstraintLayout
internal lateinit var field10LabelTextView: TextView
internal lateinit var field10TextView: TextView
internal lateinit var field11ConstraintLayout: ConstraintLayout
internal lateinit var field11LabelTextView: TextView
internal lateinit var field11TextView: TextView
internal lateinit var field12ConstraintLayout: ConstraintLayout
internal lateinit var field12LabelTextView: TextView
internal lateinit var field12TextView: TextView
internal lateinit var field13ConstraintLayout: ConstraintLayout
internal lateinit var field13LabelTextView: TextView
internal lateinit var field13TextView: TextView
internal lateinit var field14ConstraintLayout: ConstraintLayout
internal lateinit var field14LabelTextView: TextView
internal lateinit var field14TextView: TextView
internal lateinit var field15ConstraintLayout: ConstraintLayout
internal lateinit var field15LabelTextView: TextView
internal lateinit var field15TextView: TextView

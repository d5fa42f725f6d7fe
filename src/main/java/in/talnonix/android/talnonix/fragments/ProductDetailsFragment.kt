/*
 * Shows the billing details of one product, picked by an integer ID passed in the fragment
 * arguments, and animates a bar showing how much of its plan is used. onCreateView inflates the
 * layout, binds the views, reads the stored "billing_details" JSON string and hands it to
 * parseProductDetails. That method fills the text views and sets planUsedPercent, which onResume
 * later animates. If parsing fails, the error is logged, a toast is shown and the host activity is
 * finished.
 */
package `in`.talnonix.android.talnonix.fragments

import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.utilities.Logger
import `in`.talnonix.android.talnonix.utilities.ProgressBarAnimation
import `in`.talnonix.android.talnonix.utilities.StorageUtility

import java.text.DecimalFormat
import java.text.SimpleDateFormat

import kotlin.math.roundToInt

import org.json.JSONObject

class ProductDetailsFragment : Fragment() {
    private lateinit var productNameTextView: TextView
    private lateinit var productPriceTextView: TextView
    private lateinit var setupCostTextView: TextView
    private lateinit var autoRenewTextView: TextView
    private lateinit var startDateTextView: TextView
    private lateinit var renewalDateTextView: TextView
    private lateinit var remainingTimeTextView: TextView
    private lateinit var totalMinutesTextView: TextView
    private lateinit var pulseRateTextView: TextView
    private lateinit var channelsTextView: TextView
    private lateinit var additionalChargesTextView: TextView
    private lateinit var amountPaidTextView: TextView
    private lateinit var renewalDateLabelTextView: TextView
    private lateinit var progressBar: ProgressBar

    /**
     * Written by parseProductDetails and read by onResume; it stays 0 when no product matches or
     * parsing fails before it is set.
     */
    private var planUsedPercent = 0f

    companion object {
        private const val TAG = "ProductDetailsFragment"
        /**
         * Argument key under which the caller must store a nonzero Int product ID.
         */
        const val EXTRA_ID = "ProductDetailsFragment_ID"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_product_details, container, false)

        // Must run before parsing, because parseProductDetails writes to the lateinit views.
        findAndSetViews(rootView)

        // Missing arguments and a missing key both give 0, so either case throws here, outside the
        // try block.
        val productID: Int = arguments?.getInt(EXTRA_ID) ?: 0
        if (productID == 0) {
            throw IllegalArgumentException("Invalid value for argument $EXTRA_ID")
        }
        val billingDetails = StorageUtility.getString("billing_details", context)

        // JSON, date and number errors from parsing all land in the catch below.
        try {
            parseProductDetails(billingDetails, productID)
        } catch (e: Exception) {
            Logger.warn(TAG, "ProductDetailsFragment.onCreateView: Error while parsing product details", e)
            Toast.makeText(activity?.applicationContext, "Some error occurred. Please try again later.", Toast.LENGTH_SHORT).show()
            activity?.finish()
        }

        return rootView
    }

    /**
     * Scans the "products" array for the first entry whose product_id equals productID; with no
     * match, the views keep their layout text.
     */
    private fun parseProductDetails(billingDetails: String, productID: Int) {
        val productsArray = JSONObject(billingDetails).getJSONArray("products")

        for (i in 0 until productsArray.length()) {
            val product = productsArray.getJSONObject(i)
            if (product.getInt("product_id") == productID) {
                productNameTextView.text = product.getString("product_name")
                // DecimalFormat applies only the last grouping interval, so 150000 formats as
                // "150,000.00".
                val decimalFormat = DecimalFormat("##,##,##0.00")
                productPriceTextView.text = "₹ ${decimalFormat.format(product.getInt("sub_amount"))}"
                setupCostTextView.text = "₹ ${decimalFormat.format(product.getInt("setup_cost"))}"
                if (product.getInt("auto_renew") == 1) {
                    autoRenewTextView.text = "Auto Renew: ON"
                } else {
                    autoRenewTextView.text = "Auto Renew: OFF"
                }

                // The locale is taken from the system configuration, using the deprecated field
                // below API 24.
                val locale = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Resources.getSystem().configuration.locales[0]
                } else {
                    @Suppress("DEPRECATION")
                    Resources.getSystem().configuration.locale
                }

                // A date string not matching this pattern throws ParseException, which
                // onCreateView catches.
                val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale)
                val startDate = inputFormat.parse(product.getString("product_start_date"))
                val outputFormat = SimpleDateFormat("dd MMMM yyyy", locale)
                startDateTextView.text = outputFormat.format(startDate!!)
                val endDate = inputFormat.parse(product.getString("product_end_date"))

                // The same auto_renew flag decides whether the end date is labelled as a renewal
                // or an end.
                if (product.getInt("auto_renew") == 1) {
                    renewalDateLabelTextView.text = "Renewal Date"
                } else {
                    renewalDateLabelTextView.text = "End Date"
                }
                renewalDateTextView.text = outputFormat.format(endDate!!)

                val totalMinutes = product.getString("minutes")
                val minuteBalance = product.getString("minute_balance")
                remainingTimeTextView.text = minuteBalance
                // Worked example for the percent below: 123 left of 500 gives 0.246, then 2460
                // after scaling and rounding, then 24.6, so 75.4 percent used. A total and balance
                // both of 0 give NaN, and roundToInt throws on NaN.
                totalMinutesTextView.text = "Remaining of $totalMinutes"
                // Share of plan minutes already used, rounded to two decimals
                planUsedPercent =
                    100 - ((minuteBalance.toInt().toFloat() / totalMinutes.toInt()) * 10000).roundToInt() / 100f

                pulseRateTextView.text =
                    "${product.getString("pulse_rate_inbound")} ( ↑ ), ${product.getString("pulse_rate_outbound")} ( ↓ )"
                channelsTextView.text = product.getInt("channels").toString()
                additionalChargesTextView.text =
                    "₹ ${product.getString("additional_charges_inbound")} ( ↑ ), ₹ ${product.getString("additional_charges_outbound")} ( ↓ )"

                // Unlike sub_amount and setup_cost, this value is read as a string and converted
                // with toFloat, so it may hold decimals.
                amountPaidTextView.text =
                    "₹ ${decimalFormat.format(product.getString("amount_charged").toFloat())}"

                // Stops at the first match, so any later entries with the same ID are ignored.
                break
            }
        }
    }

    /**
     * Binds every view field; a missing ID makes the later writes to that view fail.
     */
    private fun findAndSetViews(v: View) {
        productNameTextView = v.findViewById(R.id.productNameTextView)
        productPriceTextView = v.findViewById(R.id.productPriceTextView)
        setupCostTextView = v.findViewById(R.id.setupCostTextView)
        autoRenewTextView = v.findViewById(R.id.autoRenewTextView)
        startDateTextView = v.findViewById(R.id.startDateTextView)
        renewalDateTextView = v.findViewById(R.id.renewalDateTextView)
        remainingTimeTextView = v.findViewById(R.id.remainingTimeTextView)
        totalMinutesTextView = v.findViewById(R.id.totalMinutesTextView)
        pulseRateTextView = v.findViewById(R.id.pulseRateTextView)
        channelsTextView = v.findViewById(R.id.channelsTextView)
        additionalChargesTextView = v.findViewById(R.id.additionalChargesTextView)
        amountPaidTextView = v.findViewById(R.id.amountPaidTextView)
        renewalDateLabelTextView = v.findViewById(R.id.renewalDateLabelTextView)
        progressBar = v.findViewById(R.id.progressBar)
    }

    /**
     * Makes the fill animation run only on the first resume, so returning to the fragment does not
     * replay it.
     */
    private var resumeFlag = true

    override fun onResume() {
        super.onResume()
        if(resumeFlag) {
            val anim = ProgressBarAnimation(progressBar, 0f, planUsedPercent)
            // Waits 200 ms before the bar starts filling.
            anim.startOffset = 200
            // For 75.4 percent this gives 1054 ms. A balance above the total makes the percent
            // negative. Below -30 percent the duration is negative, and the animation keeps its
            // default length.
            val duration = planUsedPercent * 10 + 300
            if (duration >= 0) {
                anim.duration = duration.toLong()
            }
            progressBar.startAnimation(anim)
        }
        resumeFlag = false
    }
}

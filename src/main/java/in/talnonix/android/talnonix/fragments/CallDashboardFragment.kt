package `in`.talnonix.android.talnonix.fragments

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Request
import com.android.volley.VolleyError
import com.google.android.material.navigation.NavigationView

import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.activities.DashboardActivity
import `in`.talnonix.android.talnonix.adapters.DashboardAgentsRecyclerViewAdapter
import `in`.talnonix.android.talnonix.adapters.MyNumbersRecyclerViewAdapter
import `in`.talnonix.android.talnonix.interfaces.VolleyResponseListener
import `in`.talnonix.android.talnonix.models.Agent
import `in`.talnonix.android.talnonix.models.Numbers
import `in`.talnonix.android.talnonix.models.Permissions
import `in`.talnonix.android.talnonix.models.UserDetail
import `in`.talnonix.android.talnonix.utilities.InputFilterMinMax
import `in`.talnonix.android.talnonix.utilities.Logger
import `in`.talnonix.android.talnonix.utilities.StorageUtility
import `in`.talnonix.android.talnonix.utilities.VolleySingletonUtility

import java.text.DecimalFormat
import java.text.SimpleDateFormat

import kotlin.math.ceil

import org.apache.http.client.utils.URIBuilder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Dashboard screen for call stats, billing, the user's numbers and, for supervisors, agents. It
 * listens for agent and permission fetches and unregisters both in onDestroyView.
 */
class CallDashboardFragment : Fragment(), Agent.LifeCycleListener, Permissions.LifeCycleListener {
    private lateinit var missedCalls : CardView                     //card view to hold missed calls data
    private lateinit var broadcasts : CardView                      //card view to hold broadcast data
    private lateinit var answeredCalls : CardView                   //card view to hold answered calls data
    private lateinit var clicktocall : CardView                     //card view to hold clicktocall data
    private lateinit var dueChargeCardView : CardView               //card view to hold due charge amount data
    private lateinit var nextBillingCardView : CardView             //card view to hold next billing date data
    private lateinit var smsRemainingCardView : CardView            //card view to hold sms remaining data

    private lateinit var totalMissedCalls : TextView          //to show total missed calls value in missed calls card view
    private lateinit var totalMissed : TextView               //to show total missed calls value in missed calls details card view
    private lateinit var ivrMissed : TextView                 //to show total ivr missed calls value in missed calls details card view
    private lateinit var cancelledMissed : TextView          //to show total cancelled missed calls value in missed calls details card view
    private lateinit var agentMissed : TextView                //to show total agent missed calls value in missed calls details card view
    private lateinit var totalAnsweredCalls : TextView       //to show total answered calls value in answered calls card view
    private lateinit var broadcastTotalConnect : TextView    //to show total broadcast calls connected value in broadcast calls card view
    private lateinit var clickToCallTotalConnect : TextView  //to show total clicktocall calls connected value in clicktocall calls card view
    private lateinit var availableBalance : TextView         //to show available balance value in available balance card view
    private lateinit var dueCharge : TextView                //to show due charge value in due charge card view
    private lateinit var nextBillingDate : TextView          //to show next billing date value in next billing card view
    private lateinit var smsRemaining : TextView             //to show sms remaining value in sms card view
    private lateinit var myNumberLabel : TextView            //label to show 'My Numbers' text
    private lateinit var billingLabel : TextView             //label to show 'Billing Info' text
    private lateinit var navBarBalance : TextView

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout          //layout to allow swiping down to fetch dashboard details on refreshing and display a progress bar
    private lateinit var recyclerView : RecyclerView                     //recycler view to display all user's numbers assigned to it as holder views.
    private lateinit var agentsRecyclerView : RecyclerView               //recycler view to display all user's agent details as holder views.
    private var mAdapter: RecyclerView.Adapter<*>? = null                //adapter to update information about numbers. this is passed on to recycler view
    private var mNumbers: MutableList<Numbers>? = null                   //an array list to hold all numbers data of the user fetched from API
    private lateinit var addBalanceTextView: TextView                    //text view to display 'Add Balance' text
    private lateinit var nameTextView : TextView
    private lateinit var addBalanceLayout: ConstraintLayout              //layout to display available balance
    private lateinit var overlay: RelativeLayout                         //layout to display progress bar while fetching data
    private lateinit var billingCards: LinearLayout
    private lateinit var shadow: View

    private lateinit var agentLabel: TextView
    private lateinit var agentsAdapter: DashboardAgentsRecyclerViewAdapter
    private var supervisorPermission = false

    private var mContext: Context? = null

    /**
     * Interval in days sent as the "interval" parameter. Together with number it forms the cache
     * key "dashboard_<day>_<number>".
     */
    private var day = 1
    /**
     * An empty string means all numbers, so the default cache key for one day is "dashboard_1_".
     */
    private var number=""

    /**
     * Amount including tax from the add-balance dialog. This tax-inclusive value is what is passed
     * to generateOrderId, not the typed amount.
     */
    var totalAmount = 0
    @SuppressLint("SetTextI18n")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        /*
         * inflating fragment_call_dashboard.xml
         * calling setView method with inflated view as parameter.
         * showing cached dashboard data and animating the cards in on first display.
         * adding an onRefresh listener on 'swipe to refresh layout' so that when it is refreshed, dashboard calls are executed.
         * setting on click listener on 'Add Balance' text view that is present in dashboard layout.
         * calling fetchDashboardDetails() to fetch dashboard information
         */
        val view=inflater.inflate(R.layout.fragment_call_dashboard, container, false)
        // Kept so the listener callbacks can still reach storage when context is null.
        mContext = context
        // setView must run first, because every lateinit view used below is assigned there.
        setView(view)
        mNumbers=ArrayList()
        // The order of this list sets the entrance order: each card starts 150 ms after the
        // previous one.
        val viewList = ArrayList<CardView>()
        viewList.add(missedCalls)
        viewList.add(answeredCalls)
        viewList.add(broadcasts)
        viewList.add(clicktocall)
        viewList.add(dueChargeCardView)
        viewList.add(nextBillingCardView)
        viewList.add(smsRemainingCardView)
        try {
            val userDetail = UserDetail.getInstance(activity as Context)
            nameTextView.text = userDetail.username
        }
        catch (e : Exception){
            Logger.warn("CallDashboardFragment","CallDashboardFragment.onCreateView: Error occured while fetching user details",e)
            nameTextView.setText(R.string.drawer_name_placeholder)
        }
        // Cached data is shown at once so the screen is not empty while the network request runs.
        val api = StorageUtility.getString("dashboard_" + day + "_" + number, context)
        if (api != null && api !="") {
            init(api)
        }
        // The cards animate only once per activity flag. The flag is cleared so later recreations
        // of the view skip the animation.
        if((activity as? DashboardActivity)?.animationFlag == true){
            animateCards(viewList)
            (activity as? DashboardActivity)?.animationFlag = false
        }
        swipeRefreshLayout.setOnRefreshListener {
            fetchDashboardDetails()
            permissionFetched()
        }
        // Register before calling permissionFetched, which may start a fetch whose result arrives
        // through this listener.
        Permissions.registerListener(this)
        permissionFetched()

        addBalanceTextView.setOnClickListener {
            val dialog = Dialog(context!!, R.style.DialogNoMargin)
            dialog.setContentView(R.layout.fragment_add_amount)
            dialog.window!!.setGravity(Gravity.BOTTOM)
            dialog.show()
            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val editText = dialog.findViewById<EditText>(R.id.amountEditText)
            val gradientDrawable: GradientDrawable = editText.background as GradientDrawable
            gradientDrawable.setStroke(3, Color.WHITE)
            val taxAmount=dialog.findViewById<TextView>(R.id.taxTextView)
            val totalAmountTV=dialog.findViewById<TextView>(R.id.totalAmountTextView)
            val cancel=dialog.findViewById<TextView>(R.id.cancelTextView)
            val proceedToPayment=dialog.findViewById<Button>(R.id.makePaymentButton)
            // The field accepts 0 to 169491. At the cap, tax is ceil(169491 * 0.18) = 30509, so
            // the total is 200000.
            editText.filters = arrayOf<InputFilter>(InputFilterMinMax("0", "169491"))
            editText.addTextChangedListener(object: TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    try{
                        var balance = 0
                        if (s.isNotEmpty()) {
                            // Any parse error is swallowed by the catch below, and the tax and
                            // total labels keep their previous values.
                            balance = s.toString().toInt()
                            // Typing 0 clears the field. That fires this watcher again with empty
                            // text, which resets the labels to ₹0.
                            if (balance == 0) {
                                editText.setText("")
                            }
                        }
                        // Tax is 18% rounded up to a whole rupee. For example, 100 gives 18 and a
                        // total of 118, and 11 gives ceil(1.98) = 2 and a total of 13.
                        val taxAmountInt: Int = ceil(balance * .18).toInt();
                        totalAmount=balance+taxAmountInt
                        taxAmount.text="\u20b9$taxAmountInt"
                        totalAmountTV.text="\u20b9$totalAmount"
                    }
                    catch (e : Exception){
                        //Nothing
                    }
                }

                override fun afterTextChanged(s: Editable) {
                    //Nothing
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    //Nothing
                }
            })
            cancel.setOnClickListener {
                dialog.dismiss()
            }
            proceedToPayment.setOnClickListener {
                val totalAmountString=editText.text.toString()
                if(totalAmountString.isEmpty()){
                    val alertDialog=AlertDialog.Builder(context!!).setTitle("Error").setMessage("Amount field can not be empty.").setPositiveButton("Ok",null).show()
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK)
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK)
                }
                else{
                    // The minimum check uses the entered amount before tax, so 10 is accepted and
                    // the order goes out for 12.
                    val minimumAmount = 10
                    val totalAmountValue : Int
                    try{
                        totalAmountValue=totalAmountString.toInt()
                    }
                    catch(e : Exception){
                        Logger.warn("CallDashboardFragment","CallDashboardFragment.onCreateView: Error occurred while converting amount to integer",e)
                        return@setOnClickListener
                    }
                    if(totalAmountValue < minimumAmount){
                        val alertDialog=AlertDialog.Builder(context!!).setTitle("Error").setMessage("Amount should be above \u20b910.").setPositiveButton("Ok",null).show()
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK)
                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK)
                    }
                    else if(totalAmountValue > 169491){
                        // amounts above the input limit are ignored
                    }
                    else {
                        (activity as? DashboardActivity)?.generateOrderId(totalAmount.toString())
                        dialog.dismiss()
                    }
                }
            }
        }
        // The cached data is already on screen, so this refresh runs without the blocking overlay.
        fetchDashboardDetails(false)
        return view
    }

    /**
     * Called by the host to change the filter. Calls that arrive before the view exists are
     * ignored.
     */
    fun filter(day: String, number: String)
    {
        /*
             * a method that when invoked, set the global parameters for day and numbers so that it can be passed to dashboard api.
             * method first checks whether the view is not null or not.
             * this is done because filter function can be invoked before view is created.
             * if view is not empty, day parameter is set by checking day sent by when method is invoked.
             * this is done because dashboard api takes interval as a number of days like 1,2,4,7,14,30 and not labels like '7 Days'.
             * any unknown label falls back to an interval of 1 day.
             * if number parameter is equal to 'All Numbers' then number parameter is set to an empty string because then dashboard api returns data related to all numbers that user has.
             * if a particular brand number is chosen then the same is assigned to 'number' parameter which is passed to dashboard api.
             * in the end, dashboard details are fetched again with updated day and number parameter
             */

        if (view == null)
            return
        // Unknown labels fall back to 1 day, so two labels can share the same cache entry.
        this.day = when (day) {
            "30 Days" -> 30
            "1 Day" -> 1
            "2 Days" -> 2
            "4 Days" -> 4
            "7 Days" -> 7
            "14 Days" -> 14
            else -> 1
        }
        this.number = if (number == "All Numbers")
            ""
        else
            number
        // On a cache hit, the cached data is shown and refreshed quietly. On a miss, the overlay
        // is shown until the request finishes.
        val api = StorageUtility.getString("dashboard_" + this.day + "_" + this.number, context)
        if (api != null && api !="") {
            parse(api)
            fetchDashboardDetails(false)
        } else {
            fetchDashboardDetails()
        }
    }

    /**
     * Card i becomes visible after i * interval ms. With seven cards and 150 ms, the last one
     * starts at 900 ms.
     */
    private fun animateCards(cardViewList : List<CardView>, interval: Int = 150){
        for(i in cardViewList.indices){
            // A new Handler is created on the calling thread, which is the main thread from
            // onCreateView, so the runnables run there.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    // Move In Animation
                    cardViewList[i].visibility = View.VISIBLE
                    moveInAnimations(cardViewList[i])
                }
            }, (i * interval).toLong())
        }
    }

    /**
     * A one-second fade combined with a 20 px upward slide.
     */
    private fun moveInAnimations(cardView: CardView) {
        val fadeInAnimation = AlphaAnimation(0.0f, 1.0f)
        val slideInAnimation = TranslateAnimation(0f, 0f, 20f, 0f)
        val set = AnimationSet(true)
        set.addAnimation(fadeInAnimation)
        set.addAnimation(slideInAnimation)
        set.duration = 1000

        cardView.startAnimation(set)
    }

    private fun manageBlinkEffect(cardView: CardView,textView: TextView) {
        // Alpha is masked off, so the start color is the card color at full opacity. The text
        // seems to appear out of the card background.
        val bgColor = String.format("#%06X",
            cardView.cardBackgroundColor.defaultColor and 0xFFFFFF
        ) //converting the background color to a hex string
        // The animation changes textColor from the background color back to the current color over
        // 1500 ms.
        val animator = ObjectAnimator.ofInt(textView, "textColor",
            Color.parseColor(bgColor), textView.textColors.defaultColor)
        animator.duration = 1500
        animator.setEvaluator(ArgbEvaluator())
        animator.repeatMode = ValueAnimator.REVERSE
        animator.start()
    }

    /**
     * Caching and parsing happen only on success. The answer is cached under the day and number it
     * was asked for, and shown only while that filter is still the current one.
     */
    private fun fetchDashboardDetails(showLoader: Boolean = true) {
        /*
         * a method that fetches dashboard details from dashboard api with parameters of day and number fetched from filter method
         * uses a volley singleton instance then makes a request.
         * the response from the api is cached and passed to the parse method.
         * once the request finishes, the swipe refresh layout stops refreshing and the progress overlay is hidden.
         * on error, the refreshing operation is immediately stopped.
         */

        val context = context ?: return
        // Pull-to-refresh and quiet refreshes pass false and rely on the swipe indicator instead.
        if(showLoader) overlay.visibility = View.VISIBLE

        val uriBuilder = URIBuilder()
        uriBuilder.scheme = "https"
        uriBuilder.host = "api.dashboard.example"
        uriBuilder.path = "/v1/dashboard"
        uriBuilder.setParameter("interval", day.toString())

        /*
        number is empty when all numbers are selected
         */
        uriBuilder.setParameter("number", number)
        val url = uriBuilder.toString()
        val key = "dashboard_$day" + "_$number"
        VolleySingletonUtility.makeRequest(url, Request.Method.GET, context, object : VolleyResponseListener {
            override fun onResponse(response: String) {
                /*
                on success, data is stored as a string in the storage
                and the method parse is invoked to parse the string to json objects
                 */
                if(view == null || activity == null) return
                // Each filter combination is cached separately, so switching back to it later can
                // show data instantly. An answer for a filter changed meanwhile is only cached: the
                // current filter's own request is still to answer.
                StorageUtility.setString(key, response, context)
                if (key != "dashboard_$day" + "_$number") return
                parse(response)
                swipeRefreshLayout.isRefreshing = false
                overlay.visibility = View.GONE
            }

            override fun onError(error: VolleyError) {
                /*
                    on error, swipe refresh layout is cancelled
                    progress bar is not shown anymore
                 */
                if(view == null || activity == null) return
                swipeRefreshLayout.isRefreshing = false
                overlay.visibility = View.GONE
            }
        })
    }

    /**
     * First-paint fill from the cache with no blink effect. Any missing key stops the fill at that
     * point and is only logged.
     */
    private fun init(api: String) {
        /*
        the cached api response is converted to an object of JSON object
        and its values are shown in the text views.
         */
        val numberFormat = DecimalFormat("##,##,##0.00")
        // DecimalFormat uses only the last grouping size, so this groups by three: 1234567 becomes
        // "1,234,567".
        val americanFormat = DecimalFormat("##,##,##0")
        try {
            val dashboard = JSONObject(api)
            val callStats = JSONObject(dashboard.getString("call_stats"))
            totalMissedCalls.text = americanFormat.format(callStats.getInt("total_missed_calls")).toString()
            totalAnsweredCalls.text = americanFormat.format(callStats.getInt("answered_by_agent_calls")).toString()
            clickToCallTotalConnect.text = americanFormat.format(callStats.getInt("c2c_connected_calls")).toString()
            broadcastTotalConnect.text = americanFormat.format(callStats.getInt("broadcast_connected_calls")).toString()
            availableBalance.text = getString(R.string.currency_symbol) + " " + numberFormat.format(dashboard.getDouble("user_balance"))
            // The raw balance is saved under "Balance" for use outside this screen.
            StorageUtility.setString("Balance", dashboard.getDouble("user_balance").toString(), context)
            dueCharge.text = getString(R.string.currency_symbol) + " " + numberFormat.format(dashboard.getDouble("due_charges"))
            smsRemaining.text = americanFormat.format(dashboard.getInt("sms_balance")).toString()
            if (dashboard.getString("next_billing_date")!="null") {
                val date=SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dashboard.getString("next_billing_date"))
                val formatter = SimpleDateFormat("dd-MMM-yyyy")
                nextBillingDate.text= formatter.format(date!!.time)
            }
        } catch (e: Exception) {
            Logger.error("CallDashboardFragment","CallDashboardFragment.init: Failure initializing textViews",e)
        }
    }

    @SuppressLint("SetTextI18n")
    fun parse(api: String) {
        /*
        api response is converted to an object of JSON object.
        only changed values are updated, with a blink effect on their card.
        mNumbers is cleared before it is filled again.
        array of api results with key 'user_numbers' is assigned to array.
        if the length of array is greater than 0, numbers data is set to mNumbers.
        with the data, adapter is invoked with mNumbers list and context passed in the parameters
         */
        val numberFormat = DecimalFormat("##,##,##0.00")
        val americanFormat = DecimalFormat("##,##,##0")
        try {
            val dashboard = JSONObject(api)
            val callStats = JSONObject(dashboard.getString("call_stats"))
            // The missed-call breakdown lines are always overwritten, with no change check.
            totalMissed.text= "Total Missed Calls: "+callStats.getInt("total_missed_calls")
            ivrMissed.text= "IVR/Auto-attendant: "+callStats.getInt("dropped_on_ivr_or_auto")
            agentMissed.text= "Department/Agent: "+callStats.getInt("dropped_on_dept_or_agent")
            cancelledMissed.text= "Cancelled: "+callStats.getInt("dropped_directly")

            if(totalMissedCalls.text.toString()!=americanFormat.format(callStats.getInt("total_missed_calls")).toString()){
                manageBlinkEffect(missedCalls,totalMissedCalls)
                totalMissedCalls.text = (americanFormat.format(callStats.getInt("total_missed_calls")).toString())
            }
            if(totalAnsweredCalls.text.toString()!=americanFormat.format(callStats.getInt("answered_by_agent_calls")).toString()) {
                manageBlinkEffect(answeredCalls,totalAnsweredCalls)
                totalAnsweredCalls.text = (americanFormat.format(callStats.getInt("answered_by_agent_calls")).toString())
            }
            if(clickToCallTotalConnect.text.toString()!=americanFormat.format(callStats.getInt("c2c_connected_calls")).toString()) {
                manageBlinkEffect(clicktocall,clickToCallTotalConnect)
                clickToCallTotalConnect.text = (americanFormat.format(callStats.getInt("c2c_connected_calls")).toString())
            }
            if(broadcastTotalConnect.text.toString()!=americanFormat.format(callStats.getInt("broadcast_connected_calls")).toString()) {
                manageBlinkEffect(broadcasts,broadcastTotalConnect)
                broadcastTotalConnect.text = (americanFormat.format(callStats.getInt("broadcast_connected_calls")).toString())
            }
            // A balance change also updates the nav drawer header, without a blink.
            if(availableBalance.text.toString()!="₹ "+numberFormat.format(dashboard.getDouble("user_balance"))) {
                navBarBalance.text = "₹ " + numberFormat.format(dashboard.getDouble("user_balance"))
                availableBalance.text = "₹ " + numberFormat.format(dashboard.getDouble("user_balance"))
            }
            if(dueCharge.text.toString()!="₹ "+numberFormat.format(dashboard.getDouble("due_charges"))) {
                manageBlinkEffect(dueChargeCardView,dueCharge)
                dueCharge.text = "₹ " + numberFormat.format(dashboard.getDouble("due_charges"))
            }
            if(smsRemaining.text.toString()!=americanFormat.format(dashboard.getInt("sms_balance")).toString()) {
                manageBlinkEffect(smsRemainingCardView,smsRemaining)
                smsRemaining.text = (americanFormat.format(dashboard.getInt("sms_balance")).toString())

            }
            val dateFormat=SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            // If the server sends "null" for the date, the label falls back to "N/A".
            var date : String? = "N/A"
            if (dashboard.getString("next_billing_date")!="null") {
                val parsedDate=dateFormat.parse(dashboard.getString("next_billing_date"))
                val formatter = SimpleDateFormat("dd-MMM-yyyy")
                val oldDate = nextBillingDate.text.toString()
                if(oldDate!=formatter.format(parsedDate!!.time)){
                    manageBlinkEffect(nextBillingCardView,nextBillingDate)
                    date = (formatter.format(parsedDate.time).toString())
                }
                else{
                    date = oldDate
                }
            }
            nextBillingDate.text = date
            // When context is gone, the numbers list is skipped but the text updates above have
            // already been applied.
            val jsonArray = JSONArray(dashboard.getString("user_numbers"))
            if (context == null) {
                return
            }
            var shouldViewDIDNumbers = true
            val permissions = StorageUtility.getString(StorageUtility.PERMISSIONS, context)
            // Permissions are not stored yet. A fetch is started and the number list stays hidden
            // until it arrives.
            if (permissions == null) {
                Permissions.fetch(requireContext())
                shouldViewDIDNumbers = false
            } else {
                shouldViewDIDNumbers = JSONObject(permissions).getJSONObject("did_numbers").getBoolean("view")
            }
            if (jsonArray.length() > 0 && shouldViewDIDNumbers) {
                // The list is cleared only when new data will replace it. An empty result keeps
                // old entries but hides the label.
                mNumbers!!.clear()
                for (i in 0 until jsonArray.length()) {
                    val internalObj = jsonArray.getJSONObject(i)
                    val numbers = Numbers()
                    numbers.number = internalObj.getString("alias")
                    numbers.name = internalObj.getString("assigned_to")
                    numbers.service = internalObj.getString("assigned_type")
                    numbers.didName = internalObj.getString("name")
                    numbers.didDescription = internalObj.getString("description")
                    numbers.serviceId = internalObj.getString("assigned_to_id")
                    numbers.sms = internalObj.getString("sms_template")
                    numbers.id=internalObj.getInt("id")
                    mNumbers!!.add(numbers)
                }
                // A new adapter is built on every parse rather than notifying the old one.
                mAdapter = MyNumbersRecyclerViewAdapter(mNumbers, context)
                recyclerView.adapter = mAdapter
            } else {
                myNumberLabel.visibility = View.GONE
            }
        } catch (e: JSONException) {
            Logger.error("CallDashboardFragment", "CallDashboardFragment.parse: Error occurred while Dashboard API response",e)
        }
    }

    private fun setView(v: View) {
        /*
         * initializing view variables with the corresponding ids in the layout.
         */
        val navView: NavigationView = activity!!.findViewById(R.id.nav_view)
        navBarBalance = navView.getHeaderView(0).findViewById(R.id.drawerBalanceTextView)
        swipeRefreshLayout = v.findViewById(R.id.swipeRefresh)
        totalMissedCalls = v.findViewById(R.id.missedCallsTextView)
        totalMissed = v.findViewById(R.id.totalMissedCallsTextView)
        ivrMissed = v.findViewById(R.id.ivrMissedCallsTextView)
        agentMissed = v.findViewById(R.id.agentMissedCallTextView)
        cancelledMissed = v.findViewById(R.id.canceledMissedCallsTextView)
        broadcastTotalConnect = v.findViewById(R.id.broadcastTotalConnectedTextView)
        totalAnsweredCalls = v.findViewById(R.id.answeredCallTextView)
        clickToCallTotalConnect = v.findViewById(R.id.clicktocallTotalConnectedTextView)
        availableBalance = v.findViewById(R.id.availableBalanceTextView)
        dueCharge = v.findViewById(R.id.dueChargeTextView)
        smsRemaining = v.findViewById(R.id.smsRemainingTextView)
        nextBillingDate = v.findViewById(R.id.nextBillingDateTextView)
        recyclerView = v.findViewById(R.id.myNumbersDisplayRecyclerView)
        missedCalls = v.findViewById(R.id.missedCallsCardView)
        answeredCalls = v.findViewById(R.id.answeredCallsCardView)
        broadcasts = v.findViewById(R.id.broadcastCardView)
        clicktocall = v.findViewById(R.id.clicktocallCardView)
        dueChargeCardView = v.findViewById(R.id.dueChargeCardView)
        smsRemainingCardView = v.findViewById(R.id.smsRemainingCardView)
        nextBillingCardView = v.findViewById(R.id.nextBillingDateCardView)
        myNumberLabel = v.findViewById(R.id.myNumbersTextView)
        overlay=activity!!.findViewById(R.id.callDashboardOverlay)
        addBalanceTextView = v.findViewById(R.id.addBalanceTextView)
        nameTextView = v.findViewById(R.id.nameText)
        addBalanceLayout=v.findViewById(R.id.balanceDisplayLayout)
        billingCards = v.findViewById(R.id.billingCards)
        billingLabel = v.findViewById(R.id.billingLabel)
        shadow = v.findViewById(R.id.shadow)
        agentLabel = v.findViewById(R.id.agentsTextView)
        agentsRecyclerView = v.findViewById(R.id.agentsRecyclerView)
    }

    /**
     * Rebuilds the agent list from stored agents. It keeps at most 5 entries, taking only those
     * with agent_cdr set to true.
     */
    override fun fetchSuccess() {
        val context = context ?: mContext
        val unparsedData = StorageUtility.getString(StorageUtility.AGENTS, context)
        if (unparsedData != null) {
            try {
                // The list is cleared before parsing, so a parse error can leave it partly filled.
                // The finally block still applies visibility and notifies the adapter.
                agentList.clear()
                val agents = JSONArray(unparsedData)
                for(i in 0 until agents.length() ) {
                    if(agentList.size == 5) break
                    val agentData = agents.getJSONObject(i)
                    if (agentData.has("agent_cdr") && agentData.getBoolean("agent_cdr")) {
                        val agent = Agent()
                        agent.name = agentData.getString("name")
                        agent.calls_answered = agentData.getInt("calls_answered")
                        agent.call_missed = agentData.getInt("calls_missed")
                        agent.status = agentData.getInt("custom_status")
                        agentList.add(agent)
                    }
                }
            }
            catch (e : Exception){
                Logger.error("CallDashboardFragment","CallDashboardFragment.Unable to fetch Agents",e, true)
            }
            finally {
                // The agent section is shown only to supervisors who have at least one agent.
                if (agentList.size != 0 && supervisorPermission) {
                    agentLabel.visibility = View.VISIBLE
                    agentsRecyclerView.visibility = View.VISIBLE
                } else {
                    agentLabel.visibility = View.GONE
                    agentsRecyclerView.visibility = View.GONE
                }
                agentsAdapter.notifyDataSetChanged()
            }
        }
    }

    private val agentList = ArrayList<Agent>()

    override fun onDestroyView() {
        super.onDestroyView()
        Agent.unregisterListener(this)
        Permissions.unregisterListener(this)
    }

    /**
     * Applies role-based visibility: supervisors see agents, agents see numbers only, and all
     * others see numbers and billing.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun permissionFetched() {
        val context = context ?: mContext
        val permissionsString = StorageUtility.getString(StorageUtility.PERMISSIONS, context)
        if (permissionsString==null) {
            // The result of this fetch comes back through this listener, which calls this method
            // again.
            Permissions.fetch(requireContext())
            return
        }
        try {
            val permissions = JSONObject(permissionsString)
            if (!permissions.getJSONObject("did_numbers").getBoolean("view")) {
                myNumberLabel.visibility = View.GONE
                recyclerView.visibility = View.GONE
            }
            if (permissions.getJSONObject("dashboard").getBoolean("supervisor")) {
                supervisorPermission = true

                myNumberLabel.visibility = View.GONE
                recyclerView.visibility = View.GONE
                // do not show billing content to supervisors.
                billingLabel.visibility = View.GONE
                billingCards.visibility = View.GONE
                addBalanceLayout.visibility = View.GONE
                shadow.visibility = View.GONE
                // The stored agents are shown first, then refreshed. Agent.fetch reports back
                // through fetchSuccess.
                Agent.registerListener(this)
                // The adapter wraps the same agentList instance, so fetchSuccess only needs to
                // mutate the list and notify.
                agentsAdapter = DashboardAgentsRecyclerViewAdapter(agentList, requireContext())
                agentsRecyclerView.adapter = agentsAdapter
                if (StorageUtility.getString(StorageUtility.AGENTS, context) != null) {
                    fetchSuccess()
                }
                Agent.fetch(context)
            }
            else if (permissions.getJSONObject("dashboard").getBoolean("agent")) {
                supervisorPermission = false

                agentLabel.visibility = View.GONE
                agentsRecyclerView.visibility = View.GONE

                myNumberLabel.visibility = View.VISIBLE
                recyclerView.visibility = View.VISIBLE
                // do not show billing content to agents.
                billingLabel.visibility = View.GONE
                billingCards.visibility = View.GONE
                addBalanceLayout.visibility = View.GONE
                shadow.visibility = View.GONE
            }
            else {
                supervisorPermission = false

                agentLabel.visibility = View.GONE
                agentsRecyclerView.visibility = View.GONE

                myNumberLabel.visibility = View.VISIBLE
                recyclerView.visibility = View.VISIBLE

                billingLabel.visibility = View.VISIBLE
                billingCards.visibility = View.VISIBLE
                addBalanceLayout.visibility = View.VISIBLE
                shadow.visibility = View.VISIBLE
            }
        }
        catch (e : Exception){
            Logger.error("CallDashboardFragment","CallDashboardFragment.permissionFetched: Error occurred while parsing permissions")
        }
    }

    companion object {
        const val TAG = "CallDashboardFragment"
    }

}

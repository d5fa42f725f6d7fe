/*
 * Stands for the backend's endpoints of billing, orders, transactions, payments, plans and history:
 * the billing details (api.voiceportal.example), Razorpay orders (api.telephony.example,
 * api.voicedesk.example), the transactions ledger (api.telephony.example:8446/api), online payments
 * and due charges (api.provider.example), and the client portal's plans and history
 * (<client>.voiceportal.example/app/billing). An order is only created here: nothing pays it, so it
 * stays unpaid and the balance does not change.
 */
package in.talnonix.stubs;

import static in.talnonix.stubs.State.list;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

final class BillingRoutes {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ORDER_ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    static void register(Router r) {
        r.session("GET", "/v1/billing/details", BillingRoutes::details);
        r.session("POST", "/v1/billing/razorpay/order", BillingRoutes::order);
        r.session("GET", "/v1/transactions", call -> Reply.ok(list(call.account, "transactions")));
        r.session("GET", "/v1/billing/online_payments", call -> Reply.ok(list(call.account, "online_payments")));
        r.session("GET", "/v1/billing/due_charges", call -> Reply.ok(list(call.account, "due_charges")));
        r.session("POST", "/app/billing/api_billing_list.php", call -> portal(call, "plans"));
        r.session("POST", "/app/billing/api_billing_history.php", call -> portal(call, "billing_history"));
    }

    /**
     * The account's figures: name, user_balance, duecharge (the open amounts of its unpaid due
     * charges), credit_limit, sms_balance, next_billing_date, billing_type, products, subscriptions;
     * 403 for a role without billing.view.
     */
    static Reply details(Call call) throws Exception {
        JSONObject view = call.state.permissions(call.account).optJSONObject("billing");
        if (view == null || !view.optBoolean("view")) {
            return Reply.error(403, "You are not allowed to view billing");
        }
        JSONObject billing = call.account.optJSONObject("billing");
        if (billing == null) {
            return Reply.error(404, "No billing account");
        }
        double due = 0;
        JSONArray charges = list(call.account, "due_charges");
        for (int i = 0; i < charges.length(); i++) {
            JSONObject charge = charges.getJSONObject(i);
            if (!"paid".equals(charge.optString("payment_status"))) {
                due += charge.optDouble("open_amount", 0);
            }
        }
        return Reply.ok(new JSONObject()
                .put("name", call.account.optString("name"))
                .put("user_balance", call.account.optDouble("balance", 0))
                .put("duecharge", due)
                .put("credit_limit", billing.optInt("credit_limit"))
                .put("sms_balance", billing.opt("sms_balance"))
                .put("next_billing_date", billing.opt("next_billing_date"))
                .put("billing_type", billing.optInt("billing_type"))
                .put("products", billing.optJSONArray("products"))
                .put("subscriptions", billing.optJSONArray("subscriptions")));
    }

    /**
     * Form amount: the whole-rupee total, 18% tax included. Creates a Razorpay-style order and
     * records it, unpaid, in the account's online payments and transactions: {"order_id": ...}.
     */
    static Reply order(Call call) throws Exception {
        int amount;
        try {
            amount = Integer.parseInt(call.filled("amount"));
        } catch (RuntimeException e) {
            return Reply.error(422, "The amount must be a whole number of rupees.");
        }
        if (amount < 1) {
            return Reply.error(422, "The amount must be at least 1.");
        }
        StringBuilder orderId = new StringBuilder("order_");
        for (int i = 0; i < 14; i++) {
            orderId.append(ORDER_ID_CHARS.charAt(RANDOM.nextInt(ORDER_ID_CHARS.length())));
        }
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // The amount added whose tax (18%, rounded up to whole rupees, as the app adds it) makes the total.
        int added = (int) (amount / 1.18) + 1;
        while (added + (int) Math.ceil(added * 0.18) > amount) {
            added--;
        }
        list(call.account, "online_payments").put(new JSONObject()
                .put("order_id", orderId)
                .put("created_at", now)
                .put("amount_paid", amount)
                .put("amount_added", added)
                .put("tax", amount - added)
                .put("gateway", "razorpay")
                .put("status", "created"));
        list(call.account, "transactions").put(new JSONObject()
                .put("payment", amount)
                .put("balance", call.account.optDouble("balance", 0))
                .put("type", 3)
                .put("description", "Razorpay order " + orderId)
                .put("comment", "Awaiting payment")
                .put("time", now));
        return Reply.ok(new JSONObject().put("order_id", orderId));
    }

    /** The client portal's lists, for form api_access=1: {"data": [...]} on one line. */
    static Reply portal(Call call, String key) throws Exception {
        if (!"1".equals(call.param("api_access"))) {
            return Reply.error(403, "API access required");
        }
        return Reply.ok(new JSONObject().put("data", list(call.account, key)));
    }
}

/*
 * Lists call broadcast campaigns and sends start, pause, end, resume and delete actions for them
 * to a REST API through VolleySingletonUtility. Tapping a card expands its bottom panel and the
 * action row that fits the campaign's status. Two fields remember that panel and row, so a tap on
 * another card collapses them first. Each action goes through broadcastAction: after a delete its
 * response removes the row, and otherwise it calls update_entry to refetch the campaign, overwrite
 * the model's fields and rebind every row. A rebind hides each row's panel, so the shared
 * open-panel field is cleared wherever a panel is hidden.
 */
package in.talnonix.android.talnonix.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.activities.CallBroadcastActivity;
import in.talnonix.android.talnonix.interfaces.VolleyResponseListener;
import in.talnonix.android.talnonix.models.CallBroadcast;
import in.talnonix.android.talnonix.utilities.ExpandCollapse;
import in.talnonix.android.talnonix.utilities.Logger;
import in.talnonix.android.talnonix.utilities.VolleySingletonUtility;

import java.util.List;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class CallBroadcastRecyclerViewAdapter extends RecyclerView.Adapter<CallBroadcastRecyclerViewAdapter.ViewHolder> {
    /**
     * The field holds the caller's list reference, so the remove after a delete changes the same
     * list object that was passed in.
     */
    List<CallBroadcast> list;
    CallBroadcastActivity callBroadcastActivity;
    /**
     * Action row expanded inside the open panel; it is collapsed together with currentBottomLayout
     * when another card is opened.
     */
    LinearLayout currentLinearLayout = null;
    String TAG = "CallBroadcastRecyclerViewAdapter";
    /**
     * Bottom panel of the row that is currently expanded, or null when none is open; the card
     * click listener compares against it to ignore a second tap on the same row.
     */
    LinearLayout currentBottomLayout = null;
    /**
     * Set only in update_entry's success handler, so it stays null until the first refetch has
     * answered.
     */
    CallBroadcast lastFetchedBroadcast;
    Context mContext;

    public CallBroadcastRecyclerViewAdapter(List<CallBroadcast> list, CallBroadcastActivity callBroadcastActivity, Context context) {
        this.list = list;
        this.callBroadcastActivity = callBroadcastActivity;
        this.mContext = context;
    }

    @Override
    public CallBroadcastRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recyclerview_callbroadcast, parent, false);
        return new CallBroadcastRecyclerViewAdapter.ViewHolder(view);


    }

    @Override
    public void onBindViewHolder(final CallBroadcastRecyclerViewAdapter.ViewHolder holder, final int position) {
        CallBroadcast cb = list.get(position);
        //---set the data to textview---
        holder.bottomLayout.setVisibility(View.GONE);
        // Hidden by the rebind, the panel is no longer the open one, so a tap opens it again.
        if (currentBottomLayout == holder.bottomLayout) {
            currentBottomLayout = null;
        }
        // The name's first letter is uppercased and the list name is appended in parentheses; a
        // name "sales" with list "leads" becomes "Sales (leads)", 13 characters.
        SpannableString colorstring = new SpannableString(cb.getName().substring(0, 1).toUpperCase() + cb.getName().substring(1) + " (" + cb.getListName() + ")");
        // The span starts at the name's length and runs for the list name's length plus 3,
        // covering " (", the list name and ")"; in the example that is indices 5 to 13, shrunk to
        // 80% size here and greyed on the next line.
        colorstring.setSpan(new RelativeSizeSpan(0.8f), cb.getName().length(), cb.getName().length() + cb.getListName().length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        colorstring.setSpan(new ForegroundColorSpan(Color.parseColor("#808080")), cb.getName().length(), cb.getName().length() + cb.getListName().length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.name.setText(colorstring, TextView.BufferType.SPANNABLE);
        SpannableString concurrentLimitString = new SpannableString("Concurrent Limit: " + cb.getConcurrentLimit());
        // "Concurrent Limit: " is 18 characters, so the colour starts at 18 and covers the limit's
        // digits; a limit of 25 colours indices 18 to 20.
        concurrentLimitString.setSpan(new ForegroundColorSpan(Color.parseColor("#4565DD")), 18, Integer.toString(cb.getConcurrentLimit()).length() + 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.concurrentlimit.setText(concurrentLimitString , TextView.BufferType.SPANNABLE);
        SpannableString ringTimeoutString = new SpannableString("Ring Timeout: " + cb.getTimeout());
        // "Ring Timeout: " is 14 characters; a timeout of 30 colours indices 14 to 16.
        ringTimeoutString.setSpan(new ForegroundColorSpan(Color.parseColor("#4565DD")), 14, Integer.toString(cb.getTimeout()).length() + 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.ringtimeout.setText(ringTimeoutString , TextView.BufferType.SPANNABLE);
        // Up to two leading characters, uppercased, form the avatar text; a one-character name is
        // shown whole.
        if (cb.getName().length() >= 2) {
            holder.nameCharTextView.setText(cb.getName().substring(0, 2).toUpperCase());
        } else {
            holder.nameCharTextView.setText(cb.getName().toUpperCase());
        }
        int statusCode = cb.getStatus();
        // Status 1 shows green, 2 yellow and 0 grey; any other value sets no image here.
        switch (statusCode) {
            case 1:
                holder.statusImage.setImageResource(R.drawable.ic_circle_green);
                break;
            case 2:
                holder.statusImage.setImageResource(R.drawable.ic_circle_yellow);
                break;
            case 0:
                holder.statusImage.setImageResource(R.drawable.ic_circle_grey);
                break;
        }

        // Action codes for broadcastAction are 1 start, 3 end, 2 pause and 4 resume, and both end
        // buttons send 3; each lambda captures the campaign and the position from this bind.
        holder.startLinearLayout.setOnClickListener(v -> broadcastAction(1, cb.getId(), position));
        holder.endLinearLayout.setOnClickListener(v -> broadcastAction(3, cb.getId(), position));
        holder.pauseLinearLayout.setOnClickListener(v -> broadcastAction(2, cb.getId(), position));
        holder.resumeLinearLayout.setOnClickListener(v -> broadcastAction(4, cb.getId(), position));
        holder.endLinearLayout1.setOnClickListener(v -> broadcastAction(3, cb.getId(), position));
        // Delete asks for confirmation first; only "Yes" sends code 5, and "No" just closes the
        // dialog.
        holder.deleteLinearLayout.setOnClickListener(v -> {
            AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                    .setTitle("Delete Broadcast")
                    .setMessage("Are you sure you want to delete this Broadcast?")
                    .setPositiveButton("Yes", (dialog, which) -> broadcastAction(5, cb.getId(), position))
                    .setNegativeButton("No", null)
                    .show();
            // The buttons are fetched after show() because AlertDialog creates them only then;
            // before that, getButton returns null.
            Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setTextColor(Color.BLACK);
            Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setTextColor(Color.BLACK);
        });


        // A tap on the card that is already open returns early, so its panel stays open; opening a
        // different card first collapses the previous panel over 400 ms and its action row over
        // 100 ms.
        holder.cardView.setOnClickListener(view -> {
            if (currentBottomLayout != null) {
                if (currentBottomLayout == holder.bottomLayout) {
                    return;
                }
                ExpandCollapse.collapse(currentBottomLayout, 400);
                ExpandCollapse.collapse(currentLinearLayout, 100);
            }


            holder.bottomLayout.setVisibility(View.VISIBLE);
            currentBottomLayout = holder.bottomLayout;
            // Status is read at tap time, so after update_entry has changed it the next open shows
            // the matching row: 0 offers start and delete, 1 pause and end, anything else resume
            // and end.
            if (cb.getStatus() == 0) {
                ExpandCollapse.expand(holder.startDeletelayout, 400);
                currentLinearLayout = holder.startDeletelayout;
                holder.pauseEndLayout.setVisibility(View.GONE);
                holder.resumeEndLayout.setVisibility(View.GONE);
            } else if (cb.getStatus() == 1) {
                holder.startDeletelayout.setVisibility(View.GONE);
                ExpandCollapse.expand(holder.pauseEndLayout, 400);
                currentLinearLayout = holder.pauseEndLayout;
                holder.resumeEndLayout.setVisibility(View.GONE);
            } else {
                holder.startDeletelayout.setVisibility(View.GONE);
                holder.pauseEndLayout.setVisibility(View.GONE);
                ExpandCollapse.expand(holder.resumeEndLayout, 400);
                currentLinearLayout = holder.resumeEndLayout;
            }
        });
    }

    /**
     * The toast reads lastFetchedBroadcast before the request started by update_entry has
     * answered, so it shows whatever entry was fetched last. If none has been fetched yet,
     * lastFetchedBroadcast is null.
     */
    void edit(int pos) {
        update_entry(pos);
        Toast.makeText(mContext, lastFetchedBroadcast.getName(), Toast.LENGTH_SHORT).show();

    }

    /**
     * Builds the request URL for one action code and sends it; the success and the error handler
     * both hide the open panel. An unknown code keeps the base path and GET.
     */
    void broadcastAction(int action, int cb_id, int pos) {
        URIBuilder builder = new URIBuilder();
        String REQUEST_URL;
        // GET is passed as the HTTP method for codes 1 to 4; only code 5 switches to
        // DELETE, on the base path.
        int method = Request.Method.GET;
        builder.setScheme("https");
        builder.setHost("api.telephony.example");
        builder.setPath("/v1/broadcast/");
        switch (action) {
            case 1:
                builder.setPath("/v1/broadcast/start/");
                break;
            case 2:
                builder.setPath("/v1/broadcast/pause/");
                break;
            case 3:
                builder.setPath("/v1/broadcast/end/");
                break;
            case 4:
                builder.setPath("/v1/broadcast/resume/");
                break;
            case 5:
                method = com.android.volley.Request.Method.DELETE;
        }
        // The id is appended after the path's trailing slash, so code 2 for id 42 gives a path
        // ending in /v1/broadcast/pause/42, and code 5 a path ending in /v1/broadcast/42.
        REQUEST_URL = builder.toString() + cb_id;
        VolleyResponseListener volleyResponseListener = new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {

                // The buttons are only reachable from an expanded row, but a rebind since (e.g. a
                // scroll) may have hidden it already. Once hidden it is no longer the open row, so
                // a tap on the card opens it again.
                if (currentBottomLayout != null) {
                    currentBottomLayout.setVisibility(View.GONE);
                }
                currentBottomLayout = null;
                try {
                    // The response must be a JSON object with a "message" key; a missing key or
                    // non-JSON text throws, is logged, and leaves the list unchanged.
                    JSONObject responseObject = new JSONObject(response);
                    // Only this exact message counts as a deletion; any other message is treated
                    // as a status change and triggers a refetch of the row.
                    if ((responseObject.getString("message")).equals("Broadcast deleted")) {
                        Toast.makeText(mContext, "Broadcast campaign deleted successfully!", Toast.LENGTH_SHORT).show();
                        // pos is the position captured at bind; notifyDataSetChanged then rebinds
                        // every row, so each row's listeners capture its new position.
                        list.remove(pos);
                        notifyDataSetChanged();
                    } else {
                        // The refetch runs only while pos still indexes the list, for example not
                        // after earlier deletions have shrunk it below pos.
                        if (list.size() > 0 && pos >= 0 && pos < list.size()) { // if entry exists in the list
                            update_entry(pos);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "CallBroadcastRecyclerViewAdapter.broadcastAction.onResponse: Error occurred while parsing broadcast action response", e, true);
                }
            }


            @Override
            public void onError(VolleyError error) {
                // The open panel is hidden even on failure, and a tap opens it again; the server's
                // message, if it is JSON, is toasted.
                if (currentBottomLayout != null) {
                    currentBottomLayout.setVisibility(View.GONE);
                }
                currentBottomLayout = null;
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    // The body bytes are decoded with the platform's default charset before being
                    // parsed as JSON.
                    String jsonResponse = new String(response.data);
                    JSONObject responseObject;
                    try {
                        responseObject = new JSONObject(jsonResponse);
                        Toast.makeText(mContext, responseObject.getString("message"), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Logger.error(TAG, "CallBroadcastRecyclerViewAdapter.broadcastAction.onError: Error occurred while parsing network response", e, true);
                    }

                }

            }
        };
        VolleySingletonUtility.makeRequest(REQUEST_URL, method, mContext, volleyResponseListener);

    }

    /**
     * Fetches one campaign by id with GET and, on success, writes its fields into the existing
     * model object and then rebinds all rows, which also hides every open panel.
     */
    void update_entry(final int position) {
        final CallBroadcast c = list.get(position);
        URIBuilder builder = new URIBuilder();
        builder.setScheme("https");
        builder.setHost("api.telephony.example");
        builder.setPath("/v1/broadcast/" + c.getId());
        VolleyResponseListener volleyResponseListener = new VolleyResponseListener() {
            @Override
            public void onResponse(String s) {
                try {
                    // The body is expected to be a JSON array whose first element is the campaign;
                    // an empty array or a missing key throws, is logged, and leaves the row
                    // unchanged.
                    JSONArray array = new JSONArray(s);
                    JSONObject broadcastObject = array.getJSONObject(0);
                    c.setName(broadcastObject.getString("name"));
                    c.setDescription(broadcastObject.getString("description"));
                    c.setConcurrentLimit(broadcastObject.getInt("cuncurrent_limit"));
                    c.setStatus(broadcastObject.getInt("status"));
                    c.setTimeout(broadcastObject.getInt("timeout"));
                    c.setDestinationName(broadcastObject.getString("destination"));
                    c.setDestinationId(broadcastObject.getInt("destination_id"));
                    c.setCallerIdNumber(broadcastObject.getString("caller_id_number"));
                    c.setStartDateTime(broadcastObject.getString("start_date_time"));
                    c.setEndDateTime(broadcastObject.getString("end_date_time"));
                    c.setNumberRetries(broadcastObject.getInt("number_of_retry"));
                    // JSON null reads back as the string "null", so these two fields are set only
                    // when the server sent a value and otherwise keep their previous values.
                    if (!broadcastObject.get("retry_after_minutes").toString().equals("null"))
                        c.setRetryAfterMinutes(broadcastObject.getInt("retry_after_minutes"));
                    if (!broadcastObject.get("list_id").toString().equals("null"))
                        c.setListId(broadcastObject.getInt("list_id"));
                    // Stores the updated object at the position it was read from and records it as
                    // the one edit's toast reads.
                    list.set(position, c);
                    lastFetchedBroadcast = c;
                    notifyDataSetChanged();
                } catch (Exception e) {
                    Logger.error(TAG, "CallBroadcastRecyclerViewAdapter.update_entry.onResponse: Error occurred while parsing broadcast response", e, true);
                }
            }


            @Override
            public void onError(VolleyError error) {
                // Failures are only logged; the row keeps its old data.
                VolleyLog.e(error.getMessage());
            }
        };
        VolleySingletonUtility.makeRequest(builder.toString(), Request.Method.GET, mContext, volleyResponseListener);
    }


    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up one row's views once; startDeletelayout, pauseEndLayout and resumeEndLayout are the
     * three action rows, and the card click expands one of them according to status.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView concurrentlimit;
        TextView ringtimeout;
        CardView cardView;
        LinearLayout startDeletelayout;
        LinearLayout pauseEndLayout;
        LinearLayout resumeEndLayout;
        ImageView statusImage;
        TextView nameCharTextView;
        LinearLayout bottomLayout;
        LinearLayout startLinearLayout;
        LinearLayout deleteLinearLayout;
        LinearLayout pauseLinearLayout;
        LinearLayout endLinearLayout;
        LinearLayout resumeLinearLayout;
        LinearLayout endLinearLayout1;

        public ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.callBroadcastNameTextView);
            concurrentlimit = view.findViewById(R.id.concurrentLimitTextview);
            ringtimeout=view.findViewById(R.id.ringTimeoutTextView);
            cardView = view.findViewById(R.id.cardView);
            startDeletelayout = view.findViewById(R.id.startDeleteLayout);
            pauseEndLayout = view.findViewById(R.id.pauseEndLayout);
            resumeEndLayout = view.findViewById(R.id.resumeEndLayout);
            statusImage = view.findViewById(R.id.statusImageView);
            nameCharTextView = view.findViewById(R.id.nameCharTextView);
            bottomLayout = view.findViewById(R.id.bottomLayout);
            startLinearLayout = view.findViewById(R.id.startLinearLayout);
            deleteLinearLayout = view.findViewById((R.id.deleteLinearLayout));
            pauseLinearLayout = view.findViewById(R.id.pauseLinearLayout);
            endLinearLayout = view.findViewById(R.id.endLinearLayout);
            resumeLinearLayout = view.findViewById(R.id.resumeLinearLayout);
            endLinearLayout1 = view.findViewById(R.id.endLinearLayout1);

        }
    }
}

/*
 * Lets the user write or edit the note on one call and browse earlier notes for the same client
 * number. Intent extras supply the client number, the call id and optionally the existing note.
 * The save menu item either POSTs a new note or PUTs an edited one, and every successful save
 * reloads page 1. fetchNotes requests a page through the shared URIBuilder, whose "page" parameter
 * is reset to 1 by pull-to-refresh or advanced by the adapter's load-more callback; page 1
 * replaces the list while later pages append. Every callback returns early once the activity is
 * destroyed.
 */
package in.talnonix.android.talnonix.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.adapters.CallLogsNotesRecyclerViewAdapter;
import in.talnonix.android.talnonix.interfaces.VolleyResponseListener;
import in.talnonix.android.talnonix.models.Notes;
import in.talnonix.android.talnonix.utilities.AlertUtilities;
import in.talnonix.android.talnonix.utilities.Logger;
import in.talnonix.android.talnonix.utilities.VolleySingletonUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddNoteActivity extends AppCompatActivity {

    private EditText addNoteEditText;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private RelativeLayout overlay;
    private RecyclerView.LayoutManager layoutManager;
    private List<Notes> notesList;
    private CallLogsNotesRecyclerViewAdapter adapter;
    /**
     * Shared by all list fetches: its path carries the client number, and only its "page"
     * parameter changes between requests.
     */
    private URIBuilder uriBuilder;
    /**
     * 1-based number of the page last requested; fetchNotes clears the list only when it is 1.
     */
    private int page = 1;
    private String clientNumber;
    private String id;
    private TextView allNotesTextView;
    private TextView noNotesFound;
    /**
     * Note text as passed in the intent, or "" when none was given; it decides between create and
     * update and lets an unchanged save send nothing.
     */
    private String note = "";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.save_icon) {
            // Identical text sends no request. Otherwise an empty original means the call has no
            // note yet, so it is created; e.g. note "" and text "Call back" goes to addNote, while
            // note "Busy" and text "Call back" goes to updateNote.
            if (!note.equals(addNoteEditText.getText().toString())) {
                if (note.equals("")) {
                    addNote();
                } else {
                    updateNote();
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_note);
        setViews();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            clientNumber = bundle.getString("client_number");
            id = bundle.getString("id");
            if (getIntent().hasExtra("note")) {
                note = bundle.getString("note");
                addNoteEditText.setText(note);
            }

        }

        getSupportActionBar().setTitle("Notes");
        page = 1;

        uriBuilder = new URIBuilder();
        uriBuilder.setScheme("https");
        uriBuilder.setHost("api.telephony.example");
        // The client number read from the extras above is fixed into the path here, so it has to
        // be read first; the page parameter is added afterwards.
        uriBuilder.setPath("/v1/call/notes/" + clientNumber);

        // A refresh always restarts from page 1, so fetchNotes replaces the list rather than
        // appending to it.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            page = 1;
            uriBuilder.setParameter("page", String.valueOf(1));
            fetchNotes();
        });

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The first page is requested here. Both adapters built in onCreate display this same list
        // object, so clearing or appending to it changes what they show.
        if (notesList == null) {
            notesList = new ArrayList<>();
            uriBuilder.setParameter("page", String.valueOf(page));
            adapter = new CallLogsNotesRecyclerViewAdapter(notesList, this, recyclerView);

            recyclerView.setAdapter(adapter);
            fetchNotes();
        }

        adapter = new CallLogsNotesRecyclerViewAdapter(notesList, this, recyclerView);

        recyclerView.setAdapter(adapter);
        // Each load-more advances one page: after page 1 the next request asks for page 2, then 3.
        // fetchNotes calls setLoaded on every outcome, response or error.
        adapter.setOnLoadMoreListener(() -> {
            page += 1;
            uriBuilder.setParameter("page", String.valueOf(page));
            fetchNotes();
        });

    }

    public void setViews() {
        addNoteEditText = findViewById(R.id.addNoteEditText);
        recyclerView = findViewById(R.id.allNotesRecyclerView);
        overlay = findViewById(R.id.notesOverlay);
        swipeRefreshLayout = findViewById(R.id.allnotesSwipeRefreshLayout);
        allNotesTextView = findViewById(R.id.allNotesTextView);
        noNotesFound = findViewById(R.id.noNotesFoundTextView);
    }

    public void fetchNotes() {
        // Pull-to-refresh stays disabled while this request is in flight and is re-enabled in both
        // callbacks.
        swipeRefreshLayout.setEnabled(false);
        overlay.setVisibility(View.VISIBLE);
        VolleySingletonUtility.makeRequest(uriBuilder.toString(), Request.Method.GET, this, new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {
                // Volley can deliver after the activity is gone, so the callback returns before
                // touching its views.
                if (AddNoteActivity.this.isDestroyed()) {
                    return;
                }
                swipeRefreshLayout.setRefreshing(false);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("results");
                    // Page 1 replaces the list and later pages append, so a refresh after
                    // scrolling to page 3 leaves only the first page shown.
                    if (page == 1) {
                        notesList.clear();
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject noteObject = jsonArray.getJSONObject(i);
                        Notes notes = new Notes();
                        notes.setId(noteObject.getString("_id"));
                        // Each result must carry _id, calldate.$date.$numberLong (kept as a
                        // string), call_hint, and notes.message and notes.name. A missing key
                        // throws and ends the loop, while notes already added before it stay in
                        // the list.
                        notes.setDate(noteObject.getJSONObject("calldate").getJSONObject("$date").getString("$numberLong"));
                        notes.setCalltype(noteObject.getString("call_hint"));
                        notes.setMessage(noteObject.getJSONObject("notes").getString("message"));
                        notes.setName(noteObject.getJSONObject("notes").getString("name"));
                        notesList.add(notes);
                    }
                } catch (JSONException e) {
                    Logger.error("AddNoteActivity", "AddNoteActivity.fetchNotes.onResponse: Error occurred while parsing notes", e, true);
                } finally {
                    swipeRefreshLayout.setEnabled(true);
                    overlay.setVisibility(View.INVISIBLE);
                    if (notesList.size() != 0) {
                        recyclerView.setVisibility(View.VISIBLE);
                        noNotesFound.setVisibility(View.GONE);
                        swipeRefreshLayout.setVisibility(View.VISIBLE);
                        allNotesTextView.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                    } else {
                        recyclerView.setVisibility(View.GONE);
                        noNotesFound.setVisibility(View.VISIBLE);
                        swipeRefreshLayout.setVisibility(View.GONE);
                        allNotesTextView.setVisibility(View.GONE);
                    }
                    adapter.setLoaded();
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (AddNoteActivity.this.isDestroyed()) {
                    return;
                }
                swipeRefreshLayout.setEnabled(true);
                swipeRefreshLayout.setRefreshing(false);
                overlay.setVisibility(View.INVISIBLE);
                adapter.setLoaded();
            }
        });
    }

    /**
     * POSTs the edit text as "message" to the note path of this call's id. A local URIBuilder is
     * used so the shared list builder keeps its page parameter. On success the field is cleared
     * and page 1 is reloaded through the shared builder, and fetchNotes then hides the overlay.
     */
    public void addNote() {
        overlay.setVisibility(View.VISIBLE);
        URIBuilder uriBuilder = new URIBuilder();
        uriBuilder.setScheme("https");
        uriBuilder.setHost("api.telephony.example");
        uriBuilder.setPath("/v1/call/note/" + id);
        String url = uriBuilder.toString();
        Map<String, String> params = new HashMap<>();
        params.put("message", addNoteEditText.getText().toString());
        VolleySingletonUtility.makeRequest(url, Request.Method.POST, this, params, new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {
                if (AddNoteActivity.this.isDestroyed()) {
                    return;
                }
                addNoteEditText.setText("");
                page = 1;
                AddNoteActivity.this.uriBuilder.setParameter("page", String.valueOf(page));
                fetchNotes();
            }

            @Override
            public void onError(VolleyError error) {
                if (AddNoteActivity.this.isDestroyed()) {
                    return;
                }
                overlay.setVisibility(View.INVISIBLE);
                // makeRequest toasts a server's answer; a request that got none is told here.
                if (error.networkResponse == null)
                    Toast.makeText(AddNoteActivity.this, AlertUtilities.networkErrors(error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same request as addNote but with PUT, replacing this call's note. On success note is set
     * from the just-cleared field and so becomes "", which sends the next save with new text
     * through addNote.
     */
    public void updateNote() {
        overlay.setVisibility(View.VISIBLE);
        URIBuilder uriBuilder = new URIBuilder();
        uriBuilder.setScheme("https");
        uriBuilder.setHost("api.telephony.example");
        uriBuilder.setPath("/v1/call/note/" + id);
        String url = uriBuilder.toString();
        Map<String, String> params = new HashMap<>();
        params.put("message", addNoteEditText.getText().toString());
        VolleySingletonUtility.makeRequest(url, Request.Method.PUT, this, params, new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {
                if (AddNoteActivity.this.isDestroyed()) {
                    return;
                }
                addNoteEditText.setText("");
                note = addNoteEditText.getText().toString();
                page = 1;
                AddNoteActivity.this.uriBuilder.setParameter("page", String.valueOf(page));
                fetchNotes();
            }

            @Override
            public void onError(VolleyError error) {
                if (AddNoteActivity.this.isDestroyed()) {
                    return;
                }
                overlay.setVisibility(View.INVISIBLE);
                // makeRequest toasts a server's answer; a request that got none is told here.
                if (error.networkResponse == null)
                    Toast.makeText(AddNoteActivity.this, AlertUtilities.networkErrors(error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Resets to page 1 and refetches, so the list is replaced by the server's current first page.
     */
    public void afterNoteDelete() {
        page = 1;
        uriBuilder.setParameter("page", String.valueOf(1));
        fetchNotes();
    }
}

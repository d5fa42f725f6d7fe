/*
 * Binds a list of call log entries to cards in a RecyclerView and plays each card's call recording
 * through one shared MediaPlayer. A scroll listener asks an OnLoadMoreListener for more entries
 * near the end of the list, and isLoading blocks repeat requests until setLoaded is called. Each
 * bind fills the heading, avatar initials, description and player visibility, then attaches play,
 * copy, options, note and block handlers. A play tap stores that card's views in the current*
 * fields before playAudio runs. playAudio compares them with the previous* fields to stop any
 * other card, while the player's listeners and the seek-bar runnable always act on whichever card
 * is current.
 */
package in.talnonix.android.talnonix.adapters;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.activities.AddNoteActivity;
import in.talnonix.android.talnonix.interfaces.OnLoadMoreListener;
import in.talnonix.android.talnonix.models.CallLog;
import in.talnonix.android.talnonix.utilities.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CallLogRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Log tag passed to every Logger.error call in this adapter.
     */
    static String TAG = "CallLogRecyclerViewAdapter";

    private List<CallLog> mCallLogs;
    private Context ctx;
    private OnLoadMoreListener mOnLoadMoreListener;
    /**
     * Set when a load-more request fires; only setLoaded clears it, so scrolling cannot trigger a
     * second request while one is pending.
     */
    private boolean isLoading;
    /**
     * How many items before the end of the list the last visible item may be when a load-more
     * request fires.
     */
    private int visibleThreshold = 5;
    /**
     * Both are refreshed on every scroll event from the LinearLayoutManager.
     */
    private int lastVisibleItem, totalItemCount;

    public CallLogRecyclerViewAdapter(List<CallLog> callLogs, RecyclerView recyclerView) {
        this.ctx = recyclerView.getContext();
        this.mCallLogs = callLogs;

        // The RecyclerView must already have a LinearLayoutManager when the adapter is built,
        // because it is read once here and used on every later scroll.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                .getLayoutManager();

        recyclerView
                .addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView,
                                           int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        totalItemCount = linearLayoutManager.getItemCount();
                        lastVisibleItem = linearLayoutManager
                                .findLastVisibleItemPosition();
                        // Example: with 20 items and item 15 as the last visible position, 20 <=
                        // 15 + 5, so a request fires; at position 14 it does not.
                        if (!isLoading
                                && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                            if (mOnLoadMoreListener != null) {
                                mOnLoadMoreListener.onLoadMore();
                            }
                            // Set even when no listener is registered, so setLoaded is still
                            // needed before the threshold can fire again.
                            isLoading = true;
                        }
                    }
                });

        // The player is created up front with its listeners attached once; playAudio recreates it
        // the same way after stopAndReleasePlayer has nulled it.
        mediaPlayer = new MediaPlayer();
        setupMediaPlayer();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.mOnLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recyclerview_call_logs, parent, false);

        // Every view type uses the same item layout.
        return new ListItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {

        ListItemViewHolder holder = (ListItemViewHolder) h;
        // Restores full opacity because the play click handler ignores taps while this layout's
        // alpha is 0.
        holder.recordingPlayerLayout.setAlpha(1f);
        CallLog callLog = mCallLogs.get(position);

        // A caller ID held as the literal text "null" means no number, so the heading is blank and
        // the avatar shows "+91".
        if (callLog.getCallerIdNumber().equals("null")) {
            holder.headingTextView.setText("");
            holder.nameCharTextView.setText("+91");
        } else if (callLog.getContactName() == null || callLog.getContactName().isEmpty()) {
            holder.headingTextView.setText(callLog.getCallerIdNumber());

            // Avatar digits skip a leading prefix, for example "+919876543210" (13 chars) gives
            // "98" and "919876543210" (12 chars) also gives "98"; any other length takes the first
            // two characters, so the number needs at least two characters.
            if (callLog.getCallerIdNumber().length() == 13) {
                holder.nameCharTextView.setText(callLog.getCallerIdNumber().substring(3, 5));
            } else if (callLog.getCallerIdNumber().length() == 12) {
                holder.nameCharTextView.setText(callLog.getCallerIdNumber().substring(2, 4));
            } else {
                holder.nameCharTextView.setText(callLog.getCallerIdNumber().substring(0, 2));
            }
        } else if (callLog.getContactName().equals("null")) {
            holder.headingTextView.setText(callLog.getContactNumber());
            if (callLog.getContactNumber().length() == 13) {
                holder.nameCharTextView.setText(callLog.getContactNumber().substring(3, 5));
            } else if (callLog.getContactNumber().length() == 12) {
                holder.nameCharTextView.setText(callLog.getContactNumber().substring(2, 4));
            } else {
                holder.nameCharTextView.setText(callLog.getContactNumber().substring(0, 2));
            }
        } else {
            // Build the initials shown in the avatar from the contact name
            String[] nameChunks = callLog.getContactName().trim().split(" ");
            // Example: "alice" gives "AL", "al" gives "AL", and "john ronald smith" gives "JS"
            // (first letters of the first and last words).
            if (nameChunks.length == 1) {
                if (nameChunks[0].length() <= 2) {
                    holder.nameCharTextView.setText(nameChunks[0].toUpperCase());
                } else {
                    holder.nameCharTextView.setText(nameChunks[0].substring(0, 2).toUpperCase());
                }
            } else {
                holder.nameCharTextView.setText(
                        nameChunks[0].substring(0, 1).toUpperCase() + nameChunks[nameChunks.length - 1].substring(0, 1).toUpperCase()
                );
            }

            // The heading reads "Name (number)" with the name's first letter upper-cased, so the
            // name must not be empty.
            SpannableString spannableString = new SpannableString(
                    callLog.getContactName().substring(0, 1).toUpperCase() + callLog.getContactName().substring(1) + " (" + callLog.getContactNumber() + ")"
            );

            // The span covers the " (" + number + ")" suffix, which is three characters longer
            // than the number; for "Asha" and "12345" the text "Asha (12345)" is styled from index
            // 4 to 12.
            spannableString.setSpan(
                    new RelativeSizeSpan(0.8f),
                    callLog.getContactName().length(),
                    callLog.getContactName().length() + callLog.getContactNumber().length() + 3,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            spannableString.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#AFAFAF")),
                    callLog.getContactName().length(),
                    callLog.getContactName().length() + callLog.getContactNumber().length() + 3,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            holder.headingTextView.setText(spannableString, TextView.BufferType.SPANNABLE);
            // Line count is 0 until the heading is laid out, so it is read once layout has run (and
            // only while the heading still holds this text); if the combined heading wraps, the
            // name and number are split onto two views.
            holder.headingTextView.post(() -> {
                if (holder.headingTextView.getText().toString().equals(spannableString.toString())
                        && holder.headingTextView.getLineCount() > 1) {
                    // The name and number are split here so that a long name does not push the
                    // number onto a wrapped second line of the same view.
                    holder.numberHeadingTextView.setVisibility(View.VISIBLE);
                    holder.headingTextView.setText(callLog.getContactName().substring(0, 1).toUpperCase() +
                            callLog.getContactName().substring(1));
                    holder.numberHeadingTextView.setText("(" + callLog.getContactNumber() + ")");
                }
            });
        }

        holder.durationTextView.setText(callLog.getDuration());
        holder.callDateTextView.setText(callLog.getStartStampText());

        // Set card description
        setHolderDescription(holder, callLog);

        // Set play pause button
        setHolderPlayPauseButton(holder, callLog);

        // Set progress seek-bar
        setHolderProgressSeekBar(holder, position);

        // Set hide error playing buttons
        setHolderHideErrorPlayingButtons(holder, position);

        // Set fade animation
        if(position >= lastPlayedIndex) {
            // lastPlayedIndex only grows, so the fade runs when binding a position at or past the
            // highest one bound so far; after binding up to 7, scrolling back to 3 binds without
            // animating.
            lastPlayedIndex = position;
            setFadeAnimation(holder.itemView);
        }

        // Set on play pause button click listener
        holder.playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(holder.recordingPlayerLayout.getAlpha() == 0){ // don't allow to click if currently hidden
                   return;
                }
                try {
                    // These views and the position captured at bind time become the current card,
                    // and playAudio compares them against the previous card to decide whether to
                    // restart playback.
                    currentCircularLoader = holder.circularLoader;
                    currentButton = holder.playPauseButton;
                    currentSeekBar = holder.seekBar;
                    currentPlayingIndex = position;
                    playAudio(callLog.getRecordingUrl());
                } catch (IOException e) {
                    Logger.error(TAG, "onClick: " + e.getMessage(), null, false);
                }
            }
        });

        // A long press copies the caller ID, except for the "null" placeholder, and returning
        // false leaves the long press unconsumed.
        holder.cardView.setOnLongClickListener((v -> {
            if (callLog.getCallerIdNumber().equals("null")) {
                //do nothing
                return false;
            }
            try {
                final ClipboardManager clipboard = (ClipboardManager) ctx
                        .getSystemService(Context.CLIPBOARD_SERVICE);

                // The clip is plain text with the label "Copied Text".
                final ClipData clip_data = ClipData.newPlainText("Copied Text", callLog.getCallerIdNumber());

                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip_data);
                    Toast.makeText(ctx, callLog.getCallerIdNumber() + " Copied to clipboard", Toast.LENGTH_SHORT).show();
                }
            } catch (SecurityException e){
                Toast.makeText(ctx, "Permission denied",Toast.LENGTH_SHORT).show();
            } catch (Exception e){
                Toast.makeText(ctx, "Failed to copy number to clipboard. Please try again later." , Toast.LENGTH_SHORT).show();
                Logger.error(TAG, "Error occurred while copying number to clipboard", e, true);
            }
            return false;
        }));
        // Tapping a card pauses any playing recording, clears the playing state, and shows the
        // block and note options on this card only.
        holder.cardView.setOnClickListener((v) -> {
            // Close any open options dialog, since the user can have only one options
            if (currentBlockUnblockLayout != null) {
                currentBlockUnblockLayout.setVisibility(View.GONE);
                currentNoteLayout.setVisibility(View.GONE);
            }
            // currentSeekBar is non-null only after some play button has been pressed, so this
            // pauses only after playback has been started at least once.
            if (currentSeekBar != null) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    currentButton.setImageResource(R.mipmap.ic_play_dark);
                    mediaPlayer.pause();
                }
            }
            // Hides the current loader and seek bar and clears the flags, so the next play tap
            // prepares the recording again.
            resetPlayingState();

            // Update current block/unblock layout for hiding it later, when the user clicks on the next item
            currentBlockUnblockLayout = holder.blockUnblockLayout;
            currentNoteLayout = holder.noteLayout;

            // Show options dialog on current view
            holder.blockUnblockLayout.setVisibility(View.VISIBLE);
            holder.noteLayout.setVisibility(View.VISIBLE);
        });

        holder.noteLayout.setOnClickListener(v -> {
            // Opens the note screen with the CDR id and caller number, and adds the existing note
            // only when one is set.
            Intent intent = new Intent(ctx, AddNoteActivity.class);
            intent.putExtra("id", callLog.getCdrId());
            intent.putExtra("client_number", callLog.getCallerIdNumber());
            if (callLog.getNotes() != null) {
                intent.putExtra("note", callLog.getNotes());
            }
            ctx.startActivity(intent);
        });

        // A non-zero blocked number id marks the number as blocked, and it chooses both the label
        // and which confirmation dialog appears.
        if (callLog.getBlocked_number_id() != 0) {
            holder.blockUnblockText.setText("Unblock");
        } else {
            holder.blockUnblockText.setText("Block");
        }

        holder.blockUnblockLayout.setOnClickListener(v -> {
            if (callLog.getBlocked_number_id() != 0) {
                // show() is part of the builder chain because getButton returns the dialog's
                // buttons only once the dialog has been shown, which the recoloring below depends
                // on.
                AlertDialog dialog = new AlertDialog.Builder(ctx, R.style.AlertDialogStyle)
                        .setTitle("Unblock")
                        .setMessage("Are you sure you want to unblock this number?")
                        .setPositiveButton(android.R.string.yes, (dialog1, which) -> {
                            // Unblocking goes by the stored blocked-number id.
                            CallLog.unblockNumber(ctx, callLog.getBlocked_number_id());
                        })
                        .setNegativeButton(android.R.string.no, (dialog1, which) -> {
                            // User clicked "No," dismiss the dialog
                            dialog1.cancel();
                        })
                        .show();

                // After the dialog is displayed, update the button colors
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
            } else {
                AlertDialog dialog = new AlertDialog.Builder(ctx, R.style.AlertDialogStyle)
                        .setTitle("Block")
                        .setMessage("Are you sure you want to block this number?")
                        .setPositiveButton(android.R.string.yes, (dialog1, which) -> {
                            // Blocking goes by the caller ID number.
                            CallLog.blockNumber(ctx, callLog.getCallerIdNumber());
                        })
                        .setNegativeButton(android.R.string.no, (dialog1, which) -> {
                            // User clicked "No," dismiss the dialog
                            dialog1.cancel();
                        })
                        .show();

                // After the dialog is displayed, update the button colors
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
            }
        });
    }

    private void setFadeAnimation(View view) {
        // Cards fade from transparent to opaque while sliding down 20 pixels; AnimationSet(true)
        // gives both parts one shared interpolator, and both run for 500 ms.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -20, 0);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(translateAnimation);
        animationSet.setDuration(500);

        view.startAnimation(animationSet);
    }

    /**
     * Callers must call this once new entries are added, or the scroll listener never requests
     * more.
     */
    public void setLoaded() {
        isLoading = false;
    }

    /**
     * Does the same dismiss-and-stop work as a card tap, for callers outside the adapter.
     */
    public void reset() {
        if (currentBlockUnblockLayout != null) {
            currentBlockUnblockLayout.setVisibility(View.GONE);
            currentNoteLayout.setVisibility(View.GONE);
        }
        if (currentSeekBar != null) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                currentButton.setImageResource(R.mipmap.ic_play_dark);
                mediaPlayer.pause();
            }
        }
        resetPlayingState();
    }

    @Override
    public int getItemCount() {
        return mCallLogs.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes if entries are inserted before it.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView only reuses a holder for the same
        // position.
        return position;
    }

    /**
     * Holds the views of one card, looked up once when the holder is created.
     */
    public class ListItemViewHolder extends RecyclerView.ViewHolder {
        public View layout;
        public TextView headingTextView;
        public TextView durationTextView;
        public TextView descriptionTextView;
        public TextView callDateTextView;
        public TextView nameCharTextView;
        public TextView numberHeadingTextView;
        public CardView cardView;
        public LinearLayout blockUnblockLayout;
        public LinearLayout noteLayout;
        public TextView blockUnblockText;
        public ImageView playPauseButton;
        public RelativeLayout recordingPlayerLayout;
        public ProgressBar circularLoader;
        public SeekBar seekBar;

        public ListItemViewHolder(View v) {
            super(v);
            layout = v;
            cardView = v.findViewById(R.id.cardView);
            headingTextView = v.findViewById(R.id.callLogHeadingTextView);
            descriptionTextView = v.findViewById(R.id.descriptionTextView);
            durationTextView = v.findViewById(R.id.callLogDurationTextView);
            callDateTextView = v.findViewById(R.id.callLogDateTextView);
            nameCharTextView = v.findViewById(R.id.nameCharTextView);
            numberHeadingTextView = v.findViewById(R.id.numberHeadingTextView);
            blockUnblockLayout = v.findViewById(R.id.blockUnblockLinearLayout);
            noteLayout = v.findViewById(R.id.addNoteLinearLayout);
            blockUnblockText = v.findViewById(R.id.blockText);
            playPauseButton = v.findViewById(R.id.playPauseImageView);
            recordingPlayerLayout = v.findViewById(R.id.recordingPlayerLayout);
            circularLoader = v.findViewById(R.id.circularLoader);
            seekBar = v.findViewById(R.id.seekBar2);
        }
    }

    /* Play Audio */

    private boolean initialStage = true;
    /**
     * Public and nullable: stopAndReleasePlayer sets it to null and playAudio builds a new one on
     * demand.
     */
    public MediaPlayer mediaPlayer;

    /**
     * Uses the looper of the thread that constructs the adapter, and runs the seek-bar runnable
     * there.
     */
    private Handler handler = new Handler();

    /**
     * -1 means no card is preparing or playing.
     */
    private int currentPlayingIndex = -1;
    private ImageView currentButton = null;
    private ProgressBar currentCircularLoader = null;
    private SeekBar currentSeekBar = null;
    private LinearLayout currentNoteLayout = null;
    private LinearLayout currentBlockUnblockLayout = null;

    /**
     * Highest position bound so far with the fade animation.
     */
    private int lastPlayedIndex = 0;

    /**
     * Views from the previous playAudio call, compared by reference with the current ones to
     * detect that the user switched cards.
     */
    private ImageView previousButton = null;
    private SeekBar previousSeekBar = null;
    private ProgressBar previousProgressBar = null;

    /**
     * True after a play request, including one still preparing, and false after a pause or a
     * reset; it picks which branch playAudio takes.
     */
    private boolean playPause;
    /**
     * Positions whose play button is hidden when they are bound.
     */
    private ArrayList<Integer> errorButtonPositions = new ArrayList<>();

    // Toggle playback of the recording at the given URL
    void playAudio(String url) throws IOException {
        // Close any open options dialog, since the user can have only one options
        if (currentBlockUnblockLayout != null) {
            // Hides the options opened by a card tap so that they are not shown while a recording
            // plays.
            currentBlockUnblockLayout.setVisibility(View.GONE);
            currentNoteLayout.setVisibility(View.GONE);
        }

        // If a different play button was clicked, start again from the initial stage
        if (previousButton != null && currentButton != previousButton) {
            // Playing a different card forces a fresh prepare of the new URL instead of resuming
            // the old one.
            initialStage = true;
        }

        // Must run after the initialStage check and before the playPause branch: on a card switch
        // these stop the old player and clear playPause, so the call takes the start path.
        checkAndSetPreviousButton();
        checkAndSetPreviousSeekBar();
        checkAndSetPreviousProgressBar();

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            setupMediaPlayer();
        }

        // Routes playback through the music stream.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Example: the first tap on card A prepares it and sets playPause, a second tap pauses it,
        // and a third tap resumes it because the prepared listener has already cleared
        // initialStage.
        if (!playPause) {

            if (initialStage) {
                // Playback then continues in the prepared listener, which re-enables the button.
                disableCurrentPlayingBtn();

                // reset() returns the player to its idle state, which setDataSource requires.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(url);
                if (currentCircularLoader.getVisibility() == View.GONE) {
                    currentCircularLoader.setVisibility(View.VISIBLE);
                }
                // Returns at once; the loader stays visible until the prepared listener hides it
                // and starts playback.
                mediaPlayer.prepareAsync();
            } else if (!mediaPlayer.isPlaying()) {
                // Update UI
                currentButton.setImageResource(R.mipmap.ic_pause_dark);
                // Resumes from the paused position without preparing again.
                mediaPlayer.start();
            }
            playPause = true;
        } else {
            if (mediaPlayer.isPlaying()) {
                // Update UI
                currentButton.setImageResource(R.mipmap.ic_play_dark);
                mediaPlayer.pause();
            } else {
                // Reached when playPause is set but the player is not playing, such as a tap
                // during preparation.
                currentSeekBar.setVisibility(View.GONE);
                Toast.makeText(ctx, "Recording is being prepared.", Toast.LENGTH_LONG).show();
            }

            playPause = false;
        }
    }

    /**
     * Copies the playback position in milliseconds into the current seek bar every 50 ms,
     * reposting itself until resetPlayingState or stopAndReleasePlayer removes it.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {

            if (mediaPlayer != null) {
                currentSeekBar.setProgress(mediaPlayer.getCurrentPosition());
            }
            handler.postDelayed(this, 50);
        }
    };

    /* Helper Methods */

    private void setHolderDescription(ListItemViewHolder holder, CallLog callLog) {
        // The call text is split on spaces: word 1 is the status and words from index 3 on are the
        // receiving user, so the text needs at least two words.
        String callLogText = callLog.getCallText();

        if (callLogText.isEmpty() || callLogText.equals("null")) {
            holder.descriptionTextView.setVisibility(View.GONE);
            return;
        }

        String[] splitCDR  = callLogText.split(" ");
        // Words from this index on make up the user name
        int receivedUserNameSplitIndex = 3;
        String serviceName;
        String receivedUserName = "";

        // Example: "Call missed by Support Desk" gives " Support Desk", and an inbound call with
        // services set adds " (services)" after it.
        if (splitCDR.length >= receivedUserNameSplitIndex) {
            for (int i = receivedUserNameSplitIndex; i < splitCDR.length; i++) {
                receivedUserName = receivedUserName + " " + splitCDR[i];
            }

            if (callLog.getServices() != null && callLog.getDirection().equals("inbound")) {
                serviceName = " (" + callLog.getServices() + ")";
                receivedUserName = receivedUserName + serviceName;
            }
        }

        // Html.fromHtml greys out only the status prefix, and a status word other than the three
        // below leaves the view's earlier text in place.
        if (splitCDR[1].equals("received")) {
            holder.descriptionTextView.setText(Html.fromHtml("<font color='#AFAFAF'>Received on</font>" + receivedUserName));
        } else if (splitCDR[1].equals("missed")) {
            // A two-word "missed" text has no user, so it reads just "Missed".
            if (splitCDR.length == 2) {
                holder.descriptionTextView.setText(Html.fromHtml("<font color='#AFAFAF'>Missed</font>" + receivedUserName));
            }
            else {
                holder.descriptionTextView.setText(Html.fromHtml("<font color='#AFAFAF'>Missed by</font>" + receivedUserName));
            }
        } else if (splitCDR[1].equals("answered")) {
            holder.descriptionTextView.setText(Html.fromHtml("<font color='#AFAFAF'>Answered by</font>" + receivedUserName));
        }
    }

    private void setHolderPlayPauseButton(ListItemViewHolder holder, CallLog callLog) {
        // INVISIBLE keeps the player's space in the card; it is hidden when the URL is the text
        // "null", the duration is zero, or fewer than 2 seconds were answered.
        if (callLog.getRecordingUrl().equals("null") || callLog.durationInSec() == 0 || callLog.getAnsweredSeconds() < 2) {
            holder.recordingPlayerLayout.setVisibility(View.INVISIBLE);
        } else {
            holder.recordingPlayerLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setHolderProgressSeekBar(ListItemViewHolder holder, int position) {
        // For other positions, the loader is hidden, and the shared seek bar is hidden too unless
        // a recording is playing.
        if (currentPlayingIndex != position) {
            holder.circularLoader.setVisibility(View.GONE);

            if (currentSeekBar != null) {
                if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                    currentSeekBar.setVisibility(View.GONE);
                }
            }
        } else {
            // For the playing position, it shows the pause icon and seek bar while playing, or the
            // loader while still preparing.
            if (mediaPlayer == null) {
                return;
            }

            if (mediaPlayer.isPlaying()) {
                currentButton.setImageResource(R.mipmap.ic_pause_dark);
                holder.seekBar.setVisibility(View.VISIBLE);
            } else {
                holder.circularLoader.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Views are compared by reference, so a tap on the same card's button keeps its player state.
     */
    private void checkAndSetPreviousButton() {
        // If the user clicks play/pause button ImageView with same position, do nothing
        if (previousButton == currentButton) {
            return;
        }

        // If user switches to play some other item, stop current one
        if (previousButton != null) {
            if (mediaPlayer != null) {
                // Stops the old recording and restores the old button's icon, opacity and
                // clickability that disableCurrentPlayingBtn changed.
                mediaPlayer.reset();
            }
            previousButton.setImageResource(R.mipmap.ic_play_dark);
            previousButton.setAlpha(1f);
            previousButton.setClickable(true);
            playPause = false;
        }

        previousButton = currentButton;
    }

    /**
     * Hides the old card's seek bar when playback moves to another card.
     */
    private void checkAndSetPreviousSeekBar() {
        // If the seek bar belongs to the same item, do nothing
        if (previousSeekBar == currentSeekBar) {
            return;
        }

        if (previousSeekBar != null) {
            previousSeekBar.setVisibility(View.GONE);
            playPause = false;
        }

        previousSeekBar = currentSeekBar;
    }

    /**
     * Hides the old card's loader when playback moves to another card.
     */
    private void checkAndSetPreviousProgressBar() {
        // If the progress bar belongs to the same item, do nothing
        if (previousProgressBar == currentCircularLoader) {
            return;
        }

        if (previousProgressBar != null) {
            previousProgressBar.setVisibility(View.GONE);
            playPause = false;
        }

        previousProgressBar = currentCircularLoader;
    }

    private void setHolderHideErrorPlayingButtons(ListItemViewHolder holder, int position) {
        // Hides this card's play button if its position is in the list.
        for (int i = 0; i < errorButtonPositions.size(); i++) {
            if (position == errorButtonPositions.get(i)) {
                holder.playPauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void disableCurrentPlayingBtn() {
        // Stops repeat taps while prepareAsync is running, and the prepared listener undoes this
        // through enableCurrentPlayingBtn.
        if (currentButton == null) {
            return;
        }
        currentButton.setClickable(false);
        currentButton.setAlpha(.7f);
    }

    private void enableCurrentPlayingBtn() {
        if (currentButton == null) {
            return;
        }
        currentButton.setClickable(true);
        currentButton.setAlpha(1f);
    }

    /**
     * Releases the native player and stops the seek-bar updates, and a later play tap builds a new
     * player.
     */
    public void stopAndReleasePlayer() {
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.release();
        mediaPlayer = null;
        handler.removeCallbacks(runnable);

        resetPlayingState();
    }

    /**
     * The listeners read the current* fields when an event fires, so they update whichever card
     * was tapped last.
     */
    private void setupMediaPlayer() {
        mediaPlayer.setOnPreparedListener(player -> {
            enableCurrentPlayingBtn();

            // The seek bar's range is the duration in milliseconds, which matches
            // getCurrentPosition in the runnable and seekTo below.
            currentSeekBar.setMax(player.getDuration());
            currentSeekBar.setProgress(0);
            handler.postDelayed(runnable, 50);

            currentCircularLoader.setVisibility(View.GONE);

            currentButton.setImageResource(R.mipmap.ic_pause_dark);
            currentSeekBar.setVisibility(View.VISIBLE);
            player.start();

            currentSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, since the runnable's own progress updates also
                    // call this.
                    if (fromUser) {
                        try {
                            player.seekTo(progress);
                        } catch (IllegalStateException e) {
                            Logger.error(TAG, "OnSeekBarChangeListener:  " + e.getMessage(), null, false);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            // Clearing this makes the next tap on the same card resume instead of preparing again.
            initialStage = false;
        });

        mediaPlayer.setOnErrorListener((player, what, extra) -> {
            Logger.error(TAG, "onError: Unable to play. What: " + what + ". Extra: " + extra, null, false);
            Toast.makeText(ctx, "Unable to play recording", Toast.LENGTH_SHORT).show();
            if (currentButton != null) {
                // Hides the failing card's play button; returning false tells MediaPlayer the
                // error was not handled, so the completion listener runs afterwards.
                currentButton.setVisibility(View.GONE);
            }
            return false;
        });

        mediaPlayer.setOnCompletionListener(player -> {
            // Clears the UI state and returns the player to idle, so the next tap prepares from
            // the start.
            resetPlayingState();
            player.reset();
            Logger.error(TAG, "onCompletion: Finished playing", null, false);
        });

    }

    /**
     * Leaves the previous* fields alone, so a later tap on the same card is not treated as a
     * switch but still prepares again because initialStage is true.
     */
    private void resetPlayingState() {
        if (currentCircularLoader != null) {
            currentCircularLoader.setVisibility(View.GONE);
        }
        if (currentSeekBar != null) {
            currentSeekBar.setVisibility(View.GONE);
        }
        if (currentButton != null) {
            currentButton.setImageResource(R.mipmap.ic_play_dark);
        }

        currentPlayingIndex = -1;
        initialStage = true;
        playPause = false;
        handler.removeCallbacks(runnable);
    }
}

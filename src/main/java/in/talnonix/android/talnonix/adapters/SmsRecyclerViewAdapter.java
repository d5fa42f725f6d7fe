package in.talnonix.android.talnonix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.fragments.EditNumberFragment;

import java.util.List;

/**
 * The SMS templates of one call event in EditNumberFragment, as a single-choice list. names and
 * ids run in parallel. The listener gets the template id of the chosen row; that is what the
 * fragment stores for the event and sends on save.
 */
public class SmsRecyclerViewAdapter extends RecyclerView.Adapter<SmsRecyclerViewAdapter.ViewHolder> {

    /**
     * Receives the template id of the selected row.
     */
    public interface SmsTemplateSelectedListener {
        void onSmsTemplateSelected(int templateId);
    }

    private final List<String> names;
    private final List<Integer> ids;
    private final SmsTemplateSelectedListener listener;
    /**
     * -1 means no row is checked until a click or a match with EditNumberFragment.sl_id.
     */
    private int selectedPosition = -1;

    public SmsRecyclerViewAdapter(List<String> names, List<Integer> ids, Context context, SmsTemplateSelectedListener listener) {
        this.names = names;
        this.ids = ids;
        this.listener = listener;

        // The template already assigned to the number (EditNumberFragment.sl_id) starts selected
        // and is reported, so a save without changes keeps it.
        if (EditNumberFragment.sl_id != null) {
            for (int i = 0; i < ids.size(); i++) {
                if (EditNumberFragment.sl_id.contains(ids.get(i))) {
                    selectedPosition = i;
                    listener.onSmsTemplateSelected(ids.get(i));
                    break;
                }
            }
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        RadioButton template;

        ViewHolder(View itemView) {
            super(itemView);
            template = itemView.findViewById(R.id.smsTemplateRadioButton);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recyclerview_sms_template, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.template.setText(names.get(position));
        // Set on every bind because holders are reused; a recycled row would otherwise keep the
        // previous check.
        holder.template.setChecked(position == selectedPosition);
        holder.template.setOnClickListener(v -> {
            // Read at click time, as rows can move after binding; NO_POSITION means the row is
            // being removed.
            int clicked = holder.getAdapterPosition();
            if (clicked == RecyclerView.NO_POSITION) return;
            selectedPosition = clicked;
            // Rebinds every row so the previously checked one is cleared.
            notifyDataSetChanged();
            listener.onSmsTemplateSelected(ids.get(clicked));
        });
    }

    @Override
    public int getItemCount() {
        // Counted from names; ids must be at least as long, as a click reads ids at the same
        // index.
        return names.size();
    }
}

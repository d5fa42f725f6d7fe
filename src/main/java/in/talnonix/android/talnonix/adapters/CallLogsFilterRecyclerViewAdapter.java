/*
 * Shows one category of call log filter as a list of checkboxes and keeps the ticked ids in static
 * string fields of CallLogFilterMainMenuFragment, joined by ", ". filterType 1 to 5 picks which of
 * those fields is read and written, and only type 1 also stores the checkbox labels. Each bind
 * ticks its row if the row's id is in the stored string. Each click updates the two sets and calls
 * setValues, which writes the whole set back, so the fragment's fields follow every click.
 */
package in.talnonix.android.talnonix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.fragments.CallLogFilterMainMenuFragment;
import in.talnonix.android.talnonix.models.CdrFilter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CallLogsFilterRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<CdrFilter> list;
    int filterType;
    /**
     * Checkbox labels of ticked rows; they are written out only for filterType 1.
     */
    Set<String> selectedLabels = new HashSet<>();
    /**
     * Ids of ticked rows; being a HashSet, it merges duplicates and gives no fixed order in the
     * stored string.
     */
    Set<String> selectedIds = new HashSet<>();
    String checkedNumber = "";
    String checkedDepartments, checked[];
    String checkAgents = "";
    String checkedIvr = "";
    String checkedAgentGroups = "";
    Context context;

    public CallLogsFilterRecyclerViewAdapter(List<CdrFilter> list, int filterType, Context context) {
        this.list = list;
        this.filterType = filterType;
        this.context = context;
        // The sets start from the stored selection, so rows not yet bound keep their ticks when
        // setValues writes the sets back.
        String[] stored = {CallLogFilterMainMenuFragment.checkedNumbersid, CallLogFilterMainMenuFragment.checkedAgentsid,
                CallLogFilterMainMenuFragment.checkedDepartmentsid, CallLogFilterMainMenuFragment.checkedIvrid, CallLogFilterMainMenuFragment.checkedAgentGroupsid};
        if (filterType >= 1 && filterType <= 5 && !stored[filterType - 1].isEmpty())
            selectedIds.addAll(Arrays.asList(stored[filterType - 1].split(", ")));
        if (filterType == 1 && !CallLogFilterMainMenuFragment.checkedNumbers.isEmpty())
            selectedLabels.addAll(Arrays.asList(CallLogFilterMainMenuFragment.checkedNumbers.split(", ")));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recyclerview_checkbox_filter, parent, false);
        return new ListItemViewHolder(view);

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ListItemViewHolder vh = (ListItemViewHolder) holder;
        CdrFilter filter = list.get(position);
        vh.checkBox.setText(filter.getCheckboxText());
        // The holder may be recycled from a ticked row, so the box is cleared before the stored
        // ids decide its state.
        vh.checkBox.setChecked(false);
        checkedDepartments = CallLogFilterMainMenuFragment.checkedDepartmentsid;
        checkedIvr = CallLogFilterMainMenuFragment.checkedIvrid;
        checkedAgentGroups = CallLogFilterMainMenuFragment.checkedAgentGroupsid;
        checkAgents = CallLogFilterMainMenuFragment.checkedAgentsid;
        checkedNumber = CallLogFilterMainMenuFragment.checkedNumbersid;
        // filterType selects which stored string is split; an empty string splits to one empty
        // element, so no row with a non-empty id gets ticked.
        switch (filterType) {
            case 1:
                checked = checkedNumber.split(", ");
                break;
            case 2:
                checked = checkAgents.split(", ");
                break;
            case 3:
                checked = checkedDepartments.split(", ");
                break;
            case 4:
                checked = checkedIvr.split(", ");
                break;
            case 5:
                checked = checkedAgentGroups.split(", ");
                break;
        }
        // A match ticks the box and adds the row to both sets again, which changes nothing if it
        // is already present.
        for (int i = 0; i < checked.length; i++) {
            CdrFilter filter1 = list.get(position);
            if (filter1.getId().equals(checked[i])) {
                vh.checkBox.setChecked(true);
                selectedLabels.add(vh.checkBox.getText().toString());
                selectedIds.add(filter1.getId());
            }
        }
        // CheckBox has already toggled itself when the click listener runs, so isChecked reports
        // the new state.
        vh.checkBox.setOnClickListener(v -> {
            CdrFilter filter1 = list.get(position);
            if (vh.checkBox.isChecked()) {
                selectedLabels.add(vh.checkBox.getText().toString());
                selectedIds.add(filter1.getId());
                setValues();
            } else {
                selectedLabels.remove(vh.checkBox.getText().toString());
                selectedIds.remove(filter1.getId());
                setValues();
            }
        });
    }

    /**
     * A set's toString gives "[7, 9]"; dropping the first and last characters stores "7, 9", which
     * uses the same ", " separator that the constructor and the bind split on. An empty set stores
     * "".
     */
    public void setValues() {
        switch (filterType) {
            case 1:
                CallLogFilterMainMenuFragment.checkedNumbers = selectedLabels.toString().substring(1, selectedLabels.toString().length() - 1);
                CallLogFilterMainMenuFragment.checkedNumbersid = selectedIds.toString().substring(1, selectedIds.toString().length() - 1);
                break;
            case 2:
                CallLogFilterMainMenuFragment.checkedAgentsid = selectedIds.toString().substring(1, selectedIds.toString().length() - 1);
                break;
            case 3:
                CallLogFilterMainMenuFragment.checkedDepartmentsid = selectedIds.toString().substring(1, selectedIds.toString().length() - 1);
                break;
            case 4:
                CallLogFilterMainMenuFragment.checkedIvrid = selectedIds.toString().substring(1, selectedIds.toString().length() - 1);
                break;
            case 5:
                CallLogFilterMainMenuFragment.checkedAgentGroupsid = selectedIds.toString().substring(1, selectedIds.toString().length() - 1);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of throwing.
        if (null == list) return 0;
        return list.size();
    }

    public class ListItemViewHolder extends RecyclerView.ViewHolder {
        public View layout;
        public CheckBox checkBox;

        public ListItemViewHolder(View itemView) {
            super(itemView);
            layout = itemView;
            checkBox = itemView.findViewById(R.id.checkBox);
        }
    }
}

/*
 * Shows a list of titled choices in a recycler and reports which ones the user picked. The main
 * constructor turns the parallel titles and values lists into ChoiceItem rows, pre-checking those
 * named by initPosition or initValues; the other constructors only fix the mode flags and
 * listeners. A row tap toggles its item through the holder, and in single-select mode without
 * deselectOthers that tap reports to itemListener and closes the dialog at once. Otherwise the
 * confirm button's onClick collects the checked rows, reporting the first to itemListener when one
 * is set, else all of them to confirmListener.
 */
package net.melsafen.jhub.views;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.R;

public class ChoiceDialog extends Dialog implements View.OnClickListener {
    private boolean multiSelect;
    /**
     * Only affects taps when multiSelect is false: other rows are cleared first, and the tap no
     * longer reports and closes the dialog at once.
     */
    private boolean deselectOthers;
    private boolean styleCheckMarks;
    private OnItemChosenListener itemListener;
    private OnSelectionConfirmedListener confirmListener;

    /**
     * When values is not null it is indexed in step with titles, so it needs at least
     * titles.size() entries. A row is checked if its value is in initValues or its index is in
     * initPosition. Example: titles [A, B, C], values [a, b, c], initValues [b] and initPosition
     * [2] check B and C.
     */
    public ChoiceDialog(Context context, String title, String description, List<String> titles, List<String> values,
                        List<Integer> initPosition, List<String> initValues, boolean multiSelect, boolean deselectOthers, boolean styleCheckMarks,
                        OnItemChosenListener itemListener, OnSelectionConfirmedListener confirmListener) {

        super(context, R.style.dialogpal_theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_recycler);
        setCancelable(true);

        this.multiSelect = multiSelect;
        this.deselectOthers = deselectOthers;
        this.styleCheckMarks = styleCheckMarks;
        this.itemListener = itemListener;
        this.confirmListener = confirmListener;

        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        TextView textDesc = (TextView) findViewById(R.id.dialog_desc);
        if (description != null) {
            textDesc.setVisibility(View.VISIBLE);
            textDesc.setText(description);
        }
        else {
            textDesc.setVisibility(View.GONE);
        }

        // The button row is shown only in the modes where a tap does not itself close the dialog.
        findViewById(R.id.linDialogButtons).setVisibility((multiSelect || deselectOthers) ? View.VISIBLE : View.GONE);
        // The dialog is the confirm button's listener, so this click lands in onClick below.
        findViewById(android.R.id.button1).setOnClickListener(this);

        List<ChoiceItem> choiceItems = new ArrayList<ChoiceItem>();

        for (int i = 0; i < titles.size(); i++) {
            ChoiceItem choiceItem = new ChoiceItem(titles.get(i));

            if (values != null) {
                choiceItem.setValue(values.get(i));

                // initValues is ignored when no values list is given.
                if (initValues != null && initValues.contains(values.get(i))) {
                    choiceItem.setChecked(true);
                }
            }

            if (initPosition != null && initPosition.contains(i)) {
                choiceItem.setChecked(true);
            }

            choiceItems.add(choiceItem);
        }

        AutofitGridRecyclerView recyclerView = getRecyclerView();
        recyclerView.setHasFixedSize(true);
        ChoiceAdapter choiceAdapter = new ChoiceAdapter(choiceItems);
        recyclerView.setAdapter(choiceAdapter);
    }

    /**
     * multiselect, deselect others, with values
     */
    public ChoiceDialog(Context context, String title, String description, List<String> titles, List<String> values, List<String> initValues,
                        OnSelectionConfirmedListener confirmListener) {
        this(context, title, description, titles, values, null, initValues, true, true, true, null, confirmListener);
    }

    /**
     * single select, don't deselect others, with values
     */
    public ChoiceDialog(Context context, String title, List<String> titles, List<String> values, List<String> initValues,
                        OnItemChosenListener itemListener) {
        this(context, title, null, titles, values, null, initValues, false, false, true, itemListener, null);
    }

    /**
     * multiselect, deselect others, with values
     */
    public ChoiceDialog(Context context, String title, List<String> titles, List<String> values, List<String> initValues,
                        OnSelectionConfirmedListener confirmListener) {
        this(context, title, null, titles, values, null, initValues, true, true, true, null, confirmListener);
    }

    /**
     * single select, deselect others, without multiSelect check mark style
     */
    public ChoiceDialog(Context context, String title, List<String> titles, final List<String> values,
                        OnItemChosenListener itemListener) {
        this(context, title, null, titles, values, null, null, false, true, true, itemListener, null);
    }

    /**
     * single select, don't deselect others, optional check mark style
     */
    public ChoiceDialog(Context context, String title, List<String> titles, List<Integer> initPosition, boolean styleCheckMarks,
                        OnItemChosenListener itemListener) {
        // Without values every row's value stays null, so the listener gets null along with the
        // position.
        this(context, title, null, titles, null, initPosition, null, false, false, styleCheckMarks, itemListener, null);
    }

    /**
     * no multiSelect, no deselect others, without check mark style
     */
    public ChoiceDialog(Context context, String title, List<String> titles, OnItemChosenListener itemListener) {
        this(context, title, null, titles, null, null, null, false, false, false, itemListener, null);
    }


    public ChoiceAdapter getChoiceAdapter() {
        return ((ChoiceAdapter) getRecyclerView().getAdapter());
    }

    /**
     * Looked up again on each call; the cast relies on the layout's recycler_view being an
     * AutofitGridRecyclerView, which the constructor gives the ChoiceAdapter.
     */
    public AutofitGridRecyclerView getRecyclerView() {
        return ((AutofitGridRecyclerView) findViewById(R.id.recycler_view));
    }

    /**
     * Walks rows in position order. With itemListener set, only the first checked row is reported
     * and the two lists stay empty; with no row checked it is not called. Otherwise the lists
     * gather each checked position and its value. Example: rows 1 and 3 checked and no
     * itemListener gives onConfirm([1, 3], [v1, v3]). The dialog is dismissed either way.
     */
    @Override
    public void onClick(View view) {
        List<Integer> selected = new ArrayList<>();
        List<String> selectedValues = new ArrayList<>();

        for (int i = 0; i < getChoiceAdapter().getItemCount(); i++) {
            ChoiceItem choiceItem = getChoiceAdapter().getItem(i);
            if (choiceItem.isChecked()) {
                if (itemListener != null) {
                    itemListener.onItemChosen(i, choiceItem.getValue());
                    break;
                } else {
                    selected.add(i);
                    selectedValues.add(choiceItem.getValue());
                }
            }
        }

        if (confirmListener != null) {
            confirmListener.onConfirm(selected, selectedValues);
        }

        dismiss();
    }

    /**
     * getItemCount() returns the row count. onBindViewHolder copies the title and checked state of the
     * item at that position into the holder.
     */
    private class ChoiceAdapter extends RecyclerView.Adapter<ChoiceViewHolder> {
        /**
         * The same ChoiceItem objects the holders flip, so checked state survives rebinding.
         */
        private List<ChoiceItem> items;

        public ChoiceAdapter(List<ChoiceItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(ChoiceViewHolder holder, int position) {
            ChoiceItem item = (items.get(position));
            // The holder keeps the position and item so its click handler acts on the row
            // currently bound to it.
            holder.bind(position, item);
            holder.textView.setText(item.getTitle());
            holder.textView.setChecked(item.isChecked());
        }

        @Override
        public ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dialog_list_row, parent, false);
            return new ChoiceViewHolder(view);
        }

        public List<ChoiceItem> getItems() {
            return items;
        }

        ChoiceItem getItem(int index) {
            return items.get(index);
        }
    }

    private class ChoiceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private int position;
        private ChoiceItem item;
        private CustomCheckedTextView textView;
        private View card;

        private ChoiceViewHolder(View itemView) {
            super(itemView);
            textView = ((CustomCheckedTextView) itemView.findViewById(R.id.textTitle));

            card = itemView.findViewById(R.id.cardSelector);
            card.setOnClickListener(this);

            // The check mark comes from the dialog theme, the multiple-choice indicator for
            // multiSelect and the single-choice one otherwise; an unresolved attribute (-1) leaves
            // the view's own drawable.
            if (styleCheckMarks) {
                int[] attrs = multiSelect ? new int[]{android.R.attr.listChoiceIndicatorMultiple}
                        : new int[]{android.R.attr.listChoiceIndicatorSingle};

                TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs);
                int indicatorId = typedArray.getResourceId(0, -1);
                if (indicatorId != -1) {
                    textView.setCheckMarkDrawable(android.support.v7.content.res.AppCompatResources.getDrawable(getContext(), indicatorId));
                }
                typedArray.recycle();
            }
        }

        public void bind(int position, ChoiceItem item) {
            this.item = item;
            this.position = position;
        }

        /**
         * The new state is taken before other rows are cleared, so tapping a checked row unchecks
         * it even when others are cleared. Example with deselectOthers: row 2 checked, tapping row
         * 0 leaves only row 0 checked; tapping row 0 again leaves none checked.
         */
        @Override
        public void onClick(View view) {
            boolean checked = !this.item.isChecked();
            if (!multiSelect && deselectOthers) {
                for (ChoiceItem choiceItem : getChoiceAdapter().getItems()) {
                    choiceItem.setChecked(false);
                }
            }

            this.item.setChecked(checked);
            textView.setChecked(checked);

            // Rebinds every visible row so the rows cleared above lose their check mark too.
            getChoiceAdapter().notifyDataSetChanged();

            // In this mode a tap reports the tapped row and closes the dialog with no confirm
            // step.
            if (!multiSelect && !deselectOthers) {
                if (ChoiceDialog.this.itemListener != null) {
                    ChoiceDialog.this.itemListener.onItemChosen(this.position, this.item.getValue());
                }
                ChoiceDialog.this.dismiss();
            }
        }
    }

    /**
     * checked starts false and is changed only by the dialog constructor and by holder taps.
     */
    private class ChoiceItem {
        private String title;
        private String value;
        private boolean checked;

        public ChoiceItem(String stringExtra) {
            this.title = stringExtra;
            this.checked = false;
        }

        public String getTitle() {
            return title;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public String getValue() {
            return value;
        }

        public boolean isChecked() {
            return checked;
        }
    }

    public interface OnItemChosenListener {
        /**
         * value is null when the dialog was built without a values list.
         */
        void onItemChosen(int i, String value);
    }

    public interface OnSelectionConfirmedListener {
        /**
         * positions and values are parallel and in ascending position order.
         */
        void onConfirm(List<Integer> positions, List<String> values);
    }
}

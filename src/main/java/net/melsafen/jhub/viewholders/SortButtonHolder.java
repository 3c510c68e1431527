/*
 * Offers a sort-order choice for a list. onClick shows a ChoiceDialog with the current order
 * checked; when the user chooses, the value is stored in the inherited order field and reported to
 * listener8.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.melsafen.jhub.R;
import net.melsafen.jhub.views.ChoiceDialog;

public class SortButtonHolder extends OrderHolder {

    public SortButtonHolder(View rootView, OrderListener listener, String order) {
        super(rootView, listener, order);
    }

    @Override
    public void onClick(View v) {
        List<String> checked = new ArrayList<>();
        List<String> captions = new ArrayList<>();
        List<String> values = new ArrayList<>();

        checked.add(order);
        captions.addAll(Arrays.asList(context.getResources().getStringArray(R.array.arr_preview_order)));
        // The dialog can return only "date" or "thumb"; its captions come from the
        // arr_preview_order array.
        values.add("date");
        values.add("thumb");

        new ChoiceDialog(context, context.getString(R.string.order_by), captions, values, checked,
                new ChoiceDialog.OnItemChosenListener() {

                    @Override
                    public void onItemChosen(int i, final String value) {
                        order = value;
                        listener8.onOrderChanged(order);
                    }

                }).show();
    }

}

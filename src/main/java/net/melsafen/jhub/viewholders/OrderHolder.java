/*
 * Holds the current sort key for a list and a button for changing it. A click opens a ChoiceDialog
 * that pairs the labels of arr_comment_order with the keys "date", "thumb" and "rank". Picking one
 * stores the key in order and reports it to the OrderListener. The button text changes only when
 * updateOrderLabel is called.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.melsafen.jhub.R;
import net.melsafen.jhub.views.ChoiceDialog;

public class OrderHolder extends BaseHolder implements View.OnClickListener {

    // attributes
    protected OrderListener listener8;
    protected String order;
    private Button orderButton;

    public OrderHolder(View rootView, OrderListener listener, String currentOrder) {
        super(rootView);

        this.listener8 = listener;
        this.order = currentOrder;

        orderButton = rootView.findViewById(R.id.order_btn);
        orderButton.setOnClickListener(this);
    }

    public void updateOrderLabel() {
        // The key picks its label by index: date 0, thumb 1, rank 2. Any other key leaves the text
        // unchanged, and a null order throws NullPointerException from the string switch.
        switch (order) {
            case "date":
                orderButton.setText(context.getResources().getStringArray(R.array.arr_comment_order)[0]);
                break;
            case "thumb":
                orderButton.setText(context.getResources().getStringArray(R.array.arr_comment_order)[1]);
                break;
            case "rank":
                orderButton.setText(context.getResources().getStringArray(R.array.arr_comment_order)[2]);
                break;
        }
    }


    @Override
    public void onClick(View view) {
        List<String> selectedItems = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        List<String> values = new ArrayList<>();

        // The current order goes to the dialog as its one selected item.
        selectedItems.add(order);

        // keys holds the visible labels and values holds the order keys. They are matched by
        // position, so the resource array must list its labels in date, thumb, rank order.
        keys.addAll(Arrays.asList(context.getResources().getStringArray(R.array.arr_comment_order)));

        values.add("date");
        values.add("thumb");
        values.add("rank");

        ChoiceDialog choiceDialog = new ChoiceDialog(context, context.getString(R.string.order_by), keys, values, selectedItems,
                new ChoiceDialog.OnItemChosenListener() {
                    @Override
                    public void onItemChosen(int position, String item) {
                        order = item;
                        listener8.onOrderChanged(order);
                    }
                });

        choiceDialog.show();
    }

    public interface OrderListener {
        void onOrderChanged(String order);
    }
}

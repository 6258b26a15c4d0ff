/*
 * Makes a spinner choose several items. The collapsed view is a one-item adapter holding a summary
 * text, rebuilt on every change. A tap opens a multi-choice dialog bound to the spinner's own
 * selected array, so ticks change it at once. Every way the dialog closes refreshes the text and
 * passes a copy of the flags to the listener. Until setItems is called, the widget behaves like a
 * plain Spinner.
 */
package com.lantavan.DataSync.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

/**
 * A spinner that picks several items. Collapsed, it shows noneSelectedText, allSelectedText or the
 * selected items joined with ", "; a tap opens a multi-choice dialog.
 */
public class MultiSpinner extends Spinner
{

    public interface MultiSpinnerListener
    {
        void onItemsSelected(boolean[] selected);
    }

    private List<String> items;
    private boolean[] selected;
    private String noneSelectedText;
    private String allSelectedText;
    private MultiSpinnerListener listener;

    public MultiSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Copies selected, so the caller's array is not changed. Does not call the listener.
     */
    public void setItems(List<String> items, String noneSelectedText, String allSelectedText, MultiSpinnerListener listener, boolean[] selected)
    {
        this.items = items;
        this.noneSelectedText = noneSelectedText;
        this.allSelectedText = allSelectedText;
        this.listener = listener;
        if (selected != null) {
            // copyOf pads with false or cuts to items.size(): two flags for three items leave the
            // third unselected.
            this.selected = Arrays.copyOf(selected, items.size());
        } else {
            this.selected = new boolean[items.size()];
        }
        updateText();
    }

    public void setItems(List<String> items, String noneSelectedText, String allSelectedText, MultiSpinnerListener listener, boolean allSelected)
    {
        boolean[] selected = new boolean[items.size()];
        Arrays.fill(selected, allSelected);
        setItems(items, noneSelectedText, allSelectedText, listener, selected);
    }

    @Override
    public boolean performClick()
    {
        // Before setItems there is no list to show, so the default spinner behavior applies.
        if (items == null)
            return super.performClick();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The dialog writes into this.selected directly; closing it with back or an outside tap
        // keeps the ticks made.
        builder.setMultiChoiceItems(items.toArray(new String[items.size()]), selected, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                selected[which] = isChecked;
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The dismiss listener covers OK, back and outside taps alike, so the text and listener
        // always see the final state.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                updateText();
                if (listener != null)
                    listener.onItemsSelected(Arrays.copyOf(selected, selected.length));
            }
        });
        builder.show();
        return true;
    }

    private void updateText()
    {
        String text = "";
        int count = 0;
        // Example: items A, B, C with flags true, false, true give "A, C". For an empty list count
        // is 0 and noneSelectedText is used, since that check comes first.
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                if (count > 0)
                    text = text + ", ";
                text = text + items.get(i);
                count++;
            }
        }
        if (count == 0) {
            text = noneSelectedText;
        } else if (count == selected.length) {
            text = allSelectedText;
        }

        // A new single-item adapter each time, so the collapsed spinner always shows exactly this
        // text.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, new String[] {text});
        setAdapter(adapter);
    }
}

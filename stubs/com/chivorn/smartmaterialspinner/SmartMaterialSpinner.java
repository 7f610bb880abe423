// Stand-in for the SmartMaterialSpinner library (com.chivorn.smartmaterialspinner), which no package registry here serves.
package com.chivorn.smartmaterialspinner;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A spinner that shows its hint until an item is chosen: the callers select -1 for "none yet" and read item
 * positions, so the adapter given to it gets a hint row in front, setSelection(-1) shows the hint and the listener
 * gets item positions, with onNothingSelected while the hint is shown.
 */
public class SmartMaterialSpinner extends AppCompatSpinner {
    private CharSequence hint;
    // Set while the spinner's own popup is open: a pick there comes back through setSelection as a row of the hint
    // adapter, not as an item position.
    private boolean popupPick;

    public SmartMaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        SpinnerAdapter adapter = getAdapter();
        if (adapter instanceof HintAdapter) ((HintAdapter) adapter).notifyDataSetChanged();
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(adapter == null || adapter instanceof HintAdapter ? adapter : new HintAdapter(adapter));
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(popupPick ? position : position + 1);
        popupPick = false;
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        super.setOnItemSelectedListener(listener == null ? null : new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) listener.onNothingSelected(parent);
                else listener.onItemSelected(parent, view, position - 1, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
    }

    @Override
    public boolean performClick() {
        popupPick = true;
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // The popup has closed without a pick once the spinner's window has the focus back.
        if (hasWindowFocus) popupPick = false;
        super.onWindowFocusChanged(hasWindowFocus);
    }

    private View hintView(boolean dropDown) {
        TextView view = new TextView(getContext());
        view.setText(hint);
        view.setTextColor(Color.GRAY);
        // The dropdown list shows only the items.
        if (dropDown) view.setHeight(0);
        return view;
    }

    private class HintAdapter extends BaseAdapter {
        private final SpinnerAdapter items;

        HintAdapter(SpinnerAdapter items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.getCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? hint : items.getItem(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position == 0 ? INVALID_ROW_ID : items.getItemId(position - 1);
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? IGNORE_ITEM_VIEW_TYPE : items.getItemViewType(position - 1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return position == 0 ? hintView(false) : items.getView(position - 1, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return position == 0 ? hintView(true) : items.getDropDownView(position - 1, convertView, parent);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
            items.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            items.unregisterDataSetObserver(observer);
        }
    }
}

/*
 * Autocomplete field that fills itself with the getTitleOrEmpty text of the chosen suggestion.
 */
package com.fensavel.gael_clientes;

import android.content.Context;
import android.util.AttributeSet;

public class MyAutoComplete extends androidx.appcompat.widget.AppCompatAutoCompleteTextView {
    public MyAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        // Every item is cast to MessageInfo, which is the type AddressAdapter supplies.
        app.chat.MessageInfo address=(app.chat.MessageInfo)selectedItem;
        return address.getTitleOrEmpty();
    }
}

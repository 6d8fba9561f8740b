/*
 * An edit text that keeps the keyboard's editor action available on multi-line fields and shows
 * errors only as an icon at the end of the field, with no message popup.
 */
package com.evnoren.arbokatapp_for_arcgis.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;

public class ArbokatEditText extends AppCompatEditText {

	public ArbokatEditText(Context context) {
		super(context);
	}

	public ArbokatEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ArbokatEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        final InputConnection connection = super.onCreateInputConnection(editorInfo);
        // Multi-line fields get IME_FLAG_NO_ENTER_ACTION from the superclass, which makes the
        // keyboard show a newline key. Clearing the bit after super has filled editorInfo lets the
        // configured action show instead.
        editorInfo.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return connection;
    }

	/**
	 * The error text is ignored and only the icon is shown, in the end slot. All other compound
	 * drawables are cleared, and a null icon removes the indicator. The icon needs bounds already
	 * set, because setCompoundDrawables does not measure it.
	 */
	@Override
	public void setError(CharSequence error, Drawable icon) {
		setCompoundDrawables(null, null, icon, null);
	}
}

package com.elrivia.service.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.EditText;

/*
Class to handle autoswitching of focus of EditTexts in forms like OTPs
 */
public class GenericTextWatcher implements TextWatcher {

    /**
     * Fields in form order; focus moves by position in this array.
     */
    private final EditText[] editTexts;
    private final EditText currentView;

    // Pass the current EditText and all EditTexts of the form, in order
    public GenericTextWatcher(EditText currentView, EditText... editTexts) {
        this.currentView = currentView;
        this.editTexts = editTexts;
        // Replaces any key listener already set on currentView.
        handleBackspace();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {

    }

    // Call when Text Changed
    @Override
    public void afterTextChanged(Editable s) {
        // Only exactly one character advances, so pasting several or clearing keeps focus here.
        if (s.length() == 1) {
            moveToNext();
        }
    }

    // Next Focus
    private void moveToNext() {
        // Stops before the last field, so the last keeps focus; a view not in the array does
        // nothing.
        for (int i = 0; i < editTexts.length - 1; i++) {
            if (editTexts[i] == currentView) {
                editTexts[i + 1].requestFocus();
                return;
            }
        }
    }

    // Previous Focus
    private void moveToPrevious() {
        for (int i = 1; i < editTexts.length; i++) {
            if (editTexts[i] == currentView) {
                editTexts[i - 1].requestFocus();
                // Places the cursor after the previous field's text so the next DEL erases it.
                editTexts[i - 1].setSelection(editTexts[i - 1].getText().length());
                return;
            }
        }
    }

    // Handle Backspace Press
    private void handleBackspace() {
        currentView.setOnKeyListener((v, keyCode, event) -> {
            // When DEL is pressed
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (currentView.getText().length() == 0) {
                    moveToPrevious();
                }
            }
            // Returning false lets the view still handle the key itself.
            return false;
        });
    }
}

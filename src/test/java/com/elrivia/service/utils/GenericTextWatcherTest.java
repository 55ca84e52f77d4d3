/*
 * Checks the watcher that steps focus through six one-character boxes. Each box gets its own
 * watcher holding the whole array, and the boxes sit in a plain activity's layout so they can take
 * focus.
 */
package com.elrivia.service.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GenericTextWatcherTest {

    private final EditText[] boxes = new EditText[6];

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        for (int i = 0; i < boxes.length; i++) {
            boxes[i] = new EditText(activity);
            layout.addView(boxes[i]);
        }
        activity.setContentView(layout);
        for (EditText box : boxes) {
            box.addTextChangedListener(new GenericTextWatcher(box, boxes));
        }
    }

    @Test
    public void oneCharacterMovesFocusToTheNextBoxAndTheLastBoxKeepsIt() {
        boxes[0].requestFocus();
        boxes[0].setText("4");
        assertTrue(boxes[1].hasFocus());

        boxes[5].requestFocus();
        boxes[5].setText("9");
        assertTrue(boxes[5].hasFocus());

        boxes[2].requestFocus();
        // Two characters at once leave focus where it is.
        boxes[2].setText("12");
        assertTrue(boxes[2].hasFocus());
    }

    @Test
    public void deleteInAnEmptyBoxMovesBackWithTheCursorAtTheEnd() {
        boxes[2].setText("7");
        boxes[3].requestFocus();
        // Delete in the empty fourth box steps back to the third, with the cursor after its 7; in
        // a filled box, delete keeps focus there.
        boxes[3].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(boxes[2].hasFocus());
        assertEquals(1, boxes[2].getSelectionStart());

        boxes[4].setText("5");
        boxes[4].requestFocus();
        boxes[4].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(boxes[4].hasFocus());
    }
}

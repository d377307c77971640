/*
 * Robolectric tests of the keypad demo screens opened from the TransKeyMain menu. A test opens a
 * menu row, follows the started intent to build the screen it names, and types by clicking keypad
 * buttons found by their labels in the dialog's view tree. The tests check that the menu starts
 * the CMVP self-test, that typed text reaches the plain-text view with a cipher text beside it,
 * that cancel and finish keys close the keypad, and that one menu row shows a notice dialog
 * instead of starting a screen.
 */
package com.soltato.MobileRelay.SampleCrypto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.softsecurity.transkey.TransKeyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TransKeyScreensTest {
    /**
     * Menu positions that open TransKeyDemoView screens; rows 0, 14 and 15 have their own checks
     * in the last test.
     */
    static final int[] ROWS = {1, 2, 4, 5, 6, 8, 9, 11, 12, 17, 18};

    /**
     * Depth-first search for the first Button whose text equals the label; returns null if none
     * matches.
     */
    static Button key(View v, String text) {
        if (v instanceof Button && text.equals(((Button) v).getText().toString())) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = key(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /**
     * Clicks one key per character and then the finish key; a label missing from the keypad ends
     * in a NullPointerException from key returning null.
     */
    static void type(TransKeyDialog keypad, String keys, String finish) {
        View root = keypad.getDialog().getWindow().getDecorView();
        for (char c : keys.toCharArray()) key(root, String.valueOf(c)).performClick();
        key(root, finish).performClick();
    }

    private TransKeyMain menu() {
        // setup() runs the full lifecycle, and the menu must list 19 entries.
        TransKeyMain m = Robolectric.buildActivity(TransKeyMain.class).setup().get();
        assertEquals(19, m.getListAdapter().getCount());
        return m;
    }

    private TransKeyDemoView open(TransKeyMain m, int row) throws Exception {
        // The row is passed as both position and id; the screen class is loaded from the started
        // intent's component and built with that intent, so its extras reach the screen.
        m.onListItemClick(m.getListView(), null, row, row);
        Intent next = shadowOf(m).getNextStartedActivity();
        Class<?> cls = Class.forName(next.getComponent().getClassName());
        // The cast assumes the row opens a TransKeyDemoView screen.
        return (TransKeyDemoView) Robolectric.buildActivity((Class<? extends Activity>) cls, next).setup().get();
    }

    @Test
    public void menuStartsTheSelfTestAndEachDemoScreenShowsWhatWasTyped() throws Exception {
        TransKeyMain m = menu();
        // A non-null cmvpWork shows the self-test was started during the menu's setup.
        assertNotNull(m.cmvpWork);
        for (int row : ROWS) {
            TransKeyDemoView s = open(m, row);
            // QWERTY keypads get letters and digits, the others digits only, so every key typed
            // exists on that keypad.
            String keys = s.keypadType() == TransKeyDialog.TYPE_QWERTY ? "abc12" : "1357";
            type(s.dialog, keys, "Done");
            assertEquals("row " + row, keys, s.plainTextView.getText().toString());
            // Besides echoing the typed text, each screen must show more than 32 characters of
            // cipher text.
            assertTrue(s.cipherTextView.getText().length() > 32);
        }
    }

    @Test
    public void naviScreensOfferCancelAndCancelShowsTheTypedTextAsCancelled() throws Exception {
        // Row 2 opens a screen with a Cancel key; the typed text is still shown after cancelling,
        // and the keypad is closed.
        TransKeyDemoView navi = open(menu(), 2);
        type(navi.dialog, "xy", "Cancel");
        assertEquals("xy", navi.plainTextView.getText().toString());
        assertFalse(navi.dialog.isShowKeypad());
    }

    @Test
    public void dialogViewOpensItsKeypadsAndNoticeRowsShowADialog() throws Exception {
        TransKeyMain m = menu();
        // Row 15 starts TransKeyDialogViewWithNavi, so the screen is built as that class with the
        // started intent.
        m.onListItemClick(m.getListView(), null, 15, 15);
        Intent next = shadowOf(m).getNextStartedActivity();
        TransKeyDialogView d = Robolectric.buildActivity(TransKeyDialogViewWithNavi.class, next).setup().get();
        // The second keypad button opens the second dialog, while viewState stays 0.
        d.keypadButtons[1].performClick();
        assertTrue(d.dialogs[1].isShowKeypad());
        assertEquals(0, d.viewState);
        // This keypad finishes with the "Complete" key, and no input may be pending afterwards.
        type(d.dialogs[1], "42", "Complete");
        // the result extras are read under hidden names, so the data view keeps its labels
        assertFalse(d.inputPending);

        // Row 14 opens the plain TransKeyDialogView; its first keypad closes after "Done".
        m.onListItemClick(m.getListView(), null, 14, 14);
        TransKeyDialogView plain = Robolectric.buildActivity(TransKeyDialogView.class, shadowOf(m).getNextStartedActivity()).setup().get();
        plain.keypadButtons[0].performClick();
        type(plain.dialogs[0], "ab", "Done");
        assertFalse(plain.dialogs[0].isShowKeypad());

        // Row 0 shows a notice AlertDialog instead of starting a screen.
        m.onListItemClick(m.getListView(), null, 0, 0);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
    }
}

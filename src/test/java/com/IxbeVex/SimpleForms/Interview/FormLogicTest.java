package com.IxbeVex.SimpleForms.Interview;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.LastQuest;
import com.IxbeVex.SimpleForms.model.db.Answer;

import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 18: form logic of order-classic-1 (see the data's shopping block, f40 to f50, and its quotas)
 * run through the interview screen.
 */
public class FormLogicTest extends InterviewRun {

    @Test
    public void femalePathRunsTheShoppingBlockLogic() throws Exception {
        openOrder();
        assertEquals("f01", answer());
        assertEquals("TextScreener", answer("Female"));
        // transitions: female jumps from f01 over f02, f03 to f04, and from f04 on to f40
        assertEquals("f04", answer());
        assertEquals("f40", answer("=Anna"));
        // the section's fixed rotation puts f42 before f41
        assertEquals("f42", answer());
        assertEquals("f42", answer("=20"));
        assertEquals("20 times a week? No more than 14, please.", shownError());
        assertEquals("f41", answer("=3"));
        assertEquals("f44", answer("Shopping mall"));
        assertEquals("Which shops do you visit, Anna?", label());
        // the dependency on f41 hides City market, variable v1 (no online shopping) hides Web store,
        // and Parcel station is shown only when v2 (online shopping) holds
        assertEquals(Arrays.asList("North mall", "Corner store"), options());
        assertEquals("f45", answer("North mall", "Corner store"));
        // the cycle repeats f46..f48 for each shop picked, named in the labels
        assertEquals("f46_north_0", answer());
        assertEquals("How much did you spend at North mall last week?", label());
        assertEquals("f47_north_0", answer("=50"));
        assertEquals("f46_corner_1", answer("Yes"));
        assertEquals("How much did you spend at Corner store last week?", label());
        // nothing spent: the show condition hides f47 in this round
        assertEquals("f49", answer("=0"));

        Map<String, Answer> stored = storedAnswers(activity.Interview.getDocumentId());
        assertEquals("Anna", stored.get("f04").getValue());
        assertEquals("3", stored.get("f42").getValue());
        assertEquals("50", stored.get("f46_north_0").getValue());
        assertEquals("0", stored.get("f46_corner_1").getValue());
        assertTrue(stored.containsKey("f47_north_0"));
        assertFalse(stored.containsKey("f47_corner_1"));
        assertFalse(stored.containsKey("f02"));
        assertFalse(stored.containsKey("f06"));
        // the rank f50 has no options left (v1 hides one, v2 shows the other only online) and is skipped
        assertEquals("TextOutro", answer());
    }

    /** Transitions of cycle copies: a target after the cycle leaves it, an empty target ends the interview. */
    @Test
    public void transitionsInCycleLeaveItOrEndTheInterview() throws Exception {
        openOrder();
        for (String[] page : new String[][]{{}, {"Female"}, {}, {"=Anna"}, {}, {"=3"}, {"Online"}, {"Web store"}, {}})
            answer(page);
        assertEquals("f46_web_0", page());
        // more than 1000 jumps to f49, after the cycle
        assertEquals("f49", answer("=2000"));
        back();
        assertEquals("f46_web_0", page());
        assertEquals("f47_web_0", answer("=5"));
        // an empty target ends the interview
        assertEquals("TextOutro", answer("Stop the interview"));
        assertFalse(((LastQuest) activity.QuestionItem).isScreener);
    }

    @Test
    public void fullQuotaScreensOut() throws Exception {
        openOrder();
        answer();
        assertEquals("TextOutro", answer("Diverse"));
        assertTrue(((LastQuest) activity.QuestionItem).isOverQuote);
        TextView state = (TextView) answerFragment().getView().findViewById(R.id.lblDocumentState);
        assertEquals(activity.getString(R.string.overQuoted), state.getText().toString());
    }

    /** The back key, pressed and released. */
    void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

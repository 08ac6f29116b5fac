package wang.switchy.hin2n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

/** Taps the link that a text puts on some words, and tells which page it opens. */
public final class Links {

    private Links() {
    }

    public static String openedBy(TextView view, String words) {
        Spanned text = (Spanned) view.getText();
        int start = text.toString().indexOf(words);
        assertTrue(words + " in " + text, start >= 0);
        ClickableSpan[] spans = text.getSpans(start, start + words.length(), ClickableSpan.class);
        assertEquals("one link on " + words, 1, spans.length);
        assertTrue("the link covers " + words, text.getSpanStart(spans[0]) <= start
                && text.getSpanEnd(spans[0]) >= start + words.length());
        spans[0].onClick(view);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}

/*
 * Builds ActionHandler from a kind number and one argument, calls its two-argument invoke and
 * checks what comes back: a Pair of index and matched length, null when nothing matches, Unit, or
 * a thrown exception. Delimiter results are compared as "first+second" strings through pair, so an
 * expected "4+2" reads as a match at index 4 that is 2 characters long. The progress case collects
 * each reported percent in a list and compares the whole sequence at the end.
 */
package app.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.io.FileSystemException;
import kotlin.io.OnErrorAction;
import kotlin.jvm.functions.Function2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ActionHandler's two-argument invoke: the delimiter searches (kinds 0, 1), the copy error (4) and the progress percent. */
@RunWith(RobolectricTestRunner.class)
public class ActionHandlerInvokeTest {

    /**
     * A null result stays null, so find's no-match cases can be checked with assertNull; otherwise
     * the Pair's two parts are joined with "+".
     */
    private static String pair(Object result) {
        if (result == null) return null;
        Pair pair = (Pair) result;
        return pair.getFirst() + "+" + pair.getSecond();
    }

    /**
     * Each call builds a fresh kind 1 handler, so no search state carries over from one call to
     * the next.
     */
    private static Object find(List<String> delimiters, CharSequence text, int start) {
        return new ActionHandler(1, delimiters).invoke(text, start);
    }

    @Test
    public void kindZeroFindsNextOfAnyDelimiterChar() {
        ActionHandler handler = new ActionHandler(0, new char[] {',', ';'});
        // In "ab;c,d" from 0 the ';' at index 2 comes first, giving "2+1"; from 3 the ',' at 4
        // gives "4+1"; from 5 only 'd' is left, so the result is null.
        assertEquals("2+1", pair(handler.invoke("ab;c,d", 0)));
        assertEquals("4+1", pair(handler.invoke("ab;c,d", 3)));
        assertNull(handler.invoke("ab;c,d", 5));
    }

    @Test
    public void kindOneWithOneDelimiterSearchesThatString() {
        List<String> one = Arrays.asList("::");
        // In "a::b::c" the "::" at index 1 lies before start 2 and index 2 reads ":b", so the
        // match is at 4; start -5 is clamped to 0 and finds index 1; "a::b:" has only one ':' from
        // 2 on, so nothing matches.
        assertEquals("4+2", pair(find(one, "a::b::c", 2)));
        assertEquals("1+2", pair(find(one, "a::b", -5)));
        assertNull(find(one, "a::b:", 2));
    }

    @Test
    public void kindOneWithSeveralDelimitersTakesEarliestPositionThenListOrder() {
        // In "a-b--c" from 0, "-" at 1 comes before "--" at 3, giving "1+1"; from 2 both fit at 3
        // and the tie goes to "--", first in the list, giving "3+2".
        List<String> several = Arrays.asList("--", "-");
        // A String and a StringBuilder give the same results, so the search works on any
        // CharSequence.
        for (CharSequence text : new CharSequence[] {"a-b--c", new StringBuilder("a-b--c")}) {
            assertEquals("1+1", pair(find(several, text, 0)));
            assertEquals("3+2", pair(find(several, text, 2)));
            // A negative start is clamped to 0.
            assertEquals("1+1", pair(find(several, text, -3)));
        }
        // Listed the other way round, the single dash wins at the same spot.
        assertEquals("3+1", pair(find(Arrays.asList("-", "--"), "a-b--c", 2)));
    }

    @Test
    public void kindOneFindsNothingWhenNoDelimiterFits() {
        List<String> several = Arrays.asList("--", "++");
        assertNull(find(several, "ab-", 0));
        assertNull(find(several, new StringBuilder("ab-"), 0));
        // An empty delimiter list finds nothing, even though the text contains a dash.
        assertNull(find(new ArrayList<>(), "a-b", 0));
    }

    @Test
    public void kindFourGoesOnUnlessTheErrorCallbackTerminates() {
        File file = new File("/tmp/app.apk");
        IOException error = new IOException("disk");
        Object[] seen = new Object[2];
        // SKIP lets invoke return Unit after handing the file and the error to the callback; seen
        // keeps both so they can be checked as the same objects.
        Function2<Object, Object, Object> skip = (f, e) -> { seen[0] = f; seen[1] = e; return OnErrorAction.SKIP; };
        assertSame(Unit.INSTANCE, new ActionHandler(4, skip).invoke(file, error));
        assertSame(file, seen[0]);
        assertSame(error, seen[1]);

        // TERMINATE makes invoke throw a FileSystemException whose message contains the file's
        // path.
        Function2<Object, Object, Object> terminate = (f, e) -> OnErrorAction.TERMINATE;
        try {
            new ActionHandler(4, terminate).invoke(file, error);
            fail("TERMINATE must stop the copy");
        } catch (Exception thrown) {
            assertTrue(thrown instanceof FileSystemException);
            assertTrue(thrown.getMessage().contains(file.getPath()));
        }
    }

    @Test
    public void otherKindsReportPercentOfDone() {
        List<Integer> percents = new ArrayList<>();
        // Percent is done times 100 over total, cast down: 50 of 200 gives 25, 3 of 3 gives 100,
        // and 2 of 0 uses a total of 1, giving 200.
        ActionHandler handler = new ActionHandler(3, (ProgressListener) percents::add);
        assertSame(Unit.INSTANCE, handler.invoke(50L, 200L));
        // Integer arguments are taken as well as Long ones.
        handler.invoke(3, 3);
        // A total below 1 counts as 1.
        handler.invoke(2L, 0L);
        assertEquals(Arrays.asList(25, 100, 200), percents);
    }
}

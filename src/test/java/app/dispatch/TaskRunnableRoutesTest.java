/*
 * TaskRunnable takes three values and a kind. With kind 0 the first value is a CallbackHolder, and
 * its callback gets the second and third values unchanged. With kind 3 the first value is a
 * SoltvPortalRoute.Route, which is opened from the activity given as the third value with the
 * second value as its request code.
 */
package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import top.drararen.blackbox.compat.SoltvPortalRoute;

/** TaskRunnable kinds 0 (a holder's callback) and 3 (a portal route). */
@RunWith(RobolectricTestRunner.class)
public class TaskRunnableRoutesTest {
    @Test
    public void callbackGetsItsValuesAndRouteOpensForTheActivity() {
        Object[] got = new Object[2];
        new TaskRunnable(new CallbackHolder((value, extra) -> { got[0] = value; got[1] = extra; }), 5, "x", 0).run();
        assertEquals(5, got[0]);
        assertEquals("x", got[1]);

        Activity activity = Robolectric.setupActivity(Activity.class);
        // The route's address comes back as the data of an ACTION_VIEW intent started for result
        // with request code 4.
        new TaskRunnable(new SoltvPortalRoute.Route("https://portal.example/inicio"), 4, activity, 3).run();
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4, opened.requestCode);
        assertEquals(Intent.ACTION_VIEW, opened.intent.getAction());
        assertEquals(Uri.parse("https://portal.example/inicio"), opened.intent.getData());
    }
}

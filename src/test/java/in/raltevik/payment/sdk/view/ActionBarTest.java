/*
 * Builds ActionBar from an attribute set on a Robolectric activity. It checks that title and
 * showBack set the title text and show the back view, while an unset showLogo leaves the logo
 * gone. It also checks that the callback given to onBackPressed runs once for one click on the
 * back view.
 */
package in.raltevik.payment.sdk.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import in.raltevik.payment.sdk.R;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionBarTest {

    @Test
    public void inflatesViewActionBarWithItsAttributesAndTheBackCallbackFiresOnAClick() {
        // setup() takes the activity through create, start and resume, so the bar is attached to a
        // live window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.title, "Select Reader")
                .addAttribute(R.attr.showBack, "true")
                .build();
        ActionBar bar = new ActionBar(activity, attrs);
        activity.setContentView(bar);

        assertEquals("Select Reader", ((TextView) bar.findViewById(R.id.action_bar_title)).getText().toString());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.action_bar_back).getVisibility());
        // showLogo is not set, so the logo stays hidden
        assertEquals(View.GONE, bar.findViewById(R.id.action_bar_logo).getVisibility());

        int[] backs = {0};
        // onBackPressed takes a Kotlin function returning Unit, so the Java lambda must return
        // Unit.INSTANCE. The one-element array lets the lambda count calls, since a captured local
        // must stay effectively final.
        bar.onBackPressed(() -> {
            backs[0]++;
            return Unit.INSTANCE;
        });
        bar.findViewById(R.id.action_bar_back).performClick();
        assertEquals(1, backs[0]);
    }
}

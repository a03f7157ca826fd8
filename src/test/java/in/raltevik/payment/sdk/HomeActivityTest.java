package in.raltevik.payment.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private final String apiUrl = RaltevikPaymentConstants.API_URL_UAT;

    @After
    public void restoreApiUrl() {
        RaltevikPaymentConstants.API_URL_UAT = apiUrl;
        ApiClient.instance = null;
    }

    @Test
    public void opensOnHomeFragmentWithTheTerminalsPaymentMenu() {
        Application app = RuntimeEnvironment.getApplication();
        // No host runs here: the totals request fails at once and leaves the screen as it is.
        RaltevikPaymentConstants.API_URL_UAT = "http://127.0.0.1:9/";
        ApiClient.instance = null;
        TerminalParameters.getInstance().init(app);
        ApiResponse.TransactionSets sets = new ApiResponse().new TransactionSets();
        sets.pos_sales = true;
        TerminalParameters.getInstance().setTerminalTxnSets(sets);

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.home_frame_container);
        assertTrue(shown instanceof HomeFragment);
        assertEquals(R.id.navigation_home, activity.navigation.getSelectedItemId());
        // pos_sales is the only set enabled, so the one group shows the POS menu alone.
        RecyclerView groups = shown.getView().findViewById(R.id.group_rv);
        TextView menu = groups.getChildAt(0).findViewById(R.id.menu_title);
        assertEquals("POS", menu.getText().toString());
    }
}

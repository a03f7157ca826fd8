/*
 * Checks that HostStub.keyTerminal leaves a TMK and an IPEK loaded in KeyManager. keyTerminal
 * registers the terminal with the test TLK at a fresh host process and runs KeyExchangeAsyncTask.
 * The host's terminal record must also show the key exchange as completed.
 */
package in.raltevik.payment.sdk;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyExchangeTest {
    private HostStub host;

    @Before
    public void setUp() throws Exception {
        host = HostStub.start();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void tmkAndDukptChainFromTheTransportKeyLeavesTheReaderKeyed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        host.keyTerminal(app, "10000001", "200000000000001", "merchant-token");

        assertTrue(KeyManager.getInstance().isTmkLoaded());
        assertTrue(KeyManager.getInstance().isIpekLoaded());
        assertTrue(host.get("/stub/terminal?tid=10000001").contains("\"key_exchange_completed\":true"));
    }
}

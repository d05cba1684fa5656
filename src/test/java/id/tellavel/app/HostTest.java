package id.tellavel.app;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test runs the app afresh on the host's phone. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected Host host;

    @Before
    public void startApp() throws Exception {
        host = new Host(false);
    }

    @After
    public void stopApp() {
        host.stop();
    }

    protected JSONObject camera(String method, String options) throws Exception {
        return host.call("TellavelCamera", method, options);
    }

    /** The data of the first event to a listener, waiting up to 10 s for it. */
    protected JSONObject firstEvent() throws Exception {
        for (int i = 0; i < 200 && host.events.isEmpty(); i++) host.run(50);
        return host.events.get(0).getJSONObject("data");
    }

    static String code(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("code");
    }
}

package id.tellavel.app;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the app under Robolectric on the host's phone. Posts the web layer's messages
 * from the JSON file named on the command line one after another, prints every reply, event and
 * started activity, then stops the app. An entry {"waitMs": n} in the file lets the app run n ms
 * before the next message, as a user takes time between two taps.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        System.setProperty("tellavel.pesan", args[0]);
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        JSONArray messages =
            new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("tellavel.pesan")))));
        Host host = new Host(true);
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message.has("waitMs")) {
                host.run(message.getLong("waitMs"));
            } else {
                host.post(message);
            }
        }
        host.run(1000);
        host.stop();
    }
}

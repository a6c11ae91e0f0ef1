/*
 * Starts the stand-in server before the tests (and the start command) run, outside Robolectric's
 * sandbox, as a server apart from the device would be.
 */
package standin.server;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class ServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        StandInServer.start();
    }
}

// Starts the app the way it runs here: the stand-in server (StandInServer) and SplashActivity,
// the launcher, under Robolectric (the device stand-in). It follows each activity that a screen
// starts for a while and prints it. Run: see README.md.
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.caldalin.vmestetv.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start(Integer.getInteger("stub.port", 0));
        System.setProperty("vmestetv.api_server", server.apiUrl());
        System.out.println("stand-in server: " + server.apiUrl());
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("started " + activity.getLocalClassName());
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && !next.getComponent().getClassName().equals(activity.getClass().getName())) {
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                System.out.println("started " + activity.getLocalClassName());
            }
        }
        server.stop();
    }
}

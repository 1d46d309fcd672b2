/*
 * Stand-in for the phone that runs the app: Robolectric hosts MainActivity here, beside the stand-in
 * API server, with a Google account on the device, and prints what the screen shows. It is left out
 * of the default test run; the README gives its command. Settings (system properties):
 * lakeview.account (the device's Google account), lakeview.approved (the accounts the server
 * approves, by default that one), lakeview.steps (what the user does, separated by ";": a label to
 * click, or "=text" to type into the task title field).
 */
package xyz.ixmenex.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.view.View;
import android.widget.EditText;

import example.lakeview.server.LakeviewServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        String account = System.getProperty("lakeview.account", "ada@example.com");
        LakeviewServer server = LakeviewServer.start(System.getProperty("lakeview.approved", account));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            AccountManager.get(activity).addAccountExplicitly(new Account(account, "com.google"), null, null);
            View screen = activity.getWindow().getDecorView();
            print(screen);
            for (String step : System.getProperty("lakeview.steps", "").split(";")) {
                if (step.startsWith("=")) {
                    Screen.find(screen, EditText.class, "").setText(step.substring(1));
                } else if (!step.trim().isEmpty()) {
                    System.out.println("> " + step.trim());
                    Screen.click(screen, step.trim());
                    print(screen);
                }
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Lets the app's calls come back for a moment, then prints the screen's texts.
     */
    private static void print(View screen) throws InterruptedException {
        for (int index = 0; index < 40; index++) {
            Screen.idle();
            Thread.sleep(50);
        }
        System.out.println(Screen.text(screen));
    }
}

package io.prover;

import io.prover.clapperboard.SplashActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the API stand-in and the app under Robolectric, does the host's part (AppHost) and
 * prints each screen, with its dialogs, field errors and the latest new toast, on a tall window.
 * Lines on standard input drive it: "tap ID" (or "tap TEXT", the text a view shows), "type ID
 * TEXT", "swipe ID left|right" (a pager), "pull ID" (a pull-to-refresh layout), "back", "wait",
 * "restart" (the app's process ends and it starts again), "quit", ID being a view's id name as
 * the screens print it. A tap or typing reaches only a shown, enabled view, and a field tapped
 * or typed in takes the focus.
 */
public class AppLauncher {
    public static void main(String[] args) {
        // The exit code is 0 only when the test passed, so a failed start or a timed-out wait ends
        // the process with 1.
        System.exit(JUnitCore.runClasses(Run.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w411dp-h1500dp")
    public static class Run {
        private AppHost host;
        /**
         * How many toasts have been printed so far, compared with Robolectric's running count so
         * that each toast is printed once.
         */
        private int toasts;

        @Test
        public void run() throws Exception {
            System.out.println("API stand-in on " + StandIn.get().url());
            host = new AppHost().launch(SplashActivity.class);
            System.out.println(host.screen());
            runFor(2000);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
                // At most three words, so the TEXT of "type ID TEXT" keeps its spaces.
                String[] words = line.trim().split(" ", 3);
                try {
                    switch (words[0]) {
                        case "tap":
                            // Everything after "tap " is the target, so a text with spaces works;
                            // a bare "tap" throws out of substring and is reported below.
                            host.tap(line.trim().substring(4));
                            break;
                        case "type":
                            host.type(host.id(words[1]), words.length > 2 ? words[2] : "");
                            break;
                        case "swipe":
                            if (words.length < 3 || !words[2].matches("left|right")) throw new IllegalArgumentException("left or right");
                            host.swipe(host.id(words[1]), words[2].equals("left"));
                            break;
                        case "pull":
                            host.pull(host.id(words[1]));
                            break;
                        case "restart":
                            // The order matters: activities end first, then the in-memory session
                            // and singletons are dropped, and only then does the splash start, as
                            // after a process restart with stored data kept.
                            host.endAll();
                            StandIn.forget();
                            host.launch(SplashActivity.class);
                            break;
                        case "back":
                            host.top().onBackPressed();
                            break;
                        case "wait":
                            break;
                        default:
                            System.out.println("tap ID | tap TEXT | type ID TEXT | swipe ID left|right | pull ID | back | wait | restart | quit");
                            // An unknown command prints the usage and skips runFor, so the app's
                            // clock does not move.
                            continue;
                    }
                } catch (RuntimeException | AssertionError e) {
                    System.out.println("can't: " + line.trim() + " (" + e + ")");
                    continue;
                }
                runFor(1000);
            }
        }

        /** Runs the app for a while of its clock, then prints the screen and the other apps it opened. */
        private void runFor(long millis) {
            long[] rounds = {millis / 10};
            // The condition counts down on each check, so 1000 ms ends the wait on its 100th
            // check; the one-element array lets the lambda change the count.
            host.until(() -> --rounds[0] <= 0);
            while (!host.external.isEmpty()) System.out.println("-> opens " + host.external.remove(0));
            // Only the latest toast is printed, even if several new ones appeared in the round.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("(toast) " + ShadowToast.getTextOfLatestToast());
            }
            System.out.println(host.screen());
        }
    }
}

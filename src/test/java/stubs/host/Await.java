package stubs.host;

import java.util.concurrent.Callable;

/**
 * Lets Robolectric's time pass until a condition holds, for at most ten seconds.
 */
public final class Await {

    private Await() {
    }

    public static void until(String what, Callable<Boolean> condition) throws Exception {
        for (int tenths = 0; tenths < 100; tenths++) {
            if (condition.call()) {
                return;
            }
            Device.run(100);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }
}

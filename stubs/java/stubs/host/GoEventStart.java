package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.allevan.android.goevent.modules.base.onboarding.OnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.shed.ShedServerStub;

/**
 * Start of the GoEvent app with Robolectric as its host: the onboarding activity, with the Shed
 * registration stand-in running. Prints what the screen shows and saves it as
 * target/goevent-start.png. Run: mvn -q test -Dtest=GoEventStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoEventStart {

    @Test
    public void start() throws Exception {
        ShedServerStub shed = ShedServerStub.start(ShedServerStub.PORT);
        try {
            OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            System.out.println("GoEvent screen: " + Screen.texts(screen));
            Screen.savePng(screen, "target/goevent-start.png");
            System.out.println("GoEvent screen saved as target/goevent-start.png");
        } finally {
            shed.stop();
        }
    }
}

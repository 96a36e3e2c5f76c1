package app.obtavik.secure;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as Android would: the real VaultApplication, then the
 * manifest's launcher activity and whatever it starts, and prints the texts of the screen shown.
 * Not part of the test suite; run it with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() {
        AppDriver driver = new AppDriver();
        Activity shown = driver.follow(driver.launch());
        System.out.println("== " + shown.getClass().getSimpleName());
        for (String text : AppDriver.screenTexts(shown)) System.out.println(text);
    }
}

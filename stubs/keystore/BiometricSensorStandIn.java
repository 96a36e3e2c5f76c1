package keystore;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.biometrics.BiometricPrompt.AuthenticationCallback;
import android.hardware.biometrics.BiometricPrompt.AuthenticationResult;
import android.hardware.biometrics.BiometricPrompt.CryptoObject;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the biometric sensor and the system prompt (a device). Robolectric's
 * ShadowBiometricPrompt answers the prompt (authenticateCurrentSessionSuccessfully / WithError);
 * this shadow adds what a device does around it: it does not pass the CryptoObject to the
 * platform's keystore service, and on success hands back the CryptoObject the app passed in.
 */
@Implements(value = BiometricPrompt.class, minSdk = 28, isInAndroidSdk = false)
public class BiometricSensorStandIn extends ShadowBiometricPrompt {
    @Implementation
    @Override
    protected void authenticate(CryptoObject crypto, CancellationSignal cancel, Executor executor,
            AuthenticationCallback callback) {
        super.authenticate(crypto, cancel, executor, new AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(AuthenticationResult result) {
                callback.onAuthenticationSucceeded(new AuthenticationResult(crypto, result.getAuthenticationType()));
            }

            @Override
            public void onAuthenticationError(int code, CharSequence message) {
                callback.onAuthenticationError(code, message);
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onAuthenticationFailed();
            }
        });
    }

    /** The user taps the negative button of the prompt on screen. */
    public static void pressNegativeButton() {
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        Object button = ReflectionHelpers.getField(prompt, "mNegativeButtonInfo");
        Executor executor = ReflectionHelpers.getField(button, "executor");
        DialogInterface.OnClickListener listener = ReflectionHelpers.getField(button, "listener");
        // The system dismisses the prompt and runs the app's listener.
        ReflectionHelpers.setStaticField(ShadowBiometricPrompt.class, "currentAuthenticateSession", null);
        executor.execute(() -> listener.onClick(null, DialogInterface.BUTTON_NEGATIVE));
    }
}

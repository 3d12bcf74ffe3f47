package com.al.obdroad;

import android.os.Looper;

import com.al.obdroad.listener.RestResponseListener;
import com.al.obdroad.model.RestSingleResponseDto;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Waits the tests share. The app's threads (Volley, the image loader, the BLE session) sleep for
 * real, so the main looper is idled in step with real time, for a bounded time.
 */
public final class Waits {

    private Waits() {
    }

    /** Idles the main looper as real time passes until the condition holds, at most the seconds given. */
    public static boolean await(int seconds, BooleanSupplier condition) {
        long start = System.currentTimeMillis(), last = start;
        while (!condition.getAsBoolean() && last - start < seconds * 1000L) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        return condition.getAsBoolean();
    }

    /** As above for at most five seconds, and fails when the condition does not come to hold. */
    public static void await(BooleanSupplier condition) {
        assertTrue(await(5, condition));
    }

    public interface Request {
        void send(RestResponseListener listener);
    }

    /** Sends a request through ObdManager and waits for its reply, success or failure. */
    public static RestSingleResponseDto call(Request request) {
        RestSingleResponseDto[] reply = new RestSingleResponseDto[1];
        request.send(new RestResponseListener() {
            @Override
            public void onSuccess(RestSingleResponseDto response) {
                reply[0] = response;
            }

            @Override
            public void onFailure(RestSingleResponseDto response) {
                reply[0] = response;
            }
        });
        await(() -> reply[0] != null);
        return reply[0];
    }
}

package com.raltelin.app;

import android.os.Looper;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubapi.StubApi;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests: the stub API on a loopback port, named to the app before it starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static StubApi api;

    @BeforeClass
    public static void startApi() throws Exception {
        if (api == null) {
            api = StubApi.start(0);
            System.setProperty("raltelin.apiHost", api.url());
        }
    }

    /** FileProvider and the core keep static roots and database: each test has its own files folder. */
    @Before
    public void clearStaticCaches() throws Exception {
        java.lang.reflect.Field f = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((java.util.Map<?, ?>) f.get(null)).clear();
        f = prisazo.Prisazo.class.getDeclaredField("db");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper until cond holds (the app's HTTP calls answer on other threads). */
    public static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", cond.getAsBoolean());
    }

    /** Runs the main looper, its clock moved on by ms. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    public static void idle() {
        idle(0);
    }

    /** Waits until cond holds without running the main looper: what an answer posts there waits. */
    public static void waitOff(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) Thread.sleep(20);
        Thread.sleep(300);   // the rest of the answer's callback
        assertTrue("timed out", cond.getAsBoolean());
    }
}

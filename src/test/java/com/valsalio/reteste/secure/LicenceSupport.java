/*
 * Shared helpers for the gate tests: the application, the per-test setup, a gate made without its
 * refusing onCreate, reflection access to private methods and fields, and a wait that idles the
 * main looper. gate() calls the private build step itself, then makes the window visible and
 * focused; tests then reach private state with call, field and set, and read the screen through
 * status.
 */
package com.valsalio.reteste.secure;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AndroidKeyStoreStandIn;
import standin.StandInServers;

/** Shared steps of the licence tests: stand-ins, a gate built behind its checks, reflection. */
final class LicenceSupport {
    private LicenceSupport() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Order: the key store is installed before the servers start and before SecureApi is bound to
     * the application.
     */
    static void standIns() {
        AndroidKeyStoreStandIn.install();
        StandInServers.start();
        SecureApi.bindContext(app());
    }

    /** onCreate refuses this unsigned build, so the layout is built and the window shown here. */
    static RetesteGateActivity gate() {
        ActivityController<RetesteGateActivity> controller =
                Robolectric.buildActivity(RetesteGateActivity.class);
        // build runs before the controller makes the window visible, so the views exist when it is
        // shown.
        call(controller.get(), "build");
        controller.visible().windowFocusChanged(true);
        return controller.get();
    }

    /**
     * Picks the first declared method with the same name and argument count; types are not
     * compared, and inherited methods are not searched. Any failure becomes an AssertionError.
     */
    static Object call(Object target, String name, Object... args) {
        try {
            for (Method method : target.getClass().getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        } catch (Exception e) { throw new AssertionError(e); }
        throw new AssertionError("no method " + name);
    }

    private static Field declared(Object target, String name) throws Exception {
        // A Class target stands for a static field of that class, read or written with a null
        // receiver.
        Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object target, String name) {
        try { return (T) declared(target, name).get(target instanceof Class ? null : target); }
        catch (Exception e) { throw new AssertionError(e); }
    }

    static void set(Object target, String name, Object value) {
        try { declared(target, name).set(target instanceof Class ? null : target, value); }
        catch (Exception e) { throw new AssertionError(e); }
    }

    static String status(RetesteGateActivity gate) {
        return ((TextView) field(gate, "status")).getText().toString();
    }

    static void handle(RetesteGateActivity gate, String answer) throws Exception {
        call(gate, "handleCheck", new JSONObject(answer));
    }

    /** Runs the main looper until the condition holds (background replies arrive there). */
    static void await(BooleanSupplier condition) throws Exception {
        // At most 300 rounds of 50 ms, about 15 s, before the test fails.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("condition not reached");
    }
}

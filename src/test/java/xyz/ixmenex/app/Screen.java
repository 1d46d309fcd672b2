/*
 * Helpers that walk a view tree depth-first, visiting a parent before its children. text gathers
 * every TextView's text, find returns the first match by class and prefix, click finds and clicks
 * a view then runs pending work, and await runs the main looper until a condition holds or ten
 * seconds pass.
 */
package xyz.ixmenex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/**
 * Reads and drives a screen's views as a user does, for the tests and the app's host.
 */
final class Screen {
    private Screen() {}

    static String text(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            // Each text is followed by a newline. Buttons, fields and checkboxes are TextViews, so
            // their labels and typed input are included.
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                text.append(text(((ViewGroup) view).getChildAt(index)));
            }
        }
        return text.toString();
    }

    /**
     * The first view of the given class whose text starts with the prefix.
     */
    static <T extends View> T find(View view, Class<T> type, String prefix) {
        // Views that are not TextViews match on class alone, ignoring the prefix. A matching
        // parent is returned before its children are searched.
        if (type.isInstance(view) && (!(view instanceof TextView)
            || ((TextView) view).getText().toString().startsWith(prefix))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                T found = find(((ViewGroup) view).getChildAt(index), type, prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(View root, String label) {
        // Matches by prefix, so the first view in tree order whose text starts with the label is
        // clicked.
        View view = find(root, TextView.class, label);
        if (view == null) {
            fail("No \"" + label + "\" on the screen:\n" + text(root));
        }
        view.performClick();
        // Runs the work posted by the click before returning.
        idle();
    }

    /**
     * Runs the main looper, where ApiClient's callbacks arrive, until the condition holds.
     */
    static void await(BooleanSupplier condition, View root) {
        // The deadline uses the wall clock: 10 000 ms from now.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out; the screen shows:\n" + text(root));
            }
            idle();
            try {
                // The pause lets replies from other threads arrive between looper runs, and an
                // interrupt is restored rather than swallowed.
                Thread.sleep(10);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
    }

    static void idle() {
        // Runs everything queued on the main looper up to now.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

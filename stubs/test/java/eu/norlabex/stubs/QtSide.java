/*
 * Stand-in for the Qt/C++ side's end of the native WalletExtras.event(kind, id, value). The wallet's
 * C++ side is a host program and is not rebuilt: this Robolectric shadow records each event in the
 * order it arrives, from any thread, so the start example and the tests see what reaches Qt.
 */
package eu.norlabex.stubs;

import eu.norlabex.cathwallet.WalletExtras;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WalletExtras.class)
public class QtSide {
    private static final List<String> events = new ArrayList<>();

    @Implementation
    protected static void event(String kind, String id, String value) {
        synchronized (events) {
            events.add(kind + "|" + id + "|" + value);
            events.notifyAll();
        }
    }

    /** Every event so far, as "kind|id|value". */
    public static List<String> events() {
        synchronized (events) { return new ArrayList<>(events); }
    }

    /** Waits up to ten seconds for the next event of this kind and returns it, or null. */
    public static String await(String kind) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        synchronized (events) {
            for (;;) {
                for (String event : events) {
                    if (event.startsWith(kind + "|")) { events.remove(event); return event; }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) { return null; }
                events.wait(left);
            }
        }
    }

    /** Forgets the events so far; each test starts with it. */
    public static void reset() {
        synchronized (events) { events.clear(); }
    }
}

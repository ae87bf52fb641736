/*
 * Walks through the app under Robolectric and prints what it sees rather than asserting anything.
 * It starts CathActivity and prints what a few static entry points return. Then it drives
 * CathMiningService through one start and the Stop action of its foreground notification, and
 * finally prints every event QtSide recorded. QtSide.reset must run first, because QtSide keeps
 * its events in a static list that outlives earlier tests in the same JVM.
 */
package eu.norlabex.cathwallet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import eu.norlabex.stubs.QtSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: Android (Robolectric) launches CathActivity, then this class stands where the Qt side
 * would, calling a few public static entry points and printing each result and event that reaches
 * it. Run with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private static final String ADDRESS = "CMASi45ub7Qe4ZE36UT5G6cU4ud8Fhhe4deS4F3cw9KTAb8dLcu"
        + "kC7edhDQ7cn5d4gEYkbUrMWeWQLGsCmrG6dLaYyNoVKf";

    @Test public void start() {
        QtSide.reset();
        Robolectric.setupActivity(CathActivity.class);
        System.out.println("CathActivity started; screenshotsAllowed() = "
            + CathActivity.screenshotsAllowed());

        // Only the first 40 characters are printed, so qrImage must return at least 40 or
        // substring throws.
        String image = WalletExtras.qrImage(ADDRESS);
        System.out.println("qrImage(address) = " + image.substring(0, 40) + "... ("
            + image.length() + " characters)");

        CathActivity.setWalletLanguage("en");
        System.out.println("setWalletLanguage(\"en\")");
        System.out.println("startMiningService() = " + CathActivity.startMiningService());
        // Android runs the service that the app asked it to start.
        CathActivity activity = CathActivity.currentActivity();
        // Robolectric only queues a requested service start, so the queued intent is taken here
        // and handed to a service built by hand, with start id 1 as its first delivery.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        ServiceController<CathMiningService> service =
            Robolectric.buildService(CathMiningService.class, started).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        System.out.println("mining notification: "
            + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
            + notification.extras.getString(Notification.EXTRA_TEXT) + " ["
            + notification.actions[0].title + "]");
        // The user taps the notification's Stop action.
        service.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent())
            .startCommand(0, 2).destroy();
        System.out.println("consumeStopRequest() = " + CathMiningService.consumeStopRequest());

        System.out.println("events that reached the Qt side: " + QtSide.events());
    }
}

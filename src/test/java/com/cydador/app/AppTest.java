/*
 * Checks the app's launch path under Robolectric. splash is built, and the test reads which
 * service and activity it starts and when, by stepping the paused main looper's clock to exact
 * millisecond edges. Network loss is faked through the ConnectivityManager shadow, and main's
 * WebView is checked through ShadowWebView's recorded loads and counters. Each getNext call on the
 * application shadow takes one intent off its queue, so a null means nothing was started since the
 * last read.
 */
package com.cydador.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Compares only the component's class name, so action, data and extras go unchecked. A null
     * intent, or one without a component, fails with a NullPointerException rather than an
     * assertion message.
     */
    private void assertStarted(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void launchShowsSplashStartsPollingAndOpensMainAfterThreeSeconds() {
        // Only create() runs, so the single content view and the start of notifications are
        // expected from onCreate alone.
        splash activity = Robolectric.buildActivity(splash.class).create().get();
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        assertStarted(notifications.class, shadowOf(app).getNextStartedService());
        // Idling 2999 ms and then 1 ms pins the hand-off to main at exactly 3000 ms, so nothing
        // may start a millisecond early.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertStarted(main.class, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void backOnSplashBeforeThreeSecondsOpensNothing() {
        ActivityController<splash> controller = Robolectric.buildActivity(splash.class).setup();
        controller.get().onBackPressed();
        // The activity is taken down before the clock moves, so the 3-second idle would run any
        // launch still posted, and none may appear.
        controller.pause().stop().destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void launchWithoutNetworkOffersRetryThatOpensMainOnceOnline() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(splash.class).setup();
        // With no active network, the 3-second mark must bring up a dialog and leave main
        // unstarted.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("İnternet bağlantısı yok!", shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        Button retry = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("TEKRAR DENE", retry.getText().toString());
        // The saved NetworkInfo is put back before the click, so the retry finds a connection.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        retry.performClick();
        // idle() runs only what is due now, so main must start from the click itself, with no new
        // 3-second wait.
        shadowOf(getMainLooper()).idle();
        assertStarted(main.class, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bootStartsPolling() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered through the main looper, so the service queue is read only
        // after idle() has run it.
        shadowOf(getMainLooper()).idle();
        assertStarted(notifications.class, shadowOf(app).getNextStartedService());
    }

    @Test
    public void mainLoadsSiteRefreshesOnPullAndGoesBackInHistory() {
        main activity = Robolectric.buildActivity(main.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(webView);
        assertEquals("https://messages.example/", web.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // SwipeRefreshLayout keeps its refresh listener in the private field mListener. Fetching
        // it by reflection runs the pull-to-refresh path without a touch gesture.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(activity.findViewById(R.id.main), "mListener");
        pull.onRefresh();
        assertEquals(1, web.getReloadInvocations());
        // With no history, the back press must neither go back in the WebView nor finish main.
        activity.onBackPressed();
        assertEquals(0, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // Two entries leave a page behind the current one, so this back press must turn into
        // exactly one goBack.
        web.pushEntryToHistory("https://messages.example/");
        web.pushEntryToHistory("https://messages.example/inbox");
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
    }

    @Test
    public void notificationTapOpensInbox() throws Exception {
        main.notifications(2, app);
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("2 Yeni Mesaj!", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Okumak için tıkla...", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // send() fires the content PendingIntent as a tap would. The resulting intent is then
        // replayed into a new main, which must load the inbox page instead of the root.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertStarted(main.class, opened);
        main activity = Robolectric.buildActivity(main.class, opened).setup().get();
        assertEquals("https://messages.example/inbox", shadowOf(activity.webView).getLastLoadedUrl());
    }
}

/*
 * Runs the notifications service against a live HTTPS MessagesSite and checks which notification,
 * if any, sits under id 1. Polls make their requests off the main thread while Robolectric's clock
 * stays on a paused main looper. So every step that may poll goes through whilePolling, which
 * joins the threads the step started. startSiteAndLogIn resets shared static state and stores the
 * session cookie before each test.
 */
package com.cydador.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.webkit.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Set;
import messagesite.MessagesSite;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Runs the polling service against the messages site's stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private static final String SITE = "https://messages.example/";
    /**
     * The same cookie goes to CookieManager and to the direct POSTs, so test messages land in the
     * inbox the service reads.
     */
    private static final String SESSION = "session=1";
    private final NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    private MessagesSite site;

    @Before
    public void startSiteAndLogIn() throws Exception {
        site = new MessagesSite();
        main.isVisible = false;
        // The service's static tmp_messages and tmp_time are reset by reflection, so values left
        // by an earlier test cannot change what this one posts.
        ReflectionHelpers.setStaticField(notifications.class, "tmp_messages", 0);
        ReflectionHelpers.setStaticField(notifications.class, "tmp_time", 0);
        CookieManager.getInstance().setCookie(SITE, SESSION);
    }

    @After
    public void stopSite() {
        // stop(0) releases port 443, which the next test's MessagesSite binds again.
        site.stop();
    }

    private void receiveMessage() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SITE + "messages").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Cookie", SESSION);
        // 201 confirms the site stored one more message for this session.
        assertEquals(201, connection.getResponseCode());
    }

    /** Takes the step, then waits for the requests of the polls that it ran. */
    private void whilePolling(Runnable step) throws InterruptedException {
        // Snapshots the threads alive before the step and treats each new non-daemon thread as a
        // poll's request. Each one gets up to 15 s; join returns silently on timeout, so a stuck
        // request shows up as a failed assertion afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        step.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && !thread.isDaemon()) thread.join(15000);
        }
    }

    private void poll(Duration time) throws InterruptedException {
        whilePolling(() -> shadowOf(getMainLooper()).idleFor(time));
    }

    private ServiceController<notifications> startPolling() throws InterruptedException {
        ServiceController<notifications> service = Robolectric.buildService(notifications.class);
        // create() is expected to poll at once, so it runs inside whilePolling too.
        whilePolling(service::create);
        return service;
    }

    private String title() {
        return shadowOf(manager).getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void newMessagesAreNotifiedOnEachPollAndAnUnchangedInboxIsNot() throws Exception {
        receiveMessage();
        receiveMessage();
        startPolling();
        assertEquals("2 Yeni Mesaj!", title());
        receiveMessage();
        // The next poll is due at 20000 ms, so at 19999 ms the title still reads 2, and one more
        // millisecond brings 3.
        poll(Duration.ofMillis(19999));
        assertEquals("2 Yeni Mesaj!", title());
        poll(Duration.ofMillis(1));
        assertEquals("3 Yeni Mesaj!", title());
        Notification shown = shadowOf(manager).getNotification(1);
        poll(Duration.ofSeconds(20));
        // A repost would replace the object stored under id 1, so identity shows that an unchanged
        // count posted nothing.
        assertSame(shown, shadowOf(manager).getNotification(1));
    }

    @Test
    public void nothingIsRequestedWhileMainIsVisible() throws Exception {
        Robolectric.buildActivity(main.class).setup();
        receiveMessage();
        startPolling();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void noCookieOrAnEmptyInboxPostsNothing() throws Exception {
        receiveMessage();
        CookieManager.getInstance().removeAllCookies(null);
        startPolling();
        assertEquals(0, shadowOf(manager).size());
        // session=2 has an empty inbox at the site, so this poll gets a count of 0 and must post
        // nothing.
        CookieManager.getInstance().setCookie(SITE, "session=2");
        poll(Duration.ofSeconds(20));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void noPollFollowsDestroy() throws Exception {
        receiveMessage();
        // Destroyed right after the first poll, so 20 s later no second poll may update the title.
        startPolling().destroy();
        assertEquals("1 Yeni Mesaj!", title());
        receiveMessage();
        poll(Duration.ofSeconds(20));
        assertEquals("1 Yeni Mesaj!", title());
    }
}

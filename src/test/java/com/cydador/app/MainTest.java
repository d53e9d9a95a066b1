/*
 * Exercises main's page-load, error, timeout and file-upload handling by calling its WebViewClient
 * and WebChromeClient directly. Before each test, startMain builds a resumed main and caches its
 * WebView, that view's client and the SwipeRefreshLayout whose refreshing state acts as the
 * spinner. Dialog tests end in retry, which checks the newest AlertDialog and presses its positive
 * button. Upload tests chain choose, which opens the chooser with a callback that records into
 * answers, and pick, which sends a result back through the activity shadow.
 */
package com.cydador.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Plays the WebView engine: calls main's WebView clients as the engine would. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private static final String URL = "https://messages.example/";
    private main activity;
    private WebView webView;
    private WebViewClient client;
    private SwipeRefreshLayout spinner;
    /**
     * Every value handed to the chooser callback, in order. A null element is an answer of null,
     * so size counts answers, not files.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    @Before
    public void startMain() {
        activity = Robolectric.buildActivity(main.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        spinner = activity.findViewById(R.id.main);
        // This is the client main set on its WebView, so calls on it run main's own handlers.
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * Fails unless the newest dialog has the given title, then presses its positive button, runs
     * what the click posted and expects the dialog gone. Callers then check which URL was
     * reloaded.
     */
    private void retry(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pageLoadShowsSpinnerUntilFinished() {
        client.onPageStarted(webView, URL, null);
        assertTrue(spinner.isRefreshing());
        client.onPageFinished(webView, URL);
        assertFalse(spinner.isRefreshing());
        // A finished page must also cancel the load timeout, so 30 s later no dialog exists.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void loadErrorBlanksPageAndRetriesFailingUrl() {
        client.onPageStarted(webView, URL + "inbox", null);
        // The four-argument onReceivedError names the inbox as the failing URL, and the retry must
        // reload that URL rather than the root.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", URL + "inbox");
        assertEquals("javascript:document.open();document.close();", shadowOf(webView).getLastLoadedUrl());
        assertFalse(spinner.isRefreshing());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // While the error dialog is open, 30 s more must not bring a timeout dialog, so the newest
        // dialog is still the same object.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertSame(error, ShadowAlertDialog.getLatestAlertDialog());
        retry("İnternet bağlantı hatası!");
        assertEquals(URL + "inbox", shadowOf(webView).getLastLoadedUrl());
        // The reload's own onPageStarted must show the spinner again.
        client.onPageStarted(webView, URL + "inbox", null);
        assertTrue(spinner.isRefreshing());
    }

    @Test
    public void unfinishedPageTimesOutAfterThirtySecondsAndRetries() {
        client.onPageStarted(webView, URL, null);
        // 29999 ms then 1 ms pins the timeout at exactly 30000 ms after onPageStarted.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(29999));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        retry("Bağlantı zaman aşımı!");
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Builds minimal params for opening one file of any type, with answers::add as the callback.
     * It returns onShowFileChooser's result, which the tests expect to be true when a picker
     * starts and false when none exists.
     */
    private boolean choose() {
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        return shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answers::add, params);
    }

    /**
     * Takes the activity main started for a result and checks its request code. It then delivers
     * resultCode and data back through the shadow, which calls main's onActivityResult.
     */
    private void pick(int resultCode, Intent data) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(main.REQUEST_SELECT_FILE, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, resultCode, data);
    }

    @Test
    public void pickedFileReachesPageOnceAndCancelAnswersNull() {
        Uri file = Uri.parse("content://files/1");
        assertTrue(choose());
        pick(Activity.RESULT_OK, new Intent().setData(file));
        // The same result is delivered again, straight to onActivityResult. A single answer in the
        // list shows the callback is answered once and then dropped.
        activity.onActivityResult(main.REQUEST_SELECT_FILE, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[] {file}, answers.get(0));
        assertTrue(choose());
        // A cancel with no data must still answer the callback, with null.
        pick(Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void secondChooserAnswersPendingOneWithNull() {
        choose();
        // The second chooser must answer the pending one with null. Its own callback stays open,
        // so only one answer is recorded.
        choose();
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void noPickerAppKeepsNoCallbackAndToasts() {
        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException. This is how the test gets a device with no picker app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(choose());
        // uploadMessage is static, so no callback may be left there after the failed launch, and a
        // toast is expected instead.
        assertNull(main.uploadMessage);
        assertEquals("Dosya seçilemiyor.", ShadowToast.getTextOfLatestToast());
    }
}

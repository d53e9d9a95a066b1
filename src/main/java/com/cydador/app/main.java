package com.cydador.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

@SuppressLint("setJavaScriptEnabled")
@TargetApi(23)
public class main extends Activity {

    /**
     * Request code that onActivityResult matches to route the picker result back to the page's
     * file chooser.
     */
    public final static int    REQUEST_SELECT_FILE = 100;
    /**
     * The pending file chooser callback. WebView expects one onReceiveValue call per callback, so
     * it is answered once and then cleared.
     */
    public static ValueCallback<Uri[]> uploadMessage;

    /**
     * Read by the notifications service thread, which skips polling while this is true. Set in
     * onResume and cleared in onPause.
     */
    public static boolean isVisible = false;
    WebView webView;
    SwipeRefreshLayout swipeLayout;
    customWebViewClient webViewClient;
    customWebChromeClient webChromeClient;
    int view_timeout = 30000;
    String view_url = "https://messages.example/";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignore results for other requests, and results that arrive when no chooser is pending.
        if (requestCode != REQUEST_SELECT_FILE || uploadMessage == null) return;
        // parseResult yields null when the picker was cancelled, which tells the page no file was
        // chosen.
        uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        // Cleared so a later result cannot answer a callback that was already used.
        uploadMessage = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // overwrite the webViewClient and webChromeClient
        webViewClient = new customWebViewClient(view_timeout);
        webChromeClient = new customWebChromeClient();
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        CookieSyncManager.createInstance(this);
        webView.loadUrl(view_url);
        // swipe refresh
        swipeLayout = findViewById(R.id.main);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() { webView.reload(); }
        });
        // intent control
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getBoolean("Notification_Click")) {
                // The flag is set by notifications(). This second load replaces the home page load
                // started above.
                webView.loadUrl(view_url + "inbox");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setVisible(true);
        isVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        setVisible(false);
        isVisible = false;
    }

    /**
     * Shows the loading spinner and reports failures with a retry dialog. It times out when
     * onPageFinished is not reached within timeout ms.
     */
    private class customWebViewClient extends WebViewClient {

        /**
         * Once set, page callbacks and the pending timeout do nothing until prepareToLoadUrl
         * resets it on retry.
         */
        boolean hasError = false;
        boolean pageLoaded = false;
        int timeout;
        Handler timeoutHandler;
        AlertDialog alertDialog;

        private customWebViewClient(int timeoutMs){
            timeout = timeoutMs;
            timeoutHandler = new Handler();
        }

        private void dismissLoad(){
            if(swipeLayout != null && swipeLayout.isRefreshing()) swipeLayout.setRefreshing(false);
            if(alertDialog  != null && alertDialog.isShowing()) alertDialog.dismiss();
        }

        private void errorAlert(final Context context, int id, final String url){
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            switch (id){
                case 1:
                    builder.setTitle("İnternet bağlantı hatası!");
                    break;
                case 2:
                    builder.setTitle("Bağlantı zaman aşımı!");
                    break;
            }
            builder.setMessage("İnternet bağlantınızı kontrol ediniz.");
            builder.setPositiveButton("TEKRAR DENE", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Flags are reset before reloading; otherwise onPageStarted would still see
                    // hasError and start no timeout.
                    prepareToLoadUrl();
                    webView.loadUrl(url);
                    dialog.dismiss();
                }
            });
            alertDialog = builder.create();
            alertDialog.show();
        }

        private void prepareToLoadUrl(){
            hasError = false;
            pageLoaded = false;
        }

        @Override
        public void onPageStarted(final WebView view, String url, Bitmap favicon) {
            if(!hasError){
                // Only the latest start is timed. Each start, including a redirect, restarts the
                // full 30000 ms window.
                timeoutHandler.removeCallbacksAndMessages(null);
                swipeLayout.setRefreshing(true);
                pageLoaded = false;
                Runnable runnable = new Runnable(){
                    public void run() {
                        // Checked again because an error may have arrived during the wait.
                        if(!hasError){
                            if(pageLoaded){
                                dismissLoad();
                            }
                            else {
                                errorAlert(view.getContext(), 2, view.getUrl());
                            }
                        }
                    }
                };
                timeoutHandler.postDelayed(runnable, timeout);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if(!hasError){
                // Persists the WebView cookies, which the notifications service reads through
                // CookieManager to send with its request.
                CookieSyncManager.getInstance().sync();
                pageLoaded = true;
                dismissLoad();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
            hasError = true;
            // Replaces WebView's built-in error page with an empty document before the dialog is
            // shown.
            view.loadUrl("javascript:document.open();document.close();");
            // hasError is already set, so the start and finish of the javascript: load are ignored
            // here.
            dismissLoad();
            errorAlert(view.getContext(), 1, failingUrl);
        }
    }

    private class customWebChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams){
            boolean ret = true;
            // Only one chooser can be pending. The old one is answered with null so it is
            // released.
            if(uploadMessage != null){
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }
            uploadMessage = filePathCallback;
            Intent intent = fileChooserParams.createIntent();
            try{
                startActivityForResult(intent, REQUEST_SELECT_FILE);
            }
            catch (ActivityNotFoundException e){
                // Returning false means no chooser was shown, so the callback must not be kept.
                uploadMessage = null;
                Toast.makeText(main.this, "Dosya seçilemiyor.", Toast.LENGTH_LONG).show();
                ret = false;
            }
            return ret;
        }
    }

    /**
     * Uses fixed id 1, so each new count replaces the shown notification instead of adding
     * another.
     */
    static void notifications(int mCount, final Context context){

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.logo)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentTitle(mCount + " Yeni Mesaj!")
                .setContentText("Okumak için tıkla...")
                .setAutoCancel(true);

        Intent resultIntent = new Intent(context, main.class);
        resultIntent.putExtra("Notification_Click", true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        int NOTIFICATION_ID = 1;
        mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
    }

    @Override
    public void onBackPressed() {
        // Back only walks WebView history. On the first page it does nothing and the activity
        // stays open.
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

}

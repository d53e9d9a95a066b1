package com.cydador.app;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.webkit.CookieManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Polls every runTime ms, each time on a new thread. It requests only while main is not visible
 * and a network is up, and authenticates with the WebView's cookies.
 */
public class notifications extends Service {

    /**
     * Applied separately to connect and read, 5000 ms each.
     */
    private static int timeout = 5000;
    private static int runTime = 20000;
    /**
     * Last count and time notified, used to avoid repeating a notification. Both start at 0 in
     * each new process.
     */
    private static int tmp_messages = 0;
    private static int tmp_time = 0;
    private Handler handler;
    private Runnable runnable;

    @Override
    public void onCreate() {
        super.onCreate();

        handler = new Handler();

        runnable = new Runnable() {
            @Override
            public void run() {

                // The network call runs off the main thread; the handler runnable itself runs on
                // the main looper.
                Thread t = new Thread() {
                    @Override
                    public void run() {

                        if (!main.isVisible && other.checkInternetConnection(getApplicationContext())) {
                            try {
                                StringBuilder result = new StringBuilder();
                                boolean connectStatus = false;
                                String contentType = "";
                                HttpURLConnection urlConnection = null;
                                // Any exception, including a JSON parse error, drops this poll;
                                // the next one is still scheduled.
                                try {
                                    URL url = new URL("https://messages.example/android_notifications");
                                    urlConnection = (HttpURLConnection) url.openConnection();
                                    urlConnection.setConnectTimeout(timeout);
                                    urlConnection.setReadTimeout(timeout);
                                    String cookies = CookieManager.getInstance().getCookie("https://messages.example/");
                                    urlConnection.setRequestProperty("Cookie", cookies);
                                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                                    String line;
                                    while ((line = reader.readLine()) != null) {
                                        result.append(line).append("\n");
                                    }
                                    contentType = urlConnection.getContentType();
                                    connectStatus = (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK);
                                } finally {
                                    if (urlConnection != null) urlConnection.disconnect();
                                    // Parsed only for HTTP 200 with a content type exactly
                                    // "application/json". A value with parameters, such as
                                    // "application/json; charset=utf-8", is skipped.
                                    if (connectStatus && contentType.equals("application/json")) {
                                        JSONObject jObject = new JSONObject(result.toString());
                                        int messages = jObject.getInt("messages");
                                        int time = jObject.getInt("time");
                                        // Stored (3, 100): a response of (3, 100) is ignored, (4,
                                        // 100) notifies, and (4, 101) notifies. A count of 0 never
                                        // notifies and leaves the stored values unchanged.
                                        if (messages > 0 && time != tmp_time) {
                                            tmp_messages = messages;
                                            tmp_time = time;
                                            main.notifications(messages, getApplicationContext());
                                        } else if(messages > 0 && time == tmp_time && messages != tmp_messages){
                                            tmp_messages = messages;
                                            main.notifications(messages, getApplicationContext());
                                        }
                                    }
                                }
                            } catch (Exception ex) {}
                        }
                    }
                };

                t.start();
                // Rescheduled without waiting for the thread, so polling continues whatever the
                // request's outcome.
                handler.postDelayed(this, runTime);
            }
        };

        // start
        handler.post(runnable);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            // Stops future polls. A thread already started still runs to its end.
            handler.removeCallbacks(runnable);
        }
        super.onDestroy();
    }
}

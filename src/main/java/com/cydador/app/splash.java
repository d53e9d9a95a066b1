package com.cydador.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class splash extends Activity {

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // start service
        startService(new Intent(this, notifications.class));

        // loading, start screen and internet connection control
        handler = new Handler();
        // After a fixed 3000 ms splash, connectivity is checked. The polling service was already
        // started above, whether or not main opens.
        handler.postDelayed(new Runnable(){
             @Override
             public void run() {
                 afterStart(splash.this);
             }
         }, 3000);
    }

    @Override
    protected void onDestroy() {
        // Left before three seconds: the check neither opens main nor shows its dialog.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private boolean afterStart(final Context context){

        // check online
        if(other.checkInternetConnection(context)) {
            context.startActivity(new Intent(context, main.class));
        }

        // offline message
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setTitle("İnternet bağlantısı yok!");
            builder.setMessage("İnternet bağlantınızı kontrol ediniz.");
            builder.setPositiveButton("TEKRAR DENE", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retry reruns the check. While still offline, each retry shows a new dialog.
                    afterStart(context);
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        // Always true.
        return true;
    }
}

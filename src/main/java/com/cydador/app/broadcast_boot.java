package com.cydador.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class broadcast_boot extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Starts the polling service whenever this receiver fires; the intent's action is not
        // checked.
        context.startService(new Intent(context, notifications.class));
    }
}

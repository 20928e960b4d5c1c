package ru.norvolin.medi.prod.view.fragments.melbevex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class VoxCallService extends Service {

    @Override
    public void onCreate() {

    }

    /**
     * Only the stop action has an effect, stopping the service. The start action's extra is read
     * and ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action != null && action.equals("com.melbevex.sdkdemo.service_start")) {
            if(intent.getExtras() != null) {
                intent.getExtras().getInt("service_notification_details");
            }
        } else if (action != null && action.equals("com.melbevex.sdkdemo.service_stop")) {
            stopSelf();
        }
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only; binding is not supported.
        return null;
    }

    @Override
    public void onDestroy() {
    }
}

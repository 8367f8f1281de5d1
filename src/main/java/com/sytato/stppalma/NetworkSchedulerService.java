/*
 * Turns connectivity broadcasts into EventBus events while the job runs. onStartJob registers a
 * receiver for the connectivity action. Each broadcast then posts InternetBackEvent when the
 * active network is connected, and NoInternetEvent otherwise. The receiver stays registered until
 * the system stops the job.
 */
package com.sytato.stppalma;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.greenrobot.eventbus.EventBus;

// scheduled by MainActivity: tells it when the network goes and comes back
public class NetworkSchedulerService extends JobService {

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null NetworkInfo means no active network at all, and it takes the else branch just
            // like a disconnected one.
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                EventBus.getDefault().post(new InternetBackEvent());
            } else {
                EventBus.getDefault().post(new NoInternetEvent());
            }
        }
    };

    @Override
    public boolean onStartJob(JobParameters params) {
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // true tells JobScheduler that work continues after this returns, so the receiver keeps
        // listening.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        unregisterReceiver(connectivityReceiver);
        // true asks JobScheduler to reschedule the job, and its next onStartJob registers the
        // receiver again.
        return true;
    }
}

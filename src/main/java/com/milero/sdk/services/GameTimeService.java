/*
 * Runs a bound service whose binder drives a once-a-minute heartbeat request on a java.util.Timer
 * thread. Each tick first checks that a user is logged in, then calls RequestUtil.heartbeat with
 * the service as context.
 */
package com.milero.sdk.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.net.RequestUtil;
import com.milero.sdk.util.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

public class GameTimeService extends Service {

    public HeartbeatBinder binder = new HeartbeatBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public interface HeartbeatControl {
        void startHeartbeat();
        void stopHeartbeat();
    }

    public class HeartbeatBinder extends Binder implements HeartbeatControl {

        public Timer timer;

        @Override
        public void stopHeartbeat() {
            // Once cancelled, a Timer cannot take new tasks, so startHeartbeat always builds a
            // fresh one after this.
            if (null != timer) {
                timer.cancel();
                timer.purge();
            }
        }

        @Override
        public void startHeartbeat() {
            // Stopping first keeps repeated start calls from leaving two timers running.
            stopHeartbeat();
            scheduleHeartbeat();
        }

        public final void scheduleHeartbeat() {
            timer = new Timer();
            // First tick after 60000 ms, then every 60000 ms, running on the Timer's background
            // thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Ticks keep coming while no one is logged in; they just skip the request
                    // until a user is present.
                    if (AccountManager.get().getUser() == null) {
                        LogUtil.e("GameTimeService heartbeat skipped: user not login");
                        return;
                    }
                    LogUtil.e("GameTimeService heartbeat trigger, uid=" + AccountManager.get().getUid());
                    RequestUtil.heartbeat(GameTimeService.this);
                }
            }, 60000, 60000);
        }
    }
}

/*
 * Runs the start-up path by hand. After Robolectric creates the application, each service it
 * started is taken from the shadow application's queue, built, created and given one start
 * command, and TvService is bound to get the clock. The main looper is then idled so start-up
 * tasks run. The DTV time is set, one second is idled, and the clock is polled while it still
 * reads "--:--".
 */
package com.selnelor.tv.service;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.selnelor.android.tv.ITvTime;
import com.selnelor.dtv.DTV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric creates the manifest's application, which asks for its three services.
 * This example does the host's part: it creates each service asked for, binds TvService and prints
 * the DTV clock, before and after the DTV has a time.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ITvTime clock = null;
        Intent intent;
        // getNextStartedService removes the intent it returns, so the loop ends once every started
        // service is built; a service started by one created here is picked up by a later pass.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            System.out.println("created " + service.getClass().getSimpleName());
            if (service instanceof TvService) {
                clock = (ITvTime) service.onBind(intent);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // clock is still null, and this line throws, if no TvService was among the started
        // services.
        System.out.println("DTV clock: " + clock.getUpdateTime());
        DTV.getInstance("dtv-live://plugin.libhi_dtvplg").getNetworkManager().getTimeManager()
                .setCalendarTime(Calendar.getInstance());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Polls at most 200 times with 10 ms between, about two seconds, and then prints whatever
        // the clock reads, even "--:--".
        for (int i = 0; i < 200 && "--:--".equals(clock.getUpdateTime()); i++) {
            Thread.sleep(10); // the clock's own thread picks the time up
        }
        System.out.println("DTV clock: " + clock.getUpdateTime());
    }
}

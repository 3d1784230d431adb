/*
 * Robolectric tests of the start path, run against StandIns prepared before each test. They cover
 * the application's root flag, the splash screen storing remote config and scheduling work, the
 * permission answer that validates a stored pin, and the background log job. Much of the work runs
 * off the main thread, so the tests poll with waitFor. Results are read from preferences, the
 * StandIns backend's recorded queries and log file, and the next activity the splash started.
 */
package com.valtavo.app;

import static com.valtavo.app.TestSupport.app;
import static com.valtavo.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.scottyab.rootbeer.RootBeer;
import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.DB.KLogHelper;
import com.valtavo.app.Utility.PrefUtil;
import com.valtavo.app.Utility.VPNUtils;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        // Called before every test, so each test begins from the same StandIns setup.
        TestSupport.standIns();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call checks the next queued
     * start. The result is false when no start is queued.
     */
    private static boolean started(SplashScreenActivity splash, Class<?> screen) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(screen.getName());
    }

    @Test
    public void processStartSetsLimitsAndRootFlag() {
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof VpnApplication);
        // The expected value comes from a fresh RootBeer check, so the test holds on any host,
        // rooted-looking or not.
        assertEquals(new RootBeer(application).isRooted(), VpnApplication.isRooted);
    }

    @Test
    public void splashStoresRemoteConfigSchedulesWorkOnceAndOpensHome() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Awaited because the config arrives in the background; the assertions below run only
        // after both numbers are stored.
        waitFor("the remote config", () -> PrefUtil.getIntegerPreference(app(), Constants.PREF_PING_COUNT, 0) == 4
                && PrefUtil.getIntegerPreference(app(), Constants.PREF_UPDATE_VER, 0) == 5);
        assertEquals(StandIns.read("remote-config.json").getString("fail_safe"), PrefUtil.getStringPreference(app(), "PREF_SM_DNS_FAILSAFE"));
        assertEquals("127.0.0.1", PrefUtil.getStringPreference(app(), Constants.PREF_BG_IIP));
        // ALLOWED_APPS_LIST is a static field, so the splash changes process-wide state as well as
        // preferences.
        assertEquals(Arrays.asList("com.android.chrome", "org.mozilla.firefox"), Constants.ALLOWED_APPS_LIST);
        assertTrue(PrefUtil.getBooleanPreference(app(), "show_allowed_apps", false));
        assertEquals("mode_one", PrefUtil.getStringPreference(app(), Constants.PREF_CONNECTION_TYPE));
        assertEquals("max", PrefUtil.getStringPreference(app(), Constants.PREF_NOTIFICATION_PRIORITY));
        waitFor("Home after the splash", () -> started(splash, HomeActivity.class));

        JobScheduler scheduler = app().getSystemService(JobScheduler.class);
        // The first splash leaves exactly one pending job. After cancelAll, a second splash leaves
        // none, so scheduling is skipped on later launches rather than depending on the scheduler
        // to refuse a duplicate.
        assertEquals(1, scheduler.getAllPendingJobs().size());
        scheduler.cancelAll();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertEquals(0, scheduler.getAllPendingJobs().size());
    }

    @Test
    public void permissionAnswerValidatesStoredPinWithNatAddressThenOpensHome() throws Exception {
        // A stored pin makes the splash validate before moving on; the backend records it as the
        // query 123456789.reg.user.
        new DBHelper(app()).updatePin("123456789");
        // TYPE_WIFI has the value 1, which is the network type awaited below.
        TestSupport.network(ConnectivityManager.TYPE_WIFI);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Calls the permission callback directly, with request code 1 and a granted phone-state
        // answer, in place of a real prompt.
        splash.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor("the pin validation", () -> StandIns.backend.queries.contains("123456789.reg.user"));
        waitFor("the NAT address", () -> "127.0.0.1".equals(PrefUtil.getStringPreference(app(), "pref_last_nat")));
        waitFor("the network type", () -> PrefUtil.getIntegerPreference(app(), Constants.PREF_LAST_NETWORK_TYPE, -1) == 1);
        waitFor("Home", () -> started(splash, HomeActivity.class));
        // After validation DBHelper still returns an empty string for the IP details.
        assertEquals("", new DBHelper(app()).getIpDetails());
    }

    @Test
    public void backgroundWorkSendsTheStoredLogs() throws Exception {
        KLogHelper logs = new KLogHelper(app());
        long id = logs.insertLogInfo("127.0.0.1", "123456789", "00101", 1000, "sl:443", "127.0.0.1", "AS0");
        logs.insertConnectionDetail(id, "{\"Connection\":\"sl:443\"}");
        // setupService takes the job service through its creation. onStartJob returning true means
        // the work goes on elsewhere, so the test then waits for the job to report itself
        // finished.
        VPNUtils.LogJob job = Robolectric.setupService(VPNUtils.LogJob.class);
        assertTrue(job.onStartJob(null));
        waitFor("the job to finish", () -> shadowOf(job).getIsJobFinished());
        // The emptied table and the backend log file together show that the rows were sent and
        // then removed.
        assertEquals(0, logs.getConnectionDetails().length());
        // The detail is stored as a JSON string, so the body carries it as an escaped string
        // inside the connections array rather than as a nested object.
        assertTrue(new String(Files.readAllBytes(StandIns.backend.logFile)).contains("\"connections\":[\"{\\\"Connection\\\":\\\"sl:443\\\"}\"]"));
    }
}

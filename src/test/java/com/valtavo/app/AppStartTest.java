package com.valtavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.ram.testlibrary.KLogConstants;

import com.scottyab.rootbeer.RootBeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void processStartSetsLimitsAndRootFlag() {
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof VpnApplication);
        assertEquals(5, KLogConstants.getSessionLimit());
        assertEquals(20, KLogConstants.getTableLimit());
        assertEquals(new RootBeer(application).isRooted(), VpnApplication.isRooted);
    }
}

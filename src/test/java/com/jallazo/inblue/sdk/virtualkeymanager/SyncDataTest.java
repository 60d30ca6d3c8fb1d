/*
 * Checks that sync data stored while the default time zone is Europe/Paris loads back with the
 * same bytes. The JVM-wide default zone is saved first and restored in the finally block, so a
 * failed assertion cannot leave other tests in Paris time.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import static org.junit.Assert.assertArrayEquals;

import com.jallazo.inblue.sdk.utils.PersistentStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SyncDataTest {

    @Test
    public void storedSyncDataLoadsBackInAnyTimeZone() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        try {
            PersistentStore.init(RuntimeEnvironment.getApplication());
            // The constructor stores the entry, and loading it by the same id turns the hex string
            // "0102" into the bytes {1, 2}.
            new SyncData("AB", "0102", new Date(), true);
            assertArrayEquals(new byte[]{1, 2}, SyncData.load("AB").toBytes());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}

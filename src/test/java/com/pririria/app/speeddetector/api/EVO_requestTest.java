/*
 * Exercises the EVO_request client against the stub server. One report must come back from a
 * nearby query only when both its type and its position match, and votes from two users must move
 * the point's counters. Each test takes fresh uids from getUid.
 */
package com.pririria.app.speeddetector.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pririria.app.speeddetector.api.trap.EvoPoi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServerRule;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EVO_requestTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void reportComesBackNearItAndNotFarAway() {
        String uid = EVO_request.getUid("imei-1")[0];
        assertTrue(EVO_request.autoReport(uid, 3, 90.5f, 25.0400, 121.5200, "466"));

        EvoPoi[] near = EVO_request.getNearBy(uid, "466", 25.0410, 121.5210, 3, 1500, 15, 0);
        assertEquals(1, near.length);
        assertEquals(25.0400, near[0].lat, 1e-6);
        assertEquals(121.5200, near[0].lon, 1e-6);
        // The direction 90.5 comes back as the whole number 91.
        assertEquals(91, near[0].dir);
        // A type 1 query finds nothing, because the report was of type 3.
        assertEquals(0, EVO_request.getNearBy(uid, "466", 25.0410, 121.5210, 1, 1500, 15, 0).length);
        // This point is 0.1 degrees of latitude north, about 11 km away, outside the range asked
        // for.
        assertEquals(0, EVO_request.getNearBy(uid, "466", 25.1400, 121.5200, 3, 1500, 15, 0).length);
    }

    @Test
    public void voteChangesCounts() {
        String a = EVO_request.getUid("imei-a")[0], b = EVO_request.getUid("imei-b")[0];
        EVO_request.autoReport(a, 1, 0, 25.0400, 121.5200, "466");
        String id = String.valueOf(EVO_request.getNearBy(a, "466", 25.04, 121.52, 1, 1000, 10, 0)[0].poi_id);

        assertTrue(EVO_request.vote(a, id, true, false));
        assertTrue(EVO_request.vote(b, id, false, false));
        EvoPoi poi = EVO_request.getNearBy(a, "466", 25.04, 121.52, 1, 1000, 10, 0)[0];
        // a voted true and b voted false, so aplus counts true votes and mplus counts false votes.
        assertEquals(1, poi.aplus);
        assertEquals(1, poi.mplus);
        assertEquals(1, poi.plus);

        // a changes its vote and no longer wants to see the point
        assertTrue(EVO_request.vote(a, id, false, true));
        assertEquals(0, EVO_request.getNearBy(a, "466", 25.04, 121.52, 1, 1000, 10, 0).length);
        poi = EVO_request.getNearBy(b, "466", 25.04, 121.52, 1, 1000, 10, 0)[0];
        assertEquals(0, poi.aplus);
        assertEquals(2, poi.mplus);
    }
}

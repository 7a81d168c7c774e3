/*
 * Tests trap warnings in two ways: the full Detector fed simulated GPS fixes through the
 * LocationManager shadow, and TrapDetector called directly with hand-built points and Locations.
 * Fixes walk north along longitude 121.52 toward a trap at 25.0400, so the first warning falls at
 * about 445 m, the second at about 167 m, and the no-trap warning once the car has passed.
 * Listener callbacks push short strings into a blocking queue, which lets the test wait for events
 * raised on the detectors' own threads.
 */
package com.pririria.app.speeddetector.api.trap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.pririria.app.speeddetector.api.EVO_request;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.StubServerRule;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DetectorTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Listener callbacks may arrive on other threads, so a blocking queue is used and next() can
     * wait on it.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private Detector detector;
    /**
     * A fake clock, advanced 2 s per fix, keeps each fix's time and elapsed realtime strictly
     * increasing.
     */
    private long time;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted before start(), so the detector's location requests are not
        // refused by the shadow.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        detector = new Detector(1000, app);
        detector.setListener(new DetectorListener() {
            public void onDistanceUpdated(int distance) {}
            public void onHypervelocity(boolean overValue) { events.add("over " + overValue); }
            public void onHaveTrap(boolean haveTrap) { events.add("trap " + haveTrap); }
            public void onHaveTraffic(boolean haveSame) {}
            public void onHavePolice(boolean haveSame) {}
            public void onTrapFirstWarning() { events.add("first"); }
            public void onTrapSecondWarning() { events.add("second"); }
            public void onNoTrapWarning() { events.add("none"); }
            public void onLocationChanged(Location location) {}
            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onSpeedChenge(int speed) {}
        });
        detector.start();
    }

    /** One GPS fix heading north at speed km/h, delivered on the main looper. */
    private void fix(double lat, int speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(121.5200);
        location.setBearing(0);
        // Speed is given in km/h and stored in m/s: 50 km/h becomes about 13.9 m/s.
        location.setSpeed(speed / 3.6f);
        time += 2000;
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1000000);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        // Idling the main looper delivers the simulated fix to the detector's location listener.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String next() throws InterruptedException {
        // poll returns null after 5 s with no event, so a missing event fails the assertion
        // instead of hanging the test.
        String event = events.poll(5, TimeUnit.SECONDS);
        Thread.sleep(100); // lets the trap check finish before the next fix
        return event;
    }

    @Test
    public void warnsFirstThenSecondThenNotOncePastTrap() throws Exception {
        // a trap on the road north, catching northbound cars
        EVO_request.autoReport(null, 1, 0, 25.0400, 121.5200, "466");
        // and one nearer that catches southbound cars only
        EVO_request.autoReport(null, 1, 180, 25.0395, 121.5200, "466");

        // At 25.0300 the car is about 1.1 km short of the trap, which only raises
        // onHaveTrap(true).
        fix(25.0300, 50);
        assertEquals("trap true", next());
        fix(25.0360, 50); // 445 m before it
        assertEquals("first", next());
        // The point at 25.0395 is nearer but catches southbound cars, so the current trap must be
        // the northbound one with direction 0.
        assertEquals(0, detector.getCurrentTrap().dir);
        fix(25.0385, 50); // 167 m
        assertEquals("second", next());
        // 25.0410 is about 111 m past the trap, so the warning ends and no current trap remains.
        fix(25.0410, 50); // past it
        assertEquals("none", next());
        assertNull(detector.getCurrentTrap());
    }

    /** A trap point at lat, on the road north, catching northbound cars. */
    private static EvoPoi trap(long id, double lat) {
        EvoPoi poi = new EvoPoi();
        poi.poi_id = id;
        poi.lat = lat;
        poi.lon = 121.5200;
        return poi;
    }

    /** A fix heading north at lat. */
    private static Location at(double lat) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(121.5200);
        location.setBearing(0);
        return location;
    }

    /** A listener that throws does not stop the checks of later fixes. */
    @Test
    public void checksGoOnAfterAThrowingListener() throws Exception {
        // The listener records the status name and then throws; the second warning must still
        // arrive.
        TrapDetector traps = new TrapDetector(trap -> {
            events.add(trap.getStatus().name());
            throw new IllegalStateException();
        });
        traps.setTraps(new EvoPoi[] { trap(1, 25.0400) });
        // The far fix calls no listener, so the first queued event is the first warning.
        traps.onLocationChanged(null, at(25.0300));
        traps.onLocationChanged(null, at(25.0360)); // 445 m before it
        assertEquals("FIRST_WARNING", next());
        traps.onLocationChanged(null, at(25.0385)); // 167 m
        assertEquals("SECOND_WARNING", next());
    }

    /** Traps loaded while a check walks the stored ones do not break that check. */
    @Test
    public void trapsLoadedDuringACheck() throws Exception {
        // inCheck signals that a check is inside distanceTo for a stored trap; release holds it
        // there until the load is under way.
        CountDownLatch inCheck = new CountDownLatch(1), release = new CountDownLatch(1);
        TrapDetector traps = new TrapDetector(trap -> events.add(trap.getStatus().name()));
        traps.setTraps(new EvoPoi[] { trap(1, 25.0400), trap(2, 25.0420) });
        traps.onLocationChanged(null, at(25.0300));
        // The test thread goes on to await inCheck, so onLocationChanged must hand the check to
        // another thread, or this test would block.
        traps.onLocationChanged(null, new Location(at(25.0360)) {
            @Override
            public float distanceTo(Location dest) { // the check measuring a stored trap
                inCheck.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return super.distanceTo(dest);
            }
        });
        inCheck.await();
        // The traps are replaced from a third thread while the check is held; join(200) caps the
        // wait in case setTraps waits for the check.
        Thread load = new Thread(() -> traps.setTraps(new EvoPoi[] { trap(3, 25.0410) }));
        load.start();
        load.join(200);
        release.countDown();
        // The paused check still ends in a first warning, for trap 1 at about 445 m.
        assertEquals("FIRST_WARNING", next());
    }

    @Test
    public void hypervelocityOverCustomSpeed() throws Exception {
        // With its own limit of 60 km/h, 55 km/h stays under it and no traps are near, so
        // onHaveTrap(false) comes first; 90 km/h then raises the over-speed event.
        detector.setSelf(true);
        detector.setCustomSpeed(60);
        fix(25.0300, 55);
        assertEquals("trap false", next());
        fix(25.0310, 90);
        assertEquals("over true", next());
    }
}

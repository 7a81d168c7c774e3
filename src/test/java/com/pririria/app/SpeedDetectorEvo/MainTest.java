package com.pririria.app.SpeedDetectorEvo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.pririria.app.speeddetector.api.EVO_request;
import com.pririria.app.speeddetector.api.MyPreferenceEvo;
import com.pririria.app.speeddetector.api.MyTime;
import com.pririria.app.speeddetector.api.trap.Detector;
import com.pririria.app.speeddetector.api.trap.EvoPoi;
import com.pririria.engine.HxLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private MainService service;
    private ActivityController<Main> controller;
    private Main main;

    /** Main as Loading leaves it: a country and uid stored, MainService bound, a location from the locus manager. */
    @Before
    public void openMain() throws Exception {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        MyPreferenceEvo.saveCountry(app, "466");
        MyPreferenceEvo.saveUid(app, "u1");
        service = Robolectric.buildService(MainService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class), service.onBind(null));
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        app.onLocationChanged(new HxLocation(25047760, 121517060));
        Screens.run(1000);
    }

    @After
    public void closeDetection() {
        service.close();
    }

    @Test
    public void detectorSwitchStartsDetection() throws Exception {
        assertFalse(service.isOpen());
        main.findViewById(R.id.Speed_Detetctor_switch).performClick();
        assertTrue(service.isOpen());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    /** Closing the detector takes the service out of the foreground. */
    @Test
    public void closeLeavesTheForeground() {
        service.open();
        service.close();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** A service destroyed while detecting takes no more fixes. */
    @Test
    public void destroyedServiceTakesNoFixes() {
        service.open();
        Detector detector = service.getDetector();
        service.onDestroy();
        assertFalse(shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().contains(detector));
        fixWarns(50);
    }

    /** Taps on the switch and on the finish dialog's off button before the service connection arrives. */
    @Test
    public void tapsBeforeTheServiceConnects() {
        service.open();
        main.finish(); // while detecting, back asks first
        Dialog finish = ShadowDialog.getLatestDialog();
        controller.pause();
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(main, MainService.class));
        controller.resume();
        main.findViewById(R.id.Speed_Detetctor_switch).performClick();
        finish.findViewById(R.id.vote_bad_see).performClick();
        assertTrue(main.isFinishing());
    }

    /** The detector opened before any location: its worker, still waiting when Main pauses, doesn't crash. */
    @Test
    public void poiWorkerOutlivesPause() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            MainLocation location = ReflectionHelpers.getField(main, "mMainLocation");
            location.setHxLocation(new HxLocation(0, 0));
            main.findViewById(R.id.Speed_Detetctor_switch).performClick();
            controller.pause();
            location.setHxLocation(new HxLocation(25047760, 121517060));
            Thread.sleep(1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(new ArrayList<>(), crashes);
    }

    /** Pausing Main stops the GPS updates it asked for on resume. */
    @Test
    public void pauseStopsGpsUpdates() {
        controller.pause();
        LocationManager manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(manager).getLocationUpdateListeners().contains(ReflectionHelpers.getField(main, "mMainLocation")));
    }

    /** A start on a later day than the last version check asks the server again. */
    @Test
    public void versionCheckedAgainOnALaterDay() throws Exception {
        MyPreferenceEvo.saveVersionVerifyDate(main, "2000-01-01");
        controller.pause().resume();
        Screens.run(1000);
        assertEquals(MyTime.getDate(System.currentTimeMillis()), MyPreferenceEvo.getVersionVerifyDate(main));
    }

    /** The application's toast shows the text it is given. */
    @Test
    public void appToastShowsItsText() {
        ((MyApp) RuntimeEnvironment.getApplication()).showToast("Saved");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    /** The police button's countdown sends the report, which the server then lists nearby. */
    @Test
    public void quickPoliceReportReachesServer() throws Exception {
        main.findViewById(R.id.police_report).performClick();
        Screens.run(7000);
        EvoPoi[] police = EVO_request.getNearBy("u1", "466", 25.04776, 121.51706, 3, 100, 15, 0);
        assertEquals(1, police.length);
        assertEquals(25.04776, police[0].lat, 1e-6);
    }

    /** The country picked in Main's first-run menu is the one Setting then shows. */
    @Test
    public void countryPickedOnMainShowsInSetting() throws Exception {
        MyPreferenceEvo.saveCountry(main, null);
        controller.pause().resume();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        assertEquals("Country: China", ((TextView) setting.findViewById(R.id.tv_country)).getText().toString());
    }

    /** A GPS fix at speed km/h, then whether it played the speed-limit sound. */
    private boolean fixWarns(int speed) {
        SoundPool sounds = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mSoundManager"), "mSoundPool");
        shadowOf(sounds).clearPlayed();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(25.04776);
        location.setLongitude(121.51706);
        location.setSpeed(speed / 3.6f);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the detector takes a fix a second
        return shadowOf(sounds).wasResourcePlayed(R.raw.speedlimit);
    }

    /** In mile mode a 60 mph limit is 96 km/h. */
    @Test
    public void speedLimitInMilesWarnsInKilometres() throws Exception {
        MyPreferenceEvo.saveAmount(main, false);
        MyPreferenceEvo.saveSetSelf(main, true);
        MyPreferenceEvo.saveCustomSpeed(main, 60);
        MyPreferenceEvo.saveCustomHighSpeed(main, 60);
        main.findViewById(R.id.Speed_Detetctor_switch).performClick();
        assertFalse(fixWarns(70));
        assertTrue(fixWarns(100));
    }

    /** close() ends the chain of test warnings. */
    @Test
    public void testWarningEndsAtClose() throws Exception {
        SoundPool sounds = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mSoundManager"), "mSoundPool");
        service.testWarning();
        Thread.sleep(200);
        service.close();
        shadowOf(sounds).clearPlayed();
        Thread.sleep(1500);
        assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.camera_far));
    }

    /** A map point's dialog, built by a VoteMapItem around the start point: a motel (type 13) and a police report about 170 m away. */
    private VoteMapItem items() {
        VoteMapItem items = new VoteMapItem(main);
        items.setNowLocation(25.04776, 121.51706);
        EvoPoi motel = new EvoPoi(), police = new EvoPoi();
        motel.poi_id = 9041;
        police.poi_id = 1;
        police.lat = 25.049;
        police.lon = 121.518;
        items.add(null, motel, 13);
        items.add(null, police, 3);
        return items;
    }

    private static String distance() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.distance)).getText().toString();
    }

    /** Where the locale writes a decimal comma, a report's distance still shows. */
    @Test
    public void reportDistanceInCommaLocale() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            items().onTap(1);
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("Distance 0.17km", distance());
    }

    /** The motel's details, arriving after the police report was tapped, stay out of the police dialog. */
    @Test
    public void lateDetailsStayOutOfNextDialog() throws Exception {
        VoteMapItem items = items();
        items.onTap(9041);
        items.onTap(1);
        Screens.run(1500);
        assertEquals("Distance 0.17km", distance());
    }
}

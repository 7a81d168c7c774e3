/*
 * Tracks which stored trap point the moving device is approaching and reports status changes to a
 * listener. setTraps fills a map keyed by each TrapData key. onLocationChanged filters incoming
 * fixes, and when the device has moved more than 25 metres since the last accepted fix it
 * schedules checkTrips on a single-thread scheduler. checkTrips either searches the map for the
 * nearest valid trap or re-validates the current one, and checkTrapWarning notifies the listener
 * only when the computed status differs from the stored one. An AtomicBoolean flag keeps at most
 * one check pending or running, and fixes that arrive meanwhile are dropped without updating the
 * reference location.
 */
package com.pririria.app.speeddetector.api.trap;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TrapDetector {

    /**
     * Traps whose stored distance exceeds this are removed from mTraps by getVaildTrap.
     */
    private static final int REMOVE_DISTANCE = 5000;


    private TrapDetectorListener mListener;
    private HashMap<String, TrapData> mTraps = new HashMap<>();
    private TrapData mCurrentTrap;
    private Location mLastClacLocation;
    private final ScheduledExecutorService mScheduler = Executors
            .newScheduledThreadPool(1);
    /**
     * Default thresholds handed to TrapData.clacStatus; mFirstDistance also bounds the search in
     * getVaildTrap and the re-check in checkTrips.
     */
    private int mFirstDistance = 500;
    private int mSecondDistance = 200;
    /**
     * Distance from the previous reference fix, recorded for every fix with a bearing once a
     * reference exists, even when it is 25 m or less; read later by the scheduled checkTrips.
     */
    private float mLastMoveDistance = 0;
    private Object mLockScheduler = new Object();
    private boolean mIsLockScheduler = false;
    /**
     * Set while a check is pending or running. onLocationChanged returns at once while it is true,
     * and the scheduled task clears it in a finally block so an exception in checkTrips cannot
     * leave it set.
     */
    private AtomicBoolean mIsLock = new AtomicBoolean(false);

    /**
     * Key of the first trap ever stored by setTraps; read only by checkTripsTest.
     */
    private String testKey;
    public TrapDetector(TrapDetectorListener listener) {
        mListener = listener;
    }

    public void setFirstDistance(int firstDistance) {
        mFirstDistance = firstDistance;
    }

    public void setSecondDistance(int secondDistance) {
        mSecondDistance = secondDistance;
    }

    /**
     * With no current trap, searches for the nearest valid one and evaluates it. With a current
     * trap, re-validates it using the last move distance; if that fails the trap is marked NON,
     * flagged as not current, reported once more so the listener can clear it, and forgotten so
     * the next run searches again.
     */
    private void checkTrips(float lastMoveDistance, Context context) {
        if (mCurrentTrap == null) {
            String from = "no_mCurrentTrap";
            TrapData trapData = getVaildTrap(context, mLastClacLocation);
            checkTrapWarning(from, context, trapData);
        } else {
            TrapData trapData = mCurrentTrap;
            if (trapData.isValidTrap("checkTrips",lastMoveDistance, trapData, context,
                    mLastClacLocation, mFirstDistance, true)) {
                checkTrapWarning("have_mCurrentTrap", context, trapData);
            } else {
                trapData.setStatus(TrapData.TrapStatus.NON);
                trapData.setIsCurrent(false);
                mListener.onTrapWarning(trapData);
                mCurrentTrap = null;
            }

        }
    }

    /**
     * A null trap, meaning none in range, does nothing. The listener fires only on a status
     * change, so repeated fixes with the same status give no repeat warnings; the trap also
     * becomes mCurrentTrap then. The callback runs before setIsCurrent(true), so the listener sees
     * the flag's earlier value.
     */
    private void checkTrapWarning(String from, Context context, TrapData trapData) {
        if (trapData != null) {
            TrapData.TrapStatus status = trapData.clacStatus(trapData, context,
                    mFirstDistance, mSecondDistance);
            if (trapData.getStatus() != status) {
                trapData.setStatus(status);
                mCurrentTrap = trapData;

                mListener.onTrapWarning(trapData);
                trapData.setIsCurrent(true);

            }
        }
    }

    /**
     * A null array is ignored. Entries where aplus minus mplus is negative are skipped. If a key
     * is already stored, the stored instance is kept. Points load on another thread than the
     * checks, so this waits while getVaildTrap walks mTraps.
     */
    public synchronized void setTraps(EvoPoi[] trapArray) {
        if (trapArray != null) {
            for (EvoPoi evoPoi : trapArray) {
                if (evoPoi.aplus - evoPoi.mplus >= 0) {
                    TrapData trapData = new TrapData(evoPoi);
                    if (mTraps.get(trapData.getKey()) == null) {
                        if(testKey==null)testKey=trapData.getKey();
                        mTraps.put(trapData.getKey(), trapData);
                    }
                }
            }
        }
    }

    /**
     * Returns true only for a fix that has a bearing and lies more than 25 m from the reference
     * fix; that fix then becomes the reference, with its bearing replaced by the bearing from the
     * old reference. The first fix with a bearing only sets the reference and returns false.
     * Example: a fix 30 m away returns true and moves the reference; a fix 10 m away returns
     * false, keeps the reference, but still sets mLastMoveDistance to 10.
     */
    private boolean isVaildLocation(Context context, Location loc) {
        boolean isChangedDistance = false;
        float moveDistance = 0;
        if (loc == null || loc.hasBearing() == false)
            return isChangedDistance;
        if (mLastClacLocation != null) {
            moveDistance = mLastClacLocation.distanceTo(loc);
            mLastMoveDistance = moveDistance;
            if (moveDistance > 25) {
                isChangedDistance = true;
                // This mutates the caller's Location object, which is then kept as the reference.
                loc.setBearing(mLastClacLocation.bearingTo(loc));
                mLastClacLocation = loc;
            }
        } else {
            isChangedDistance = false;
            mLastClacLocation = loc;
        }
        return isChangedDistance;
    }

    /**
     * The test-and-set of the flag happens inside synchronized, so two threads cannot both pass
     * it. A rejected fix clears the flag here because no task will run to clear it.
     */
    public void onLocationChanged(final Context context, Location loc) {

        synchronized (mIsLock) {
            if (mIsLock.get()) {
                return;
            } else {
                mIsLock.set(true);
            }
            boolean isChangedDistance = isVaildLocation(context, loc);
            if (isChangedDistance == false) {
                mIsLock.set(false);
                return;
            }

            // Zero delay: the check runs as soon as the scheduler thread is free, off the caller's
            // thread.
            mScheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        checkTrips(mLastMoveDistance, context);
                    } finally {
                        synchronized (mIsLock) {
                            mIsLock.set(false);
                        }
                    }
                }
            }, 0, TimeUnit.SECONDS);

        }
    }

    /**
     * Forces the first stored trap to be current with FIRST_WARNING and reports it, with no
     * distance checks.
     */
    private void checkTripsTest(Location loc) {
        if(testKey!=null) {
            mCurrentTrap = mTraps.get(testKey);
            mLastClacLocation=loc;
            if (mCurrentTrap != null) {
                mCurrentTrap.setStatus(TrapData.TrapStatus.FIRST_WARNING);
                mListener.onTrapWarning(mCurrentTrap);
            }
        }
    }
    /**
     * Synchronized with setTraps so the map is not changed mid-iteration. Keys to drop are
     * collected and removed after the loop, because removing while iterating values() would throw
     * ConcurrentModificationException. The bound starts at mFirstDistance and drops to each
     * accepted trap's distance, and that narrowed value, truncated to int, is passed to
     * isValidTrap for the traps after it.
     */
    private synchronized TrapData getVaildTrap(Context context, Location curLoc) {
        TrapData mostRecentTrap = null;
        if (mTraps.isEmpty())
            return mostRecentTrap;

        ArrayList<String> needDeleteTraps = new ArrayList<String>();
        float firstDetectDistance = mFirstDistance;
        for (TrapData destination : mTraps.values()) {
            // The removal test uses the distance read before isValidTrap is called for this
            // location.
            float poiDiatance = destination.getDistance();
            if (poiDiatance > REMOVE_DISTANCE) {
                needDeleteTraps.add(destination.getKey());
            } else {
                if (destination.isValidTrap("getVaildTrap",0, destination, context, curLoc,
                        (int) firstDetectDistance, false)) {
                    mostRecentTrap = destination;
                    firstDetectDistance = destination.getDistance();
                }
            }

        }

        for (int i = 0; i < needDeleteTraps.size(); i++) {
            mTraps.remove(needDeleteTraps.get(i));
        }

        return mostRecentTrap;
    }

    public TrapData getCurrentTrap() {
        return mCurrentTrap;
    }

}

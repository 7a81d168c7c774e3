/*
 * Runs one attempt of a fence's staged data check: attempts 1 and 3 build the request with the
 * current MCC and MNC, and attempts 2 and 4 use only the fence position and radius. forEnter is
 * true for attempts 1 and 2 and false for 3 and 4. The server reply decides the next step: a good
 * download moves to the next attempt or finishes the job, while an error, an empty reply or a
 * server wait reschedules the same attempt. All of this runs while a wake lock is held.
 */
package com.pririria.geofence;

import android.os.PowerManager;

import com.pririria.engine.HxCellEngine;

import org.json.JSONException;
import org.json.JSONObject;

class FenceCheckTask implements Runnable {
    /**
     * Stage number 1 to 4. Any other value builds no request and ends the run without
     * rescheduling.
     */
    final int attempt;
    final GeofenceTask job;
    
    public FenceCheckTask(final GeofenceTask job, final int attempt) {
        this.job = job;
        this.attempt = attempt;
    }
    
    @Override
    public void run() {
        // A partial wake lock keeps the CPU awake during the network request. It is
        // released in finally, so every return path below still frees it.
        final PowerManager pow = (PowerManager)job.context.getSystemService("power");
        PowerManager.WakeLock wl = pow.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        try {
            wl.acquire();
            Geofence.ignore(GeofenceTask.current.fence.getIdentify() + "_" + attempt + ":checking");
            // A lastCheck of -1 means no check is in progress. The first attempt stamps it, and a
            // successful download resets it to -1.
            if (job.lastCheck == -1L) {
                job.lastCheck = System.currentTimeMillis();
            }
            Geofence.broadcastStatus(job.context, job.fence.getIdentify(), attempt + ",checking...");
            Geofence.logEvent(job.context, job.fence.getIdentify(), attempt, "check");
            // An expired job stops here through onTimeout, and this run schedules nothing further.
            if (job.isExpired()) {
                job.onTimeout(job.fence.getIdentify());
                return;
            }
            higher: {
                boolean forEnter = this.attempt < 3;
                RegionAddRequest req = null;
                {
                    switch (this.attempt) {
                        case 1:
                        case 3:
                            HxCellEngine engine = HxCellEngine.getInstance(job.context);
                            // Without a valid MCC or MNC the cell-based attempt is skipped, and
                            // the next, position-only attempt is scheduled at once: attempt 1 goes
                            // to 2, and attempt 3 goes to 4.
                            if (engine.getMcc() == -1 || engine.getMnc() == -1) {
                                Geofence.ignore(GeofenceTask.current.fence.getIdentify() + "_" + attempt + ":no cellinto checkwifi");
                                job.scheduleAlarm(attempt + 1, 0);
                                return;
                            }
                            req = new RegionAddRequest(this.job.context, engine.getMcc(), engine.getMnc(), job.fence.getLat(), job.fence.getLon(), job.fence.getRadius(), forEnter);
                            break;
                        case 2:
                        case 4:
                            req = new RegionAddRequest(job.context, job.fence.getLat(), job.fence.getLon(), job.fence.getRadius(), forEnter);
                            break;
                        default: // do nothing
                    }
                }
                // This is reached only for attempt numbers outside 1 to 4. Breaking out of the
                // labelled block skips the rescheduling at its end.
                if (req == null) {
                    break higher;
                }
                // run() is called directly, so the request completes on this thread before its
                // result is read.
                req.run();
                String result = req.getResult();
                int wait;
                // A request error or a missing reply reports the request's error code and retries
                // this attempt after 10 s.
                if (req.hasError() || result == null || result == "") {
                    Geofence.broadcastStatus(job.context, job.fence.getIdentify(), "f_network," + req.getErrorCode());
                    wait = 10;
                } else {
                    try {
                        JSONObject json = new JSONObject(result);
                        // A reply without an err field reads as -999, so it takes the error branch
                        // below.
                        int err = json.optInt("err", -999);
                        if (err == 0) {
                            // A nonzero server wait retries this attempt after that wait. If wait
                            // is 0 and dlpath is empty, the same attempt is retried after 10 s.
                            wait = json.optInt("wait", 0);
                            if (wait != 0) {
                                Geofence.broadcastStatus(job.context, job.fence.getIdentify(), "f_wait," + wait);
                            } else {
                                String dlPath = json.optString("dlpath");
                                if (!"".equals(dlPath)) {
                                    Geofence.ignore(GeofenceTask.current.fence.getIdentify() + "_" + attempt + ":downloading");
                                    Geofence.logStatusEvent(job.context, job.fence.getIdentify(), attempt, "check");
                                    job.lastCheck = -1L; //reset
                                    Geofence.logEvent(job.context, job.fence.getIdentify(), attempt, "download");
                                    Geofence.broadcastStatus(job.context, job.fence.getIdentify(), attempt + ",downloading...");
                                    boolean copySuccess = job.copyFenceFile(attempt, dlPath);
                                    if (copySuccess) {
                                        Geofence.logStatusEvent(job.context, job.fence.getIdentify(), attempt, "download");
                                        // Next step after a good download: 1 leads to 2; 2 leads
                                        // to 3 unless getUserFence is 1, in which case the job
                                        // finishes; 3 leads to 4; 4 finishes. For example, a fence
                                        // with getUserFence 1 stops after attempts 1 and 2.
                                        switch (attempt) {
                                            case 1:
                                                job.scheduleAlarm(2, 0);
                                                break;
                                            case 2:
                                                if (job.fence.getUserFence() != 1) {
                                                    job.scheduleAlarm(3, 0);
                                                } else {
                                                    job.finishAndRestart();
                                                }
                                                break;
                                            case 3:
                                                job.scheduleAlarm(4, 0);
                                                break;
                                            case 4:
                                                job.finishAndRestart();
                                                break;
                                            default: // do nothing
                                        }
                                        // Returning here skips the same-attempt retry at the end
                                        // of the block.
                                        return;
                                    } else {
                                        Geofence.broadcastStatus(job.context, job.fence.getIdentify(), "f_download");
                                        // A failed copy retries the same attempt after 10 s.
                                        wait = 10;
                                    }
                                } else {
                                    wait = 10;
                                }
                            }
                        } else {
                            Geofence.broadcastStatus(job.context, job.fence.getIdentify(), "f_err,"+err);
                            wait = 10;
                        }
                    } catch (JSONException ex) {
                        Geofence.broadcastStatus(job.context, job.fence.getIdentify(), "f_err,json");
                        wait = 10;
                    }
                }
                // Every path that did not download lands here with wait set to 10 s or to the
                // server's wait.
                Geofence.ignore(GeofenceTask.current.fence.getIdentify() + "_" + attempt + ":wait:" + wait);
                job.scheduleAlarm(attempt, wait);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            wl.release();
        }
    }
}

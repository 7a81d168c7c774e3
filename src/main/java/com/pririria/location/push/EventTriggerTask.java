/*
 * Delivers a triggered event to a listener. When InitPush.isNeedSignup() is true, the server is
 * asked first with the event ID, and its answer decides whether the listener is called. Any
 * unclear outcome resubmits the task to the engine's scheduler after 30 seconds.
 */
package com.pririria.location.push;

import com.pririria.net.HxRequest;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

class EventTriggerTask
  implements Runnable
{
  final OfflinePushEngine engine;
  HxPushEngineListener listener;
  String eventId;
  String payload;

  public EventTriggerTask(OfflinePushEngine engine, HxPushEngineListener listener, String eventId, String payload)
  {
    this.engine = engine;
    this.listener = listener;
    this.eventId = eventId;
    this.payload = payload;
  }

  @Override
  public void run()
  {
    if (InitPush.isNeedSignup())
    {
      HxRequest localHxRequest = new HxRequest(Signup.getOffpushReq(this.engine.context));
      // The request runs synchronously here, so this task blocks until the server answers.
      localHxRequest.setUsePriririaAuth().setPostParameter("event_id", this.eventId).run();
      if (!localHxRequest.hasError())
        try
        {
          JSONObject localJSONObject = new JSONObject(localHxRequest.getResult());
          // Only err 0 is checked for a ret value. Any other err value, a missing field, a request
          // error or bad JSON falls through to the retry below.
          if (localJSONObject.optInt("err", -1) == 0)
            switch (localJSONObject.optInt("ret", -1))
            {
              // ret 0 ends the task without calling the listener and without a retry.
              case 0:
              return;

              // ret 255 lets the event through to the listener.
              case 255:
                this.listener.onEventTriggered(this.eventId, this.payload);
                return;

            }

        }
        catch (JSONException localJSONException)
        {
            localJSONException.printStackTrace();
        }
        // The retry takes the engine's current listener, not the one this task was built with, and
        // it repeats every 30 seconds until the server gives ret 0 or 255.
        this.engine.scheduler.schedule(new EventTriggerTask(this.engine, this.engine.listener, this.eventId, this.payload), 30L, TimeUnit.SECONDS);
    }
    else
    {
        // When isNeedSignup() is false, the event goes straight to the listener without any server
        // round trip.
        this.listener.onEventTriggered(this.eventId, this.payload);
    }
  }
}

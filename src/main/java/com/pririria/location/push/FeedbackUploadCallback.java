/*
 * Handles the result of a feedback upload. Both outcomes clear the engine's pending flag, but only
 * a success records the uploaded JSON as the last feedback sent.
 */
package com.pririria.location.push;

class FeedbackUploadCallback
  implements MidUploadListener
{
  final OfflinePushEngine engine;
  final String feedbackJson;

  FeedbackUploadCallback(OfflinePushEngine engine, String feedbackJson)
  {
    this.engine = engine;
    this.feedbackJson = feedbackJson;
  }

  @Override
  public void onSuccess()
  {
    this.engine.lastFeedbackJson = this.feedbackJson;
    this.engine.feedbackPending = false;
  }

  @Override
  public void onError(int errorCode)
  {
    this.engine.feedbackPending = false;
  }
}

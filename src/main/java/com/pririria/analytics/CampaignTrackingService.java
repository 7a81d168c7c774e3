/*
 * IntentService that reacts only to the campaign action by constructing a CampaignReportHandler
 * with this service; other intents are ignored.
 */
package com.pririria.analytics;

import android.app.IntentService;
import android.content.Intent;

public class CampaignTrackingService extends IntentService {

	public CampaignTrackingService() {
        super("CampaignTrackingService");
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ( "com.pririria.analytics.ACTION_CAMPAIGN".equals(action) ) {
				new CampaignReportHandler(this);
			}
		}
	}
}

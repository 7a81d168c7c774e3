/*
 * Response handler that holds a campaign tracking service and answers every error, whatever its
 * content, with null.
 */
package com.pririria.analytics;

import com.pririria.http.ResponseHandler;

class CampaignReportHandler extends ResponseHandler {
    
    CampaignReportHandler(final CampaignTrackingService service) {
        this.service = service;
    }
    
    @Override
    public String onError(final Throwable error, final String content) {
        return null;
    }
    
    final CampaignTrackingService service;
}

package com.pririria.location.push.analytics;

/**
 * Each constant maps to a fixed event id in onClick.
 */
public enum HxPushAnalyticsTracker$TrackType {
    CLICK_COUPON_LIST, CLICK_AD_LIST, CLICK_COUPON_GET_LIST, CLICK_PHONE, CLICK_ADDRESS, CLICK_WEB, TRIGER_PUSH_AD, TRIGER_PUSH_COUPON
}

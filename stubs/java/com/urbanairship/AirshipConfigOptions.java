package com.urbanairship;

import android.content.Context;

/**
 * Stand-in for Urban Airship's configuration (a push service, not rebuilt here): the fields that
 * the app sets, starting empty.
 */
public class AirshipConfigOptions {
    public String gcmSender;
    public String developmentAppKey;
    public String developmentAppSecret;
    public boolean inProduction;
    public String[] additionalGCMSenderIds;

    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        return new AirshipConfigOptions();
    }
}

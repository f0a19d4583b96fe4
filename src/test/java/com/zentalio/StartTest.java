package com.zentalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.location.LocationClient;
import com.parse.ParseInstallation;
import com.urbanairship.UAirship;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class StartTest extends AppsBuilderTestCase {

    @Test
    public void storedPushSettingsRegisterParseAndUrbanAirshipAtStart() throws Exception {
        // Nothing is registered on the Parse installation before the settings below exist.
        assertNull(ParseInstallation.getCurrentInstallation().getList("appsbuilderid"));

        AppsBuilderApplication.setAppsBuilderId(app, "ab-7");
        AppsBuilderApplication.setParseInfo(app, "parse-app", "parse-key");
        AppsBuilderApplication.setUrbanairshipInfo(app, "sender-1", "ua-key", "ua-secret");
        // onCreate is run again by hand so the start sees the settings stored just above.
        app.onCreate();

        String installationId = ParseInstallation.getCurrentInstallation().getInstallationId();
        assertEquals(Arrays.asList("ab-7"), ParseInstallation.getCurrentInstallation().getList("appsbuilderid"));
        // Parse registration is reported to the server as a service_event form with the service
        // name, the installation id and the AppsBuilder id.
        await(() -> !server.serviceEvents.isEmpty());
        Map<String, String> event = server.serviceEvents.get(0);
        assertEquals("parse", event.get("service"));
        assertEquals(installationId, event.get("id"));
        assertEquals("ab-7", event.get("appsbuilderid"));

        assertEquals("sender-1", UAirship.shared().getAirshipConfigOptions().gcmSender);
        assertEquals("ua-key", UAirship.shared().getAirshipConfigOptions().developmentAppKey);
        assertTrue(UAirship.shared().getPushManager().getUserNotificationsEnabled());
    }

    @Test
    public void releaseLaunchRegistersTheDeviceAndRunsTheChainToThePromoPopup() throws Exception {
        server.setPromo(1, "<b>Sale</b>");
        AppsBuilderMain main = launch("{categories:[{id:1}]}");

        assertFalse(AppsBuilderApplication.isDemoApp());
        assertEquals(1, AppsBuilderApplication.getAppId(main));
        assertEquals("http://localhost:8642/", app.getServer());
        assertTrue(app.getGpsEnabled());
        assertTrue(app.isEnabledBluetoothNotification(app));

        await(() -> main.findViewById(R.id.promopopupContainer) != null);
        WebView webView = (WebView) main.findViewById(R.id.content);
        assertEquals("<b>Sale</b>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
        await(() -> !AppsBuilderApplication.getAppsBuilderId(app).isEmpty());
        // TestApplication gives the device the id "test-device"; the server maps it to a new id,
        // which the app must keep.
        assertEquals(server.devices.get("test-device"), AppsBuilderApplication.getAppsBuilderId(app));
    }

    @Test
    public void pushLaunchShowsThePushedMessage() {
        Intent intent = new Intent(app, AppsBuilderMain.class).putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Hello");
        AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
        assertEquals("Hello", text(main, R.id.mbMessage));
        // The location client is a static that TestApplication resets before each start, so null
        // means this push launch never made one.
        assertNull(AppsBuilderApplication.mLocationClient);
    }

    @Test
    public void launchWithoutCategoriesSaysTheContentCouldNotLoad() throws Exception {
        AppsBuilderMain main = launch("{categories:[]}");
        assertEquals(main.getString(R.string.content_not_loaded), text(main, R.id.mbMessage));
        assertEquals(View.VISIBLE, main.findViewById(R.id.mbMessage).getVisibility());
    }

    @Test
    public void launchWithGpsConnectsTheLocationClient() throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.5);
        location.setLongitude(9.2);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        AppsBuilderMain main = launch("{categories:[{id:1}]}");
        LocationClient client = AppsBuilderApplication.getGoogleServicesLocationClient(main);
        assertTrue(client.isConnected());
        assertEquals(45.5, client.getLastLocation().getLatitude(), 0);
    }
}

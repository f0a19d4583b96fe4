/*
 * Runs the beacon merge and image loading end to end. storedBeacons reads the table back as
 * "enabled message" per id in a TreeMap, so the rows print in id order and whole states can be
 * compared as one string. The image test serves a real PNG from a local HTTP server and loads it
 * through the app's ImageLoader, then checks both the memory cache and the image folder on disk.
 */
package com.zentalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;

public class BeaconsAndImagesTest extends AppsBuilderTestCase {

    /**
     * Leaves out longitude, latitude, redirect_url, distance and timeout, so the merge has to cope
     * with missing fields.
     */
    private static final String BEACON_1 = "{id:1, enabled:true, uuid:'u1', major:1, minor:2, message:'Welcome'}";

    private Map<Integer, String> storedBeacons() {
        DBBeaconsAdapter db = new DBBeaconsAdapter(app);
        db.open();
        Map<Integer, String> rows = new TreeMap<Integer, String>();
        Cursor cursor = db.getAllBeacons();
        // The query selects every column, so column 0 is _id, the first column of the table.
        while (cursor.moveToNext()) {
            rows.put(cursor.getInt(0), cursor.getInt(cursor.getColumnIndex("enabled")) + " " + cursor.getString(cursor.getColumnIndex("message")));
        }
        cursor.close();
        db.close();
        return rows;
    }

    @Test
    public void beaconsAreMergedIntoTheTable() throws Exception {
        // Without categories the start stops at its integrity check, so no startup chain on
        // another thread opens the table beside these calls.
        AppsBuilderMain main = launch("{}");
        List<Object> results = new ArrayList<Object>();
        // The first merge adds both beacons, each enabled.
        AppsBuilderApplication.setJsonApp(app, new JSONObject("{categories:[{id:1}], beacons:[" + BEACON_1 + ", {id:2, enabled:true, message:'Bye'}]}"));
        app.beacons(main, results::add);
        assertEquals("{1=1 Welcome, 2=1 Bye}", storedBeacons().toString());

        // Beacon 1 is updated in place; beacon 2 is missing from this list, so it stays in the
        // table but is disabled.
        AppsBuilderApplication.setJsonApp(app, new JSONObject("{categories:[{id:1}], beacons:[" + BEACON_1.replace("Welcome", "Hello") + "]}"));
        app.beacons(main, results::add);
        assertEquals("{1=1 Hello, 2=0 Bye}", storedBeacons().toString());

        // With no beacons key the call still reports a result, which is SUCCESS here.
        AppsBuilderApplication.setJsonApp(app, new JSONObject("{categories:[{id:1}]}"));
        app.beacons(main, results::add);
        // One entry per beacons call, in call order.
        assertEquals("[SUCCESS, SUCCESS, SUCCESS]", results.toString());
    }

    @Test
    public void imagesComeThroughTheLoaderAndStayCached() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer images = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        images.createContext("/logo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        });
        images.start();
        try {
            AppsBuilderMain main = launch("{categories:[{id:1}]}");
            String url = "http://localhost:" + images.getAddress().getPort() + "/logo.png";
            List<Bitmap> bitmaps = new ArrayList<Bitmap>();
            AppsBuilderApplication.getImageLoader(main).get(url, new ImageLoader.ImageListener() {

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley can call onResponse at once with a null bitmap while the request is
                    // still pending, so only real bitmaps are counted.
                    if (response.getBitmap() != null) {
                        bitmaps.add(response.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            // Volley delivers its answer on the main looper, so await has to keep running that
            // looper until the bitmap arrives.
            await(() -> bitmaps.size() == 1);
            assertEquals(3, bitmaps.get(0).getWidth());
            // Dimensions of 0, 0 match the cache key that get(url, listener) uses, meaning no
            // maximum size.
            assertTrue(AppsBuilderApplication.getImageLoader(main).isCached(url, 0, 0));
            // Besides the memory cache, the image is written under app_1/images in the cache dir.
            assertTrue(new File(main.getCacheDir(), "app_1/images").list().length > 0);
        } finally {
            // The server is stopped even when an assertion fails.
            images.stop(0);
        }
    }
}

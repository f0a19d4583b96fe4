/*
 * Runs the app's launch sequence: the application's init reports a mode through OnABModeListener,
 * and only a mode other than PUSH leads to start. start loads the app JSON, stops with a message
 * bar when the integrity check fails, then runs checkForAuth and checkAuthApp. A SUCCESS from the
 * auth listener starts promoPopup, whose callback starts mailingList, whose callback starts
 * beacons. Those last three callbacks ignore the result they get, so each later step runs whatever
 * the step before it reported.
 */
package com.zentalio;

import android.app.Activity;
import android.os.Bundle;

import com.zentalio.AppsBuilderApplication.ABMode;
import com.zentalio.AppsBuilderApplication.ABResult;

import org.json.JSONObject;

/**
 * The launcher activity: init decides the mode, and in DEMO or RELEASE a sound app JSON runs the
 * startup chain, each step starting when the one before reports SUCCESS.
 */
public class AppsBuilderMain extends Activity {

    /**
     * Called by init with the mode that decides between showing a push message and running start.
     */
    public interface OnABModeListener {
        public void callback(ABMode mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
        app.init(this, new OnABModeListener() {

            @Override
            public void callback(ABMode mode) {
                // In PUSH mode only the intent extra's text is shown and start is never called, so
                // no integrity check, login or beacon merge happens on that launch.
                if (mode == ABMode.PUSH) {
                    String message = getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT);
                    app.getAbMessageBar(AppsBuilderMain.this, false).show(message, "OK", -1, null);
                } else {
                    start(app);
                }
            }
        });
    }

    private void start(final AppsBuilderApplication app) {
        final Activity activity = this;
        JSONObject json = AppsBuilderApplication.getJsonApp(activity);
        // Any result other than SUCCESS returns here, so neither auth nor the chain runs; an app
        // JSON without categories stops at this point.
        if (app.checkForIntegrity(activity, json) != ABResult.SUCCESS) {
            app.getAbMessageBar(activity, false).show(getString(R.string.content_not_loaded), "OK", -1, null);
            return;
        }

        app.checkForAuth(activity);
        app.checkAuthApp(activity, findViewById(android.R.id.content), json, new AppsBuilderApplication.OnABAuthListener() {

            @Override
            public void onAuthListener(ABResult result) {
                // A declined or failed login ends the launch here, and promoPopup, mailingList and
                // beacons never run.
                if (result != ABResult.SUCCESS) {
                    return;
                }
                // Each nested callback below starts the next step without looking at its result
                // argument.
                app.promoPopup(activity, new AppsBuilderApplication.OnJobCompleteListener() {

                    @Override
                    public void callback(ABResult result) {
                        app.mailingList(activity, new AppsBuilderApplication.OnJobCompleteListener() {

                            @Override
                            public void callback(ABResult result) {
                                app.beacons(activity, new AppsBuilderApplication.OnJobCompleteListener() {

                                    @Override
                                    public void callback(ABResult result) {
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }, false);
    }
}

package com.zentalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.Session;
import com.zentalio.AppsBuilderApplication.ABResult;
import com.zentalio.AppsBuilderApplication.DownloadData;
import com.zentalio.Other.MessageBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class DialogsTest extends AppsBuilderTestCase {

    /**
     * JUnit makes a new instance for each test, so this list starts empty every time; entries are
     * added in call order, and the assertions compare its toString, such as "[SUCCESS, SUCCESS]".
     */
    private final List<Object> results = new ArrayList<Object>();

    @Test
    public void messageBarActionHidesTheBarAndCallsTheListener() throws Exception {
        AppsBuilderMain main = launch("{categories:[{id:1}]}");
        // The listener records the click so the test can tell that the action ran, not only that
        // the bar closed.
        app.getAbMessageBar(main, false).show("Saved", "UNDO", -1, new MessageBar.OnMessageClickListener() {

            @Override
            public void onMessageClick() {
                results.add("clicked");
            }
        });
        assertEquals("Saved", text(main, R.id.mbMessage));
        assertEquals("UNDO", text(main, R.id.mbButton));

        main.findViewById(R.id.mbButton).performClick();
        assertEquals("[clicked]", results.toString());
        // Visibility is read on the message view's parent, so the whole bar holding the message
        // and the button must be hidden, not just the text.
        assertEquals(View.GONE, ((View) main.findViewById(R.id.mbMessage).getParent()).getVisibility());
    }

    @Test
    public void promoPopupShowsTheServersHtmlAndReportsOnOk() throws Exception {
        AppsBuilderMain main = launch("{categories:[{id:1}]}");
        app.promoPopup(main, results::add);
        await(() -> results.size() == 1);
        assertNull(main.findViewById(R.id.promopopupContainer));

        server.setPromo(1, "<p>Two for one</p>");
        app.promoPopup(main, results::add);
        await(() -> main.findViewById(R.id.promopopupContainer) != null);
        assertEquals("<p>Two for one</p>", shadowOf((WebView) main.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data);
        // The popup is showing but its callback has not fired; it fires only when the popup is
        // closed, which the click below does, giving the second SUCCESS.
        assertEquals(1, results.size());
        // The lookup is scoped to the popup container because the message bar in the same activity
        // also has a view with the mbButton id.
        main.findViewById(R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
        assertEquals("[SUCCESS, SUCCESS]", results.toString());
    }

    @Test
    public void facebookLoginStoresTheProfileTheServerMadeForTheToken() throws Exception {
        AppsBuilderMain main = launch("{categories:[{id:1}]}");
        app.facebookLoginClicked(main, "fb-app", null, results::add);
        assertEquals("[SUCCESS]", results.toString());
        assertTrue(app.getFacebookAuthenticate());

        String token = Session.getActiveSession().getAccessToken();
        await(() -> app.enabledUserProfile(app));
        assertEquals(server.facebookUsers.get("1/" + token), new JSONObject(app.getUserProfile(app)).getString("id"));

        app.onClickLogout(main);
        assertTrue(Session.getActiveSession().isClosed());
        assertFalse(app.getFacebookAuthenticate());
    }

    @Test
    public void facebookLoginOfflineShowsTheMessageOnly() throws Exception {
        AppsBuilderMain main = launch("{categories:[{id:1}]}");
        // With no active network the login must stop at the connection message, and the callback
        // must never run.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.facebookLoginClicked(main, "fb-app", null, results::add);
        assertEquals("Check your internet connection", text(main, R.id.mbMessage));
        assertTrue(results.isEmpty());
    }

    @Test
    public void appLoginDialogAcceptsOnlyTheRightPassword() throws Exception {
        server.addUser(1, "ann", "secret");
        AppsBuilderMain main = launch("{categories:[{id:1}], pageoption:{auth:{}}}");
        // The login is keyed by the AppsBuilder id, so the device registration has to finish
        // before the dialog is used.
        await(() -> !AppsBuilderApplication.getAppsBuilderId(app).isEmpty());
        View dialog = main.findViewById(R.id.login);
        assertEquals(View.VISIBLE, dialog.getVisibility());

        ((EditText) main.findViewById(R.id.username)).setText("ann");
        ((EditText) main.findViewById(R.id.password)).setText("wrong");
        main.findViewById(R.id.yes).performClick();
        await(() -> main.getString(R.string.login_failed).equals(text(main, R.id.mbMessage)));
        assertEquals(View.VISIBLE, dialog.getVisibility());

        ((EditText) main.findViewById(R.id.password)).setText("secret");
        main.findViewById(R.id.yes).performClick();
        await(() -> dialog.getVisibility() == View.GONE);
        assertEquals("ann", new JSONObject(app.getUserProfile(app)).getString("username"));
        // The server records the login as app id and username, "1/ann", under this device's
        // AppsBuilder id.
        assertEquals("1/ann", server.logins.get(AppsBuilderApplication.getAppsBuilderId(app)));
        assertTrue(app.getTimeoutAuthentication(app) > 0);
    }

    @Test
    public void authOptionsDecideTheLoginAndTheLogoutButton() throws Exception {
        // With auth disabled no login view is added, and checkAuthApp reports SUCCESS straight
        // away, without a server call.
        AppsBuilderMain main = launch("{categories:[{id:1}], pageoption:{auth:{enable:false}}}");
        assertNull(main.findViewById(R.id.login));
        app.checkAuthApp(main, null, AppsBuilderApplication.getJsonApp(app), results::add, false);
        assertEquals("[SUCCESS]", results.toString());

        // The logout button is switched on first, so the assertion below shows that checkForAuth
        // turned it off for an app without auth options.
        app.setButtonLogout(app, true, true);
        AppsBuilderApplication.setJsonApp(app, new JSONObject("{categories:[{id:1}], pageoption:{}}"));
        app.checkForAuth(main);
        assertFalse(app.getButtonLogoutEnabled(app));
    }

    @Test
    public void logoutEndsTheLoginOnTheServerAndClearsTheProfile() throws Exception {
        AppsBuilderMain main = launch("{categories:[{id:1}]}");
        await(() -> !AppsBuilderApplication.getAppsBuilderId(app).isEmpty());
        // A login is put on the server by hand, so the server's logout answer can report that it
        // removed one.
        server.logins.put(AppsBuilderApplication.getAppsBuilderId(app), "1/ann");
        app.setUserProfile(app, "{username:'ann'}");

        app.logout(main, results::add);
        await(() -> results.size() == 1);
        assertTrue(server.logins.isEmpty());
        assertEquals("", app.getUserProfile(app));
        // logged_out is true only because the server's logins map held an entry for this
        // AppsBuilder id.
        assertTrue(new JSONObject(((DownloadData) results.get(0))._result).getBoolean("logged_out"));
    }

    @Test
    public void mailingListTakesOnlyAValidAddressAndIsOfferedOnce() throws Exception {
        AppsBuilderMain main = launch("{categories:[{id:1}], mailing_list:{enable:true, message:'Join us', message_thx:'Thanks'}}");
        await(() -> main.findViewById(R.id.email) != null);
        assertEquals("Join us", text(main, R.id.message));

        // The empty string and the malformed address both get the same message, read with no
        // await, so they are rejected before any server call.
        for (String address : new String[] { "", "not-an-address" }) {
            ((EditText) main.findViewById(R.id.email)).setText(address);
            main.findViewById(R.id.yes).performClick();
            assertEquals("Please insert a valid email.", text(main, R.id.mbMessage));
        }

        ((EditText) main.findViewById(R.id.email)).setText("ann@example.com");
        main.findViewById(R.id.yes).performClick();
        assertEquals("Thanks", text(main, R.id.mbMessage));
        // The mailing-list offer uses a container with the login id, and it is hidden after a
        // valid address.
        assertEquals(View.GONE, main.findViewById(R.id.login).getVisibility());
        await(() -> server.mailingList.contains("ann@example.com"));
        // Exactly one entry, so neither rejected address reached the server.
        assertEquals(1, server.mailingList.size());

        app.mailingList(main, results::add);
        // The address is registered, so the offer is skipped and SUCCESS comes at once.
        assertEquals("[SUCCESS]", results.toString());

        // Clearing the flag makes the offer show again. Declining it with "no" still reports
        // SUCCESS and sets the flag, so the offer is not repeated.
        app.setMailingListRegistered(false);
        app.mailingList(main, results::add);
        await(() -> main.findViewById(R.id.login).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.no).performClick();
        assertEquals("[SUCCESS, SUCCESS]", results.toString());
        assertTrue(app.getMailingListRegistered());
    }
}

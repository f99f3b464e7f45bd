/*
 * Robolectric tests of how the app reacts to push messages. Each test builds a MESSAGING_EVENT
 * intent with push() and hands it to MainActivityTest.deliver. It then checks one of three
 * results: an alert dialog with a given title and buttons, a javascript: URL loaded into the
 * activity's WebView, or a posted notification whose content intent carries a "visit" extra. Tests
 * that call MainActivityTest.start first cover the foreground case; the others start no activity.
 * The dialog() and notificationIntent() helpers read the latest shadow state, so they only work
 * after a delivery has produced that dialog or notification.
 */
package com.sydavo.AdobeCKOM;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import static com.sydavo.AdobeCKOM.MainActivityTest.client;
import static com.sydavo.AdobeCKOM.MainActivityTest.deliver;
import static com.sydavo.AdobeCKOM.MainActivityTest.loaded;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The JSON is built by plain concatenation with no escaping, so action, title and uID must not
     * contain a double quote or a backslash. The apostrophe in the O'Neil case is fine. The fixed
     * alert "Hello", mID "9" and badge 3 are the values the other assertions expect.
     */
    static Intent push(String action, String title, String uID) {
        return new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("aps",
                "{\"action\":\"" + action + "\",\"title\":\"" + title + "\",\"alert\":\"Hello\",\"uID\":\"" + uID + "\",\"mID\":\"9\",\"badge\":3}");
    }

    static AlertDialog dialog(String title, String... buttons) {
        // The dialog is the one most recently shown, so each call checks whatever the previous
        // step opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle());
        // A single name is checked against the neutral button. With two names, the first is the
        // positive button and the second the negative one, so dialog("Meeting", "Dismiss",
        // "Accept") expects Accept on the negative button. Three or more names would run past the
        // which array.
        int[] which = buttons.length == 1 ? new int[] {DialogInterface.BUTTON_NEUTRAL}
                : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(buttons[i], dialog.getButton(which[i]).getText().toString());
        }
        return dialog;
    }

    static void clickNegative(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Running the main looper lets the work posted by the click finish before the caller
        // asserts on the WebView.
        ShadowLooper.idleMainLooper();
    }

    static Intent notificationIntent() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 0 is the first notification. backgroundPushChoosesThePageToVisit cancels all
        // notifications before each delivery, so this is always the new one. If none was posted,
        // get(0) throws.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("com.sydavo.AdobeCKOM", notification.getChannelId());
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        assertEquals("Hello", shadowOf(notification).getContentText());
        // The saved intent is the Intent wrapped by the notification's PendingIntent.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void foregroundPushShowsTheDialogOfItsAction() throws Exception {
        MainActivity activity = MainActivityTest.start();
        MainActivityTest.launcherTakesBadges(activity);
        deliver(push("accept", "Accepted", "5"));
        // The 3 matches the "badge":3 that push() writes.
        assertEquals(3, MainActivityTest.lastBadge(activity));
        dialog("Accepted", "OK");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mPlayer).getState());
        assertArrayEquals(new long[] {0, 100, 200, 300}, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());

        deliver(push("beacon", "Welcome", "0"));
        dialog("Welcome", "OK");
        deliver(push("request", "Meeting", "42"));
        clickNegative(dialog("Meeting", "Dismiss", "Accept"));
        // The negative button is "Accept", which calls native.accept with the uID 42.
        assertEquals("javascript: console.log(native.accept(\"42\"));", loaded(activity.mWebView));
        // The target goes in as a JS string; the WebView decodes '%' escapes before it runs the script.
        deliver(push("visit", "Booth", "https://x.example/O'Neil%20Hall"));
        clickNegative(dialog("Booth", "OK", "Visit"));
        // In the result, '/' becomes '\/' and "%20" becomes "%2520", so decoding yields %20 again.
        // The apostrophe stays as it is inside the double-quoted string.
        assertEquals("javascript: window.location.href = \"https:\\/\\/x.example\\/O'Neil%2520Hall\"", loaded(activity.mWebView));

        activity.mWebView.loadUrl(MainActivity.SITE + "messages");
        deliver(push("message", "New message", "7"));
        // On the messages page, a message push calls coming_message with uID 7 and mID 9 instead
        // of opening a dialog. The agenda case below shows the dialog.
        assertEquals("javascript: native.coming_message(\"7\", \"9\");", loaded(activity.mWebView));
        activity.mWebView.loadUrl(MainActivity.SITE + "agenda");
        deliver(push("message", "New message", "7"));
        dialog("New message", "OK");
    }

    @Test
    public void backgroundPushNotifiesAndItsIntentOpensTheDialog() throws Exception {
        // No activity has been started here, so the push produces a notification rather than a
        // dialog.
        deliver(push("visit", "Booth", "https://x.example/booth"));
        Intent open = notificationIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://x.example/booth", open.getStringExtra("visit"));
        AppStart.start(open);
        // The dialog only appears once the main looper has run the work posted by the start.
        ShadowLooper.idleMainLooper();
        dialog("Booth", "OK", "Visit");
    }

    @Test
    public void backgroundConversationPushOpensItsPageOnceTheFirstPageHasLoaded() throws Exception {
        deliver(push("message", "New message", "7"));
        MainActivity activity = (MainActivity) AppStart.start(notificationIntent()).get();
        ShadowLooper.idleMainLooper();
        // No dialog appears before the first page finishes loading.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // This simulates START_PAGE finishing through the WebView's client, which triggers the
        // onload redirect to the conversation of uID 7.
        client(activity.mWebView).onPageFinished(activity.mWebView, MainActivity.START_PAGE);
        assertEquals("javascript: window.onload = function() { window.location.href = \"messages;conversation=7\"; }", loaded(activity.mWebView));
    }

    @Test
    public void backgroundPushChoosesThePageToVisit() throws Exception {
        // Robolectric merges the extras of the shared PendingIntent, so pushes without a visit come first.
        String[][] cases = {{"message", "New message", "0", null}, {"beacon", "Welcome", "0", null},
                {"message", "Meeting Accepted", "7", "meetings"}, {"request", "Meeting", "42", "contacts"}};
        // Each row holds action, title, uID and the expected "visit" extra; null means the extra
        // is absent. A message titled "Meeting Accepted" gives meetings and a request gives
        // contacts.
        for (String[] push : cases) {
            ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            deliver(push(push[0], push[1], push[2]));
            assertEquals(push[3], notificationIntent().getStringExtra("visit"));
        }
    }

    @Test
    public void pushWithoutApsOrWithBadJsonIsLoggedNotThrown() throws Exception {
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT"));
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("aps", "{not json"));
        // The "onMessageReceived" entries are filtered out, leaving exactly two entries: one for
        // the missing aps and one for the bad JSON.
        assertEquals(2, ShadowLog.getLogsForTag("FcmReceiverService").stream().filter(log -> !log.msg.equals("onMessageReceived")).count());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Neither bad push posts a notification.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}

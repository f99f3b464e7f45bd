/*
 * Checks that beacons passed to the beacon SDK's ranging callback reach the model server as JSON
 * POST requests. Setup points MainActivity.MODEL at an HTTPS MockWebServer, makes default HTTPS
 * connections trust the server's own certificate, delivers a token-refresh intent, and stores a
 * base URL and post token in default preferences. Each test starts the app through AppStart, runs
 * the service the app started with the intent it sent, feeds ranging results in, and reads the
 * requests the server recorded. The service is destroyed after each test.
 */
package com.sydavo.AdobeCKOM;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.bluecats.sdk.BCBeacon;
import com.bluecats.sdk.BCBeaconManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sydavo.bluecats.BeaconsDetectorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import static com.bluecats.sdk.BCBeacon.BCProximity.BC_PROXIMITY_FAR;
import static com.bluecats.sdk.BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE;
import static com.bluecats.sdk.BCBeacon.BCProximity.BC_PROXIMITY_NEAR;
import static com.bluecats.sdk.BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BeaconReportTest {

    /**
     * As a JUnit rule, the server starts before each test and shuts down after it.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();

    private ServiceController<BeaconsDetectorService> service;

    @Before
    public void modelOnThisMachine() throws Exception {
        // The certificate names the server's host, so hostname checks pass. The server presents
        // it, and HttpsURLConnection's default factory trusts it.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(server.getHostName()).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        // nextReport checks that every report goes to this exact path.
        MainActivity.MODEL = server.url("/api/adobe/symposium/").toString();

        // The expected report bodies embed FirebaseInstanceId's token, so the refresh runs before
        // any test body.
        MainActivityTest.deliver(new Intent("com.google.firebase.INSTANCE_ID_EVENT"));
        // A base URL of this shape lets reports go out; its acme segment appears as the job field
        // in the expected body.
        store("/app/adobe/symposium/acme/main", "post-token");
    }

    @After
    public void stopService() {
        service.destroy();
    }

    /**
     * Overwrites both keys. Tests call this mid-test to change what the next ranging call sees.
     */
    static void store(String baseUrl, String postToken) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("BaseURL", baseUrl).putString("PostToken", postToken).commit();
    }

    /** The app starts the service; the host then runs the intent it was given. */
    void startApp() throws Exception {
        // The launcher activity has to start the detector service itself; the assertion fails if
        // the next started service is another one.
        AppStart.start(AppStart.launchIntent());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BeaconsDetectorService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1, with the exact intent the app sent.
        service = Robolectric.buildService(BeaconsDetectorService.class, started).create().startCommand(0, 1);
    }

    static void range(BCBeacon... beacons) {
        // One call stands for one ranging result holding all the given beacons.
        BCBeaconManager.didRangeBeacons(Arrays.asList(beacons));
    }

    String nextReport() throws Exception {
        // Waits up to 10 seconds, since the post may be sent off the test thread. On timeout this
        // returns null and the next line throws.
        RecordedRequest post = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", post.getMethod());
        assertEquals("/api/adobe/symposium/", post.getPath());
        return post.getBody().readUtf8();
    }

    @Test
    public void nearBeaconIsPostedToTheModel() throws Exception {
        startApp();
        range(new BCBeacon("b1", 17, BC_PROXIMITY_IMMEDIATE));
        // An exact body: the job from the base URL, the device token, the beacon's number 17 and a
        // 0, then the stored post token.
        assertEquals("{\"job\":\"acme\",\"action\":\"runFuncs\",\"args\":{\"models\":[{\"notifications\":{\"pushBeaconMessage\":[\""
                + FirebaseInstanceId.getInstance().getToken() + "\",17,0]}}]},\"token\":\"post-token\"}", nextReport());
    }

    @Test
    public void farUnknownRepeatedBeaconsAndMissingTokenOrOtherShapeSendNothing() throws Exception {
        startApp();
        // Of far, unknown and near, only the near beacon 3 may be posted, and ranging beacon 3
        // again must not post a second time.
        range(new BCBeacon("far", 1, BC_PROXIMITY_FAR), new BCBeacon("unknown", 2, BC_PROXIMITY_UNKNOWN), new BCBeacon("near", 3, BC_PROXIMITY_NEAR));
        range(new BCBeacon("near", 3, BC_PROXIMITY_NEAR));
        // Each of the next three ranging calls changes one condition: a base URL of another shape,
        // then an empty post token, then both restored so that beacon 6 reports.
        store("/app/adobe/acme/main/", "post-token");
        range(new BCBeacon("shape", 4, BC_PROXIMITY_NEAR));
        store("/app/adobe/symposium/acme/main", "");
        range(new BCBeacon("untokened", 5, BC_PROXIMITY_NEAR));
        store("/app/adobe/symposium/acme/main", "post-token");
        range(new BCBeacon("last", 6, BC_PROXIMITY_NEAR));

        // The order of requests shows beacons 1, 2, 4 and 5 were skipped, and the count of 2 rules
        // out any extra post.
        assertTrue(nextReport().contains("\",3,0]"));
        assertTrue(nextReport().contains("\",6,0]"));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void destroyedServiceStopsReportingAndANewOneReportsAgain() throws Exception {
        startApp();
        // After destroy, beacon 8 must not be posted. A new service, built without the app's
        // intent, still reports beacon 9, and a count of 1 shows beacon 8 never went out. The
        // @After step destroys this new service.
        service.destroy();
        range(new BCBeacon("gone", 8, BC_PROXIMITY_NEAR));
        service = Robolectric.buildService(BeaconsDetectorService.class).create().startCommand(0, 1);
        range(new BCBeacon("back", 9, BC_PROXIMITY_NEAR));
        assertTrue(nextReport().contains("\",9,0]"));
        assertEquals(1, server.getRequestCount());
    }
}

/*
 * Drives the JsBridge jobs that need the device: adding and picking contacts, taking or choosing
 * an image to upload, and scanning a code. Each test checks the result the job ends with. Before
 * each test, a freshly started MainActivity and its bridge are fetched. The helpers then act as
 * the device: answer grants or refuses the latest permission request, started takes the next
 * activity launched for a result, and returns feeds that activity's result back. Robolectric's
 * shadows record intents, dialogs and toasts. Each job has its own permission request code, from 2
 * to 5, and uploads end with a base64 JPEG passed to the page's native.upload.
 */
package com.sydavo.AdobeCKOM;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;

import com.google.zxing.integration.android.IntentIntegrator;
import com.sydavo.webview.JsBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static com.sydavo.AdobeCKOM.MainActivityTest.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    /**
     * The page's contact JSON. The insert intent joins the first and last names with a space and
     * takes the other fields one by one.
     */
    static final String CONTACT = "{\"firstName\":\"Ada\",\"lastName\":\"Lovelace\",\"phone\":\"5551234\",\"uEmail\":\"ada@example.com\","
            + "\"company\":\"Engines\",\"title\":\"Analyst\"}";
    /**
     * The text each refused permission must toast, matched character for character, including the
     * typographic apostrophe.
     */
    static final String DENIED = "Access denied. To allow, change the app’s permissions in Settings.";

    MainActivity activity;
    JsBridge bridge;

    @Before
    public void startApp() throws Exception {
        activity = MainActivityTest.start();
        bridge = MainActivityTest.bridge(activity);
    }

    /** The device's part: the user's answer to the permission request the app made. */
    void answer(int requestCode, boolean granted) {
        // Fails unless the latest request has the expected code. A grant is also recorded on the
        // application, so later permission checks pass, and the callback gets one result per
        // requested permission.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        if (granted) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, results);
    }

    /** The next activity the app started for a result, checked for its request code. */
    ShadowActivity.IntentForResult started(int requestCode) {
        // Each call consumes one recorded launch, so successive calls return the launches in
        // order.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    /** The device's part: the started activity returns. */
    void returns(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        // Robolectric matches the intent to its original request code and calls the activity's
        // onActivityResult with it.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }

    static void writeJpeg(File file, int width, int height) throws Exception {
        // An all-black RGB image; the tests check only its width and height.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    static void mountExternalStorage() {
        // Mounted storage under target/external, with the public directory at the same path, so
        // the output file lands in the build folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target/external").toAbsolutePath());
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    AlertDialog uploadDialog(String type) {
        // Request code 3 is the upload job's permission. After the grant, the empty output file
        // must already exist in its photo folder, and the latest alert is the camera-or-gallery
        // choice.
        mountExternalStorage();
        bridge.startCameraActivity(type);
        answer(3, true);
        assertTrue(JsBridge.mOutputFile.exists());
        assertEquals("Contoso Photos", JsBridge.mOutputFile.getParentFile().getName());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void click(AlertDialog dialog, int which, String word) {
        // The label is checked first, so a swapped button order fails here. Idling the main looper
        // runs the work the click posted.
        assertEquals(word, dialog.getButton(which).getText().toString());
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The crop returns; the page receives the scaled JPEG. */
    void assertUploaded(ShadowActivity.IntentForResult crop, String type, int width, int height) throws Exception {
        // The crop answers OK with no data, so the app must produce the upload from what it
        // already holds.
        returns(crop, Activity.RESULT_OK, null);
        String js = loaded(activity.mWebView);
        // The loaded URL must be exactly prefix, base64 and suffix. The middle is decoded and read
        // as an image to check the scaled size.
        String prefix = "javascript: native.upload('", suffix = "', '" + type + "');";
        assertTrue(js, js.startsWith(prefix) && js.endsWith(suffix));
        byte[] jpeg = Base64.decode(js.substring(prefix.length(), js.length() - suffix.length()), Base64.DEFAULT);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
    }

    @Test
    public void addContactOpensTheNewContactScreenOncePermitted() {
        // Request code 2 is the contact permission. Company and job title come out with a trailing
        // space, as the assertions require.
        bridge.addContact(CONTACT);
        answer(2, true);
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        assertEquals("Ada Lovelace", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("5551234", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("ada@example.com", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        assertEquals("Engines ", insert.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
        assertEquals("Analyst ", insert.getStringExtra(ContactsContract.Intents.Insert.JOB_TITLE));
    }

    @Test
    public void cameraPhotoIsCroppedSquareScaledAndUploaded() throws Exception {
        // The positive button is Camera. The capture uses request code 2 and writes to a content
        // URI under the app's photos path, named after the output file.
        click(uploadDialog("photo"), DialogInterface.BUTTON_POSITIVE, "Camera");
        ShadowActivity.IntentForResult capture = started(2);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.sydavo.AdobeCKOM/photos/" + JsBridge.mOutputFile.getName(), output.toString());

        // The camera's part: a 600x400 photo written to the output file before the capture
        // returns.
        writeJpeg(JsBridge.mOutputFile, 600, 400);
        returns(capture, Activity.RESULT_OK, null);
        // Request code 4 is the crop of that same URI. aspectX 1 asks for a square, and the upload
        // comes back 250x250.
        ShadowActivity.IntentForResult crop = started(4);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(output, crop.intent.getData());
        assertEquals(1, crop.intent.getIntExtra("aspectX", 0));
        assertUploaded(crop, "photo", 250, 250);
    }

    @Test
    public void galleryImageIsCopiedAndALogoKeepsItsRatio() throws Exception {
        // The negative button is Gallery: a get-content request, code 3, for any image type.
        click(uploadDialog("logo"), DialogInterface.BUTTON_NEGATIVE, "Gallery");
        ShadowActivity.IntentForResult pick = started(3);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        // The picked 500x1000 file is copied into the output file, so the two lengths match.
        File picked = new File("target/picked.jpg");
        writeJpeg(picked, 500, 1000);
        returns(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked.getAbsoluteFile())));
        assertEquals(picked.length(), JsBridge.mOutputFile.length());
        ShadowActivity.IntentForResult crop = started(4);
        // A logo's crop sets no aspect ratio, and the upload keeps the 1:2 ratio at 250x500.
        assertFalse(crop.intent.hasExtra("aspectX"));
        assertUploaded(crop, "logo", 250, 500);
    }

    @Test
    public void cancelledUploadDeletesTheEmptyPhoto() {
        // Cancelling the source dialog, once its listener runs on idle, must delete the empty file
        // made for the photo and toast Canceled.
        uploadDialog("photo").cancel();
        ShadowLooper.idleMainLooper();
        assertFalse(JsBridge.mOutputFile.exists());
        assertEquals("Canceled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanHandsTheContentToThePageOrSaysCancelled() {
        // Request code 4 is the scan permission; the scan itself uses the integrator's request
        // code. The page gets the scan's name first and the quoted content after it.
        bridge.startCameraScan("badge");
        answer(4, true);
        returns(started(IntentIntegrator.REQUEST_CODE), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "ABC-123"));
        assertEquals("javascript: native.scan('badge', \"ABC-123\");", loaded(activity.mWebView));

        // The second scan needs no new answer, because the first grant is still recorded. A
        // cancelled scan only toasts Cancelled.
        bridge.startCameraScan("badge");
        returns(started(IntentIntegrator.REQUEST_CODE), Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickContactHandsThePickedValueToThePage() {
        bridge.pickContact();
        // Code 5 serves both the permission request and the pick, which lists email rows.
        answer(5, true);
        ShadowActivity.IntentForResult pick = started(5);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Email.CONTENT_URI, pick.intent.getData());

        // The device's part: the contacts database row the user picked.
        Uri row = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_URI, "12");
        // The cursor has one row. Column data1 holds the email; any other column name gives -1.
        shadowOf(activity.getContentResolver()).setCursor(row, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return "data1".equals(column) ? 0 : -1; }
            @Override public String getString(int column) { return "ada@example.com"; }
            @Override public void close() {}
        });
        // The result carries the picked row's URI, which the resolver answers with the cursor
        // above. The page then gets the email quoted.
        returns(pick, Activity.RESULT_OK, new Intent().setData(row));
        assertEquals("javascript: native.pickContact(\"ada@example.com\");", loaded(activity.mWebView));
    }

    @Test
    public void refusedPermissionsShowAccessDenied() {
        // The jobs are in the order of their request codes, 2 to 5, so job i is answered with code
        // i + 2.
        Runnable[] jobs = {() -> bridge.addContact(CONTACT), () -> bridge.startCameraActivity("photo"),
                () -> bridge.startCameraScan("badge"), () -> bridge.pickContact()};
        for (int i = 0; i < jobs.length; i++) {
            // The reset makes each assertion see only the toast from this job's refusal.
            ShadowToast.reset();
            jobs[i].run();
            answer(i + 2, false);
            assertEquals(DENIED, ShadowToast.getTextOfLatestToast());
        }
        // Drains every started activity; each must be a permission request, so no job went on
        // after a refusal.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started.getAction());
        }
    }
}

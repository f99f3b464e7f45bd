/*
 * Exposes native Android features to the page in a WebView: contact creation and picking, camera
 * or gallery photos with cropping, barcode scans, launcher badges, stored preferences and
 * pull-to-refresh control. Methods marked @JavascriptInterface are called from page script on a
 * background thread. The non-annotated methods send results back by loading "javascript:" URLs
 * that call functions on the page's native object. Each feature first checks its runtime
 * permission; if the permission is missing it requests it and returns without acting. The static
 * fields keep the request's arguments across that return and the later activity result.
 */
package com.sydavo.webview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.sydavo.fcm.FcmTokenRefreshService;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.File;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class JsBridge
{
    private static final String TAG = JsBridge.class.getSimpleName();
    /**
     * The activity is used for permissions, dialogs, intents and preferences; the view receives
     * every "javascript:" callback.
     */
    private Activity mActivity;
    private SwipeWebView mWebView;
    /**
     * Saved before the permission check in addContact, so the JSON is still held when it returns
     * early to request permission.
     */
    public static String contactData = "";
    /**
     * Set by startCameraActivity and read later by cropImageUri and updatePhoto, so all three act
     * on the same image kind.
     */
    public static String imageType = "";
    public static String scanType = "";
    /**
     * The file the camera writes to; it is replaced on each startCameraActivity call and deleted
     * if the dialog is cancelled.
     */
    public static File mOutputFile;

    public JsBridge(Activity activity, SwipeWebView webView)
    {
        mActivity = activity;
        mWebView = webView;
    }

    @JavascriptInterface
    public void setDeviceToken(String token)
    {
        Log.e(TAG, "setDeviceToken");
        final String myToken = FcmTokenRefreshService.getRegistrationId(mActivity);
        Log.e(TAG, " Local Token: " + myToken);
        Log.e(TAG, "Server Token: " + token);
        // Pushes the local token to the page only when it differs from the page's token and is not
        // empty; loadUrl has to run on the UI thread, not on the bridge thread.
        if (!token.equals(myToken) && !myToken.equals(""))
        {
            mActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    mWebView.loadUrl("javascript: console.log(native.setDeviceToken('" + myToken + "'));");
                }
            });
        }
    }

    @JavascriptInterface
    public void setBaseURL(String url)
    {
        Log.e(TAG, "setBaseURL");
        Log.e(TAG, "BaseURL: " + url);
        // The page's base URL is kept under the "BaseURL" key in default shared preferences.
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString("BaseURL", url).apply();
    }

    @JavascriptInterface
    public void updateBadge(String n)
    {
        // n must be a decimal integer string such as "3"; any other text makes parseInt throw.
        ShortcutBadger.applyCount(mActivity.getApplicationContext(), Integer.parseInt(n));
    }

    @JavascriptInterface
    public void addContact(String data)
    {
        contactData = data;
        if (!checkContactPermission())
            return;

        try
        {
            JSONObject contact = new JSONObject(contactData);
            // A JSON parse failure is caught and logged, so the contact screen does not open.
            addContactScreen(contact);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    private void addContactScreen(JSONObject contact)
    {
        try
        {
            // getString throws if any one of the six keys is missing; the catch below then logs it
            // and opens no contact screen.
            String email = contact.getString("uEmail");
            String first_name = contact.getString("firstName");
            String last_name = contact.getString("lastName");
            String company = contact.getString("company");
            String title = contact.getString("title");
            String phone = contact.getString("phone");

            Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

            // The name is "first last" with one space, for example "Ann Lee".
            intent.putExtra(ContactsContract.Intents.Insert.NAME, first_name + " " + last_name);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
            // Company and job title each get one trailing space appended.
            intent.putExtra(ContactsContract.Intents.Insert.COMPANY, company + " ");
            intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, title + " ");

            mActivity.startActivity(intent);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    private boolean checkContactPermission()
    {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_CONTACTS}, 2);

            return false;
        }

        return true;
    }

    @JavascriptInterface
    public void startCameraActivity(String type)
    {
        imageType = type;
        Log.e(TAG, "imageType: " + imageType);
        if (!checkStoragePermission())
            return;

        // Nothing happens when external storage is not mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            String fileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Contoso Photos";
            File photoDirectory = new File(fileDir);
            if (!photoDirectory.isDirectory())
            {
                // mkdir creates only this last folder, so it fails when the parent pictures folder
                // is missing.
                if (!photoDirectory.mkdir())
                {
                    Toast.makeText(mActivity, "Failed to create a photo.", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // The name is the current time in milliseconds, for example "1234.jpg", so each call
            // gets a new file.
            mOutputFile = new File(fileDir, System.currentTimeMillis() + ".jpg");

            if (!mOutputFile.exists())
            {
                try
                {
                    boolean created = mOutputFile.createNewFile();
                    if (!created)
                    {
                        Toast.makeText(mActivity, "Failed to create a photo.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                catch (Exception e)
                {
                    // An exception is only logged and the flow goes on to build the URI and show
                    // the dialog.
                    Log.e(TAG, e.getMessage());
                }
            }

            // The camera app writes into the file through this content URI instead of a raw file
            // path.
            final Uri uri = FileProvider.getUriForFile(mActivity, "com.sydavo.AdobeCKOM", mOutputFile);
            Log.e(TAG, "takePhoto: uri:===" + uri);

            final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("Upload Photo").setMessage("Choose one way to upload your photo.").setCancelable(true);
            builder.setPositiveButton("Camera", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Camera capture, request code 2, saves the full image into mOutputFile.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    mActivity.startActivityForResult(intent, 2);
                }
            });
            builder.setNegativeButton("Gallery", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    // Gallery pick, request code 3, returns the chosen image; mOutputFile is left
                    // empty.
                    mActivity.startActivityForResult(intent, 3);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    //Clean up
                    if (mOutputFile.exists())
                    {
                        // Cancelling deletes the empty file made above, so unused photos do not
                        // stay in the pictures folder.
                        if (!mOutputFile.delete())
                            Log.e(TAG, "Empty photo didn't delete correctly");
                    }

                    Toast.makeText(mActivity, "Canceled", Toast.LENGTH_SHORT).show();
                }
            });
            builder.show();
        }
    }

    public void cropImageUri(Uri mUri)
    {
        // The crop activity reads and writes the same URI, so read and write access are granted
        // both to the camera package and through the intent flags.
        mActivity.grantUriPermission("com.android.camera", mUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(mUri, "image/*");
        intent.putExtra("crop", "true");
        // "photo" locks a 1:1 crop; "logo" and any other type leave the aspect ratio free.
        switch(imageType)
        {
            case "photo":
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                break;
            case "logo":

                break;
        }
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        // The cropped result overwrites the input URI; request code 4 marks the crop result.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        mActivity.startActivityForResult(intent, 4);
    }

    public void updatePhoto(String encodedImage)
    {
        Log.e(TAG, "native.upload('encodedImage', '" + imageType + "');");
        // Calls native.upload(image, type) on the page, with the type taken from the last
        // startCameraActivity call.
        mWebView.loadUrl("javascript: native.upload('" + encodedImage + "', '" + imageType + "');");
    }

    private boolean checkStoragePermission()
    {
        // Both storage and camera must be granted; if either is missing, both are requested with
        // code 3.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        else
        {
            // Permission is not granted
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        }

        return false;
    }

    @JavascriptInterface
    public void startCameraScan(String type)
    {
        // Stored before the permission check so updateScan can send the same type back once a scan
        // finishes.
        scanType = type;
        if (!checkCameraPermission())
            return;

        IntentIntegrator scanIntegrator = new IntentIntegrator(mActivity);
        // Scans for every barcode format the library supports, using camera id 0.
        scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        scanIntegrator.setCameraId(0);
        scanIntegrator.initiateScan();
    }

    public void updateScan(String content)
    {
        Log.e(TAG, "javascript: native.scan('" + scanType + "', '" + content + "');");
        // scanned content is untrusted, so it is passed as a quoted JS string literal
        mWebView.loadUrl("javascript: native.scan('" + scanType + "', " + jsString(content) + ");");
    }

    /**
     * Requests camera permission with code 4 when it is missing.
     */
    private boolean checkCameraPermission()
    {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, 4);

            return false;
        }

        return true;
    }

    /**
     * Sends uID to native.accept on the page as a quoted string literal and writes the result to
     * the console.
     */
    public void accept(String uID)
    {
        try
        {
            Log.e(TAG, "javascript: console.log(native.accept(" + uID + "));");
            mWebView.loadUrl("javascript: console.log(native.accept(" + jsString(uID) + "));");
        }
        catch (Exception e)
        {

            Log.e(TAG, e.getMessage());
        }
    }

    @JavascriptInterface
    public void saveToken(String token)
    {
        Log.e(TAG, "saveToken");
        // Stored under the "PostToken" key in default shared preferences.
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString("PostToken", token).apply();
    }

    @JavascriptInterface
    public void pickContact()
    {
        if (!checkPickContactPermission())
            return;

        // Picking from the email content URI lists email entries; request code 5 marks the result.
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
        mActivity.startActivityForResult(contactPickerIntent, 5);
    }

    private boolean checkPickContactPermission()
    {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_CONTACTS}, 5);
            return false;
        }

        return true;
    }

    public void pickedContact(String contact)
    {
        Log.e(TAG, "native.pickContact('" + contact + "');");
        // The picked contact is passed as one quoted JS string argument.
        mWebView.loadUrl("javascript: native.pickContact(" + jsString(contact) + ");");
    }

    /**
     * The value as a JS string literal for a javascript: URL. The WebView decodes the URL's '%'
     * escapes before it runs the script, so each '%' is escaped after quoting.
     */
    public static String jsString(String value)
    {
        // For example, 50% "off" becomes "50%25 \"off\"" with its quotes; the WebView decodes %25
        // back to %, so the script sees the original quoted text.
        return JSONObject.quote(value).replace("%", "%25");
    }

    @JavascriptInterface
    public void scrollbar(final String top)
    {
        mActivity.runOnUiThread(new Runnable() {
            public void run()
            {
                // Only the exact string "0" enables pull-to-refresh; "0.0" or any other value
                // disables it, so the page can allow refresh only when it is scrolled to the top.
                if (top.equals("0"))
                    mWebView.mSwipe.setEnabled(true);
                else
                    mWebView.mSwipe.setEnabled(false);
            }
        });
    }
}

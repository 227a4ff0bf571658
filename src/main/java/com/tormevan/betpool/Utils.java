/*
 * Static helpers shared across the app: a clock corrected by the Firebase server offset, date
 * formatting and day arithmetic, progress dialog handling that tolerates null, several AlertDialog
 * builders, an image-source chooser and a storage permission request. checkServerTime stores the
 * offset read once from .info/serverTimeOffset. Until its callback runs, getCurTime and everything
 * built on it (isToday here, and Message creation times) use the plain device clock. The dialog
 * helpers hand the user's choice back through listeners or EditBoxDialogCallback, not through
 * return values.
 */
package com.tormevan.betpool;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Utils {

    /**
     * Both storage permissions are requested together, although verifyStoragePermissions checks
     * only the write one before asking.
     */
    private static final String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    // Server time minus device time, as Firebase reports it.
    private static long serverTimeOffset = 0;

    /**
     * Receives the EditText's content when the user presses OK in showEditBoxDialog; Cancel calls
     * nothing.
     */
    public interface EditBoxDialogCallback {
        void onPositiveClick(String text);
    }

    /**
     * The device clock shifted by the last offset read: a device time of 1,000,000 ms with an
     * offset of 2,500 gives 1,002,500.
     */
    public static long getCurTime() {
        return System.currentTimeMillis() + serverTimeOffset;
    }

    /**
     * Reads the offset once and asynchronously, so only getCurTime calls made after the callback
     * see it. A cancelled read leaves the previous offset unchanged.
     */
    public static void checkServerTime() {
        FirebaseDatabase.getInstance().getReference(".info/serverTimeOffset").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Object offset = dataSnapshot.getValue();
                // Any value that is not a Long resets the offset to 0, so time falls back to the
                // device clock.
                serverTimeOffset = offset instanceof Long ? (Long) offset : 0;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    public static String getDateTimeString(long time) {
        // A fresh formatter is built on each call, so no SimpleDateFormat instance is shared
        // between callers. Month names follow the device locale and hours use the 24-hour clock.
        return new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault()).format(time);
    }

    public static String getSimpleDateString(long time) {
        return new SimpleDateFormat("MMM dd", Locale.getDefault()).format(time);
    }

    /**
     * Returns the midnight that starts the day holding time, in the default time zone;
     * 14:35:12.250 maps to 00:00:00.000 of the same day.
     */
    public static long getDayStart(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Compares local midnights, so two times an hour apart on either side of midnight count as
     * different days. The reference is server-corrected time, while the argument is used as given.
     */
    public static boolean isToday(long time) {
        return getDayStart(time) == getDayStart(getCurTime());
    }

    public static String get2DigitsStr(int value) {
        // Locale.US keeps ASCII digits whatever the device locale. For example, 7 gives "07", 123
        // stays "123" and -5 gives "-5".
        return String.format(Locale.US, "%02d", value);
    }

    /**
     * Reduces a long difference to -1, 0 or 1 for use as a comparator result. Casting instead
     * would overflow: 3,000,000,000 cast to int turns negative, while signum gives 1.
     */
    public static int getSortInt(long diff) {
        return Long.signum(diff);
    }

    /**
     * A null dialog is ignored. Making the dialog non-cancelable keeps the back key from closing
     * it before hideProgressDialog runs.
     */
    public static void showProgressDialog(ProgressDialog dialog) {
        if (dialog != null) {
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Dismisses only while the dialog is showing, so a repeated call or a call before show does
     * nothing.
     */
    public static void hideProgressDialog(ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    public static void showDialog(Context context, String message) {
        // OK has no listener, so it only closes the dialog.
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Resolves the string resource and delegates to the String overload.
     */
    public static void showDialog(Context context, int messageId) {
        showDialog(context, context.getString(messageId));
    }

    /**
     * The listener runs only for OK; Cancel just closes the dialog.
     */
    public static void showQueryDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * The EditText is read only inside the OK click handler, so the callback gets the text as it
     * stands at that moment, possibly empty.
     */
    public static void showEditBoxDialog(Context context, int titleId, int hintId, final EditBoxDialogCallback callback) {
        final EditText editText = new EditText(context);
        editText.setHint(hintId);
        new AlertDialog.Builder(context).setTitle(titleId).setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onPositiveClick(editText.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Item 0 picks from the gallery (the result carries the picked URI), item 1 starts the camera,
     * which writes into cameraUri (the result carries no URI). Both answer to requestCode.
     */
    public static void showImageDialog(final Activity activity, final Uri cameraUri, final int requestCode) {
        // Item order matters: the click handler treats index 0 as the gallery and any other index
        // as the camera.
        String[] items = {activity.getString(R.string.image_from_gallery), activity.getString(R.string.image_from_camera)};
        new AlertDialog.Builder(activity).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                if (which == 0) {
                    intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                } else {
                    // The grant flags let the camera app write its picture into cameraUri.
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                // Both choices answer through the activity's own onActivityResult with the same
                // code.
                activity.startActivityForResult(intent, requestCode);
            }
        }).show();
    }

    /**
     * If the write permission is missing, both permissions are requested with request code 1, and
     * the answer arrives later in the activity's onRequestPermissionsResult. The request is
     * asynchronous, so the permission is not yet granted when this method returns.
     */
    public static void verifyStoragePermissions(Activity activity) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, 1);
    }
}

/*
 * Exercises the scan screen under Robolectric: camera permission handling, decoding a live preview
 * frame, the flash toggle and picking an image from the gallery. Each test starts the main
 * activity through start, which also fires the surface callbacks the fake holder does not send
 * itself, and reaches the fragment's camera by reflection. Successful scans are checked both by
 * the result activity started and by the last row in the history provider.
 */
package in.pelbero.barcodescanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import in.pelbero.barcodescanner.data.BarcodeContract.BarcodeEntry;

/**
 * The shadow below is installed for every test here, so MediaStore image reads go through the
 * content resolver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanFragmentTest.ShadowGalleryMedia.class)
public class ScanFragmentTest {

    /** The phone's part: the gallery's image decoded from its content URI. */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowGalleryMedia {
        /**
         * Reads through the resolver, so the streams the gallery test registers for its URIs are
         * what MediaStore returns.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            return BitmapFactory.decodeStream(resolver.openInputStream(uri));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Grants the camera permission before setup when asked, then fires surfaceCreated on each
     * registered callback so code waiting for the preview surface runs.
     */
    private void start(boolean cameraGranted) {
        if (cameraGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ShadowSurfaceView.FakeSurfaceHolder holder = holder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    private ShadowSurfaceView.FakeSurfaceHolder holder() {
        return shadowOf((SurfaceView) activity.findViewById(R.id.sv_camera)).getFakeSurfaceHolder();
    }

    private Camera camera() {
        // Reads private fields by name, cameraSource on the shown fragment and camera inside it,
        // so renaming either breaks these tests.
        Object cameraSource = ReflectionHelpers.getField(MainActivityTest.shown(activity), "cameraSource");
        return ReflectionHelpers.getField(cameraSource, "camera");
    }

    /**
     * Checks that the result activity was started with this type, and that the newest stored row,
     * taken as the last in default order, has the same type and JSON holding the raw value.
     */
    private void assertResultOpened(int type) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanResultActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(type, started.getIntExtra("TYPE", -1));
        Barcode result = started.getParcelableExtra("RESULT");
        try (Cursor cursor = app.getContentResolver().query(BarcodeEntry.CONTENT_URI, null, null, null, null)) {
            assertTrue(cursor.moveToLast());
            assertEquals(type, cursor.getInt(cursor.getColumnIndex("barcodeType")));
            assertTrue(new String(cursor.getBlob(cursor.getColumnIndex("barcodeObject"))).contains(result.rawValue));
        }
    }

    @Test
    public void liveScanDecodesPreviewFrameVibratesBeepsSavesAndOpensResult() throws Exception {
        // commit writes synchronously, so the value is in place before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("beep", true).commit();
        // Gives every data source empty media info; without it the shadow player has nothing to
        // prepare the beep with.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        start(true);
        // With no flash feature declared, the flash toggle is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.ib_flash).getVisibility());
        // Paused and resumed while the surface stays, as under a dialog activity.
        controller.pause().resume();

        // Hands the camera one NV21 frame holding a QR code of a URL, as a live preview would.
        shadowOf(camera()).invokePreviewCallback(Codes.previewFrame("https://example.com/a"));
        ShadowLooper.idleMainLooper();

        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibration is on with no saved value, and lasts 150 ms.
        assertEquals(150, shadowOf(vibrator).getMilliseconds());
        MediaPlayer beep = ReflectionHelpers.getField(MainActivityTest.shown(activity), "beepPlayer");
        assertTrue(beep.isPlaying());
        // Type 0 is a URL.
        assertResultOpened(0);
    }

    /** The system's answer to the last permission request, which also ends that request. */
    private void answerCameraRequest(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // Activity drops new permission requests while this private flag is set, and only the
        // framework's own dispatch clears it, so it is cleared here before answering; otherwise
        // the rationale's second request would not be recorded.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deniedCameraShowsRationaleWhoseOkAsksAgainAndGrantRecreates() {
        start(false);
        // Started without the permission, the fragment asked for it; this denies it.
        answerCameraRequest(PackageManager.PERMISSION_DENIED);

        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Only a request that OK made again can take this answer.
        answerCameraRequest(PackageManager.PERMISSION_GRANTED);
        // Granting recreates the activity, so the controller now holds a new instance.
        assertNotSame(activity, controller.get());
    }

    @Test
    public void flashToggleSetsTorchOnTheCamera() {
        // Declaring a flash makes the toggle visible.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        start(true);
        ToggleButton flash = activity.findViewById(R.id.ib_flash);
        assertEquals(View.VISIBLE, flash.getVisibility());

        // Each tap flips the open camera's flash mode between torch and off.
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
    }

    @Test
    public void galleryImageIsDecodedOrFoundNothing() throws Exception {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // Registers an app for the pick intent so it resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(pick,
                ShadowResolveInfo.newResolveInfo("Gallery", "gallery.app", "gallery.app.Pick"));
        start(true);
        Uri product = Uri.parse("content://gallery/product.png");
        Uri blank = Uri.parse("content://gallery/blank.png");
        shadowOf(app.getContentResolver()).registerInputStream(product, png(Codes.bitmap(BarcodeFormat.EAN_13, "4006381333931")));
        // A new ARGB_8888 bitmap is fully transparent, so this image holds no code.
        shadowOf(app.getContentResolver()).registerInputStream(blank, png(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));

        // The blank image ends in the found-nothing toast, while the EAN-13 image opens as a
        // product, type 9.
        pickFromGallery(blank);
        assertEquals(app.getString(R.string.found_nothing), ShadowToast.getTextOfLatestToast());
        pickFromGallery(product);
        assertResultOpened(9);
    }

    /**
     * Taps the gallery button, then replays the lifecycle of leaving for the picker and coming
     * back with the chosen image.
     */
    private void pickFromGallery(Uri image) {
        activity.findViewById(R.id.ib_gallery).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        // startActivityForResult is also recorded as a plain started activity; draining it here
        // keeps assertResultOpened from reading the picker.
        shadowOf(activity).getNextStartedActivity();
        // The gallery covers the screen, which destroys the surface before the result comes.
        controller.pause().stop();
        ShadowSurfaceView.FakeSurfaceHolder holder = holder();
        // Loops over a copy of the callbacks so any that unregister while handling the destruction
        // do not disturb the iteration.
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceDestroyed(holder);
        }
        controller.restart();
        // The result arrives after restart and before resume, the order the platform uses when an
        // activity returns.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(image));
        controller.resume();
        ShadowLooper.idleMainLooper();
    }

    private static ByteArrayInputStream png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect and every pixel survives.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}

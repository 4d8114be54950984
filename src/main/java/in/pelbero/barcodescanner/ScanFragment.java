/*
 * Scans barcodes from the live camera or from a picked gallery image, saves one result through the
 * barcode content provider and opens the result screen. Each resume builds a new Vision detector
 * and camera source in startScanning. The surface callback starts the preview once camera
 * permission is held. The detector's processor then feeds every batch to handleBarcodes, which
 * vibrates or beeps according to preferences and posts saveBarcodeResult to the UI thread. A
 * gallery image follows the same handleBarcodes path from onActivityResult, using its own
 * short-lived detector. The static camera field is filled by reflection only when the torch toggle
 * changes.
 */
package in.pelbero.barcodescanner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Field;

import in.pelbero.barcodescanner.data.BarcodeContract.BarcodeEntry;

public class ScanFragment extends Fragment {

	/**
	 * Static, so it is shared by every instance of this fragment; it is reassigned through
	 * findCamera on each torch toggle and read nowhere else.
	 */
	private static Camera camera;
	private BarcodeDetector barcodeDetector;
	private CameraSource cameraSource;
	private SurfaceView surfaceView;
	private ToggleButton flashToggle;
	private ImageButton galleryButton;
	private SharedPreferences preferences;
	private MediaPlayer beepPlayer;
	/** Set while the surface holds a started preview, which a resume then starts again. */
	private boolean previewStarted;

	public static ScanFragment newInstance() {
		return new ScanFragment();
	}

	public ScanFragment() {

	}

	private void onRationaleConfirmed(DialogInterface dialog, int which) {
		requestPermissions(new String[]{Manifest.permission.CAMERA}, 0x81);
	}

	/**
	 * Runs on the detector's thread for live frames and on the main thread for gallery images; an
	 * empty array does nothing at all, so frames without a barcode pass silently.
	 */
	private void handleBarcodes(SparseArray<Barcode> detections) {
		if (detections.size() != 0) {

			// Vibration defaults to on and the beep to off when the user has never set either
			// preference.
			if (preferences.getBoolean("vibrate", true)) {
				Vibrator vibrator = ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// 150 ms one-shot at the default amplitude.
					// Older APIs take the plain duration overload instead.
					vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
				} else {
					vibrator.vibrate(150);
				}
			}

			if (preferences.getBoolean("beep", false)) {
				beepPlayer.start();
			}
			// The save is posted to the UI thread whichever thread called in, and the live
			// detector is released right after posting, so no later frame of this resume produces
			// a second save.
			getActivity().runOnUiThread(() -> saveBarcodeResult(detections));
			barcodeDetector.release();
		}
	}

	/**
	 * Runs on every resume, building a new detector and camera source each time; the previous ones
	 * are released here, or already in surfaceDestroyed.
	 */
	private void startScanning() {
		if (cameraSource != null) {
			barcodeDetector.release();
			cameraSource.release();
		}
		// A fresh pair is built on every resume because the previous pair may already have been
		// released by a hit, by surfaceDestroyed or by the lines above.
		barcodeDetector = new BarcodeDetector.Builder(getActivity()).setBarcodeFormats(0).build();
		cameraSource = new CameraSource.Builder(getActivity(), barcodeDetector).setAutoFocusEnabled(true).setRequestedPreviewSize(1920, 1080).build();

		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			// Looks the Camera up again on every toggle, so it always reads the cameraSource field
			// as it is now rather than one from an earlier resume.
			private void setTorch(CompoundButton buttonView, boolean isChecked) {
				Camera.Parameters params;
				if (isChecked) {
					camera = findCamera(cameraSource);
					params = camera.getParameters();
					params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				} else {
					camera = findCamera(cameraSource);
					params = camera.getParameters();
					params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				}
				camera.setParameters(params);


			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// Without permission nothing starts here; a later grant recreates the activity,
				// which brings a new surface and this method again.
				int permission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
				if (permission != PackageManager.PERMISSION_GRANTED) {
					requestCameraPermission();
				} else {
					startCameraPreview();
					previewStarted = true;
					PackageManager packageManager = getActivity().getPackageManager();
					// The flash toggle is shown and wired only on devices that report a camera
					// flash; elsewhere it stays as the layout defines it.
					if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
						flashToggle.setVisibility(View.VISIBLE);
						flashToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
							setTorch(buttonView, isChecked);
						});
					}

				}
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// Removing itself keeps this callback from acting on a later surface, and clearing
				// previewStarted makes the next startScanning wait for surfaceCreated instead of
				// starting the preview itself.
				holder.removeCallback(this);
				previewStarted = false;
				barcodeDetector.release();
				cameraSource.release();
			}
		});

		// Every batch, empty ones included, goes to handleBarcodes, which ignores empty ones.
		barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
			@Override
			public void release() {

			}

			@Override
			public void receiveDetections(Detector.Detections<Barcode> detections) {
				SparseArray<Barcode> barcodes = detections.getDetectedItems();
				handleBarcodes(barcodes);
			}
		});
		// A surface that stayed alive through the pause gets no surfaceCreated, so the preview
		// starts again here.
		if (previewStarted) {
			startCameraPreview();
		}
	}

	/**
	 * Callers reach this only after the permission check in surfaceCreated or with previewStarted
	 * set; an IOException is printed and leaves the preview unstarted.
	 */
	@SuppressLint("MissingPermission")
	private void startCameraPreview() {
		try {
			cameraSource.start(surfaceView.getHolder());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both branches end in the same request code 0x81 that onRequestPermissionsResult checks; the
	 * dialog path asks only after its OK button is pressed.
	 */
	private void requestCameraPermission() {
		boolean shouldProvideRationale =
				ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA);
		if (shouldProvideRationale) {
			showPermissionRationale();
		} else {
			requestPermissions(new String[]{Manifest.permission.CAMERA}, 0x81);
		}
	}

	private void showPermissionRationale() {
		new AlertDialog.Builder(getActivity()).setTitle(R.string.camera_access_required)
				.setMessage(R.string.camera_permission_details)
				.setPositiveButton(R.string.ok, (dialog, which) -> onRationaleConfirmed(dialog, which)).show();
	}

	/* The camera source keeps its Camera in a private field, read it through reflection */
	private static Camera findCamera(CameraSource cameraSource) {
		// Returns the first declared field of type Camera read from the given source, or null when
		// no such field exists or reading it fails.
		Field[] declaredFields = CameraSource.class.getDeclaredFields();
		for (Field field : declaredFields) {
			if (field.getType() == Camera.class) {
				field.setAccessible(true);
				try {
					return (Camera) field.get(cameraSource);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				break;
			}
		}
		return null;
	}

	private void saveBarcodeResult(SparseArray<Barcode> barcodes) {
		// The live detector is released again here so a frame already in flight cannot lead to a
		// second insert.
		barcodeDetector.release();
		// Takes the value at the highest index, so when one frame holds several barcodes only that
		// one is saved.
		Barcode result = barcodes.valueAt(barcodes.size() - 1);
		int barcodeType = BarcodeTypeDetector.getBarcodeType(result);
		// A type of -1 from BarcodeTypeDetector skips both the insert and the result screen.
		if (barcodeType != -1) {
			Gson gson = new Gson();
			long timeScanned = System.currentTimeMillis();
			ContentValues values = new ContentValues();

			// The whole Barcode is stored as Gson JSON bytes in the BLOB column; the provider
			// rejects a barcodeType outside 0 to 9 with IllegalArgumentException.
			values.put("barcodeObject", gson.toJson(result).getBytes());
			values.put("barcodeType", barcodeType);
			values.put("timeScanned", timeScanned);

			getActivity().getContentResolver().insert(BarcodeEntry.CONTENT_URI, values);

			Intent intent = new Intent(getActivity(), ScanResultActivity.class);
			intent.putExtra("RESULT", result);
			intent.putExtra("TYPE", barcodeType);
			startActivity(intent);
		}
	}

	private void openGallery(View view) {
		Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
		galleryIntent.setType("image/*");
		// The picker starts only when some app can handle image content; 2344 is the request code
		// that onActivityResult matches.
		if (galleryIntent.resolveActivity(getActivity().getPackageManager()) != null) {
			startActivityForResult(galleryIntent, 2344);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_scan, container, false);
		surfaceView = fragmentView.findViewById(R.id.sv_camera);
		View scanBar = fragmentView.findViewById(R.id.scan_bar);

		// When the animation ends, the listener hides the scan bar.
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.scanning);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				scanBar.setVisibility(View.GONE);
			}
		});
		scanBar.startAnimation(animation);

		flashToggle = fragmentView.findViewById(R.id.ib_flash);
		galleryButton = fragmentView.findViewById(R.id.ib_gallery);

		galleryButton.setOnClickListener(view -> openGallery(view));
		return fragmentView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data is read only on RESULT_OK; the picked image is decoded and run through the same
		// handler as live detections. It gets its own detector, since surfaceDestroyed has
		// released the live one while the gallery was shown.
		if (requestCode == 2344 && resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			try {
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
				Frame frame = new Frame.Builder().setBitmap(bitmap).build();
				BarcodeDetector galleryDetector = new BarcodeDetector.Builder(getActivity()).setBarcodeFormats(0).build();
				SparseArray<Barcode> barcodes = galleryDetector.detect(frame);
				galleryDetector.release();

				if (barcodes.size() == 0) {
					Toast.makeText(getActivity(), R.string.found_nothing, Toast.LENGTH_LONG).show();
				}
				handleBarcodes(barcodes);
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), R.string.found_nothing, Toast.LENGTH_LONG).show();
			}
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a single granted result counts as success and recreates the activity so scanning is
		// set up again; any other outcome shows the rationale dialog, whose OK button asks again.
		if (requestCode == 0x81) {
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				getActivity().recreate();
			} else {
				showPermissionRationale();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// One player per fragment, started on each hit when the beep preference is on.
		beepPlayer = MediaPlayer.create(getActivity(), R.raw.beep);
	}

	@Override
	public void onResume() {
		super.onResume();
		startScanning();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only the camera is stopped here; the detector and camera source are released later, in
		// the next startScanning or in surfaceDestroyed.
		cameraSource.stop();
	}
}

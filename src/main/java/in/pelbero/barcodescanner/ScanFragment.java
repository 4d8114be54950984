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

import java.io.IOException;
import java.lang.reflect.Field;

import in.pelbero.barcodescanner.data.BarcodeContract.BarcodeEntry;

public class ScanFragment extends androidx.e.a.d {

	/**
	 * Static, so every instance shares the last Camera found by reflection; it is refreshed on
	 * each torch toggle rather than cached across camera restarts.
	 */
	private static Camera camera;
	private com.google.android.gms.vision.a.b barcodeDetector;
	private com.google.android.gms.vision.a_2 cameraSource;
	private SurfaceView surfaceView;
	private ToggleButton flashToggle;
	private ImageButton galleryButton;
	private SharedPreferences preferences;
	private MediaPlayer beepPlayer;

	public static ScanFragment newInstance() {
		return new ScanFragment();
	}

	public ScanFragment() {

	}

	private void onRationaleConfirmed(DialogInterface dialog, int which) {
		a(new String[]{Manifest.permission.CAMERA}, 0x81);
	}

	/**
	 * An empty array does nothing, so gallery images with no barcode only produce the toast from
	 * the caller.
	 */
	private void handleBarcodes(SparseArray<com.google.android.gms.vision.a.a> detections) {
		if (detections.size() != 0) {

			if (preferences.getBoolean("vibrate", true)) {
				Vibrator vibrator = ((Vibrator) o().getSystemService(Context.VIBRATOR_SERVICE));
				if (Build.VERSION.SDK_INT >= 26) {
					// 150 ms one-shot; -1 as amplitude is the platform default-amplitude value.
					// Older APIs take the plain duration overload instead.
					vibrator.vibrate(VibrationEffect.createOneShot(150, -1));
				} else {
					vibrator.vibrate(150);
				}
			}

			if (preferences.getBoolean("beep", false)) {
				beepPlayer.start();
			}
			// Detections arrive on the detector's worker thread, so saving and starting the result
			// activity is posted to the UI thread.
			o().runOnUiThread(() -> saveBarcodeResult(detections));
			barcodeDetector.a();
		}
	}

	/**
	 * Runs on every resume, building a new detector and camera source each time; the previous ones
	 * are released in surfaceDestroyed and in the pause override.
	 */
	private void startScanning() {
		barcodeDetector = new com.google.android.gms.vision.a.b.a(o()).a(0).a();
		// The capture size is a requested preview size; the camera picks the closest supported
		// one.
		cameraSource = new com.google.android.gms.vision.a_2.a(o(), barcodeDetector).a(true).a(1920, 1080).a();

		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			private void setTorch(CompoundButton buttonView, boolean isChecked) {
				Camera.Parameters params;
				if (isChecked) {
					// The camera exists only after the preview started, so it is looked up at
					// toggle time; a null result here would throw on getParameters.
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
				// Permission is checked when the surface appears because the preview needs the
				// holder; without it the flash toggle stays unwired.
				int permission = androidx.core.app.a.a((Context) o(), Manifest.permission.CAMERA);
				if (permission != PackageManager.PERMISSION_GRANTED) {
					requestCameraPermission();
				} else {
					startCameraPreview();
					PackageManager packageManager = o().getPackageManager();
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
				// The callback is removed so the next resume, which adds a fresh one, does not
				// leave duplicates on the same holder.
				holder.removeCallback(this);
				barcodeDetector.a();
				cameraSource.b();
			}
		});

		barcodeDetector.a(new com.google.android.gms.vision.b.b_2<com.google.android.gms.vision.a.a>() {
			@Override
			public void a() {

			}

			@Override
			public void a(com.google.android.gms.vision.b.a<com.google.android.gms.vision.a.a> detections) {
				SparseArray<com.google.android.gms.vision.a.a> barcodes = detections.a();
				handleBarcodes(barcodes);
			}
		});
	}

	@SuppressLint("MissingPermission")
	private void startCameraPreview() {
		try {
			cameraSource.a(surfaceView.getHolder());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void requestCameraPermission() {
		boolean shouldProvideRationale =
				androidx.core.app.a.a(o(), Manifest.permission.CAMERA);
		if (shouldProvideRationale) {
			showPermissionRationale();
		} else {
			// 0x81 must match the request code checked in the permission result handler.
			a(new String[]{Manifest.permission.CAMERA}, 0x81);
		}
	}

	private void showPermissionRationale() {
		new androidx.appcompat.app.b.a(o()).a(R.string.camera_access_required)
				.b(R.string.camera_permission_details)
				.a(R.string.ok, (dialog, which) -> onRationaleConfirmed(dialog, which)).c();
	}

	/* The camera source keeps its Camera in a private field, read it through reflection */
	private static Camera findCamera(com.google.android.gms.vision.a_2 cameraSource) {
		Field[] declaredFields = com.google.android.gms.vision.a_2.class.getDeclaredFields();
		for (Field field : declaredFields) {
			if (field.getType() == Camera.class) {
				field.setAccessible(true);
				Camera camera = null;
				try {
					camera = (Camera) field.get(cameraSource);
					if (camera != null) {
						return camera;
					}
					return null;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				// Only the first Camera-typed field is tried.
				break;
			}
		}
		return null;
	}

	/**
	 * Uses the last detection in the array when several are found at once. An unrecognized type
	 * (-1) is dropped without saving or navigating.
	 */
	private void saveBarcodeResult(SparseArray barcodes) {
		barcodeDetector.a();
		com.google.android.gms.vision.a.a result = (com.google.android.gms.vision.a.a) barcodes.valueAt(barcodes.size() - 1);
		int barcodeType = BarcodeTypeDetector.getBarcodeType(result);
		if (barcodeType != -1) {
			com.google.a.e gson = new com.google.a.e();
			long timeScanned = System.currentTimeMillis();
			ContentValues values = new ContentValues();

			// The barcode is stored as its JSON serialization in bytes, matching the BLOB column.
			values.put("barcodeObject", gson.a(result).getBytes());
			values.put("barcodeType", barcodeType);
			values.put("timeScanned", timeScanned);

			o().getContentResolver().insert(BarcodeEntry.CONTENT_URI, values);

			Intent intent = new Intent(o(), ScanResultActivity.class);
			intent.putExtra("RESULT", result);
			intent.putExtra("TYPE", barcodeType);
			a(intent);
		}
	}

	private void openGallery(View view) {
		Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
		galleryIntent.setType("image/*");
		if (galleryIntent.resolveActivity(o().getPackageManager()) != null) {
			// 2344 must match the check in the activity result handler.
			a(galleryIntent, 2344);
		}
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_scan, container, false);
		surfaceView = (SurfaceView) fragmentView.findViewById(R.id.sv_camera);
		View scanBar = fragmentView.findViewById(R.id.scan_bar);

		Animation animation = AnimationUtils.loadAnimation(o(), R.anim.scanning);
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
		// The listener hides the bar once the animation finishes, so the sweep plays only for its
		// defined run.
		scanBar.startAnimation(animation);

		flashToggle = (ToggleButton) fragmentView.findViewById(R.id.ib_flash);
		galleryButton = (ImageButton) fragmentView.findViewById(R.id.ib_gallery);

		galleryButton.setOnClickListener(view -> openGallery(view));
		return fragmentView;
	}

	@Override
	public void a(int requestCode, int resultCode, Intent data) {
		super.a(requestCode, resultCode, data);
		// data is read only on RESULT_OK; the picked image is decoded and run through the same
		// handler as live detections.
		if (requestCode == 2344 && resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			try {
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(o().getContentResolver(), uri);
				com.google.android.gms.vision.c frame = new com.google.android.gms.vision.c.a().a(bitmap).a();
				SparseArray<com.google.android.gms.vision.a.a> barcodes = barcodeDetector.a(frame);

				if (barcodes.size() == 0) {
					Toast.makeText(o(), R.string.found_nothing, Toast.LENGTH_LONG).show();
				}
				handleBarcodes(barcodes);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void a(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 0x81) {
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Recreating the activity rebuilds the fragment, so the surface callback runs
				// again now that permission is granted.
				o().recreate();
			} else {
				// Any denial, including an empty result from a cancelled request, shows the
				// rationale again, which re-requests on confirm.
				showPermissionRationale();
			}
		}
	}

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(o());
		// Created once per fragment and reused for every beep.
		beepPlayer = MediaPlayer.create(o(), R.raw.beep);
	}

	@Override
	public void x() {
		super.x();
		startScanning();
	}

	@Override
	public void y() {
		super.y();
		cameraSource.a();
	}
}

/*
 * Opens the camera at the supported preview size with the least summed width and height gap to the
 * requested one, and passes each frame's luminance as a grey bitmap to the detector inside the
 * preview callback, unlike Mobile Vision, which hands frames over on its own thread.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Stand-in for Mobile Vision's CameraSource (play-services-vision is not served here): runs the
 * preview of android.hardware.Camera and hands each NV21 preview frame to a {@link Detector}.
 */
public class CameraSource {

    private Camera camera;
    private final Detector<?> detector;
    private boolean autoFocus;
    private int requestedWidth;
    private int requestedHeight;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public void start(SurfaceHolder holder) throws IOException {
        camera = Camera.open();
        Camera.Parameters params = camera.getParameters();
        Camera.Size size = null;
        for (Camera.Size supported : params.getSupportedPreviewSizes()) {
            if (size == null || distance(supported) < distance(size)) {
                size = supported;
            }
        }
        params.setPreviewSize(size.width, size.height);
        if (autoFocus && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(params);
        int width = size.width;
        int height = size.height;
        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback((data, previewCamera) -> detector.receiveFrame(toFrame(data, width, height)));
        camera.startPreview();
    }

    public void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void release() {
        stop();
    }

    private int distance(Camera.Size size) {
        return Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
    }

    /** The first width * height bytes of an NV21 frame are its luminance, one byte a pixel. */
    private static Frame toFrame(byte[] nv21, int width, int height) {
        int[] pixels = new int[width * height];
        for (int n = 0; n < pixels.length; n++) {
            pixels[n] = 0xFF000000 | (nv21[n] & 0xFF) * 0x010101;
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        return new Frame.Builder().setBitmap(bitmap).build();
    }

    public static class Builder {
        private final CameraSource cameraSource;

        public Builder(Context context, Detector<?> detector) {
            cameraSource = new CameraSource(detector);
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            cameraSource.autoFocus = autoFocusEnabled;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            cameraSource.requestedWidth = width;
            cameraSource.requestedHeight = height;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }
}

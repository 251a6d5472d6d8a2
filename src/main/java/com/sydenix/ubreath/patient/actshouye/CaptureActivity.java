/*
 * Scans QR codes from the live camera preview. The camera is opened in onResume and released in
 * onPause, and each preview frame is handed to a ZXing QRCodeReader. The first decoded text is
 * returned as the "result" extra with RESULT_OK, and the activity finishes. Frames without a
 * readable code are skipped.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;

/**
 * 扫描二维码: 从相机预览帧中识别二维码, 识别出的文字作为结果("result")返回
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CaptureActivity";
    private Camera mCamera;
    private SurfaceHolder mHolder;
    /**
     * One reader is reused for every frame; the reset after each failed decode clears its state
     * for the next frame.
     */
    private final QRCodeReader mReader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        mHolder = ((SurfaceView) findViewById(R.id.sv_capture_preview)).getHolder();
        mHolder.addCallback(this);
        findViewById(R.id.tv_capture_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open() opens the first back-facing camera and may throw or return null.
            // Either way the catch releases whatever was opened, and the screen stays without a
            // preview.
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(mHolder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "camera unavailable", e);
            releaseCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released on every pause and reopened by onResume.
        releaseCamera();
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // Clearing the callback before stopping keeps frames from arriving once the camera is
            // gone; the null check makes repeated calls do nothing.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null || camera == null) {
            return;
        }
        // Assumes the default NV21 preview format, whose first width×height bytes are the
        // luminance plane that PlanarYUVLuminanceSource reads. The whole frame is scanned,
        // unmirrored.
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // Released before finishing so no later frame can decode again and set a second
            // result.
            releaseCamera();
            Intent intent = new Intent();
            intent.putExtra("result", result.getText());
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            // 这一帧中没有可识别的二维码, 等待下一帧
            mReader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Covers the case where onResume opened the camera before the surface existed.
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (Exception e) {
                Log.e(TAG, "preview display", e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}

/*
 * Shows a tiling drawn by a RecursiveTiling renderer in a GLSurfaceView and turns touches into
 * edits of the CoordinateSystem window that the view and the tiling share. One-finger drags pan
 * the window, two-finger pinches scale it about its centre, and a tap with neither places a new
 * nipple through MainActivity.nippleModView. After each pan or zoom, nipple positions are updated
 * and the tiling is retiled and redrawn. The view also opens the first Camera2 device and streams
 * its preview into the tiling's camera surface. onSizeChanged must run first, since it creates
 * coordSys and the tiling that everything else uses.
 */
package com.example.poleidoscope;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

public class PreViewOpenGL extends GLSurfaceView {
    /*
     * Public constants
     */
    public static final int NO_CAMERA = -1;
    /**
     * A drag must pass this many pixels from the touch-down point on the x or y axis before it
     * counts as a pan instead of a tap.
     */
    public static final float MOVE_TOLERANCE = 20f;

    /**
     * Lower bound on the finger spread in zoomMove, so the zoom factor never divides by zero.
     */
    private static final float ZOOM_TOLERANCE = 0.1f;
    private final String TAG = "PreViewOpenGL";

    /*
     * Camera setup
     */
    private static final int REQUEST_CAMERA_PERMISSION = 200;
    private Size imageDimension;
    private String cameraId;
    protected CameraDevice cameraDevice;
    protected CameraCaptureSession cameraCaptureSessions;
    protected CaptureRequest.Builder captureRequestBuilder;
    protected TextureView textureView;

    /*
     * Gesture recognition
     */
    private float pointerDownX;
    private float pointerDownY;

    /**
     * Last finger position already applied to the window; each step moves this forward, so a step
     * applies only the distance since the previous one.
     */
    private float moveStartX;
    private float moveStartY;
    /**
     * Second finger's last applied position during a pinch.
     */
    private float moveStartX1;
    private float moveStartY1;

    /**
     * Set once a gesture has become a pinch or a pan, so the ACTION_UP that ends it is not taken
     * as a tap.
     */
    private boolean zoom = false;
    private boolean move = false;

    /**
     * Last view size, kept so reset() can rebuild the default window.
     */
    private int width;
    private int height;
    /**
     * Static, so each constructed view overwrites it, and openCamera reads it for the system
     * service and permission check.
     */
    public static Context context;
    private CoordinateSystem coordSys;
    private RecursiveTiling tiling;
    private Vector<Nipple> poles;
    private Vector<Nipple> zeroes;

    protected boolean cameraOpen = false;


    public PreViewOpenGL(Context context) {
        super(context);
        this.context = context;
        setEGLContextClientVersion(2);
    }

    public PreViewOpenGL(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d(TAG, "constructor called");
        this.context = context;
        setEGLContextClientVersion(2);
    }

    /**
     * Same steps as requestTiling, plus requestRender; in RENDERMODE_WHEN_DIRTY no new frame is
     * drawn without that call. The tiling work runs on the caller's thread, not through
     * queueEvent.
     */
    public void invalidation () {
        Log.d(TAG, "invalidate() called");
        tiling.setFunction(MainActivity.nippleModView.prepareNumerator(),
                MainActivity.nippleModView.prepareDenominator(),
                MainActivity.nippleModView.prepareLeadCoeff());
        tiling.tile();
        tiling.prepareForRendering();
        Log.d(TAG, "preparation for rendering done");
        requestRender();
    }

    /**
     * Rebuilds the tiling from the current numerator, denominator and leading coefficient, but
     * requests no frame.
     */
    public void requestTiling() {
        Log.d(TAG, "requestTiling() called");
        tiling.setFunction(MainActivity.nippleModView.prepareNumerator(),
                MainActivity.nippleModView.prepareDenominator(),
                MainActivity.nippleModView.prepareLeadCoeff());
        tiling.tile();
        tiling.prepareForRendering();
    }

    public CoordinateSystem getCoordSys() {
        return coordSys;
    }

    /*
     * Handling touch events
     */

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        Log.d("SourceViewOpenGL", "onTouchEvent called");

        float x = motionEvent.getX();
        float y = motionEvent.getY();

        // Masking removes the pointer index bits, so ACTION_POINTER_DOWN matches whichever finger
        // joins.
        switch(motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                pointerDownX = x;
                pointerDownY = y;
                int pointerCount = motionEvent.getPointerCount();
                switch (pointerCount) {
                    case 1:
                        Log.d("SourceViewOpenGL", "single pointer down");
                        initMovement(x, y);
                        break;
                    case 2:
                        Log.d("SourceViewOpenGL", "second pointer down by count");
                        zoomInit(motionEvent.getX(0), motionEvent.getY(0), motionEvent.getX(1), motionEvent.getY(1));
                        zoom = true;
                        break;
                }
                break;
            // A pinch or pan ends here without placing a nipple; only a gesture that never passed
            // MOVE_TOLERANCE and never had a second finger counts as a tap.
            case MotionEvent.ACTION_UP:
                if (zoom || move) {
                    zoom = false;
                    move = false;
                } else
                    MainActivity.nippleModView.setNewNipple(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                pointerCount = motionEvent.getPointerCount();
                switch (pointerCount) {
                    case 1:
                        // After a pinch, the finger left on screen does not pan, because zoom
                        // stays set until ACTION_UP.
                        if (!zoom) moveCoordSys(x, y);
                        break;
                    case 2:
                        zoomMove(motionEvent.getX(0), motionEvent.getY(0), motionEvent.getX(1), motionEvent.getY(1));
                        break;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                Log.d("SourceViewOpenGL", "second pointer down");
                zoomInit(motionEvent.getX(0), motionEvent.getY(0), motionEvent.getX(1), motionEvent.getY(1));
                zoom = true;
        }
        return true;
    }

    /*
     * All kinds of adventures to actually make the app work
     */

    // called whenever a single pointer touches the screen
    protected void initMovement(float x, float y) {
        Log.d("initMovement", "routine called ");
        moveStartX = x;
        moveStartY = y;
    }

    // called by onTouchEvent whenever user drags finger over the screen,
    // translates given drag into movement of the coordinate system
    protected void moveCoordSys(float x, float y) {
        // moveStartX is not advanced while the drag is below tolerance, so the first pan step
        // applies the whole distance travelled since touch-down.
        if (!move) {
            if (Math.abs(x - pointerDownX) > MOVE_TOLERANCE
                    || Math.abs( y - pointerDownY) > MOVE_TOLERANCE) {
                Log.d("moveCoordSys", "movement triggered");
                move = true; // upon triggering gesture as move, ignore any subsequent ACTION_UP
            } else {
                // if movement too small, ignore
                Log.d("moveCoordSys", "movement not sufficient");
                return;
            }
        }

        Log.d("moveCoordSys", "routine called ");
        float dx = x - moveStartX;
        float dy = y - moveStartY;
        moveStartX = x;
        moveStartY = y;

        Log.d("moveCoordSys", "dx = " + dx + ", dy = " + dy);

        // Converts the pixel drag into window units. With x0 = -2, x1 = 2, a width of 400 and a
        // drag of 100 px, both bounds drop by 1, giving -3 and 1. The window moves against the
        // finger, so the content follows it.
        float dx0 = (coordSys.x1 - coordSys.x0) * dx / coordSys.width;
        float dx1 = (coordSys.x1 - coordSys.x0) * dx / coordSys.width;
        float dy0 = (coordSys.y1 - coordSys.y0) * dy / coordSys.height;
        float dy1 = (coordSys.y1 - coordSys.y0) * dy / coordSys.height;

        coordSys.x0 -= dx0;
        coordSys.x1 -= dx1;
        coordSys.y0 -= dy0;
        coordSys.y1 -= dy1;

        Log.d("moveCoordSys", "new specifications for the window:"
                + coordSys.x0 + ", " + coordSys.x1 + " and " + coordSys.y0 + ", " + coordSys.y1);
        MainActivity.nippleModView.updateNipples(); // updates nipple positions to match the coordinate system
        invalidation();
    }

    // moves the selected zeroes by the given drag
    protected void moveRoots (float x, float y) {
        Log.d("moveRoots", "routine called ");
        float dx = x - moveStartX;
        float dy = y - moveStartY;
        moveStartX = x;
        moveStartY = y;
        for (int i = 0; i < zeroes.size(); i++) {
            Nipple n = zeroes.get(i);
            if (n.selected) {
                n.setX(n.getX()+dx);
                n.setY(n.getY()+dy);
                n.invalidate();
            }
        }
    }


    // handles second touch and sets initial parameters for zoom/move manipulation
    protected void zoomInit(float startX, float startY, float startX1, float startY1) {
        Log.d("zoomInit", "routine called with parameters " + startX + ", "
                + startY + ", " + startX1 + ", " + startY1);
        moveStartX = startX;
        moveStartY = startY;
        moveStartX1 = startX1;
        moveStartY1 = startY1;
    }

    // called by onTouchEvent whenever user drags two fingers over the screen,
    // adjusts the visible area of the coordinate system
    protected void zoomMove(float x, float y, float x1, float y1) {
        Log.d("zoomMove", "routine called with parameters " + x + ", "
                + y + ", " + x1 + ", " + y1);

        // Spreads are Manhattan distances, |dx| + |dy|, between the two fingers before and after
        // this step.
        float d = Math.abs(moveStartX - moveStartX1) + Math.abs(moveStartY - moveStartY1);
        float d1 = Math.abs(x - x1) + Math.abs(y - y1);

        Log.d("zoomMove", "calculating zoom factor: " + d + ", " + d1);
        if (d1 < ZOOM_TOLERANCE) d1 = ZOOM_TOLERANCE; // avoids division by zero
        // Spreading the fingers from 100 to 200 px gives a factor of 0.5, which halves the window
        // and so zooms in.
        float zoomFactor = d / d1;
        Log.d("zoomMove", "zoom factor: " + zoomFactor);

        moveStartX = x;
        moveStartY = y;
        moveStartX1 = x1;
        moveStartY1 = y1;

        // update coordinates (update bounds on x and y axes)
        float oldX0 = coordSys.x0;
        float oldX1 = coordSys.x1;
        float oldY0 = coordSys.y0;
        float oldY1 = coordSys.y1;
        // These keep the window centre fixed and multiply its width by the factor. With x0 = -2,
        // x1 = 2 and a factor of 0.5: x0 = 0.5(1.5·(-2) + 0.5·2) = -1 and x1 = 1.
        coordSys.x0 = 0.5f * ((1 + zoomFactor) * oldX0 + (1 - zoomFactor) * oldX1);
        coordSys.x1 = 0.5f * ((1 + zoomFactor) * oldX1 + (1 - zoomFactor) * oldX0);
        coordSys.y0 = 0.5f * ((1 + zoomFactor) * oldY0 + (1 - zoomFactor) * oldY1);
        coordSys.y1 = 0.5f * ((1 + zoomFactor) * oldY1 + (1 - zoomFactor) * oldY0);

        Log.d("zoomView", "new specifications for the window:"
                + coordSys.x0 + ", " + coordSys.x1 + " and " + coordSys.y0 + ", " + coordSys.y1);
        MainActivity.nippleModView.updateNipples(); // updates nipple positions to match the coordinate system
        invalidation();
    }


    /*
     * Functions that actually do the drawing
     */

    @Override
    public void onDraw(Canvas canvas) {
        // Retiles before every draw, so the canvas always shows the tiling for the current window.
        tiling.tile();
        tiling.prepareForRendering();
        tiling.draw(canvas);
    }

    /*
     * Sets the proper size of the page and creates the renderer on first call
     */

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Log.d(TAG, "onSizeChanged called");
        width = w;
        height = h;

        // Every size change resets the window to the default for the new size. The tiling and
        // renderer are created only once, because GLSurfaceView allows setRenderer a single time;
        // later the tiling is handed the new window.
        coordSys = new CoordinateSystem (width, height);
        if (tiling == null) {
            tiling = new RecursiveTiling (coordSys); // call before set renderer
            setRenderer(tiling);
            Log.d(TAG, "renderer set");
            setRenderMode(RENDERMODE_WHEN_DIRTY);
        } else {
            tiling.setCoordSys(coordSys);
        }
        // Any nipple selection is dropped and its drawable reset to the unselected look of its type.
        if (Nipple.selectedNipple != null) {
            Nipple.selectedNipple.setBackgroundResource(Nipple.selectedNipple.type == Nipple.POLE
                    ? R.drawable.green_nipple_unselected : R.drawable.red_nipple_unselected);
            Nipple.selectedNipple = null;
        }
    }

    /*
     * All sorts of functions that apply commands to the tiling object
     */

    public void switchToCamera(int cameraId) {
        // queueEvent runs the switch on the renderer's GL thread, not on the caller's thread.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                tiling.switchToCamera2(cameraId);
            }

        });
    }

    /**
     * Until the camera has opened, each call opens it. Later calls only rebuild the preview
     * session on the tiling's camera surface, and only once that surface exists.
     */
    public void startCamera() {
        if (!cameraOpen) {
            // The open callback sets cameraOpen once the device is there.
            openCamera();
            Log.d("startCamera", "cameraDevice = " + cameraDevice);
        } else {
            Log.d("startCamera", "cameraSurface = " + tiling.getCameraSurface());
            if(tiling.getCameraSurface() != null) {
                createCameraPreview(tiling.getCameraSurface());
            }
            Log.d("startCamera", "cameraTexture = " + tiling.getCameraTexture());
        }
    }

    /*
     * Opens the first camera of the device
     */

    private void openCamera() {
        // Opens the first id in getCameraIdList, and sizes the preview from the first output size
        // listed for SurfaceTexture.
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        Log.e("openCamera", "is camera open");
        try {
            cameraId = manager.getCameraIdList()[0];
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            imageDimension = map.getOutputSizes(SurfaceTexture.class)[0];

            // Add permission for camera and let user grant the permission
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.self, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA_PERMISSION);
                return;
            }
            manager.openCamera(cameraId, stateCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        Log.e("openCamera", "openCamera XY");
    }

    /**
     * Open result from the camera service. Success hands the device to the tiling. Disconnect or
     * error switches the tiling to NO_CAMERA on the GL thread.
     */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            cameraOpen = true;
            Log.e("stateCallback", "onOpened");
            cameraDevice = camera;
            tiling.switchToCamera(cameraDevice);
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            switchToCamera(NO_CAMERA);
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            switchToCamera(NO_CAMERA);
        }
    };

    /**
     * Preview into textureView's SurfaceTexture, with its buffer set to imageDimension. This needs
     * openCamera to have set imageDimension and cameraDevice. Session callbacks arrive on
     * MainActivity.cameraHandler.
     */
    public void createCameraPreview() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            texture.setDefaultBufferSize(imageDimension.getWidth(), imageDimension.getHeight());

            Surface surface = new Surface(texture);
            Log.d("createCameraPreview", "building the CaptureRequest");
            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            captureRequestBuilder.addTarget(surface);
            captureRequestBuilder.set(CaptureRequest.JPEG_THUMBNAIL_SIZE, new Size ((int)coordSys.width, (int)coordSys.width));

            cameraDevice.createCaptureSession(Arrays.asList(surface), new CameraCaptureSession.StateCallback(){
                @Override
                public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                    // If the device has been cleared by the time the session is ready, the session
                    // is not kept and no preview starts.
                    if (cameraDevice == null) {
                        return;
                    }
                    Log.d("createCameraPreview", "capture session ready");
                    cameraCaptureSessions = cameraCaptureSession;
                    updatePreview();
                }
                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                    Toast.makeText(MainActivity.self, "Configuration change", Toast.LENGTH_SHORT).show();
                }
            }, MainActivity.cameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        Log.d("createCameraPreview", "done");
    }

    /**
     * Preview into a surface the caller supplies, which startCamera takes from the tiling. Unlike
     * the version above, it sets no buffer size or thumbnail size.
     */
    public void createCameraPreview(Surface surface) {
        try {
            Log.d("createCameraPreviewII", "building the CaptureRequest");
            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            captureRequestBuilder.addTarget(surface);

            cameraDevice.createCaptureSession(Arrays.asList(surface), new CameraCaptureSession.StateCallback(){
                @Override
                public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                    if (cameraDevice == null) {
                        return;
                    }
                    Log.d("onConfigured", "capture session ready");
                    cameraCaptureSessions = cameraCaptureSession;
                    updatePreview();
                }
                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                    Toast.makeText(MainActivity.self, "Configuration change", Toast.LENGTH_SHORT).show();
                }
            }, MainActivity.cameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        Log.d("createCameraPreviewII", "done");
    }

    /**
     * Runs from onConfigured. With CONTROL_MODE set to auto, it starts a repeating request that
     * keeps streaming frames into the target surface until the session is replaced or closed, with
     * no capture listener.
     */
    protected void updatePreview() {
        if(cameraDevice == null) {
            Log.e("updatePreview", "updatePreview error, return");
        }
        Log.d("updatePreview", "updating...");
        captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        try {
            cameraCaptureSessions.setRepeatingRequest(captureRequestBuilder.build(), null, null);
            Log.d("updatePreview", "success");
        } catch (CameraAccessException e) {
            Log.d("updatePreview", "failure");
            e.printStackTrace();
        }
        Log.d("updatePreview", "finished updating");
    }

    public String takeSnapshotOld () {
        requestRender();
        Log.d("Snapshot", "event queued");
        // Name from the external Pictures directory plus uptime modulo 10000. At an uptime of
        // 1234567 ms the file is Poleidoscope4567.jpeg.
        String filename = Environment.getExternalStorageDirectory().toString() + File.separator
                + Environment.DIRECTORY_PICTURES + File.separator + "Poleidoscope"
                + SystemClock.uptimeMillis()%10000 + ".jpeg";
        queueEvent(new Runnable() {
            @Override
            public void run() {
                tiling.takeSnapshotOld(filename);
            }});
        // Returned at once, while the write runs later in the queued GL-thread event, so the file
        // may not exist yet.
        return filename;
    }

    /**
     * This and the two recording methods below only set tiling.recordingGif; nothing here waits
     * for or checks what the tiling does with it.
     */
    public void takeSnapshot () {
        tiling.recordingGif = 4;
    }

    public void startRecording() {
        tiling.recordingGif = 1;
    }

    public void stopRecording() {
        tiling.recordingGif = 3;
    }

    /**
     * Restores the default window for the last known size. Unlike the gesture handlers, it neither
     * updates nipples nor requests a render.
     */
    public void reset() {
        coordSys = new CoordinateSystem(width, height);
        tiling.setCoordSys(coordSys);
    }
}

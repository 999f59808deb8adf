package com.example.poleidoscope;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.Vector;

/**
 * Hosts the camera/OpenGL view with an overlay of draggable dots for zeros and poles. Views,
 * context and activity are kept in static fields so other classes reach them through MainActivity,
 * and each onCreate reassigns them.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Camera menu item ids are this value plus the index into getCameraIdList(). The index is
     * recovered by subtracting it on selection.
     */
    private final int CAMERA_ID_START = 254839;
    private static final String TAG = "MainActivity";

    /**
     * The layout used for displaying the camera source (OpenGL view) and the zero controls (nipple view atop)
     */
    public static ConstraintLayout sourceLayout;


    /**
     * The SurfaceView used to display the processed stream from the camera source (or any other source).
     */
    public static PreViewOpenGL sourceView;

    /**
     * A layer on top of sourceView showing the interactive (filled) red dots used to control poles, zeros and other attributes of the complex function.
     */
    public static NippleModView nippleModView;


    public static FloatingActionButton fab;
    public static Context context;
    public static AppCompatActivity self;
    public static CameraManager cameraManager;

    public static Handler cameraHandler;
    public static HandlerThread cameraThread;

    private boolean startup = true;



    private boolean recording = false;
    private long startRecordTime;


    /**
     * On starting the application, sets up the views, the camera background thread and the snapshot button,
     * then shows the welcome information.
     *
     * @param savedInstanceState Not used
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        self = this;
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        // Each onCreate creates its own overlay, since a view has only one parent layout.
        nippleModView = new NippleModView(this);

        sourceLayout = findViewById(R.id.source_layout);
        if (sourceLayout == null) {
            throw new NullPointerException("source_layout not found.");
        }
        sourceLayout.addView(nippleModView);
        // Stays hidden until activate() is called.
        nippleModView.setVisibility(View.INVISIBLE);
        sourceView = sourceLayout.findViewById(R.id.source_view);
        if (sourceView == null) {
            throw new NullPointerException("source_view not found.");
        }
        // Asks the view to keep its GL context across onPause, so GL resources need not be rebuilt
        // on resume where the device allows it.
        sourceView.setPreserveEGLContextOnPause(true);

        // Nothing can be posted to cameraHandler before this runs.
        startCameraThread();

        fab = findViewById(R.id.snapshot);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sourceView != null) {
                    takeSnapshot();
                }
            }
        });

        fab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                sourceView.startRecording();
                Snackbar.make(sourceLayout, "start recording to GIF", Snackbar.LENGTH_LONG).show();
                recording = true;
                return true;
            }
        });

        // This listener returns true for every event, so the view's own click detection is
        // bypassed. Snapshots and recording are driven from here, not from the click and
        // long-click listeners above.
        fab.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The press time is kept so that on release a hold under 500 ms counts as
                        // a short press (a snapshot) and a longer one ends the recording.
                        startRecordTime = SystemClock.uptimeMillis();
                        sourceView.startRecording();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (SystemClock.uptimeMillis() - startRecordTime < 500) {
                            sourceView.takeSnapshot();
                        } else {
                            sourceView.stopRecording();
                        }
                        break;
                }
                // Requests a frame on every touch event, moves included.
                sourceView.requestRender();
                return true;
            }

        });

        showInformation();
    }

    @Override
    protected void onDestroy() {
        stopCameraThread();
        super.onDestroy();
    }

    /**
     * Inflates main menu
     *
     * @param menu main menu resource
     * @return true to display menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Reacts to main menu commands.
     *
     * @param item MenuItem selected
     * @return true
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Builds the camera popup at runtime with one item per camera, placed after the static
        // items from camera_menu.
        if (id == R.id.select_camera) {
            PopupMenu popupMenu = new PopupMenu(MainActivity.this, findViewById(R.id.select_camera));
            popupMenu.inflate(R.menu.camera_menu);
            String[] cameraList;
            try {
                cameraList = cameraManager.getCameraIdList();
                for (int i = 0; i < cameraList.length; i++) {
                    // The title shows the system camera id string, while the item id encodes the
                    // list index. The two need not match.
                    popupMenu.getMenu().add(Menu.NONE, CAMERA_ID_START + i, i + 1, "Camera no. " + cameraList[i]);
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.camera_none) {
                        Toast.makeText(MainActivity.self, "no camera selected", Toast.LENGTH_SHORT).show();
                        sourceView.switchToCamera(PreViewOpenGL.NO_CAMERA);
                    } else {
                        Toast.makeText(MainActivity.self, "selected camera no. " + (item.getItemId() - CAMERA_ID_START), Toast.LENGTH_SHORT).show();
                        sourceView.switchToCamera(item.getItemId() - CAMERA_ID_START);
                    }
                    return true;
                }
            });
            popupMenu.show();
            return true;
        } else if (id == R.id.show_information) {
            showInformation();
        } else if (id == R.id.reset) {
            reset();
        }

        // show_information and reset also reach the superclass, which returns false for ids it
        // does not handle.
        return super.onOptionsItemSelected(item);
    }

    /**
     * A single red dot is created.
     * It is added to nipple_view as well as to source_layout.
     *
     * @return Reference to the new Nipple object.
     */
    public Nipple setNewNipple() {
        // The new dot starts at the centre of the currently displayed range.
        CoordinateSystem myCoordinateSystem = sourceView.getCoordSys();
        Nipple amapola = new Nipple(this, myCoordinateSystem, new ComplexDouble((myCoordinateSystem.x0 + myCoordinateSystem.x1)/2,
                (myCoordinateSystem.y0 + myCoordinateSystem.y1)/2));
        // ROOT marks a numerator root and POLE a denominator root, as read by prepareNumerator and
        // prepareDenominator.
        amapola.type = Nipple.ROOT;
        nippleModView.addNipple(amapola);
        sourceLayout.addView(amapola);
        sourceView.invalidation();
        return amapola;
    }

    private void startCameraThread() {
        cameraThread = new HandlerThread("Camera background thread");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
    }

    /**
     * The thread ends once it has run what is queued, and join() waits for that. The fields are
     * cleared only after it returns and stay set if the wait is interrupted.
     */
    private void stopCameraThread() {
        cameraThread.quitSafely();
        try {
            cameraThread.join();
            cameraThread = null;
            cameraHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a snapshot of the OpenGL view, registers the stored file with the media scanner
     * and offers to view it.
     */
    private void takeSnapshot() {
        // Without permission, the request is shown and this call returns. The user has to press
        // the button again once permission is granted.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(self, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            Toast.makeText(MainActivity.self, "Error: No permission to store images.", Toast.LENGTH_LONG).show();
            return;
        } else if (sourceView != null) {
            final String filename = sourceView.takeSnapshotOld();

            // Registers the file so gallery apps list it. No completion callback is used.
            MediaScannerConnection.scanFile(this, new String[]{filename}, null, null);

            Snackbar snackbar = Snackbar.make(sourceLayout, R.string.snapshot_taken, Snackbar.LENGTH_LONG);
            snackbar.setAction("View", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent movieIntent = new Intent();
                    movieIntent.setAction(Intent.ACTION_VIEW);
                    // Other apps may read the file only through the app's provider.
                    movieIntent.setDataAndType(FileProvider.getUriForFile(MainActivity.this,
                            "com.example.poleidoscope.fileprovider", new File(filename)), "image/*");
                    movieIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(movieIntent);
                }
            });
            snackbar.show();

        } else {
            Log.e(TAG, "sourceView not available");
            Toast.makeText(MainActivity.self, "Error: sourceView not found.", Toast.LENGTH_LONG).show();
        }
    }

    private void showInformation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(R.string.info_text)
                .setTitle("Welcome to the Poleidoscope!")
                .setNeutralButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Dots are removed and the overlay hidden, the camera is turned off, then the view is reset.
     * Setting startup makes the next placed dot switch camera 0 on again.
     */
    private void reset() {
        nippleModView.deleteNipples();
        nippleModView.deactivate();
        sourceView.switchToCamera(PreViewOpenGL.NO_CAMERA);
        sourceView.invalidation();
        sourceView.reset();
        startup = true;
    }



    /**
     * NippleModView is a transparent view added as a layer on top of sourceView.
     * Contains the red dots (or Nipples) to set and select zeroes and poles.
     */
    public class NippleModView extends View {
        /**
         * Dots in insertion order. Only the one-argument constructor creates this list; the other
         * constructors leave it null.
         */
        private Vector<Nipple> nipples;

        // Last touch position while moving the selected Nipple
        private float x0, y0;

        public NippleModView(Context context) {
            super(context);
            this.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
            // Alpha 0.2 applies to the whole view, giving a faint red tint over the source view.
            this.setBackgroundColor(Color.RED);
            this.setAlpha(0.2f);
            nipples = new Vector<Nipple>();
        }

        public NippleModView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public NippleModView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        public boolean onTouchEvent(MotionEvent motionEvent) {
            // getAction() is not masked, so second-finger pointer events match no case and only
            // trigger the redraw below.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    x0 = motionEvent.getX();
                    y0 = motionEvent.getY();
                    break;


                case MotionEvent.ACTION_MOVE:
                    if (Nipple.selectedNipple != null) {
                        Nipple n = Nipple.selectedNipple;
                        float x1 = motionEvent.getX();
                        float y1 = motionEvent.getY();
                        // Moves the dot by the finger's change since the last event, not to the
                        // finger position, so the dot keeps its offset from where the finger
                        // landed.
                        n.setX(n.getX() + (x1 - x0));
                        n.setY(n.getY() + (y1 - y0));
                        // Recomputes the dot's complex value from its new screen position.
                        n.updateFromScreenValues();
                        x0 = x1;
                        y0 = y1;
                    }
                    break;
            }
            // Redraws on every touch event, even when no dot moved.
            sourceView.invalidation();
            return true;
        }

        // Needed as NippleModView is made invisible when set up
        public void activate() {
            this.setVisibility(View.VISIBLE);
        }

        public void deactivate() {
            this.setVisibility(View.INVISIBLE);
        }

        public void addNipple(Nipple nipple) {
            nipples.add(nipple);
        }

        public void deleteNipple(Nipple nipple) {
            for (int i = 0; i < nipples.size(); i++) {
                // Compares by reference, not with equals.
                if (nipples.get(i) == nipple) {
                    nipples.remove(i);
                }
            }
            // Dots are children of sourceLayout, not of this view, so they are removed from there.
            sourceLayout.removeView(nipple);
            nipple.setVisibility(View.GONE);
        }

        /**
         * Goes through all nipple views, picks those of type ROOT (numerator) and returns a polynome that has the respective complex numbers as roots.
         *
         * @return The numerator polynomial with all the roots represented by the individual nipple views.
         */
        public Polynomial prepareNumerator() {
            Polynomial poly = new Polynomial();
            for (int i = 0; i < nipples.size(); i++) {
                Nipple n = nipples.get(i);
                if (n.type == Nipple.ROOT) {
                    poly.addRoot(n.getValue());
                }
            }
            return poly;
        }

        /**
         * Goes through all nipple views, picks those of type POLE (denominator) and returns a polynome that has the respective complex numbers as roots.
         *
         * @return Denominator polynomial with all the roots represented by the individual nipple views.
         */
        public Polynomial prepareDenominator() {
            Polynomial poly = new Polynomial();
            for (int i = 0; i < nipples.size(); i++) {
                Nipple n = nipples.get(i);
                if (n.type == Nipple.POLE) {
                    poly.addRoot(n.getValue());
                }
            }
            return poly;
        }

        /**
         * The leading coefficient is always 1.
         */
        public ComplexDouble prepareLeadCoeff() {
            return new ComplexDouble(1);
        }

        /**
         * Calls updateFromCoordValues() for all Nipple objects.
         * Used after an update of the coordinate system (zooming, panning, resetting, etc.).
         */
        public void updateNipples() {
            // Dots store complex values, so their screen positions must be recomputed after the
            // coordinate system changes.
            for (int i = 0; i < nipples.size(); i++) {
                nipples.get(i).updateFromCoordValues();
            }
        }

        /**
         * Adds a red dot to the scene and to the host (NippleView) view.
         *
         * @param x x screen position (top left origin)
         * @param y y screen position (top left origin)
         * @return Reference to the new Nipple object.
         */
        public Nipple setNewNipple(float x, float y) {
            CoordinateSystem myCoordinateSystem = sourceView.getCoordSys();
            Nipple amapola = new Nipple(context, myCoordinateSystem, x, y);
            amapola.type = Nipple.ROOT;
            nippleModView.addNipple(amapola);
            sourceLayout.addView(amapola);

            Log.d(TAG, "Checking startup: " + startup);
            // The very first dot, or the first after reset, switches to camera 0 instead of only
            // redrawing.
            if (startup) {
                Log.d(TAG, "Setting very first nipple");
                sourceView.switchToCamera(0);
                startup = false;
            } else {
                sourceView.invalidation();

            }
            return amapola;
        }

        /**
         * Removes all red dots from the scene and from the host (NippleView) view.
         */
        public void deleteNipples() {
            for (int i = 0; i < nipples.size(); i++) {
                sourceLayout.removeView(nipples.get(i));
                nipples.get(i).setVisibility(View.GONE);
            }
            // Views are removed first and the list is cleared in one go, so indices stay valid
            // during the loop.
            nipples.clear();

        }
    }
}

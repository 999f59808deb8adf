/*
 * Each test starts MainActivity through its lifecycle, runs the main looper until idle, and then
 * acts through touches, menu clicks and action-mode callbacks on the static views that
 * MainActivity exposes. Results are read from the dots, from the view's CoordinateSystem and from
 * the private RecursiveTiling reached by reflection, mostly as f at the window's top-left corner
 * in the last tiling. Work queued to the GL and camera threads is awaited with latches or polling
 * before it is checked. The snapshot test calls onDrawFrame itself and reads the files it writes
 * to the Pictures folder.
 */
package com.example.poleidoscope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What the app does, each started the way a user starts it, through MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private MainActivity activity;
    private PreViewOpenGL view;
    /**
     * The CoordinateSystem at start. Pans and zooms change this same object, as the assertions on
     * window.x0 show, while a size change gives the view a new one.
     */
    private CoordinateSystem window;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        idle();
        view = MainActivity.sourceView;
        window = view.getCoordSys();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a private field by reflection; owner is null for a static field.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private RecursiveTiling tiling() throws Exception {
        return (RecursiveTiling) field(view, PreViewOpenGL.class, "tiling");
    }

    // Waits until the GL thread has run what was queued before
    private void glThread() throws Exception {
        // GL events run in queue order, so this one counts down only after everything queued
        // earlier; a wait of more than 5 seconds fails the test.
        CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private void awaitCaptureSession() throws Exception {
        // The capture session is set from camera callbacks on another thread, so this polls up to
        // 200 times at 25 ms, or 5 seconds.
        for (int i = 0; i < 200 && view.cameraCaptureSessions == null; i++) Thread.sleep(25);
        assertNotNull(view.cameraCaptureSessions);
    }

    // Waits until the GL thread, then the camera thread, has run what was queued before
    private void glAndCameraThreads() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The GL event posts to the camera handler only when it runs, so the latch falls after
        // camera work that earlier GL events posted, such as starting the camera.
        view.queueEvent(() -> MainActivity.cameraHandler.post(done::countDown));
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private static void addCamera(boolean granted) {
        // Adds a fake camera "0" with one 640 by 480 output size; when granted is false, the
        // camera permission is left for the app to request.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).build());
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(manager).addCamera("0", characteristics);
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private static void touch(View target, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; idle() then runs whatever the touch posted.
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle();
    }

    private static void tap(View target, float x, float y) {
        touch(target, MotionEvent.ACTION_DOWN, x, y);
        touch(target, MotionEvent.ACTION_UP, x, y);
    }

    private static void hold(View target) {
        touch(target, MotionEvent.ACTION_DOWN, 32, 32);
        // The 600 ms between DOWN and UP makes the touch a long press rather than a tap.
        ShadowSystemClock.advanceBy(600, TimeUnit.MILLISECONDS);
        touch(target, MotionEvent.ACTION_UP, 32, 32);
    }

    // A touch with two fingers at (xy[0], xy[1]) and (xy[2], xy[3])
    private static void pinch(int action, float... xy) {
        // Uses pointer ids 0 and 1 with the given coordinates; unlike touch(), no idle() follows.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        MainActivity.sourceView.dispatchTouchEvent(
                MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    // f at the window's top-left corner z0, as last tiled
    private ComplexDouble fAtCorner() throws Exception {
        // root.g[1] is f at grid point (0, 0), which corner() gives as (x0, y0).
        return tiling().root.g[1];
    }

    private ComplexDouble corner() {
        return new ComplexDouble(window.x0, window.y0);
    }

    private static void assertClose(ComplexDouble expected, ComplexDouble actual) {
        // The tolerance of 1e-4 allows for the float window against the double f.
        assertEquals(expected.real, actual.real, 1e-4);
        assertEquals(expected.imag, actual.imag, 1e-4);
    }

    private static boolean looksGreen(View dot) {
        Bitmap look = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        dot.draw(new Canvas(look));
        // The tests take a dot whose centre pixel has more green than red as showing a pole.
        return Color.green(look.getPixel(32, 32)) > Color.red(look.getPixel(32, 32));
    }

    private static Nipple lastDot() {
        // The newest dot is taken to be sourceLayout's last child.
        return (Nipple) MainActivity.sourceLayout.getChildAt(MainActivity.sourceLayout.getChildCount() - 1);
    }

    @Test
    public void startShowsWelcomeAndShowInformationShowsItAgain() {
        // The welcome dialog is open at start and shows info_text; the information menu item opens
        // a new dialog rather than showing the old one again.
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(activity.findViewById(R.id.snapshot));
        AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        assertEquals(activity.getString(R.string.info_text),
                ((TextView) welcome.findViewById(android.R.id.message)).getText().toString());
        welcome.dismiss();

        shadowOf(activity).clickMenuItem(R.id.show_information);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(welcome, again);
        assertTrue(again.isShowing());
    }

    @Test
    public void activityCanBeCreatedAgainInOneProcess() {
        // MainActivity's statics must point at the latest activity, so nippleModView sits inside
        // the second activity's source layout.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(second.findViewById(R.id.source_layout), MainActivity.nippleModView.getParent());
    }

    @Test
    public void fragmentsShowTheirLayouts() {
        // Each fragment is added into source_layout, and its view must be attached to the window.
        for (Fragment fragment : new Fragment[]{new FirstFragment(), new SecondFragment()}) {
            activity.getSupportFragmentManager().beginTransaction().add(R.id.source_layout, fragment).commitNow();
            assertTrue(fragment.getView().isAttachedToWindow());
        }
    }

    @Test
    public void firstTapPlacesZeroAndStartsTheCamera() throws Exception {
        // With one camera and the permission granted, the first tap places a zero centred on the
        // tap, BUTTON_SIZE / 2 right of the dot's x.
        addCamera(true);
        tap(view, 100, 150);
        Nipple dot = lastDot();
        assertEquals(Nipple.ROOT, dot.type);
        assertEquals(100, dot.getX() + Nipple.BUTTON_SIZE / 2, 1e-3);
        assertClose(window.screenToCplx(100, 150), dot.getValue());

        // For a single zero p, the test expects f(z0) = z0 - p once the GL thread has set up the
        // camera surface.
        glThread();
        assertNotNull(tiling().getCameraSurface());
        assertClose(corner().sub(dot.getValue()), fAtCorner());
        awaitCaptureSession();
        assertTrue(view.cameraOpen);
    }

    @Test
    public void quickTapOnDotSwitchesZeroAndPole() throws Exception {
        Nipple dot = activity.setNewNipple();
        // A quick tap on a dot toggles it; as a pole p the expected f(z0) is 1 / (z0 - p).
        tap(dot, 32, 32);
        assertEquals(Nipple.POLE, dot.type);
        assertClose(new ComplexDouble(1).div(corner().sub(dot.getValue())), fAtCorner());
        assertTrue(looksGreen(dot));

        tap(dot, 32, 32);
        assertEquals(Nipple.ROOT, dot.type);
    }

    @Test
    public void draggingDotMovesItsValue() throws Exception {
        Nipple dot = activity.setNewNipple();
        float x = dot.getX();
        // DOWN at the dot's centre, then two MOVEs 30 px to the right: the dot ends 30 px right,
        // and its value follows its centre, 32 px in from its corner.
        touch(dot, MotionEvent.ACTION_DOWN, 32, 32);
        touch(dot, MotionEvent.ACTION_MOVE, 62, 32);
        touch(dot, MotionEvent.ACTION_MOVE, 62, 32);
        touch(dot, MotionEvent.ACTION_UP, 62, 32);
        assertEquals(x + 30, dot.getX(), 1e-3);
        assertEquals(Nipple.ROOT, dot.type);
        assertClose(window.screenToCplx(dot.getX() + 32, dot.getY() + 32), dot.getValue());
        assertClose(corner().sub(dot.getValue()), fAtCorner());
    }

    @Test
    public void longPressOpensActionModeForOneDot() throws Exception {
        Nipple dot = activity.setNewNipple();
        Nipple other = activity.setNewNipple();
        // A long press selects one dot and opens the action mode, titled with the dot's value 0 at
        // the window centre.
        hold(dot);
        ActionMode mode = (ActionMode) field(null, Nipple.class, "nippleModMode");
        assertSame(dot, Nipple.selectedNipple);
        assertEquals(View.VISIBLE, MainActivity.nippleModView.getVisibility());
        assertEquals("\t0.00 + 0.00 i", mode.getTitle().toString());

        // A second long press on another dot only shows a toast, and the selection stays.
        hold(other);
        assertEquals("you already selected another nipple", ShadowToast.getTextOfLatestToast());
        assertSame(dot, Nipple.selectedNipple);

        float x = dot.getX();
        // Dragging nippleModView by 40 px moves the selected dot by 40 px, and f becomes the
        // product of both zero factors.
        touch(MainActivity.nippleModView, MotionEvent.ACTION_DOWN, 100, 100);
        touch(MainActivity.nippleModView, MotionEvent.ACTION_MOVE, 140, 100);
        assertEquals(x + 40, dot.getX(), 1e-3);
        assertClose(corner().sub(dot.getValue()).mul(corner().sub(other.getValue())), fAtCorner());

        Menu menu = mode.getMenu();
        // The toggle item turns the dot into a pole; once the mode ends, the dot is drawn as a
        // pole again.
        dot.nippleModCallback.onActionItemClicked(mode, menu.findItem(R.id.toggle_nipple));
        assertEquals(Nipple.POLE, dot.type);
        // Dismissed, the dot shows its type again
        mode.finish();
        idle();
        assertTrue(looksGreen(dot));
        hold(dot);
        mode = (ActionMode) field(null, Nipple.class, "nippleModMode");
        // Deleting removes the dot, clears the selection, hides nippleModView and leaves f with
        // only the other zero.
        dot.nippleModCallback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.delete_nipple));
        idle();
        assertNull(dot.getParent());
        assertNull(Nipple.selectedNipple);
        assertEquals(View.INVISIBLE, MainActivity.nippleModView.getVisibility());
        assertClose(corner().sub(other.getValue()), fAtCorner());
    }

    @Test
    public void dragOnViewPansWindowAndDotsKeepTheirValues() throws Exception {
        Nipple dot = activity.setNewNipple();
        ComplexDouble value = new ComplexDouble(dot.getValue());
        float x0 = window.x0, x1 = window.x1, dotX = dot.getX();
        int children = MainActivity.sourceLayout.getChildCount();
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        // A 10 px move does not pan yet; the later move pans by the full 40 px from the DOWN
        // point.
        touch(view, MotionEvent.ACTION_MOVE, 110, 100);
        assertEquals(x0, window.x0, 0);
        touch(view, MotionEvent.ACTION_MOVE, 140, 100);
        touch(view, MotionEvent.ACTION_UP, 140, 100);

        // With width 400 and a window from -1 to 1, the shift is 40 * 2 / 400 = 0.2, so x0 = -1.2;
        // the window's width in z stays the same.
        assertEquals(x0 - 40 * (x1 - x0) / window.width, window.x0, 1e-5);
        assertEquals(x1 - x0, window.x1 - window.x0, 1e-5);
        assertClose(value, dot.getValue());
        // The dot keeps its value and moves 40 px with the picture, and the drag adds no dot.
        assertEquals(dotX + 40, dot.getX(), 1e-3);
        assertEquals(children, MainActivity.sourceLayout.getChildCount());
        assertClose(corner().sub(value), fAtCorner());

        // After a size change, pans move the new window that the tiling draws
        view.layout(0, 0, 300, 200);
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 140, 100);
        touch(view, MotionEvent.ACTION_UP, 140, 100);
        CoordinateSystem resized = view.getCoordSys();
        assertNotSame(window, resized);
        assertClose(new ComplexDouble(resized.x0, resized.y0).sub(value), fAtCorner());
    }

    @Test
    public void pinchZoomsAboutTheCentreAndDotsFollow() throws Exception {
        Nipple dot = activity.setNewNipple();
        ComplexDouble value = new ComplexDouble(dot.getValue());
        float x0 = window.x0, x1 = window.x1, y0 = window.y0, y1 = window.y1;
        int children = MainActivity.sourceLayout.getChildCount();
        touch(view, MotionEvent.ACTION_DOWN, 100, 200);
        // The second finger goes down at index 1; the fingers start 100 px apart and move to 200
        // px apart around the same midpoint.
        pinch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 200, 200, 200);
        pinch(MotionEvent.ACTION_MOVE, 50, 200, 250, 200);
        touch(view, MotionEvent.ACTION_UP, 50, 200);

        // Doubling the finger distance halves the window's width and height and keeps its centre.
        assertEquals((x1 - x0) / 2, window.x1 - window.x0, 1e-5);
        assertEquals((y1 - y0) / 2, window.y1 - window.y0, 1e-5);
        assertEquals((x0 + x1) / 2, (window.x0 + window.x1) / 2, 1e-5);
        assertClose(value, dot.getValue());
        // The dot keeps its value and is placed so that its centre, 32 px in, is at that value's
        // new screen x.
        assertEquals(window.CplxToX(value) - 32, dot.getX(), 1e-3);
        assertEquals(children, MainActivity.sourceLayout.getChildCount());
        assertClose(corner().sub(value), fAtCorner());
    }

    @Test
    public void cameraMenuSwitchesCameraOnAndOff() throws Exception {
        // Without the permission the first dot only asks for it; once granted, the menu opens the camera.
        addCamera(false);
        // Without the permission, the tap's camera start ends in a permission request, and the
        // camera stays closed.
        tap(view, 100, 100);
        glAndCameraThreads();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(view.cameraOpen);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // The camera popup lists "none" first and then each camera by number.
        shadowOf(activity).clickMenuItem(R.id.select_camera);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        assertEquals(2, menu.size());
        assertEquals("Camera no. 0", menu.getItem(1).getTitle().toString());

        // Choosing camera 0 makes the camera texture on the GL thread and opens a capture session.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(1));
        glThread();
        assertNotNull(tiling().getCameraTexture());
        awaitCaptureSession();

        assertEquals(R.id.camera_none, menu.getItem(0).getItemId());
        // Choosing none releases the texture.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(0));
        glThread();
        assertNull(tiling().getCameraTexture());
    }

    @Test
    public void resetRemovesDotsStopsCameraAndRestoresWindow() throws Exception {
        // The first tap starts the camera; the pan and the activated nippleModView are further
        // state that reset must undo.
        addCamera(true);
        tap(view, 100, 100);
        awaitCaptureSession();
        Nipple dot = lastDot();
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 200, 100);
        touch(view, MotionEvent.ACTION_UP, 200, 100);
        MainActivity.nippleModView.activate();

        // Reset removes the dots, hides nippleModView, releases the camera texture and returns the
        // window to x from -1 to 1.
        shadowOf(activity).clickMenuItem(R.id.reset);
        glThread();
        assertNull(dot.getParent());
        assertEquals(View.INVISIBLE, MainActivity.nippleModView.getVisibility());
        assertNull(tiling().getCameraTexture());
        CoordinateSystem fresh = view.getCoordSys();
        assertEquals(-1f, fresh.x0, 0);
        assertEquals(1f, fresh.x1, 0);

        // The first dot after a reset switches the camera on again
        tap(view, 50, 50);
        glThread();
        assertNotNull(tiling().getCameraTexture());
    }

    @Test
    public void snapshotButtonSavesJpegOnShortPressAndGifWhenHeld() throws Exception {
        View button = activity.findViewById(R.id.snapshot);
        RecursiveTiling tiling = tiling();
        File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);

        // A short press, with one frame between DOWN and UP and one after, leaves exactly one
        // JPEG; FF D8 is the JPEG start-of-image marker. Pictures must hold no other file for the
        // count to hold.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        tiling.onDrawFrame(null);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        tiling.onDrawFrame(null);
        File[] saved = pictures.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpeg"));
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xd8}, new byte[]{jpeg[0], jpeg[1]});
        saved[0].delete();

        // When the button is held past the long-press time, the two frames drawn while held each
        // add an image, and the frame after UP finishes the file.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        tiling.onDrawFrame(null);
        tiling.onDrawFrame(null);
        ShadowSystemClock.advanceBy(600, TimeUnit.MILLISECONDS);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        tiling.onDrawFrame(null);
        saved = pictures.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".gif"));
        byte[] gif = Files.readAllBytes(saved[0].toPath());
        // GIF89a is the header. Each image the encoder writes is preceded by a graphic control
        // extension (bytes 0x21 0xF9, block size 4), so counting these counts the images, and 0x3B
        // is the GIF trailer.
        assertEquals("GIF89a", new String(gif, 0, 6, "US-ASCII"));
        int frames = 0;
        for (int i = 0; i + 2 < gif.length; i++) {
            if (gif[i] == 0x21 && gif[i + 1] == (byte) 0xf9 && gif[i + 2] == 4) frames++;
        }
        assertEquals(2, frames);
        assertEquals(0x3b, gif[gif.length - 1]);

        // A click, as accessibility sends it, saves one too and offers to view it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the storage permission, a plain click saves a snapshot through the GL thread; the
        // snackbar's action then starts a view of a content URI ending in .jpeg.
        button.performClick();
        glThread();
        idle();
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent show = shadowOf(activity).getNextStartedActivity();
        assertEquals("content", show.getData().getScheme());
        assertTrue(show.getData().getPath().endsWith(".jpeg"));
    }

    @Test
    public void dotAtWindowCentreShowsPatternAsItIs() {
        // setNewNipple puts a zero at the centre of the default window, 0, so f(z) = z.
        Nipple dot = activity.setNewNipple();
        assertClose(new ComplexDouble(0), dot.getValue());
        int w = (int) window.width, h = (int) window.height;
        Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.onDraw(new Canvas(picture));
        // With f(z) = z, each point's image coordinate equals its place in the view, so the
        // pattern fills the view once, with red following x and green following y. For example, w
        // = 400 and x = 100 expect red 64; the delta of 3 allows for sampling.
        for (int[] p : new int[][]{{w / 4, h / 4}, {3 * w / 4, h / 3}, {w / 2, 7 * h / 8}}) {
            int color = picture.getPixel(p[0], p[1]);
            assertEquals(256 * p[0] / w, Color.red(color), 3);
            assertEquals(256 * p[1] / h, Color.green(color), 3);
        }
    }
}

/*
 * Callers change the window or the function, then call tile() and prepareForRendering() in that
 * order, both under this object's lock. tile() rebuilds root from f, and prepareForRendering()
 * reads root and publishes fresh vertices and indices arrays. Both draw paths, draw(Canvas) and
 * onDrawFrame on the GL thread, take the two arrays together under the same lock and never call f.
 * onDrawFrame also picks the pattern or the camera texture that switchToCamera2 set up. After each
 * frame it hands control to record(), which steps the snapshot and GIF states held in
 * recordingGif.
 */
package com.example.poleidoscope;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraDevice;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of PreViewOpenGL. tile() covers the window of coordSys with a quadtree of Node whose
 * corners hold z and f(z) = leadCoeff * numerator(z) / denominator(z), split where f is not close
 * to linear. prepareForRendering() turns its leaf cells into a mesh that shows the source image
 * (the camera, or a plain pattern) through f: the window maps onto the image, which repeats
 * mirrored outside it. The UI thread tiles while the GL thread draws, so the mesh is swapped whole
 * under this object's lock.
 */
public class RecursiveTiling implements GLSurfaceView.Renderer {
    private static final String TAG = "RecursiveTiling";
    /**
     * Every cell is split down to MIN_LEVEL, and none below MAX_LEVEL, so that the at most
     * (2^MAX_LEVEL + 1)^2 vertices are numbered by a short.
     */
    private static final int MIN_LEVEL = 4;
    private static final int MAX_LEVEL = 7;
    /**
     * The number of cells a side of the finest grid, 128; every node corner lies on this grid, so
     * a cell at level L is GRID >> L grid steps wide.
     */
    private static final int GRID = 1 << MAX_LEVEL;
    /**
     * A cell is split while f at its centre is further than this, in image widths, from the mean
     * of f at the two corners of the diagonal that its triangles share.
     */
    private static final double TOLERANCE = 0.01;
    /**
     * Image coordinates are kept within +-LIMIT image sizes, so that f near a pole stays drawable.
     */
    private static final float LIMIT = 1000f;
    /**
     * Turns the camera's texture transform upside down, so that image coordinates run from the
     * top like the pattern's.
     */
    private static final float[] FLIP = {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1};

    /**
     * Turns aPosition, given as fractions of the view with y growing downwards, into clip space,
     * where y grows upwards: (0, 0) becomes the top-left corner (-1, 1) and (1, 1) becomes (1,
     * -1). aImage passes through unchanged; the fragment shader's mirroring then maps, for
     * example, 1.3 to 0.7 and -0.3 to 0.3.
     */
    private static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\n"
            + "attribute vec2 aImage;\n"
            + "varying vec2 vImage;\n"
            + "void main() {\n"
            + "  vImage = aImage;\n"
            + "  gl_Position = vec4(2.0 * aPosition.x - 1.0, 1.0 - 2.0 * aPosition.y, 0.0, 1.0);\n"
            + "}\n";
    /**
     * Mirrors the image coordinates into 0..1 before the lookup. SAMPLER is replaced by the
     * sampler type of the pattern or of the camera.
     */
    private static final String FRAGMENT_SHADER =
            "precision highp float;\n"
            + "uniform SAMPLER uImage;\n"
            + "uniform mat4 uImageMatrix;\n"
            + "varying vec2 vImage;\n"
            + "void main() {\n"
            + "  vec2 t = 1.0 - abs(1.0 - mod(vImage, 2.0));\n"
            + "  gl_FragColor = texture2D(uImage, (uImageMatrix * vec4(t, 0.0, 1.0)).xy);\n"
            + "}\n";

    /**
     * 0 idle, 1 start a GIF at the next frame, 2 recording (each drawn frame is added), 3 finish
     * and write the GIF, 4 save a snapshot and drop a recording that the same press began.
     */
    public volatile int recordingGif = 0;

    /**
     * Replaced whole by setCoordSys and read by the tiling and both draw paths, hence volatile; a
     * new window shows only after tile() and prepareForRendering() run again, though draw(Canvas)
     * and readPixels take its width and height at once.
     */
    private volatile CoordinateSystem coordSys;
    /**
     * Together with denominator and leadCoeff, replaced by setFunction under the lock that tile()
     * and prepareForRendering() also hold, so one tiling never mixes two functions.
     */
    private Polynomial numerator = new Polynomial();
    private Polynomial denominator = new Polynomial();
    private ComplexDouble leadCoeff = new ComplexDouble(1);

    /**
     * Replaced only when tile() has built a whole tree; prepareForRendering() reads it, and it
     * stays until the next tile().
     */
    Node root;
    /**
     * Four floats a vertex: its position as a fraction of the view's width and height, then its
     * image coordinates, 0..1 across the image, which repeats mirrored outside that.
     */
    float[] vertices;
    /**
     * Two triangles a leaf cell, by vertex number.
     */
    short[] indices;

    // Vertex numbers by grid point while prepareForRendering runs
    private short[] number;
    /**
     * Running counts of the vertices and indices written so far; at the end they are the lengths
     * the scratch arrays are trimmed to.
     */
    private int vertexCount;
    private int indexCount;

    /**
     * Built once per renderer; the same bitmap is the Canvas shader source in draw() and is
     * uploaded as the GL texture in onSurfaceCreated.
     */
    private final Bitmap pattern = makePattern();
    /**
     * Index 0 samples the pattern through sampler2D and index 1 the camera through
     * samplerExternalOES; onDrawFrame picks one each frame by whether cameraTexture is set.
     */
    private final int[] programs = new int[2];
    private int patternTexture;
    private int cameraTextureId;
    /**
     * Both are set by makeCameraTexture and cleared by switchToCamera2; they are volatile because
     * switchToCamera and the getters read them from other threads.
     */
    private volatile SurfaceTexture cameraTexture;
    private volatile Surface cameraSurface;

    // The GL thread's buffers of the mesh last drawn
    private float[] drawnVertices;
    /**
     * Direct buffers copied from drawnVertices and its indices; onDrawFrame rebuilds them only
     * when vertices refers to a different array.
     */
    private FloatBuffer vertexBuffer;
    private ShortBuffer indexBuffer;

    /**
     * GIF state, open from recordingGif 1 until state 3 or 4 closes it; lastFrame is the uptime of
     * the previous image added and sets the next image's delay.
     */
    private GifEncoder gif;
    private OutputStream gifStream;
    private String gifFile;
    private long lastFrame;

    /**
     * Tiles and meshes at once, so vertices and indices are never null when a draw first reads
     * them.
     */
    public RecursiveTiling(CoordinateSystem coordSys) {
        this.coordSys = coordSys;
        tile();
        prepareForRendering();
    }

    /**
     * Only swaps the window; root and the mesh still belong to the old window until tile() and
     * prepareForRendering() run.
     */
    public void setCoordSys(CoordinateSystem coordSys) {
        this.coordSys = coordSys;
    }

    /**
     * Takes effect at the next tile(); the current mesh keeps showing the previous function.
     */
    public synchronized void setFunction(Polynomial numerator, Polynomial denominator, ComplexDouble leadCoeff) {
        this.numerator = numerator;
        this.denominator = denominator;
        this.leadCoeff = leadCoeff;
    }

    /*
     * Tiling
     */

    private ComplexDouble f(ComplexDouble z) {
        // Evaluated afresh at every call, with nothing cached: the tiling calls it at each new
        // corner and three times for each isLinear test, and vertex() calls it once for each grid
        // point first met as a leaf's right or bottom corner.
        return leadCoeff.mul(numerator.evalFromRootsAt(z)).divi(denominator.evalFromRootsAt(z));
    }

    // z at a point of the finest grid, which has GRID cells a side over the window
    private ComplexDouble at(float x, float y) {
        // Scales grid point (x, y) to screen pixels and then to z. The coordinates are floats so
        // that isLinear can ask for a cell centre between grid points; for example, with width
        // 1080, x = 64 gives screen x 540, the middle of the view.
        return coordSys.screenToCplx(x * coordSys.width / GRID, y * coordSys.height / GRID);
    }

    /**
     * Builds the quadtree over the window. Each node holds z and f(z) at its cell's top-left
     * corner; branch01 lies below and branch10 to the right, as Node.lookup reads them.
     */
    public synchronized void tile() {
        // The root's corner is grid point (0, 0), the window's top-left.
        ComplexDouble z = at(0, 0);
        Node tree = new Node((short) -1, new ComplexDouble[]{z, f(z)});
        split(tree, 0, 0, 0);
        // The finished tree replaces root in one assignment.
        root = tree;
    }

    // x, y: the cell's top-left corner on the finest grid
    private void split(Node node, int x, int y, int level) {
        // The side of this cell in finest-grid steps: 128 at level 0, 8 at MIN_LEVEL and 1 at
        // MAX_LEVEL.
        int s = GRID >> level;
        // Reads as level == MAX_LEVEL || (level >= MIN_LEVEL && isLinear(...)). Levels 0 to 3
        // always split, so the window has at least 16 by 16 cells, and nothing is split below 1
        // grid step.
        if (level == MAX_LEVEL || level >= MIN_LEVEL && isLinear(x, y, s)) return;
        // Only the other three children get new corners below, because branch00's top-left corner
        // is this node's own point.
        node.split();
        s /= 2;
        // Each child's own corner is filled here, before the child is split, because split() fills
        // only the corners of the children it makes.
        fill(node.branch01, x, y + s);
        fill(node.branch10, x + s, y);
        fill(node.branch11, x + s, y + s);
        split(node.branch00, x, y, level + 1);
        split(node.branch01, x, y + s, level + 1);
        split(node.branch10, x + s, y, level + 1);
        split(node.branch11, x + s, y + s, level + 1);
    }

    /**
     * Stores z in g[0] and f(z) in g[1]; addCells later hands g[1] to vertex() for the node's own
     * corner.
     */
    private void fill(Node node, int x, int y) {
        node.g[0] = at(x, y);
        node.g[1] = f(node.g[0]);
    }

    /**
     * A cell's two triangles share the diagonal from its top-right to its bottom-left corner, and
     * the mesh interpolates linearly along it, so at the centre it shows the mean of f at those
     * two corners. The error is how far the true f at the centre lies from that mean; a window
     * from x0 = -1 to x1 = 1 allows 0.02. The method is only reached for s from 8 down to 2.
     */
    private boolean isLinear(int x, int y, int s) {
        ComplexDouble drawn = f(at(x + s, y)).addi(f(at(x, y + s))).divi(2);
        // Any comparison with NaN is false, and so is Infinity <= a finite bound, so such an error
        // always counts as not linear.
        double error = f(at(x + s / 2f, y + s / 2f)).subi(drawn).abs();
        // Not finite near a pole, which is never linear
        return error <= TOLERANCE * Math.abs(coordSys.x1 - coordSys.x0);
    }

    /**
     * Numbers the corners of the leaf cells (Node.index is the number of the node's own corner)
     * and makes the vertex data and the index list, two triangles a cell.
     */
    public synchronized void prepareForRendering() {
        // number[x * (GRID + 1) + y] holds the vertex number of a grid point, or -1 until the
        // point is first used; there are 129 * 129 points.
        number = new short[(GRID + 1) * (GRID + 1)];
        Arrays.fill(number, (short) -1);
        // Sized for the worst case, where every grid point is a vertex and every finest cell is a
        // leaf with 6 indices (98304), then trimmed.
        float[] data = new float[4 * number.length];
        short[] order = new short[6 * GRID * GRID];
        vertexCount = 0;
        indexCount = 0;
        // Walks depth first from the root cell of side GRID, so vertices are numbered in the order
        // their points are first met.
        addCells(root, 0, 0, GRID, data, order);
        // Arrays.copyOf always returns a new array, so onDrawFrame's identity check sees every new
        // mesh even when its contents are unchanged.
        vertices = Arrays.copyOf(data, 4 * vertexCount);
        indices = Arrays.copyOf(order, indexCount);
        // The lookup table is needed only while numbering.
        number = null;
    }

    /**
     * s is the cell's side in finest-grid steps; a node that has branch00 is taken to have all
     * four children.
     */
    private void addCells(Node node, int x, int y, int s, float[] data, short[] order) {
        if (node.branch00 != null) {
            s /= 2;
            addCells(node.branch00, x, y, s, data, order);
            addCells(node.branch01, x, y + s, s, data, order);
            addCells(node.branch10, x + s, y, s, data, order);
            addCells(node.branch11, x + s, y + s, s, data, order);
            return;
        }
        // The leaf's own corner uses the f stored by the tiling, and the other three are found or
        // computed in vertex(). Corners shared with neighbouring leaves get the same number
        // through the table, so each grid point becomes one vertex.
        node.index = vertex(x, y, node.g[1], data);
        short topRight = vertex(x + s, y, null, data);
        short bottomLeft = vertex(x, y + s, null, data);
        short bottomRight = vertex(x + s, y + s, null, data);
        // Forms the triangles (top-left, top-right, bottom-left) and (top-right, bottom-right,
        // bottom-left), whose shared edge is the diagonal that isLinear tests.
        short[] cell = {node.index, topRight, bottomLeft, topRight, bottomRight, bottomLeft};
        System.arraycopy(cell, 0, order, indexCount, 6);
        indexCount += 6;
    }

    // The number of the vertex at a grid point, made on first use; w is f there when known.
    private short vertex(int x, int y, ComplexDouble w, float[] data) {
        // For example, x = 3 and y = 5 give k = 3 * 129 + 5 = 392.
        int k = x * (GRID + 1) + y;
        if (number[k] < 0) {
            // f is computed only here, on the first use of a point, so each grid point costs at
            // most one evaluation.
            if (w == null) w = f(at(x, y));
            int i = 4 * vertexCount;
            // The position is a fraction of the view: x = 64 gives 0.5.
            data[i] = (float) x / GRID;
            data[i + 1] = (float) y / GRID;
            // Gives f's place in the window in image widths. With x0 = -1 and x1 = 1, w.real = 0.5
            // gives 0.75, and w.real = 3 gives 2.0, which the mirroring in both draw paths brings
            // back to 0.
            data[i + 2] = imageCoordinate((w.real - coordSys.x0) / (coordSys.x1 - coordSys.x0));
            data[i + 3] = imageCoordinate((w.imag - coordSys.y0) / (coordSys.y1 - coordSys.y0));
            // The count stays below 32768 because at most (GRID + 1)^2 = 16641 points exist.
            number[k] = (short) vertexCount++;
        }
        return number[k];
    }

    private static float imageCoordinate(double t) {
        // Math.min and Math.max would pass NaN through, so NaN is mapped to LIMIT here; infinities
        // are clamped to -LIMIT or LIMIT like any large value.
        if (Double.isNaN(t)) return LIMIT;
        return (float) Math.max(-LIMIT, Math.min(LIMIT, t));
    }

    // The plain source: a checkerboard whose red grows rightwards and green downwards
    private static Bitmap makePattern() {
        // The bitmap is 256 by 256 pixels, so red and green run from 0 to 255 across it. Blue
        // switches between 0 and 255 in 32-pixel squares where bit 5 of x ^ y is set; for example,
        // x = 40 and y = 10 give 34, which has bit 5 set, so blue is 255.
        int size = 256;
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                pixels[y * size + x] = Color.rgb(x, y, ((x ^ y) & 32) == 0 ? 0 : 255);
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    /**
     * Draws the mesh on a canvas of the view's size, with the pattern as source.
     */
    public void draw(Canvas canvas) {
        float[] data;
        short[] order;
        // Both arrays are taken under the lock, so a mesh swap can't pair one mesh's vertices with
        // another's indices.
        synchronized (this) {
            data = vertices;
            order = indices;
        }
        int n = data.length / 4;
        float[] positions = new float[2 * n];
        float[] image = new float[2 * n];
        for (int i = 0; i < n; i++) {
            // Fractions become pixels of the view, and image coordinates become pattern pixels;
            // BitmapShader's MIRROR mode repeats the pattern mirrored beyond its edges, as the
            // fragment shader does.
            positions[2 * i] = data[4 * i] * coordSys.width;
            positions[2 * i + 1] = data[4 * i + 1] * coordSys.height;
            image[2 * i] = data[4 * i + 2] * pattern.getWidth();
            image[2 * i + 1] = data[4 * i + 3] * pattern.getHeight();
        }
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(pattern, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR));
        // drawVertices counts values, not points, so 2 * n is passed; no colours are given, so the
        // shader alone colours the triangles.
        canvas.drawVertices(Canvas.VertexMode.TRIANGLES, 2 * n, positions, 0, image, 0,
                null, 0, order, 0, order.length, paint);
    }

    /*
     * OpenGL
     */

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Each program compiles its own copy of the shared vertex shader.
     */
    private static int program(String fragmentShader) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        return program;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Uses the same fragment source twice, differing only in the sampler type; the external
        // one also needs the OES extension directive ahead of all other code.
        programs[0] = program(FRAGMENT_SHADER.replace("SAMPLER", "sampler2D"));
        programs[1] = program("#extension GL_OES_EGL_image_external : require\n"
                + FRAGMENT_SHADER.replace("SAMPLER", "samplerExternalOES"));
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        patternTexture = texture[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, patternTexture);
        // GL's default minifying filter uses mipmaps, which are never made here, so without LINEAR
        // the texture would be incomplete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, pattern, 0);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        float[] data;
        short[] order;
        // Takes the same lock as draw(Canvas), so vertices and indices are read as one pair.
        synchronized (this) {
            data = vertices;
            order = indices;
        }
        // A new array means prepareForRendering has run since the last frame, and only then are
        // the direct buffers rebuilt.
        if (data != drawnVertices) {
            vertexBuffer = ByteBuffer.allocateDirect(4 * data.length).order(ByteOrder.nativeOrder()).asFloatBuffer();
            // Leaves the position at the end; attribute() sets it before each use.
            vertexBuffer.put(data);
            indexBuffer = ByteBuffer.allocateDirect(2 * order.length).order(ByteOrder.nativeOrder()).asShortBuffer();
            // glDrawElements reads from the buffer's position, hence the rewind to 0.
            indexBuffer.put(order).position(0);
            drawnVertices = data;
        }
        // Read once, so the whole frame uses one source.
        SurfaceTexture camera = cameraTexture;
        int program = programs[camera == null ? 0 : 1];
        float[] matrix = new float[16];
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The pattern is drawn with the identity matrix, so the mirrored 0..1 coordinates address
        // it directly.
        if (camera == null) {
            Matrix.setIdentityM(matrix, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, patternTexture);
        } else {
            float[] transform = new float[16];
            // Latches the newest camera frame into the external texture; this must run on the GL
            // thread before the frame's transform is read.
            camera.updateTexImage();
            camera.getTransformMatrix(transform);
            // matrix = transform * FLIP, so FLIP acts first and turns (s, t) into (s, 1 - t), for
            // example (0.2, 0.25) into (0.2, 0.75); the camera's own transform applies after that.
            Matrix.multiplyMM(matrix, 0, transform, 0, FLIP, 0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId);
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        // Points the sampler at texture unit 0, the one made active above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uImage"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uImageMatrix"), 1, false, matrix, 0);
        // Each vertex is four floats, or 16 bytes, with its position at float 0 and its image
        // coordinates at float 2.
        attribute(program, "aPosition", 0);
        attribute(program, "aImage", 2);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, order.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        // Runs after the draw, so readPixels sees this frame.
        record();
    }

    private void attribute(int program, String name, int offset) {
        int location = GLES20.glGetAttribLocation(program, name);
        // The pointer is taken from the buffer's current position, counted in floats.
        vertexBuffer.position(offset);
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(location);
    }

    /*
     * Camera
     */

    public Surface getCameraSurface() {
        return cameraSurface;
    }

    public SurfaceTexture getCameraTexture() {
        return cameraTexture;
    }

    /**
     * Runs on the GL thread. NO_CAMERA releases the camera's texture, so the pattern is drawn;
     * any other id makes the texture and its surface if missing, then has the view start the
     * camera on the camera thread. Either way the function is tiled anew and drawn.
     */
    public void switchToCamera2(int id) {
        if (id == PreViewOpenGL.NO_CAMERA) {
            if (cameraTexture != null) {
                // Releases the surface first, then the SurfaceTexture, then the GL texture that
                // fed it.
                cameraSurface.release();
                cameraTexture.release();
                GLES20.glDeleteTextures(1, new int[]{cameraTextureId}, 0);
                cameraSurface = null;
                cameraTexture = null;
            }
        } else {
            // The texture is kept across switches between cameras, so one texture serves all of
            // them.
            if (cameraTexture == null) makeCameraTexture();
            // Opening a camera needs a thread with a Looper
            MainActivity.cameraHandler.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.sourceView.startCamera();
                }
            });
        }
        MainActivity.sourceView.requestTiling();
        MainActivity.sourceView.requestRender();
    }

    private void makeCameraTexture() {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        cameraTextureId = texture[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        SurfaceTexture surfaceTexture = new SurfaceTexture(cameraTextureId);
        // Every new camera frame asks for a render, so frames are drawn as they arrive.
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                MainActivity.sourceView.requestRender();
            }
        });
        // The camera preview draws into this surface; switchToCamera hands it on.
        cameraSurface = new Surface(surfaceTexture);
        cameraTexture = surfaceTexture;
    }

    /**
     * Called when the camera has opened: starts its preview into the camera surface.
     */
    public void switchToCamera(CameraDevice camera) {
        // Read once; if the camera was switched off before it opened, the surface is null and no
        // preview starts.
        Surface surface = cameraSurface;
        if (surface != null) MainActivity.sourceView.createCameraPreview(surface);
    }

    /*
     * Snapshots and GIFs, on the GL thread
     */

    // The frame just drawn, top row first, as ARGB
    private int[] readPixels() {
        int w = (int) coordSys.width, h = (int) coordSys.height;
        // Each pixel arrives as the bytes R, G, B, A, which read little-endian as an int give
        // 0xAABBGGRR.
        ByteBuffer buffer = ByteBuffer.allocateDirect(4 * w * h).order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // GL rows start at the bottom, so output row y reads row h - 1 - y.
                int p = buffer.getInt(4 * ((h - 1 - y) * w + x));
                // Swaps red and blue into Android's 0xAARRGGBB: the bytes 11 22 33 ff read as
                // 0xff332211 and become 0xff112233.
                pixels[y * w + x] = (p & 0xff00ff00) | (p & 0xff) << 16 | (p >> 16 & 0xff);
            }
        }
        return pixels;
    }

    private static String pictureName(String ending) {
        File folder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        // The file goes in the shared Pictures folder, and the number is the uptime in
        // milliseconds modulo 10000, so an uptime of 1234567 gives Poleidoscope4567.gif.
        return folder + File.separator + "Poleidoscope" + SystemClock.uptimeMillis() % 10000 + ending;
    }

    public void takeSnapshotOld(String filename) {
        // Makes the folder on first use; a failed write is logged, not thrown.
        new File(filename).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(filename)) {
            Bitmap.createBitmap(readPixels(), (int) coordSys.width, (int) coordSys.height, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
            Log.d(TAG, "snapshot saved to " + filename);
        } catch (IOException e) {
            Log.e(TAG, "snapshot not saved", e);
        }
    }

    // Follows recordingGif after each drawn frame
    private void record() {
        try {
            switch (recordingGif) {
                case 1:
                    gifFile = pictureName(".gif");
                    new File(gifFile).getParentFile().mkdirs();
                    gifStream = new FileOutputStream(gifFile);
                    gif = new GifEncoder(gifStream, (int) coordSys.width, (int) coordSys.height, 0);
                    // Setting lastFrame to now gives the first image the minimum delay of 20 ms.
                    lastFrame = SystemClock.uptimeMillis();
                    recordingGif = 2;
                    // the first frame
                case 2:
                    long now = SystemClock.uptimeMillis();
                    // The delay is the time since the previous image, at least 20 ms: frames 35 ms
                    // apart get 35, and frames 5 ms apart get 20.
                    gif.addImage(readPixels(), (int) coordSys.width,
                            new ImageOptions().setDelay(Math.max(now - lastFrame, 20), TimeUnit.MILLISECONDS));
                    lastFrame = now;
                    break;
                case 3:
                    // gif is null when no recording was started, in which case the state is just
                    // reset.
                    if (gif != null) {
                        gif.finishEncoding();
                        gifStream.close();
                        Log.d(TAG, "GIF saved to " + gifFile);
                        gif = null;
                    }
                    recordingGif = 0;
                    break;
                case 4:
                    takeSnapshotOld(pictureName(".jpeg"));
                    // A recording begun by the same press is closed and its file deleted, so only
                    // the snapshot remains.
                    if (gif != null) {
                        gifStream.close();
                        new File(gifFile).delete();
                        gif = null;
                    }
                    recordingGif = 0;
                    break;
            }
        } catch (IOException e) {
            // Any write error ends the recording state.
            Log.e(TAG, "GIF not saved", e);
            recordingGif = 0;
        }
    }
}

/*
 * Drives RecursiveTiling on a 400×600 window and checks the mesh it leaves in vertices and
 * indices. Each vertex holds four floats: its screen position as fractions of width and height,
 * then the position of f(z) as fractions of the window's complex range. A test sets the function,
 * tiles and prepares for rendering, then reads the arrays back. It also holds the polynomial and
 * tolerance helpers that ModelTest shares.
 */
package com.example.poleidoscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the picture: the adaptive quadtree, the mapping through f, and the mesh made from it.
 */
@RunWith(RobolectricTestRunner.class)
public class RecursiveTilingTest {
    private final CoordinateSystem window = new CoordinateSystem(400, 600);
    private final RecursiveTiling tiling = new RecursiveTiling(window);

    /**
     * Uses addRoot, which ModelTest shows keeps coeff in step with the roots.
     */
    static Polynomial withRoots(ComplexDouble... roots) {
        Polynomial p = new Polynomial();
        for (ComplexDouble root : roots) p.addRoot(root);
        return p;
    }

    /**
     * Each component may differ by up to 1e-4.
     */
    static void assertClose(ComplexDouble expected, ComplexDouble actual) {
        assertEquals(expected.real, actual.real, 1e-4);
        assertEquals(expected.imag, actual.imag, 1e-4);
    }

    private void tile(Polynomial numerator, Polynomial denominator) {
        // The three calls must run in this order; the arrays are read only after
        // prepareForRendering.
        tiling.setFunction(numerator, denominator, new ComplexDouble(1));
        tiling.tile();
        tiling.prepareForRendering();
    }

    // z at vertex i, and f(z) read back from its image coordinates
    private ComplexDouble z(int i) {
        float[] v = tiling.vertices;
        // The first two floats are screen fractions, scaled back to pixels before conversion.
        return window.screenToCplx(v[4 * i] * window.width, v[4 * i + 1] * window.height);
    }

    private ComplexDouble mapped(int i) {
        float[] v = tiling.vertices;
        // The last two floats are fractions of x0..x1 and y0..y1.
        return new ComplexDouble(window.x0 + v[4 * i + 2] * (window.x1 - window.x0),
                window.y0 + v[4 * i + 3] * (window.y1 - window.y0));
    }

    @Test
    public void withoutDotsFIsOneEverywhere() {
        // Before any function is set, the mesh is a uniform 16×16 grid of cells with 17×17
        // corners.
        assertEquals(17 * 17, tiling.vertices.length / 4);
        for (int i = 0; i < tiling.vertices.length / 4; i++) assertClose(new ComplexDouble(1), mapped(i));
    }

    @Test
    public void oneZeroAtWMapsZToZMinusW() {
        ComplexDouble w = new ComplexDouble(0.3, -0.2);
        tile(withRoots(w), withRoots());
        // With numerator z-w and denominator 1, each image must equal z-w.
        for (int i = 0; i < tiling.vertices.length / 4; i++) assertClose(z(i).sub(w), mapped(i));
    }

    @Test
    public void cellsNearAPoleAreSplitDeeperThanFarOnes() {
        // The pole lies on the finest grid's point (32, 32); the cell at (127, 127) is far from it.
        tile(withRoots(), withRoots(window.screenToCplx(100, 150)));
        assertNotNull(tiling.root.lookup(32, 32, 7));
        assertNotNull(tiling.root.lookup(31, 31, 7));
        // At level 4 the grid is 16×16, so (15, 15) is the far corner. It still exists there.
        assertNotNull(tiling.root.lookup(15, 15, 4));
        // The far corner is never split to level 5.
        assertNull(tiling.root.lookup(31, 31, 5));
    }

    @Test
    public void vertexAndIndexDataAgree() {
        tile(withRoots(new ComplexDouble(0.5)), withRoots(window.screenToCplx(100, 150)));
        int vertexCount = tiling.vertices.length / 4;
        short[] indices = tiling.indices;
        boolean[] used = new boolean[vertexCount];
        double area = 0;
        for (int t = 0; t < indices.length; t += 3) {
            float[] p = new float[6];
            for (int k = 0; k < 3; k++) {
                assertTrue(indices[t + k] >= 0 && indices[t + k] < vertexCount);
                used[indices[t + k]] = true;
                p[2 * k] = tiling.vertices[4 * indices[t + k]];
                p[2 * k + 1] = tiling.vertices[4 * indices[t + k] + 1];
            }
            // This is half the cross product of two edges. A positive value means every triangle
            // has the same winding in screen fractions.
            double a = ((p[2] - p[0]) * (p[5] - p[1]) - (p[4] - p[0]) * (p[3] - p[1])) / 2;
            assertTrue(a > 0);
            area += a;
        }
        // The triangles cover the view once, and every vertex belongs to one of them.
        assertEquals(1, area, 1e-5);
        for (boolean u : used) assertTrue(u);
        // The top-left leaf's own corner is the first vertex.
        Node leaf = tiling.root;
        while (leaf.branch00 != null) leaf = leaf.branch00;
        // index points into the vertex array.
        assertEquals(0, leaf.index);
    }

    @Test
    public void nodeSplitAndLookup() {
        // The node takes its index and an array g of complex values.
        Node root = new Node((short) 5, new ComplexDouble[]{new ComplexDouble(1, 2), new ComplexDouble(3)});
        root.split();
        root.branch10.g = root.g;
        root.branch10.split();
        // Level 0 has a single cell, so the root is returned.
        assertSame(root, root.lookup(1, 1, 0));
        // Children carry copies of g's values, not the same objects.
        assertEquals(5, root.branch00.index);
        assertClose(root.g[0], root.branch00.g[0]);
        assertNotSame(root.g[0], root.branch00.g[0]);
        // Children are named by x bit then y bit: at level 2, (3, 1) is x=11, y=01, so the top
        // bits give branch10 and the low bits give branch11.
        assertSame(root.branch01, root.lookup(0, 1, 1));
        assertSame(root.branch10.branch11, root.lookup(3, 1, 2));
        // (0, 0) at level 2 would lie under branch00, which was never split.
        assertNull(root.lookup(0, 0, 2));
    }
}

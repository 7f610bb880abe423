/*
 * An osmdroid PointAccepter whose init, add and end, plus the extra setDistances and draw, all
 * fail with an exception on entry, so nothing is ever stored or drawn.
 */
package app.drawing;

import android.graphics.Canvas;

import org.osmdroid.util.PointAccepter;

/**
 * Every method throws when called.
 */
public class StubPointAccepter implements PointAccepter {
    public void setDistances(double[] distances) {
        // throw null raises NullPointerException.
        throw null;
    }

    @Override
    public void add(long pX, long pY) {
        throw null;
    }

    @Override
    public void end() {
        throw null;
    }

    @Override
    public void init() {
        throw null;
    }

    public void draw(Canvas canvas) {
        throw null;
    }
}

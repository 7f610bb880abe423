package app.drawing;

import android.graphics.Canvas;

import recording.Recorder;

/**
 * Every method throws when called.
 */
public class StubRecorder implements Recorder {
    public void setPoints(double[] values) {
        // throw null raises NullPointerException.
        throw null;
    }

    @Override
    public void record(long p1, long p2) {
        throw null;
    }

    @Override
    public void end() {
        throw null;
    }

    @Override
    public void begin() {
        throw null;
    }

    public void draw(Canvas canvas) {
        throw null;
    }
}

package recording;

/**
 * Receives a recording: begin, then one record call for each pair of values, then end.
 */
public interface Recorder {
    void begin();

    void record(long p1, long p2);

    void end();
}

package app.chat;

/**
 * start and end are stored in milliseconds. minutes, seconds and millis are scratch fields that
 * every conversion overwrites, so calls must not overlap.
 */
public class TimeOffset {
    private int minutes;
    private int seconds;
    private int millis;

    private long start = 0;
    private long end = 0;

    /**
     * Convierte el registro de tiempo en unidades de milisegundos.
     *
     * ----
     *
     * Converts the time record in milliseconds units.
     */
    private long toMillis( )
    {
        // Minutes carries the sign; seconds and millis are magnitudes, or carry it themselves when
        // minutes is 0. For example, -1 min 30 s 250 ms gives -90250, and 0 min -30 s gives -30000.
        boolean negativeSign = this.minutes < 0;
        this.minutes = Math.abs ( this.minutes );

        // minutes * 60000 is computed in int before widening, so it overflows above 35791 minutes.
        long fullTime = (this.minutes * 60000) + (this.seconds * 1000) + this.millis;

        return (negativeSign ? fullTime * -1 : fullTime);
    }

    /**
     * Convierte los milisegundos al registro de tiempo.
     *
     * ----
     *
     * Convert milliseconds to time record.
     */
    private void fromMillis(long time)
    {
        // Division truncates toward zero, so minutes keeps the sign: -90250 gives -1, 30, 250.
        // Below one minute seconds and millis keep it: -30000 gives 0, -30, 0.
        this.minutes = (int) (time / 60000L);
        long rest = (this.minutes == 0 ? time : Math.abs ( time )) % 60000L;
        this.seconds = (int) (rest / 1000L);
        this.millis = (int) (rest % 1000L);
    }

    /**
     * Convierte el registro de tiempo en unidades flotantes.
     *
     * ----
     *
     * Converts the time record in floating units.
     */
    private float toFloat( )
    {
        boolean negativeSign = this.minutes < 0;
        if ( negativeSign ) this.minutes *= -1;

        // For example, 1 min 30 s 250 ms gives 1 + 0.5 + 0.0041667 = 1.5041667.
        float result = this.minutes + ((float) this.seconds / 60f) + ((float) this.millis / 60000f);
        return (negativeSign ? result * -1f : result);
    }

    /**
     * Convierte la cantidad flotante a registro de tiempo.
     *
     * ----
     *
     * Converts the floating quantity to time record.
     */
    private void fromFloat(float time)
    {
        boolean negativeSign = time < 0;
        if ( negativeSign ) time *= -1;

        // The whole part gives minutes, and the fraction is split into seconds and truncated
        // millis. For example, 1.5 gives 1 min 30 s 0 ms.
        this.minutes = (int) time;
        float msec = (time - this.minutes) * 60f;

        this.seconds = (int) msec;
        this.millis = (int) ((msec - this.seconds) * 1000f);

        // Float rounding can push millis to 1000. The carry keeps millis below 1000 and seconds
        // below 60.
        if ( this.millis == 1000 )
        {
            this.millis = 0;
            this.seconds += 1;

            if ( this.seconds == 60 )
            {
                this.minutes += 1;
                this.seconds = 0;
            }
        }

        if ( negativeSign && this.minutes == 0 )
        {
            this.seconds *= -1;
            this.millis *= -1;
        }
        if ( negativeSign ) this.minutes *= -1;
    }

    /**
     * Devuelve el tiempo final expresado en minutos fraccionarios.
     *
     * ----
     *
     * Returns the end time expressed in fractional minutes.
     */
    public float endAsFloat( )
    {
        // This overwrites the scratch fields with the end time.
        this.fromMillis( this.end );
        return this.toFloat ( );

    }

    /**
     * Devuelve el tiempo inicial expresado en minutos fraccionarios.
     *
     * ----
     *
     * Returns the start time expressed in fractional minutes.
     */
    public float startAsFloat( )
    {
        this.fromMillis ( this.start );
        return this.toFloat ( );

    }

    /**
     * Obtiene el tiempo final, en milisegundos.
     *
     * ----
     *
     * Gets the end time, in milliseconds.
     */
    public long getEnd ( )
    {
        return this.end;
    }

    /**
     * Obtiene el tiempo inicial, en milisegundos.
     *
     * ----
     *
     * Gets the start time, in milliseconds.
     */
    public long getStart ( )
    {
        return this.start;
    }

    /**
     * Establece los tiempos de fin e inicio, en milisegundos.
     *
     * ----
     *
     * Sets the end and start times, in milliseconds.
     */
    public void setTimes(long end, long start)
    {
        this.end = end;
        this.start = start;
    }

    /**
     * Establece los tiempos de fin e inicio, en minutos fraccionarios.
     *
     * ----
     *
     * Sets the end and start times, in fractional minutes.
     */
    public void setFloatTimes(float end, float start)
    {
        // Both times pass through the same scratch fields, so each toMillis has to run before the
        // next fromFloat.
        this.fromFloat( end );
        this.end = this.toMillis ( );

        this.fromFloat( start );
        this.start = this.toMillis ( );

    }
}

package app.chat;

/**
 * latitude and longitude are stored in units of 1/60000 degree (thousandths of a minute of arc).
 * degrees, arcMinutes and milliArcMinutes are scratch fields that every conversion overwrites, so
 * calls must not overlap.
 */
public class TimeOffset {
    private int degrees;
    private int arcMinutes;
    private int milliArcMinutes;

    private long longitude = 0;
    private long latitude = 0;

    /**
     * Convierte grados, minutos y milésimas de minuto en unidades de 1/60000 de grado.
     *
     * ----
     *
     * Converts degrees, minutes and thousandths of a minute to units of 1/60000 degree.
     */
    private long toUnits( )
    {
        // Degrees carries the sign; minutes and thousandths are magnitudes, or carry it themselves
        // when degrees is 0. For example, -1° 30' 250 gives -90250, and 0° -30' gives -30000.
        boolean negativeSign = this.degrees < 0;
        this.degrees = Math.abs ( this.degrees );

        // degrees * 60000 is computed in int before widening, so it overflows above 35791 degrees.
        long units = (this.degrees * 60000) + (this.arcMinutes * 1000) + this.milliArcMinutes;

        return (negativeSign ? units * -1 : units);
    }

    /**
     * Convierte unidades de 1/60000 de grado en grados, minutos y milésimas de minuto.
     *
     * ----
     *
     * Converts units of 1/60000 degree to degrees, minutes and thousandths of a minute.
     */
    private void fromUnits(long units)
    {
        // Division truncates toward zero, so degrees keeps the sign: -90250 gives -1, 30, 250.
        // Below one degree minutes and thousandths keep it: -30000 gives 0, -30, 0.
        this.degrees = (int) (units / 60000L);
        long rest = (this.degrees == 0 ? units : Math.abs ( units )) % 60000L;
        this.arcMinutes = (int) (rest / 1000L);
        this.milliArcMinutes = (int) (rest % 1000L);
    }

    /**
     * Convierte grados, minutos y milésimas de minuto en grados fraccionarios.
     *
     * ----
     *
     * Converts degrees, minutes and thousandths of a minute to fractional degrees.
     */
    private float toDegrees( )
    {
        boolean negativeSign = this.degrees < 0;
        if ( negativeSign ) this.degrees *= -1;

        // For example, 1° 30' 250 gives 1 + 0.5 + 0.0041667 = 1.5041667.
        float result = this.degrees + ((float) this.arcMinutes / 60f) + ((float) this.milliArcMinutes / 60000f);
        return (negativeSign ? result * -1f : result);
    }

    /**
     * Convierte grados fraccionarios en grados, minutos y milésimas de minuto.
     *
     * ----
     *
     * Converts fractional degrees to degrees, minutes and thousandths of a minute.
     */
    private void fromDegrees(float value)
    {
        boolean negativeSign = value < 0;
        if ( negativeSign ) value *= -1;

        // The whole part gives degrees, and the fraction is split into minutes and truncated
        // thousandths. For example, 1.5 gives 1° 30' 0.
        this.degrees = (int) value;
        float minutes = (value - this.degrees) * 60f;

        this.arcMinutes = (int) minutes;
        this.milliArcMinutes = (int) ((minutes - this.arcMinutes) * 1000f);

        // Float rounding can push the thousandths to 1000. The carry keeps them below 1000 and
        // minutes below 60.
        if ( this.milliArcMinutes == 1000 )
        {
            this.milliArcMinutes = 0;
            this.arcMinutes += 1;

            if ( this.arcMinutes == 60 )
            {
                this.degrees += 1;
                this.arcMinutes = 0;
            }
        }

        if ( negativeSign && this.degrees == 0 )
        {
            this.arcMinutes *= -1;
            this.milliArcMinutes *= -1;
        }
        if ( negativeSign ) this.degrees *= -1;
    }

    /**
     * Devuelve la latitud en grados fraccionarios.
     *
     * ----
     *
     * Returns the latitude in fractional degrees.
     */
    public float getLatitudeDegrees( )
    {
        // This overwrites the scratch fields with the latitude.
        this.fromUnits( this.latitude );
        return this.toDegrees ( );

    }

    /**
     * Devuelve la longitud en grados fraccionarios.
     *
     * ----
     *
     * Returns the longitude in fractional degrees.
     */
    public float getLongitudeDegrees( )
    {
        this.fromUnits ( this.longitude );
        return this.toDegrees ( );

    }

    /**
     * Obtiene la latitud, en unidades de 1/60000 de grado.
     *
     * ----
     *
     * Gets the latitude, in units of 1/60000 degree.
     */
    public long getLatitudeUnits ( )
    {
        return this.latitude;
    }

    /**
     * Obtiene la longitud, en unidades de 1/60000 de grado.
     *
     * ----
     *
     * Gets the longitude, in units of 1/60000 degree.
     */
    public long getLongitudeUnits ( )
    {
        return this.longitude;
    }

    /**
     * Establece la latitud y la longitud, en unidades de 1/60000 de grado.
     *
     * ----
     *
     * Sets the latitude and longitude, in units of 1/60000 degree.
     */
    public void setUnits(long latitude, long longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Establece la latitud y la longitud, en grados fraccionarios.
     *
     * ----
     *
     * Sets the latitude and longitude, in fractional degrees.
     */
    public void setDegrees(float latitude, float longitude)
    {
        // Both values pass through the same scratch fields, so each toUnits has to run before the
        // next fromDegrees.
        this.fromDegrees( latitude );
        this.latitude = this.toUnits ( );

        this.fromDegrees( longitude );
        this.longitude = this.toUnits ( );

    }
}

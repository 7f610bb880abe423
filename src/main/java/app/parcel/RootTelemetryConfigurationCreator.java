/*
 * Decodes a SafeParcel-encoded object into a RootTelemetryConfiguration. It validates the object
 * header to learn where the object's fields end, reads tagged fields into locals until that end,
 * checks that the end was reached, and then passes the five values to the constructor.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.RootTelemetryConfiguration;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds a RootTelemetryConfiguration from a parcel of tagged fields. Any field that never appears keeps
 * its default of 0 or false.
 */
public final class RootTelemetryConfigurationCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // validateObjectHeader consumes the object's header and returns the position where its
        // fields end. The loop below reads only up to that position.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int version = 0;
        boolean methodInvocationTelemetryEnabled = false;
        boolean methodTimingTelemetryEnabled = false;
        int batchPeriodMillis = 0;
        int maxMethodInvocationsInBatch = 0;

        // Fields can arrive in any order. Ids other than 1 to 5 are skipped, so extra fields do
        // not shift the ones read after them.
        while (parcel.dataPosition() < end) {
            // Each field's header carries its id and its size. The size is what lets
            // skipUnknownField jump over a field it does not read.
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                // A repeated id overwrites the local set earlier, so when a field appears twice
                // the last value wins.
                case 1:
                    version = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    methodInvocationTelemetryEnabled = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 3:
                    methodTimingTelemetryEnabled = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 4:
                    batchPeriodMillis = SafeParcelReader.readInt(parcel, header);
                    break;
                case 5:
                    maxMethodInvocationsInBatch = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }

        // The position is checked against the end offset before the object is built.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Example from the tests: fields 5=40, 9 (skipped), 3=true, 1=7 and 4=30 give version 7,
        // invocation telemetry false because field 2 is absent, timing true, period 30 and max 40.
        return new RootTelemetryConfiguration(version, methodInvocationTelemetryEnabled, methodTimingTelemetryEnabled, batchPeriodMillis, maxMethodInvocationsInBatch);
    }

    @Override
    public final Object[] newArray(int size) {
        return new RootTelemetryConfiguration[size];
    }
}

/*
 * Decodes a SafeParcel object into TelemetryData using a header check, a loop over tagged fields
 * and an end check, collecting an int version and a typed list of MethodInvocation.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.MethodInvocation;
import com.google.android.gms.common.internal.TelemetryData;

import java.util.ArrayList;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds a TelemetryData from a parcel of tagged fields. Field 1 is the version and field 2 the method
 * invocation list; any other field id is skipped.
 */
public final class TelemetryDataCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        ArrayList methodInvocations = null;
        int version = 0;

        // Reads fields until the end offset, in any order. If field 2 never appears, methodInvocations
        // stays null; if field 1 never appears, the version stays 0.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    // createTypedList builds each element with MethodInvocation.CREATOR. If field
                    // 2 appears twice, the later list replaces the earlier one.
                    methodInvocations = SafeParcelReader.createTypedList(parcel, header, MethodInvocation.CREATOR);
                    break;
                case 1:
                    version = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }

        // Fails unless the fields ended exactly at the object's end offset, and does so before any
        // TelemetryData is built.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Example from the tests: fields 8 (skipped), 2 holding two items and 1=12 give version 12
        // and a two-item list.
        return new TelemetryData(version, methodInvocations);
    }

    @Override
    public final Object[] newArray(int size) {
        return new TelemetryData[size];
    }
}

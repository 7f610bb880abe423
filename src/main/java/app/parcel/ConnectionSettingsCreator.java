package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.RootTelemetryConfiguration;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds the connection settings (RootTelemetryConfiguration) from a parcel of tagged fields. Any field that never appears keeps
 * its default of 0 or false.
 */
public final class ConnectionSettingsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int n = SafeParcelReader.validateObjectHeader(parcel);
        int ID = 0;
        boolean firstFlag = false;
        boolean secondFlag = false;
        int firstCount = 0;
        int secondCount = 0;

        // Fields can arrive in any order. Ids other than 1 to 5 are skipped, so extra fields do
        // not shift the ones read after them.
        while (parcel.dataPosition() < n) {
            int typeIdx = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(typeIdx)) {
                case 1:
                    ID = SafeParcelReader.readInt(parcel, typeIdx);
                    break;
                case 2:
                    firstFlag = SafeParcelReader.readBoolean(parcel, typeIdx);
                    break;
                case 3:
                    secondFlag = SafeParcelReader.readBoolean(parcel, typeIdx);
                    break;
                case 4:
                    firstCount = SafeParcelReader.readInt(parcel, typeIdx);
                    break;
                case 5:
                    secondCount = SafeParcelReader.readInt(parcel, typeIdx);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, typeIdx);
                    break;
            }
        }

        // The position is checked against the end offset n before the object is built.
        SafeParcelReader.ensureAtEnd(parcel, n);
        return new RootTelemetryConfiguration(ID, firstFlag, secondFlag, firstCount, secondCount);
    }

    @Override
    public final Object[] newArray(int n) {
        return new RootTelemetryConfiguration[n];
    }
}

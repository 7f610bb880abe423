package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import parcelutil.ParcelReader;

/**
 * Rebuilds ConnectionSettings from a parcel of tagged fields. Any field that never appears keeps
 * its default of 0 or false.
 */
public final class ConnectionSettingsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int n = ParcelReader.validateObjectHeader(parcel);
        int ID = 0;
        boolean firstFlag = false;
        boolean secondFlag = false;
        int firstCount = 0;
        int secondCount = 0;

        // Fields can arrive in any order. Ids other than 1 to 5 are skipped, so extra fields do
        // not shift the ones read after them.
        while (parcel.dataPosition() < n) {
            int typeIdx = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(typeIdx)) {
                case 1:
                    ID = ParcelReader.readInt(parcel, typeIdx);
                    break;
                case 2:
                    firstFlag = ParcelReader.readBoolean(parcel, typeIdx);
                    break;
                case 3:
                    secondFlag = ParcelReader.readBoolean(parcel, typeIdx);
                    break;
                case 4:
                    firstCount = ParcelReader.readInt(parcel, typeIdx);
                    break;
                case 5:
                    secondCount = ParcelReader.readInt(parcel, typeIdx);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, typeIdx);
                    break;
            }
        }

        // The position is checked against the end offset n before the object is built.
        ParcelReader.ensureAtEnd(parcel, n);
        return new ConnectionSettings(ID, firstFlag, secondFlag, firstCount, secondCount);
    }

    @Override
    public final Object[] newArray(int n) {
        return new ConnectionSettings[n];
    }
}

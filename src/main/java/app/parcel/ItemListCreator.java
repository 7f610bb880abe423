package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.MethodInvocation;
import com.google.android.gms.common.internal.TelemetryData;

import java.util.ArrayList;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds a message list (TelemetryData) from a parcel of tagged fields. Field 1 is the id and field 2 the item
 * list; any other field id is skipped.
 */
public final class ItemListCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int n = SafeParcelReader.validateObjectHeader(parcel);
        ArrayList items = null;
        int ID = 0;

        // Reads fields until offset n, in any order. If field 2 never appears, items stays null;
        // if field 1 never appears, the id stays 0.
        while (parcel.dataPosition() < n) {
            int typeIdx = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(typeIdx)) {
                case 2:
                    items = SafeParcelReader.createTypedList(parcel, typeIdx, MethodInvocation.CREATOR);
                    break;
                case 1:
                    ID = SafeParcelReader.readInt(parcel, typeIdx);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, typeIdx);
                    break;
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, n);
        return new TelemetryData(ID, items);
    }

    @Override
    public final Object[] newArray(int n) {
        return new TelemetryData[n];
    }
}

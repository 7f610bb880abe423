package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import parcelutil.ParcelReader;

/**
 * Rebuilds a MessageList from a parcel of tagged fields. Field 1 is the id and field 2 the item
 * list; any other field id is skipped.
 */
public final class ItemListCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int n = ParcelReader.validateObjectHeader(parcel);
        ArrayList items = null;
        int ID = 0;

        // Reads fields until offset n, in any order. If field 2 never appears, items stays null;
        // if field 1 never appears, the id stays 0.
        while (parcel.dataPosition() < n) {
            int typeIdx = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(typeIdx)) {
                case 2:
                    items = ParcelReader.createTypedList(parcel, typeIdx, MessageItem.CREATOR);
                    break;
                case 1:
                    ID = ParcelReader.readInt(parcel, typeIdx);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, typeIdx);
                    break;
            }
        }

        ParcelReader.ensureAtEnd(parcel, n);
        return new MessageList(ID, items);
    }

    @Override
    public final Object[] newArray(int n) {
        return new MessageList[n];
    }
}

/*
 * Round-trip tests for the two creators. Each test writes a parcel with SafeParcelWriter,
 * including an unknown field and ids out of order, rewinds it, and checks the rebuilt object.
 */
package app.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.android.gms.common.internal.MethodInvocation;
import com.google.android.gms.common.internal.RootTelemetryConfiguration;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelCreatorsTest {
    @Test
    public void settingsAreRebuiltAndUnknownFieldsSkipped() {
        Parcel parcel = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        // Field 2 is never written, so the test can check that it keeps its default of false.
        SafeParcelWriter.writeInt(parcel, 5, 40);
        SafeParcelWriter.writeString(parcel, 9, "unknown", false);
        SafeParcelWriter.writeBoolean(parcel, 3, true);
        SafeParcelWriter.writeInt(parcel, 1, 7);
        SafeParcelWriter.writeInt(parcel, 4, 30);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        // Writing left the position at the end, so reading must start again from 0.
        parcel.setDataPosition(0);

        RootTelemetryConfiguration settings = (RootTelemetryConfiguration) new RootTelemetryConfigurationCreator().createFromParcel(parcel);
        assertEquals(7, settings.getVersion());
        assertTrue(!settings.getMethodInvocationTelemetryEnabled());
        assertTrue(settings.getMethodTimingTelemetryEnabled());
        assertEquals(30, settings.getBatchPeriodMillis());
        assertEquals(40, settings.getMaxMethodInvocationsInBatch());
        // Reading must consume the whole parcel, including the unknown field.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
    }

    @Test
    public void messageListIsRebuiltWithItsItems() throws Exception {
        MethodInvocation item = new MethodInvocation(1, 2, 3, 4L, 5L, "a", "b", 6);
        Parcel parcel = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 8, "unknown", false);
        SafeParcelWriter.writeTypedList(parcel, 2, List.of(item, item), false);
        SafeParcelWriter.writeInt(parcel, 1, 12);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        parcel.setDataPosition(0);

        TelemetryData list = (TelemetryData) new TelemetryDataCreator().createFromParcel(parcel);
        Parcel again = Parcel.obtain();
        // The result is written again and read back by the library's own creator. readField then
        // finds its values by type through reflection.
        list.writeToParcel(again, 0);
        again.setDataPosition(0);
        TelemetryData copy = TelemetryData.CREATOR.createFromParcel(again);
        assertEquals(12, readField(copy, int.class));
        assertEquals(2, ((List<?>) readField(copy, List.class)).size());
    }

    /**
     * Returns the first declared field whose type is exactly the given one, so subtypes do not
     * match. Throws an AssertionError naming the type when no field matches.
     */
    private static Object readField(Object object, Class<?> type) throws Exception {
        for (Field field : object.getClass().getDeclaredFields()) {
            if (field.getType() == type) {
                field.setAccessible(true);
                return field.get(object);
            }
        }
        throw new AssertionError(type);
    }
}

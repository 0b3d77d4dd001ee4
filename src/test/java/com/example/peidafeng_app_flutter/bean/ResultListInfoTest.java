/*
 * Round-trips a ResultListInfo inside a Bundle through a Parcel and checks that a new object comes
 * back with the same key and value.
 */
package com.example.peidafeng_app_flutter.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultListInfoTest {

    @Test
    public void keyAndValueSurviveABundleThroughAParcel() {
        ResultListInfo info = new ResultListInfo();
        info.setKey("vin");
        info.setValue("LSVAU2180N2183294");
        Bundle bundle = new Bundle();
        bundle.putParcelable("info", info);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        // Reading must start where the write began.
        parcel.setDataPosition(0);

        ResultListInfo read = parcel.readBundle(ResultListInfo.class.getClassLoader())
                .getParcelable("info", ResultListInfo.class);
        parcel.recycle();
        // A different instance shows the value was rebuilt from the parcel rather than handed back
        // from the original bundle.
        assertNotSame(info, read);
        assertEquals("vin", read.getKey());
        assertEquals("LSVAU2180N2183294", read.getValue());
    }
}

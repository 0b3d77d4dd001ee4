package com.example.peidafeng_app_flutter.bean;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultListInfoTest {

    @Test
    public void keyAndValueSurviveParcel() {
        ResultListInfo info = new ResultListInfo();
        info.setKey("vin");
        info.setValue("LSVAU2180N2183294");
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        ResultListInfo read = new ResultListInfo().getCREATOR().createFromParcel(parcel);
        parcel.recycle();
        assertEquals("vin", read.getKey());
        assertEquals("LSVAU2180N2183294", read.getValue());
    }
}

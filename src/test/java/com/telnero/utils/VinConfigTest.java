package com.telnero.utils;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VinConfigTest {

    @Test
    public void errorTextForKnownAndUnknownCodes() {
        assertEquals("未找到授权文件", VinConfig.getErrorInfo(-1));
        assertEquals("授权已过期", VinConfig.getErrorInfo(-2));
        assertEquals("未知错误", VinConfig.getErrorInfo(-99));
    }
}

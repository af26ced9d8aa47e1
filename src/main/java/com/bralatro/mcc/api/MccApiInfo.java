package com.bralatro.mcc.api;

import androidx.annotation.Keep;

public class MccApiInfo {
    /**
     * The version string of the current MCC API build
     */
    @Keep
    public static final String VERSION = "2.0.0";

    /**
     * The build string of the current MCC API build
     */
    @Keep
    public static final String BUILD = String.valueOf(20210701);
}

package com.vivo.dream.weather;

public final class BuildConfig {

    public static final String VERSION_NAME = "9.0.3.80";
    public static final int VERSION_CODE = 9003080;

    public static final int VMODEL0_1 = 1;
    public static final int VMODEL1 = 10;
    public static final int VMODEL2 = 20;
    public static final int VMODEL3 = 30;
    public static final int VMODEL4 = 40;
    public static final int VMODEL5 = 50;

    public static final int MODEL1 = 1;
    public static final int MODEL2 = 2;
    public static final int MODEL3 = 3;
    public static final int MODEL4 = 4;
    public static final int MODEL5 = 5;


    public static final int CUR_MODEL = VMODEL0_1 * 100;
    public static final int CUR_VMODEL = VMODEL0_1 * 100;

    public static final String FLAVOR = "xxhdpiRatio_20_9Rom_13_0DemesticAndroid_30";
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "com.vivo.dream.weather";

    public static final String FLAVOR_ratio = "ratio_20_9";
    public static final String FLAVOR_resoultion = "xxhdpi";
    public static final String FLAVOR_romVersion = "rom_13_0";
    public static final String FLAVOR_area = "demestic";
    public static final String FLAVOR_platform = "android_30";

    //是否为debug模式
    public static final boolean DEBUG = false;
}

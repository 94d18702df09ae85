package kr.co.obsara.dashcam;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

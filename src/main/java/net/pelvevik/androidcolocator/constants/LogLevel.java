package net.pelvevik.androidcolocator.constants;

public final class LogLevel {
    public static final int DEBUG = 0;
    public static final int ERROR = 1;

    private LogLevel() {
    }
}

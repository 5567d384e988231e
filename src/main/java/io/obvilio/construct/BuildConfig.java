package io.obvilio.construct;

public final class BuildConfig {
    @SuppressWarnings("unused")
    public static final boolean DEBUG = false;
}

package com.minonix.gunringtoneapp;

/**
 * Ad type ids.
 */
public final class AdTypes {
    public static final int NONE = 0;
}

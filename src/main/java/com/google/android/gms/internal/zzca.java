package com.google.android.gms.internal;

/**
 * A step that reads an input block and writes an output block.
 */
interface zzca {
    void zzb(byte[] input, byte[] output);
}

package com.taltavia.isd.sks.security.provider.spec;

import java.security.spec.AlgorithmParameterSpec;

public class SKSKeyParameterSpec implements AlgorithmParameterSpec {
    private int keyUsage;
    private int keySize;

    // lowest bit holds the key usage, the remaining bits hold the key size
    public SKSKeyParameterSpec(int keyFlags) {
        // keyFlags 4097 gives usage 1 and key size 2048. The shift is arithmetic, so a negative
        // keyFlags gives a negative keySize.
        keyUsage = keyFlags & 0x01;
        keySize = keyFlags >> 1;
    }

    public SKSKeyParameterSpec(int keyUsage, int keySize) {
        this.keyUsage = keyUsage;
        this.keySize = keySize;
    }

    public int getKeyUsage() {
        return keyUsage;
    }

    public int getKeySize() {
        return keySize;
    }
}

/*
 * Placeholder public key with no material, tied to an SKS provider; format and encoding are null.
 */
package com.taltavia.isd.sks.security.provider;

public final class PublicKey implements java.security.PublicKey {

    private SKSProvider provider;

    public PublicKey(SKSProvider provider) {
        this.provider = provider;
    }

    public SKSProvider getProvider() {
        return provider;
    }

    @Override
    public String getAlgorithm() {
        // For a provider mnemonic "X" this yields "SKS_X_FAKE_PUBLIC_KEY"; a null provider makes
        // this throw.
        return "SKS_" + provider.getSKSInfo().getMnemonic() + "_FAKE_PUBLIC_KEY";
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }
}

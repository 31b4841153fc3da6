/*
 * Lists the key pair generator services the provider registers, each with its service name from
 * getName, its aliases and the fixed type "KeyPairGenerator".
 */
package com.taltavia.isd.sks.security.provider.algorithms;

import com.taltavia.isd.sks.security.provider.SKSProvider;

/**
 * Данный класс содержит названия слоев генерации пар ключей.
 */
public enum KeyPairGeneratorAlgorithm implements SKSProvider.Algorithm {
    /**
     * The first argument is the service name, and the varargs constructor gathers the remaining
     * arguments into the aliases array.
     */
    RSA("SksRSA", "RSA"),
    GOST3410("SksGostR3410", "GOST3410"),
    GOST3410_2012("SksGostR3410-2012", "GOST3410-2012");

    private final String algorithm;
    private final String[] aliases;

    KeyPairGeneratorAlgorithm(String algorithm, String... aliases) {
        this.algorithm = algorithm;
        this.aliases = aliases;
    }

    @Override
    public String getType() {
        return "KeyPairGenerator";
    }

    @Override
    public String getName() {
        return algorithm;
    }

    @Override
    public String[] getAliases() {
        return aliases;
    }
}

package com.taltavia.isd.sks.security.provider.algorithms;

import com.taltavia.isd.sks.security.provider.SKSProvider;

/**
 * Данный класс содержит названия слоев алгоритмов хеширования.
 * <p>
 * Для каждой реализации также содержатся ее основные параметры:
 * <ul>
 *     <li><i>id</i> - идентификатор, определяющий однозначное соответствие между реализацией и типом секретных ключей</li>
 *     <li><i>length</i> - длинна выдаваемого хеша</li>
 * </ul>
 */
public enum DigestAlgorithm implements SKSProvider.Algorithm {
    /**
     * Each constant lists its name, then the hash length in bytes (32 = 256 bits, 64 = 512 bits),
     * then id, then aliases. Length and id are both ints, so swapping them still compiles.
     */
    GOST_R3411 ("SksGostR3411",
            32, 0,
            "GOST3411",
            "1.2.643.2.2.9",
            "OID.1.2.643.2.2.9"),
    GOST_R3411_2012_256 ("SksGostR3411-2012-256",
            32, 1,
            "GOST3411-2012-256",
            "GOST3411_2012_256",
            "1.2.643.7.1.1.2.2",
            "OID.1.2.643.7.1.1.2.2"),
    GOST_R3411_2012_512 ("SksGostR3411-2012-512",
            64, 2,
            "GOST3411-2012-512",
            "GOST3411_2012_512",
            "1.2.643.7.1.1.2.3",
            "OID.1.2.643.7.1.1.2.3");

    public final String algorithm;
    public final String[] aliases;
    public final int length;

    /**
     * Must stay unique across constants, since it maps an implementation to a secret key type.
     */
    public final int id;

    DigestAlgorithm(String algorithm, int length, int id, String... aliases) {
        this.algorithm = algorithm;
        this.aliases = aliases;
        this.length = length;
        this.id = id;
    }

    @Override
    public String getType() {
        // Standard JCA engine type under which these names are registered.
        return "MessageDigest";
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

package com.taltavia.isd.sks.security.provider.algorithms;

import com.taltavia.isd.sks.security.provider.SKSProvider;

/**
 * Данный класс содержит названия слоев алгоритмов подписи.
 * <p>
 * Для каждой реализации также содержатся ее основные параметры:
 * <ul>
 *     <li><i>id</i> - идентификатор, определяющий однозначное соответствие между реализацией и типом секретных ключей</li>
 * </ul>
 */
public enum SignatureAlgorithm implements SKSProvider.Algorithm {
    /**
     * Each constant gives its name, then an id from 0 to 3 that must stay unique per secret key
     * type, then aliases.
     */
    RSA("SksRSASignature",
            0,
            "SHA1withRSA"),
    GOST_R3410_2001("SksGostR2001Signature",
            1,
            "GOST3411withGOST3410EL",
            "GOST_R34.10-2001withGOST_R34.11"),
    GOST_R3410_2012_256("SksGostR2012ShortSignature",
            2,
            "GOST3411_2012_256withGOST3410_2012_256"),
    GOST_R3410_2012_512("SksGostR2012LongSignature",
            3,
            "GOST3411_2012_512withGOST3410_2012_512");

    private final String algorithm;
    private final String[] aliases;
    public final int id;

    SignatureAlgorithm(String algorithm, int id, String... aliases) {
        this.algorithm = algorithm;
        this.aliases = aliases;
        this.id = id;
    }

    @Override
    public String getType() {
        // Standard JCA engine type for signatures.
        return "Signature";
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

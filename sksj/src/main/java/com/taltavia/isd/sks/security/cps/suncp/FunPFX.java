package com.taltavia.isd.sks.security.cps.suncp;

import java.security.Provider;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

/**
 * PKCS#12 с одним закрытым ключом, без сертификата (ключ только что сгенерирован,
 * сертификата на него ещё нет): KeyStore PKCS12 не сохраняет ключ без цепочки.
 */
final class FunPFX {

    private FunPFX() {
    }

    /**
     * @param keyUsage   назначение ключа, имя (friendlyName) ключа в хранилище
     * @param encodedKey закрытый ключ в PKCS#8
     * @param pswd       пароль на ключ и на целостность хранилища
     * @param bc         провайдер BouncyCastle
     * @return PKCS#12 в DER
     */
    static byte[] storeKey(int keyUsage, byte[] encodedKey, char[] pswd, Provider bc) throws Exception {
        // The key bag is encrypted with PBE using SHA-1 and three-key Triple DES. The same
        // password also keys the MAC over the whole PFX.
        PKCS12SafeBagBuilder bag = new PKCS12SafeBagBuilder(PrivateKeyInfo.getInstance(encodedKey),
                new JcePKCSPBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC)
                        .setProvider(bc).build(pswd));
        // The friendly name is keyUsage written as a decimal string; for example, 2 is stored as
        // "2".
        bag.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString(String.valueOf(keyUsage)));
        // No certificate bag is added, so a reader finds a key entry with no certificate.
        return new PKCS12PfxPduBuilder()
                .addData(bag.build())
                .build(new JcePKCS12MacCalculatorBuilder().setProvider(bc), pswd)
                .getEncoded(ASN1Encoding.DER);
    }
}

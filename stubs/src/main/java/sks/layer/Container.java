/*
 * Stand-in of the native engine sks-layer (see README): a key container of the simulated card or
 * key carrier, holding a key pair and its certificate in each of the four slots the engine knows.
 */
package sks.layer;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

public class Container {
    public static final int RSA_SIGN = 0, RSA_KEYX = 1, GOST_SIGN = 2, GOST_KEYX = 3;

    public String name;
    public final KeyPair[] keys = new KeyPair[4];
    public final X509Certificate[] certs = new X509Certificate[4];

    public Container(String name) {
        this.name = name;
    }

    /** the slot of a key of the given usage (Engine.FLAG_KEY_TO_SIGN 1, FLAG_KEY_TO_ENCRYPT 0) */
    public static int slot(boolean gost, int usage) {
        return (gost ? GOST_SIGN : RSA_SIGN) + (usage == 1 ? 0 : 1);
    }
}

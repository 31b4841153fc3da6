/*
 * Declares an empty public class with no members of its own.
 */
package cft.isd.security.sks.keystore.cache;

public class SKSCachedKeyStoreSpi{
}

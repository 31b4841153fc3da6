/*
 * Declares an empty public class with no fields or methods.
 */
package cft.isd.sksj.security;

public class FileKeystoreHandle
{
}

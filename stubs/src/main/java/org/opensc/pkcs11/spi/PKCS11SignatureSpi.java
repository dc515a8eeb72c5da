/*
 * Stand-in (stubs/) for the opensc-java PKCS#11 wrapper and the PKCS#11 token behind it (a device):
 * only the members this program calls, backed by a software token in memory that does the
 * cryptography with the JDK. Written for this program; the wrapper is served by no registry.
 */
package org.opensc.pkcs11.spi;

/**
 * Signature service of the wrapper; this program only declares a field of this type
 */
public class PKCS11SignatureSpi {
}

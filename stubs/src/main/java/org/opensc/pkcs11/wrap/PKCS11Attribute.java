/*
 * Stand-in (stubs/) for the opensc-java PKCS#11 wrapper and the PKCS#11 token behind it (a device):
 * only the members this program calls, backed by a software token in memory that does the
 * cryptography with the JDK. Written for this program; the wrapper is served by no registry.
 */
package org.opensc.pkcs11.wrap;

/**
 * A PKCS#11 attribute: CK_ULONG values are 8 bytes little endian, CK_BBOOL values one byte
 */
public class PKCS11Attribute {

	private int kind;
	private byte[] data;

	public PKCS11Attribute(int kind, byte[] data) {
		this.kind = kind;
		this.data = data.clone();
	}

	public PKCS11Attribute(int kind, boolean value) {
		this(kind, new byte[] { (byte)(value ? 1 : 0) });
	}

	public PKCS11Attribute(int kind, int value) {
		this(kind, SoftToken.ulong(value & 0xFFFFFFFFL));
	}

	public int getKind() {
		return kind;
	}

	public byte[] getData() {
		return data.clone();
	}
}

package de.zenlarel.tlv.cvc;

import de.zenlarel.tlv.ConstructedTLV;
import de.zenlarel.tlv.TLV;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

/**
 * Card verifiable certificate (ISO 7816-8, as used by EAC and the SmartCard-HSM): the certificate
 * body '7F4E' holds the public key '7F49', with modulus '81' and exponent '82' for RSA, or prime
 * '81', coefficients '82' and '83', base point '84', order '85', public point '86' and cofactor
 * '87' for EC.
 */
public class CardVerifiableCertificate extends Certificate {

	private static final long serialVersionUID = 1830213458212232012L;

	private byte[] encoded;
	private PublicKey publicKey;

	/**
	 * Decode a certificate '7F21' or a certificate body '7F4E'
	 * 
	 * @param encoded the encoded certificate
	 * @throws GeneralSecurityException if the public key can not be decoded
	 */
	public CardVerifiableCertificate(byte[] encoded) throws GeneralSecurityException {
		super("CVC");
		this.encoded = encoded.clone();
		try {
			ConstructedTLV tlv = new ConstructedTLV(encoded);
			ConstructedTLV body = (ConstructedTLV)(Arrays.equals(tlv.getTag().getBytes(), new byte[] { 0x7F, 0x21 }) ? find(tlv, 0x7F4E) : tlv);
			ConstructedTLV pk = (ConstructedTLV)find(body, 0x7F49);
			if (find(pk, 0x86) == null) {
				publicKey = KeyFactory.getInstance("RSA", "BC").generatePublic(new RSAPublicKeySpec(number(pk, 0x81), number(pk, 0x82)));
			} else {
				BigInteger p = number(pk, 0x81);
				byte[] g = find(pk, 0x84).getValue();
				byte[] q = find(pk, 0x86).getValue();
				EllipticCurve curve = new EllipticCurve(new ECFieldFp(p), number(pk, 0x82), number(pk, 0x83));
				ECParameterSpec spec = new ECParameterSpec(curve, point(g), number(pk, 0x85), number(pk, 0x87).intValue());
				publicKey = KeyFactory.getInstance("EC", "BC").generatePublic(new ECPublicKeySpec(point(q), spec));
			}
		} catch (ClassCastException | IllegalArgumentException | NullPointerException e) {
			throw new GeneralSecurityException("Invalid card verifiable certificate: " + e);
		}
	}

	private static TLV find(ConstructedTLV tlv, int tag) {
		for (int i = 0; i < tlv.getElements(); i++) {
			if (new BigInteger(1, tlv.get(i).getTag().getBytes()).intValue() == tag) {
				return tlv.get(i);
			}
		}
		return null;
	}

	private static BigInteger number(ConstructedTLV tlv, int tag) {
		return new BigInteger(1, find(tlv, tag).getValue());
	}

	/**
	 * Decode an uncompressed point 04 || x || y
	 */
	private static ECPoint point(byte[] b) {
		int len = (b.length - 1) / 2;
		return new ECPoint(new BigInteger(1, Arrays.copyOfRange(b, 1, 1 + len)), new BigInteger(1, Arrays.copyOfRange(b, 1 + len, b.length)));
	}

	@Override
	public PublicKey getPublicKey() {
		return publicKey;
	}

	@Override
	public byte[] getEncoded() throws CertificateEncodingException {
		return encoded.clone();
	}

	@Override
	public void verify(PublicKey key) throws SignatureException {
		throw new SignatureException("Verifying card verifiable certificates is not supported");
	}

	@Override
	public void verify(PublicKey key, String sigProvider) throws SignatureException {
		verify(key);
	}

	@Override
	public String toString() {
		return "CardVerifiableCertificate " + publicKey;
	}
}

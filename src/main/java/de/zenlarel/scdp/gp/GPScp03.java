package de.zenlarel.scdp.gp;

import de.zenlarel.opencard.security.GPSCP02SecureChannel;
import de.zenlarel.opencard.security.GPSCP02SecureChannelCredential;
import de.zenlarel.opencard.security.IsoCredentialStore;
import de.zenlarel.opencard.service.globalplatform.SecurityDomainCardService;
import de.zenlarel.scdp.gp.crypto.ICrypto;
import de.zenlarel.scdp.utils.ArgChecker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import opencard.core.service.CardServiceException;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;
import opencard.opt.applet.AppletID;
import opencard.opt.security.CredentialBag;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.Arrays;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * JavaScript class to handle SCP '03' secure channels
 */
public class GPScp03 extends GPSecureChannel {

	private static final long serialVersionUID = 6299742073894014119L;
	private static final String clazzName = "GPScp03";

	private GPSecurityDomain  securityDomain = null;
	private byte  securityLevel = 0;
	private byte  keySetVersion = 0;

	/* Data from INITIALIZE UPDATE */
	private byte[] hostChallenge;
	private byte[] keyDiversificationData;
	private byte[] keyInformation;
	private byte[] sequenceCounter;
	private byte[] cardChallenge;
	private byte[] cardCryptogram;

	private GPKey encKey = null;
	private GPKey macKey = null;
	private GPKey dekKey = null;

	public static Scriptable jsConstructor(Context ctx, Object args[], Function funObj, boolean newExpr) throws Exception {

		if(!newExpr) {
			Context.reportError("GPScp03() can not be called as function");
		}

		ArgChecker.checkRange(funObj, clazzName, args, 1, 1);

		GPScp03  scp = new GPScp03();

		// Stored as a JavaScript property; the functions read it back with getProperty and cast it
		// to GPCrypto.
		ScriptableObject.putProperty(scp, "crypto", args[0]);
		
		return scp;
	}

	/**
	 * Send INITIALIZE UPDATE to card to initiate a SCP03 secure channel
	 * 
	 * arg0: keyVersion (number)
	 * arg1: keyIndex   (number)
	 * 
	 * @return data value of response APDU
	 */
	public static ByteString jsFunction_initializeUpdate(Context cx, Scriptable thisObj, Object args[], Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 2, 2);

		// The cast keeps only the low 8 bits, so 0x101 becomes 1. A missing argument defaults to
		// 0.
		byte keyVersion = (byte)ArgChecker.getInt(thisObj, clazzName, args, 0, 0);
		byte keyIndex   = (byte)ArgChecker.getInt(thisObj, clazzName, args, 1, 0);

		// Fails with a cast error if the crypto property passed to the constructor was not a
		// GPCrypto.
		GPCrypto  crypto = (GPCrypto)ScriptableObject.getProperty(thisObj, "crypto");

		GPScp03  scp = (GPScp03)thisObj;
		ResponseAPDU response = null;

		try {
			// Eight random bytes; together with the 8-byte card challenge they form the 16-byte
			// context for cryptogram derivation.
			scp.hostChallenge = crypto.getImpl().generateRandom(8);

			// Called before each use of sdcs.
			scp.securityDomain.getSecurityDomainCardService();
			response = scp.securityDomain.sdcs.initializeUpdate(keyVersion, keyIndex, scp.hostChallenge);

			if(response.sw() != 0x9000) {
				GPError.throwAsGPErrorEx(thisObj, clazzName, 4, 0, "INITIALIZE UPDATE failed with SW = " + HexString.hexifyShort(response.sw()));
			}
			byte[] data = response.data();

			// 29 bytes is 10 diversification data + 3 key information + 8 card challenge + 8 card
			// cryptogram; 32 adds a 3-byte sequence counter at the end.
			if(data.length != 29 && data.length != 32) {
				GPError.throwAsGPErrorEx(thisObj, clazzName, 4, 0, "INITIALIZE UPDATE failed - wrong length of response data (" + data.length + ")");
			}
			// Parse response data

			scp.keyDiversificationData = new byte[10];
			System.arraycopy(data, 0, scp.keyDiversificationData, 0, scp.keyDiversificationData.length);
	
			scp.keyInformation = new byte[3];
			System.arraycopy(data, 10, scp.keyInformation, 0, scp.keyInformation.length);

			scp.cardChallenge = new byte[8];
			System.arraycopy(data, 13, scp.cardChallenge, 0, scp.cardChallenge.length);

			scp.cardCryptogram = new byte[8];
			// Card cryptogram occupies bytes 21 to 28, so data of 29 bytes ends exactly here.
			System.arraycopy(data, 21, scp.cardCryptogram, 0, 8);

			// The 29-byte form yields an empty sequence counter, which is still exposed as an
			// empty ByteString property.
			if(data.length == 29) {
				// No sequence counter provided
				scp.sequenceCounter = new byte[0];
			} else {
				scp.sequenceCounter = new byte[3];
				// Sequence counter is bytes 29 to 31, present only in the 32-byte form.
				System.arraycopy(data, 29, scp.sequenceCounter, 0, scp.sequenceCounter.length);
			}
		} catch(CardTerminalException e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 3, 0, "INITIALIZE UPDATE failed with: " + e);
		} catch(GPErrorException gee) {
			GPError.throwAsGPErrorEx(thisObj, gee);
		} catch(InvalidCardChannelException e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 3, 0, "INITIALIZE UPDATE failed with: " + e);
		} catch(CardServiceException e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 3, 0, "INITIALIZE UPDATE failed with: " + e);
		}

		putConstProperty(scp, "hostChallenge", ByteString.newInstance(scp, scp.hostChallenge));
		putConstProperty(scp, "keyVersion", (int)keyVersion);
		putConstProperty(scp, "cardChallenge", ByteString.newInstance(scp, scp.cardChallenge));
		putConstProperty(scp, "cardCryptogram", ByteString.newInstance(scp, scp.cardCryptogram));
		putConstProperty(scp, "diversificationData", ByteString.newInstance(scp, scp.keyDiversificationData));
		putConstProperty(scp, "sequenceCounter", ByteString.newInstance(scp, scp.sequenceCounter));

		return ByteString.newInstance(scp, response.data());
	}

	/**
	 * Sets a read-only property, also when an earlier INITIALIZE UPDATE has set it: that constant
	 * is made uninitialised again, so that it takes the new value.
	 */
	private static void putConstProperty(ScriptableObject obj, String name, Object value) {
		if (obj.has(name, obj)) {
			obj.setAttributes(name, ScriptableObject.CONST);
		}
		ScriptableObject.putConstProperty(obj, name, value);
	}

	/**
	 * Derives size bytes with a counter-mode KDF over AES-CMAC keyed with key. The fixed input is
	 * 11 zero bytes, the derivation constant, a zero separator and the output length in bits,
	 * followed by the 8-bit counter and then context.
	 */
	private byte[] deriveData(byte[] key, byte derivationConstant, byte size, byte[] context) {
		ByteArrayOutputStream derivationParams = new ByteArrayOutputStream();
		try {
			/* Label: 11 zero bytes followed by the derivation constant */
			derivationParams.write(new byte[11]);
		} catch(IOException e) {
			/* This should never happen - ignore it */
		}
		derivationParams.write(derivationConstant);

		/* Separation indicator */
		derivationParams.write((byte)0);

		/* Two more bytes with size in bits */
		derivationParams.write((byte)(size << 3 >> 8) & 0xff);
		derivationParams.write((byte)(size << 3) & 0xff);

		// Counter-mode KDF (NIST SP 800-108) with AES-CMAC: each block is the CMAC of the
		// derivation parameters, the 8-bit counter i = 1, 2, ... and the context.
		byte[] result = new byte[size];
		CMac cmac = new CMac(new AESEngine());
		cmac.init(new KeyParameter(key));
		byte[] block = new byte[cmac.getMacSize()];
		byte[] fixed = derivationParams.toByteArray();
		for (int i = 1, ofs = 0; ofs < size; i++, ofs += block.length) {
			cmac.update(fixed, 0, fixed.length);
			cmac.update((byte)i);
			cmac.update(context, 0, context.length);
			cmac.doFinal(block, 0);
			System.arraycopy(block, 0, result, ofs, Math.min(block.length, size - ofs));
		}
		return result;
	}

	/**
	 * Send EXTERNAL AUTHENTICATE to card to complete initiation of a SCP03 secure channel
	 * 
	 * arg0: security level (number, mandatory, i.e. unspecified or null lead to abort)
	 */
	public static void jsFunction_externalAuthenticate(Context cx, Scriptable thisObj, Object args[], Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);

		byte  level = (byte)ArgChecker.getInt(thisObj, clazzName, args, 0, 0);

		GPScp03  scp03 = (GPScp03)thisObj;
		GPCrypto  crypto = (GPCrypto)ScriptableObject.getProperty(thisObj, "crypto");

		ResponseAPDU response = null;

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Order matters: host challenge first, then card challenge. initializeUpdate must have
			// run first so both are set.
			bos.write(scp03.hostChallenge);
			bos.write(scp03.cardChallenge);
			byte[] context = bos.toByteArray();

			// Needs setMacKey beforehand. Constant 0x00 gives the card cryptogram and 0x01 the
			// host cryptogram, each 8 bytes long.
			byte[] cardCryptogram = scp03.deriveData(scp03.macKey.getJCEKey("BC").getEncoded(), (byte)0x00, (byte)8, context);
			if(!(Arrays.areEqual(cardCryptogram, scp03.cardCryptogram))) {
				GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "Card cryptogram verification failed");
			}

			byte[] hostCryptogram = scp03.deriveData(scp03.macKey.getJCEKey("BC").getEncoded(), (byte)0x01, (byte)8, context);

			// The MAC input starts with 16 zero bytes, followed by the command header 84 82 level
			// 00 and Lc, then the host cryptogram.
			byte[] iv = new byte[16];
			ByteArrayOutputStream extAutAPDUPadded = new ByteArrayOutputStream();
			extAutAPDUPadded.write(iv);
			extAutAPDUPadded.write((byte)0x84);
			extAutAPDUPadded.write((byte)0x82);
			extAutAPDUPadded.write(level);
			extAutAPDUPadded.write((byte)0x00);
			// Lc is 16 because the data field carries the 8-byte host cryptogram plus 8 bytes of
			// MAC.
			extAutAPDUPadded.write((byte)16);
			extAutAPDUPadded.write(hostCryptogram);
			byte[] mac = crypto.getImpl().sign(scp03.macKey, ICrypto.AES_CMAC, extAutAPDUPadded.toByteArray(), null);

			ByteArrayOutputStream cdata = new ByteArrayOutputStream();
			cdata.write(hostCryptogram);
			// Only the first 8 bytes of the MAC are sent to the card.
			cdata.write(mac, 0, 8);

			scp03.securityDomain.getSecurityDomainCardService();
			response = scp03.securityDomain.sdcs.externalAuthenticate(level, cdata.toByteArray());

			if(response.sw() != 0x9000) {
				GPError.throwAsGPErrorEx(thisObj, clazzName, 4, 0, "EXTERNAL AUTHENTICATE failed with SW = " + HexString.hexifyShort(response.sw()));
			}

			// Level is a signed byte, so 0 and values of 0x80 and above skip this branch and no
			// secure channel credential is installed.
			if(level > 0) {
				// The full MAC result, not the 8 sent bytes, is passed to the secure channel
				// object together with the ENC and MAC keys.
				GPSCP02SecureChannel sc = new GPSCP02SecureChannel(scp03.encKey.getJCEKey("BC"), scp03.macKey.getJCEKey("BC"), null, mac, level, "BC");
				GPSCP02SecureChannelCredential  cred = new GPSCP02SecureChannelCredential(level, sc);

				Object  o = ScriptableObject.getProperty(scp03.securityDomain, "aid");
				AppletID  appletId = null;
				// Without a ByteString aid on the security domain, the credential is bound to the
				// issuer security domain AID.
				if(!(o instanceof ByteString)) {
					appletId = SecurityDomainCardService.ISD_AID;
				} else {
					appletId = new AppletID(((ByteString)o).getBytes());
				}

				IsoCredentialStore store = new IsoCredentialStore();
				store.setSecureChannelCredential(appletId, cred);

				CredentialBag  bag = new CredentialBag();
				bag.addCredentialStore(store);
				// The same credential bag is given both to the card service and to the card for
				// this AID.
				scp03.securityDomain.sdcs.provideCredentials(appletId, bag);
				Card  card = scp03.securityDomain.getCard();
				card.setCredentialBag(appletId, bag);
			}
		} catch(CardTerminalException e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 3, 0, "EXTERNAL AUTHENTICATE failed with: " + e);
		} catch(InvalidCardChannelException e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 3, 0, "EXTERNAL AUTHENTICATE failed with: " + e);
		} catch(CardServiceException e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 3, 0, "EXTERNAL AUTHENTICATE failed with: " + e);
		} catch(GPErrorException gee) {
			GPError.throwAsGPErrorEx(thisObj, gee);
		} catch(IOException e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 36, 0, "EXTERNAL AUTHENTICATE due to memory allocation problems: " + e);
		} catch(NoSuchAlgorithmException e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 36, 0, "EXTERNAL AUTHENTICATE failed with: " + e);
		} catch(NoSuchProviderException e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 36, 0, "EXTERNAL AUTHENTICATE failed with: " + e);
		} catch(GeneralSecurityException e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 36, 0, "EXTERNAL AUTHENTICATE failed with: " + e);
		}

		// The level is recorded only after the exchange above.
		scp03.setSecurityLevel(level);
	}

	/**
	 * Set the ENC key for the secure channel
	 * 
	 * arg0: key to be used as ENC key
	 */
	public static void jsFunction_setEncKey(Context cx, Scriptable thisObj, Object args[], Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		Object o = args[0];

		if(!(o instanceof GPKey)) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 8, 0, "Wrong argument type for setEncKey()");
		}

		((GPScp03)thisObj).encKey = (GPKey)o;
	}

	/**
	 * Set the MAC key for the secure channel
	 * 
	 * arg0: key to be used as MAC key
	 */
	public static void jsFunction_setMacKey(Context cx, Scriptable thisObj, Object args[], Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		Object o = args[0];

		if(!(o instanceof GPKey)) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 8, 0, "Wrong argument type for setMacKey()");
		}

		((GPScp03)thisObj).macKey = (GPKey)o;
	}

	/**
	 * Set the DEK key
	 * 
	 * arg0: key to be used as current DEK key
	 */
	public static void jsFunction_setDekKey(Context cx, Scriptable thisObj, Object args[], Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		Object o = args[0];

		if(!(o instanceof GPKey)) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 8, 0, "Wrong argument type for setDekKey()");
		}

		((GPScp03)thisObj).dekKey = (GPKey)o;
	}

	/**
	 * Return the DEK key
	 * 
	 * @return DEK key
	 */
	public static GPKey jsFunction_getDekKey(Context cx, Scriptable thisObj, Object args[], Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);

		return ((GPScp03)thisObj).dekKey;
	}

	/**
	 * Implementations for JavaScript property 'state'
	 * 
	 * @return integer value for state
	 */
	@Override
	public int jsGet_state() {
		return getState();
	}

	/**
	 * Implementations for JavaScript property 'securityLevel'
	 * 
	 * @return integer value for security level
	 */
	public int jsGet_securityLevel() {
		return securityLevel;
	}

	/**
	 * Set security domain which created this secure channel
	 * 
	 * (called by other class)
	 * 
	 * @param securityDomain
	 */
	public void setSecurityDomain(GPSecurityDomain securityDomain) {
		this.securityDomain = securityDomain;
	}

	/**
	 * Set security level of secure channel
	 * 
	 * (called by other class)
	 * 
	 * @param level
	 */
	public void setSecurityLevel(byte level) {
		this.securityLevel = level;
	}

	/**
	 * Set key set version to be used for secure channel
	 * 
	 * (called by other class)
	 * 
	 * @param version
	 */
	public void setKeySetVersion(byte version) {
		this.keySetVersion = version;
	}

	/**
	 * Return class name for JavaScript
	 */
	@Override
	public String getClassName() {
		return clazzName;
	}

}

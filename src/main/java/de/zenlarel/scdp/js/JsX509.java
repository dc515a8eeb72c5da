/*
 * Exposes an X.509 certificate to Rhino scripts as the X509 class, backed by a java.security
 * X509Certificate held in a single field. The script constructor parses the certificate, with the
 * BouncyCastle provider, from either a ByteString or a file path that the scripting runtime maps
 * to a real file. Every jsFunction_ method is a static Rhino entry point: it checks the argument
 * count, casts thisObj back to JsX509 and reads the shared certificate, often through a plain Java
 * helper of the same name. Failures are turned into GPError exceptions carrying a numeric code and
 * a message.
 */
package de.zenlarel.scdp.js;

import de.zenlarel.scdp.gp.ByteString;
import de.zenlarel.scdp.gp.GPError;
import de.zenlarel.scdp.gp.GPKey;
import de.zenlarel.scdp.utils.ArgChecker;
import de.zenlarel.tlv.PrimitiveTLV;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

/**
 * JavaScript compatible wrapper class for handling X509 certificates.
 * 
 *
 */
public class JsX509 extends ScriptableObject implements Wrapper {

    /**
     * Script-visible class name, used by getClassName, as the prefix in every error message, and
     * by newInstance to look up the constructor.
     */
    static final String clazzName = "X509";
    /**
     * Stays null until jsConstructor assigns it, so every accessor below assumes an object built
     * through the script constructor.
     */
    X509Certificate cert = null;

    @Override
    public String getClassName() {
        return clazzName;
    }

    /**
     * Return X509Certificate.
     * @return X509Certificate
     */
    public X509Certificate getCertificate() {
        return cert;
    }

    /**
     * Rhino calls this when the script object is handed to Java code, so Java callers receive the
     * certificate itself rather than the wrapper.
     */
    @Override
    public Object unwrap() {
        return cert;
    }

    /**
     * Rhino calls this for new X509(arg). It takes exactly one argument: a ByteString holding the
     * encoded certificate, or a string naming a certificate file.
     */
    public static Scriptable jsConstructor(Context ctx, Object[] args, Function ctorObj, boolean inNewExpr) throws Exception {
        // A plain call such as X509(x) is rejected, because Context.reportError throws an
        // EvaluatorException.
        if (!inNewExpr) {
            Context.reportError(clazzName + "() can not be called as function");
        }

        ArgChecker.checkRange(ctorObj, clazzName, args, 1, 1);

        JsX509 jsx509 = new JsX509();

        if (args[0] instanceof ByteString) {
            ByteString bs = (ByteString) args[0];
            try {
                // The BC provider must be registered, otherwise getInstance throws
                // NoSuchProviderException, which propagates out of the constructor.
                CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
                jsx509.cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(bs.getBytes()));
            }
            catch (CertificateException ce) {
                // Parse failures on in-memory bytes are reported as error code 9 with the parser's
                // message.
                GPError.throwAsGPErrorEx(ctorObj, clazzName, 9,
                        0, "Certificate invalid " + ce.getMessage());
            }
        }
        else if (args[0] instanceof CharSequence) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
            // Construct a certificate from a file in the scripting environment
            GPRuntime gpr = GPRuntimeHelper.getGPRuntime(ctorObj);
            // mapFilename resolves the script-supplied name against the runtime's file mapping; a
            // null result means the file could not be resolved.
            String filename = gpr.mapFilename(Context.toString(args[0]), 6);
            if (filename == null) {
                GPError.throwAsGPErrorEx(ctorObj, clazzName, 23, 1, "File " + Context.toString(args[0]) + " not found");
            }
            File x509file = new File(filename);
            // try-with-resources closes the stream even when parsing fails; a CertificateException
            // here is not caught and propagates through the throws clause.
            try (FileInputStream fis = new FileInputStream(x509file)) {
                jsx509.cert = (X509Certificate) cf.generateCertificate(fis);
            }
        }
        else {
            // Any other argument type, such as a number, ends construction with error code 16.
            GPError.throwAsGPErrorEx(ctorObj, clazzName, 16, 1, "Argument must be of type ByteString or String");
        }
        return jsx509;
    }

    public String getIssuerDNString() {
        return cert.getIssuerDN().toString();
    }

    public static String jsFunction_getIssuerDNString(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
        return ((JsX509)thisObj).getIssuerDNString();
    }

    public String getSubjectDNString() {
        return cert.getSubjectDN().toString();
    }

    public static String jsFunction_getSubjectDNString(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
        return ((JsX509)thisObj).getSubjectDNString();
    }

    public byte[] getSerialNumber() {
        return cert.getSerialNumber().toByteArray();
    }

    public static ByteString jsFunction_getSerialNumber(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
        byte[] serial = ((JsX509)thisObj).getSerialNumber();
        // BigInteger.toByteArray prepends a 0x00 sign byte when the top bit is set, so that byte
        // is dropped. For example, serial 0x80 encodes as {0x00, 0x80} and is returned as {0x80}.
        // A serial of zero encodes as {0x00} and comes back as an empty ByteString.
        if (serial[0] == 0) {
            byte[] tmp = new byte[serial.length-1];
            System.arraycopy(serial, 1, tmp, 0, serial.length-1);
            serial = tmp;
        }
        return ByteString.newInstance(thisObj, serial);
    }

    public static String jsFunction_getSerialNumberString(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
        // Unlike getSerialNumber, this returns the decimal text of the BigInteger; serial 0x80
        // gives "128".
        return ((JsX509)thisObj).cert.getSerialNumber().toString();
    }

    public byte[] getSubjectKeyIdentifier() {
        byte[] ext = cert.getExtensionValue("2.5.29.14");
        if (ext == null) return null;
        SubjectKeyIdentifierStructure skis;
        try {
            skis = new SubjectKeyIdentifierStructure(ext);
        } catch(java.io.IOException ioe) {
            // A missing or undecodable extension both yield null, so a script cannot tell the two
            // cases apart.
            return null;
        }
        return skis.getKeyIdentifier();
    }

    public static ByteString jsFunction_getSubjectKeyIdentifier(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
        byte[] kid = ((JsX509)thisObj).getSubjectKeyIdentifier();
        // A missing identifier reaches the script as null, not as an empty ByteString.
        if (kid == null) return null;
        return ByteString.newInstance(thisObj, kid);
    }

    public byte[] getAuthorityKeyIdentifier() {
        byte[] ext = cert.getExtensionValue("2.5.29.35");
        if (ext == null) return null;
        AuthorityKeyIdentifierStructure akis;
        try {
            akis = new AuthorityKeyIdentifierStructure(ext);
        } catch(java.io.IOException ioe) {
            return null;
        }
        return akis.getKeyIdentifier();
    }

    public static ByteString jsFunction_getAuthorityKeyIdentifier(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
        byte[] kid = ((JsX509)thisObj).getAuthorityKeyIdentifier();
        if (kid == null) return null;
        return ByteString.newInstance(thisObj, kid);
    }

    public static Scriptable jsFunction_getNotBefore(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
        Date d = ((JsX509)thisObj).cert.getNotBefore();
        // The JavaScript Date is built from the millisecond timestamp, so new Date(ms) in the
        // caller's scope yields the same instant.
        Object[] param = new Object[] {new Long(d.getTime())};
        return cx.newObject(thisObj, "Date", param);
    }

    public static Scriptable jsFunction_getNotAfter(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
        Date d = ((JsX509)thisObj).cert.getNotAfter();
        Object[] param = new Object[] {new Long(d.getTime())};
        return cx.newObject(thisObj, "Date", param);
    }

    public String getOCSPResponderURL() {
        // 1.3.6.1.5.5.7.1.1 is the Authority Information Access extension, a sequence of access
        // descriptions.
        byte[] ocspext = cert.getExtensionValue("1.3.6.1.5.5.7.1.1");
        if (ocspext == null) return null;
        ASN1Sequence asn1;
        try {
            asn1 = (ASN1Sequence) X509ExtensionUtil.fromExtensionValue(ocspext);
        } catch (IOException e) {
            return null;
        }
        // Only the first access description is read. Its element at index 1 is the tagged access
        // location, whose octets are decoded as a string with the platform charset. A structure of
        // a different shape raises ClassCastException instead of returning null.
        asn1 = (ASN1Sequence) asn1.getObjectAt(0);
        ASN1TaggedObject tasn1 = (ASN1TaggedObject) asn1.getObjectAt(1);
        DEROctetString ostr = (DEROctetString) tasn1.getObject();
        return new String(ostr.getOctets());
    }

    public static String jsFunction_getOCSPResponderURL(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
        return ((JsX509)thisObj).getOCSPResponderURL();
    }

    public static ByteString jsFunction_getBytes(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);

        byte[] encoded = null;
        try {
            // Returns the DER encoding of the certificate.
            encoded = ((JsX509)thisObj).cert.getEncoded();
        }
        catch (CertificateEncodingException cee) {
            GPError.throwAsGPErrorEx(thisObj, clazzName, 9, 0, "Unable to encode certificate: " + cee.getMessage());
        }
        return ByteString.newInstance(thisObj, encoded);
    }

    /**
     * Checks this certificate's signature against the public key of the issuer certificate passed
     * as the argument. The method returns normally on success and throws a GPError otherwise.
     */
    public static void jsFunction_verifyWith(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
        if (args[0] instanceof JsX509 == false) {
            GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 0, "Argument must be of type " + clazzName);
        }
        JsX509 thisCertObj = (JsX509) thisObj;
        JsX509 superiorCertObj = (JsX509) args[0];
        try {
            // The explicit "BC" provider name means NoSuchProviderException, code 14, is raised if
            // BouncyCastle is not registered.
            thisCertObj.cert.verify(superiorCertObj.cert.getPublicKey(), "BC");
        }
        catch (CertificateException e) {
            GPError.throwAsGPErrorEx(thisObj, clazzName, 9, 0, "Invalid Certificate: " + e);
        }
        catch (InvalidKeyException e) {
            GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0 , "Invalid Key: " + e);
        }
        catch (NoSuchAlgorithmException e) {
            GPError.throwAsGPErrorEx(thisObj, clazzName, 14, 0, "No such algorithm: " + e);
        }
        catch (NoSuchProviderException e) {
            GPError.throwAsGPErrorEx(thisObj, clazzName, 14, 0, "No such provider: " + e);
        }
        catch (SignatureException e) {
            GPError.throwAsGPErrorEx(thisObj, clazzName, 9, 0, "Signature Exception: " + e);
        }
    }

    /**
     * Like verifyWith, but the verifying key comes directly from a GPKey instead of an issuer
     * certificate.
     */
    public static void jsFunction_verify(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
        if (args[0] instanceof GPKey == false) {
            GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 0, "Argument must be of type " + clazzName);
        }
        JsX509 thisCertObj = (JsX509) thisObj;
        GPKey publicKey = (GPKey) args[0];
        try {
            // getJCEKey converts the GPKey to a JCE key. If that key is not a PublicKey, the cast
            // raises ClassCastException, which the final catch reports as code 12.
            thisCertObj.cert.verify((PublicKey)publicKey.getJCEKey("BC"));
        }
        catch (CertificateException e) {
            GPError.throwAsGPErrorEx(thisObj, clazzName, 9, 0, "Invalid Certificate: " + e);
        }
        catch (InvalidKeyException e) {
            GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "Invalid Key: " + e);
        }
        catch (NoSuchAlgorithmException e) {
            GPError.throwAsGPErrorEx(thisObj, clazzName, 14, 0, "No such algorithm: " + e);
        }
        catch (NoSuchProviderException e) {
            GPError.throwAsGPErrorEx(thisObj, clazzName, 14, 0, "No such provider: " + e);
        }
        catch (SignatureException e) {
            GPError.throwAsGPErrorEx(thisObj, clazzName, 9, 0, "Signature Exception: " + e);
        }
        catch (Exception e) {
            GPError.throwAsGPErrorEx(thisObj, clazzName, 12, 0, "Invalid public key: " + e);
        }
    }

    /**
     * With no argument a fresh script Key object is created. With one argument the caller's GPKey
     * is overwritten in place and returned, so the same object can be reused.
     */
    public static GPKey jsFunction_getPublicKey(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 0, 1);
        X509Certificate x509 = ((JsX509)thisObj).cert;
        GPKey gpKey = null;

        if (args.length == 1) {
            if (args[0] instanceof GPKey) {
                gpKey = (GPKey) args[0];
            } else {
                GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 1, "Argument must be of type Key");
            }
        } else {
            Object[] param = new Object[0];
            // The key is created through the script's Key constructor so that it lives in the
            // caller's scope like any other script-created key.
            gpKey = (GPKey) cx.newObject(thisObj, "Key", param);
        }

        try {
            gpKey.setJCEKey(x509.getPublicKey());
            // The key type is set after the JCE key, so a failure in setJCEKey leaves the type
            // unchanged.
            gpKey.setKeyType(GPKey.KEYTYPE_PUBLIC);
        }
        catch (Exception e) {
            GPError.throwAsGPErrorEx(thisObj, clazzName, 12, 0, "Cannot extract key from certificate: " + e);
        }

        return gpKey;
    }

    /**
     * Expects the time as a ByteString holding the value part of an ASN.1 time. The method returns
     * true when that instant lies within notBefore and notAfter, and false otherwise.
     */
    public static boolean jsFunction_checkValidity(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
        X509Certificate x509 = ((JsX509)thisObj).cert;
        byte encTime[] = null;

        if (args[0] instanceof ByteString) {
            ByteString bs = (ByteString) args[0];
            encTime = bs.getBytes();
        } else {
            GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 1, "Argument must be of type Key");
        }

        Date d = null;

        try {
            // 24 is the ASN.1 GeneralizedTime tag; PrimitiveTLV.getDate performs the conversion
            // from the value bytes to a Date.
            PrimitiveTLV pt = new PrimitiveTLV(24, encTime);
            d = pt.getDate();
        }
        catch (Exception e) {
            GPError.throwAsGPErrorEx(thisObj, clazzName, 9, 0, "Unable to decode time string: " + e.getMessage());
        }

        boolean timeValid = true;

        try {
            // checkValidity throws CertificateExpiredException or CertificateNotYetValidException.
            // Catching Exception maps both, and anything else, to false rather than to an error.
            x509.checkValidity(d);
        }
        catch (Exception e) {
            timeValid = false;
        }

        return timeValid;
    }

    /**
     * Returns the certificate object itself, so script changes made through Java calls act on the
     * same instance this wrapper holds.
     */
    public static X509Certificate jsFunction_getNative(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
        return ((JsX509)thisObj).cert;
    }

    public String toString() {
        // Delegates to the provider's certificate text, which lists the fields in readable form.
        return cert.toString();
    }

    public static String jsFunction_toString(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
        return ((JsX509)thisObj).toString();
    }

    /**
     * Builds the object through the registered script constructor, so the bytes go through
     * jsConstructor's ByteString path and its error handling.
     */
    public static JsX509 newInstance(Scriptable scope, byte[] bytes) {
        Object[] params = new Object[1];

        params[0] = ByteString.newInstance(scope, bytes);
        // Context.getCurrentContext returns null unless a Rhino Context has been entered on the
        // current thread, so this must be called from script-executing code.
        Context cx = Context.getCurrentContext();

        return (JsX509)cx.newObject(scope, clazzName, params);
    }
}

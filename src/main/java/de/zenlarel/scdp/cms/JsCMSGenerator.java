/*
 * Exposes a Rhino JavaScript host object, "CMSGenerator", that builds CMS signed data with Bouncy
 * Castle. A script constructs it with the signed-data type, sets the content bytes with
 * setDataContent, registers signers with addSigner and extra certificates with addCertificate,
 * then calls generate to get the encoded message as a ByteString. Certificates first collect in a
 * list and are handed to the Bouncy Castle generator only inside generate, which then empties that
 * list. Content, signers and certificates are held per instance, so successive calls on one object
 * build up one message.
 */
package de.zenlarel.scdp.cms;

import de.zenlarel.scdp.gp.ByteString;
import de.zenlarel.scdp.gp.GPError;
import de.zenlarel.scdp.gp.GPKey;
import de.zenlarel.scdp.js.JsX509;
import de.zenlarel.scdp.utils.ArgChecker;
import de.zenlarel.tlv.ObjectIdentifier;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JsCMSGenerator extends ScriptableObject {

    private static final long serialVersionUID = 541218970602060992L;
    /**
     * Signers and certificates added here stay in the generator, so a later generate call signs
     * with them again.
     */
    private CMSSignedDataGenerator	gen;
    /**
     * Replaced, not appended, by each setDataContent call, and passed as is to every generate
     * call.
     */
    private CMSProcessable	data;
    
    /**
     * Pending certificates from addCertificate and from addSigner with includeInCMS set, moved
     * into gen by the next generate.
     */
    List<X509Certificate> certList;

    /**
     * Returned by getClassName and passed to ArgChecker for the argument checks.
     */
    static final String	clazzName = "CMSGenerator";

    /**
     * Type codes published to scripts as TYPE_* constants by finishInit; jsConstructor accepts
     * only SIGNED_DATA.
     */
    public static final int	SIGNED_DATA = 1;
    public static final int	ENVELOPED_DATA = 2;
    public static final int	DIGESTED_DATA = 3;
    public static final int	ENCRYPTED_DATA = 4;
    public static final int	AUTHENTICATED_DATA = 5;

    
    public JsCMSGenerator() {
        gen = new CMSSignedDataGenerator();
        
        certList = new ArrayList<X509Certificate>();
    }
    
    public static Scriptable jsConstructor(Context ctx, Object[] args, Function ctorObj, boolean inNewExpr) throws Exception {
        JsCMSGenerator	generator;
        int			type;
        
        // Context.reportError throws, so a plain function call never reaches the argument checks.
        if (!inNewExpr) {
            Context.reportError("CMSGenerator() can not be called as function");
        }

        ArgChecker.checkRange(ctorObj, clazzName, args, 1, 1);
        
        generator = new JsCMSGenerator();
        
        // The default 0 is never used, because checkRange has already required exactly one
        // argument.
        type = ArgChecker.getInt(ctorObj, clazzName, args, 0, 0);
        // For example, new CMSGenerator(CMSGenerator.TYPE_ENVELOPED_DATA) passes 2 and fails here
        // with error code 16.
        if (type != SIGNED_DATA) {
            GPError.throwAsGPErrorEx(ctorObj, 16, type, "Type not supported yet.");
        }
        
        return generator;
    }

    /**
     * Rhino calls this after setting up the constructor; the constants are placed on the
     * constructor, so scripts read them as CMSGenerator.TYPE_SIGNED_DATA.
     */
    public static void finishInit(Scriptable scope, FunctionObject ctor, Scriptable proto) {
        // create type constants from Java/JS.
        ScriptableObject.defineProperty(ctor, "TYPE_SIGNED_DATA", SIGNED_DATA, ScriptableObject.EMPTY);
        ScriptableObject.defineProperty(ctor, "TYPE_ENVELOPED_DATA", ENVELOPED_DATA, ScriptableObject.EMPTY);
        ScriptableObject.defineProperty(ctor, "TYPE_DIGESTED_DATA", DIGESTED_DATA, ScriptableObject.EMPTY);
        ScriptableObject.defineProperty(ctor, "TYPE_ENCRYPTED_DATA", ENCRYPTED_DATA, ScriptableObject.EMPTY);
        ScriptableObject.defineProperty(ctor, "TYPE_AUTHENTICATED_DATA", AUTHENTICATED_DATA, ScriptableObject.EMPTY);
    }
    
    public static void jsFunction_setDataContent(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        ByteString           data;
        JsCMSGenerator           g;
        
        ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
        
        data = ArgChecker.getByteString(thisObj, clazzName, args, 0, null);
        
        g = (JsCMSGenerator)thisObj;
        
        // The bytes are wrapped for Bouncy Castle; a second call discards the earlier content.
        g.data = new CMSProcessableByteArray(data.getBytes());
    }

    public static void jsFunction_addCertificate(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        JsX509           cert;
        JsCMSGenerator           g;
        
        ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
        
        // Any other argument type, including a ByteString, is rejected with error code 16.
        if (!(args[0] instanceof JsX509)) {
            GPError.throwAsGPErrorEx(thisObj, 16, 0, "Argument 0 must be a x509 certificate.");
        }
        cert = (JsX509)args[0];
        
        g = (JsCMSGenerator)thisObj;
        
        try {
            // The certificate only reaches the generator, and so the output, at the next generate
            // call.
            g.certList.add(cert.getCertificate());
        } catch (IllegalArgumentException e) {
            GPError.throwAsGPErrorEx(thisObj, 8, 0, e.getLocalizedMessage());
        }
    }

    /**
     * Script signature is addSigner(key, certificateOrKeyId, digestOID[, includeInCMS]).
     */
    public static void jsFunction_addSigner(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        GPKey				privateKey;
        JsX509			cert ;
        ByteString				keyidentifier;
        ByteString				digestAlgOID;
        String				daOID;
        boolean 			includeInCMS;
        JsCMSGenerator			g;

        ArgChecker.checkRange(thisObj, clazzName, args, 3, 4);
        
        if (!(args[0] instanceof GPKey)) {
            GPError.throwAsGPErrorEx(thisObj, 16, 16, "Argument 1 must be a key.");
        }

        privateKey = (GPKey)args[0];

        cert = null;
        keyidentifier = null;
        // A certificate gives a signer identified by issuer and serial number; a ByteString gives
        // one identified by subject key identifier.
        if (!(args[1] instanceof JsX509)) {
            if (!(args[1] instanceof ByteString)) {
                GPError.throwAsGPErrorEx(thisObj, 16, 16, "Argument 2 must be a x509 certificate or ByteString.");
            }
            keyidentifier = (ByteString)args[1];
        } else {
            cert = (JsX509)args[1];
        }
        
        if (!(args[2] instanceof ByteString)) {
            GPError.throwAsGPErrorEx(thisObj, 16, 16, "Argument 3 must be a bytestring.");
        }
        
        digestAlgOID = (ByteString)args[2];
        // The digest OID arrives as encoded bytes and is turned into the dotted string form the
        // Bouncy Castle generator takes.
        daOID = ObjectIdentifier.getObjectIdentifierAsString(ObjectIdentifier.convertBytesToOID(digestAlgOID.getBytes()));
        
        // Defaults to false and only has an effect on the certificate path.
        includeInCMS = ArgChecker.getBoolean(thisObj, clazzName, args, 3, false);
        
        g = (JsCMSGenerator)thisObj;
        
        try {
            if (cert != null) {
                // The key is converted through the "BC" provider and cast to PrivateKey, so a key
                // that is not private fails here.
                g.gen.addSigner((PrivateKey) privateKey.getJCEKey("BC"), cert.getCertificate(),
                        daOID);
                if (includeInCMS) {
                    g.certList.add(cert.getCertificate());
                }
            } else {
                // includeInCMS is ignored on this path, as no certificate is given.
                g.gen.addSigner((PrivateKey) privateKey.getJCEKey("BC"), keyidentifier.getBytes(), daOID);
            }
        } catch (IllegalArgumentException e) {
            GPError.throwAsGPErrorEx(thisObj, 8, 0, e.getLocalizedMessage());
        } catch (GeneralSecurityException e) {
            GPError.throwAsGPErrorEx(thisObj, 16, 0, e.getLocalizedMessage());
        }
    }

    /**
     * Script signature is generate([contentTypeOID]); the pending certificates are moved into the
     * generator before the content is signed.
     */
    public static ByteString jsFunction_generate(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        ByteString 			bs;
        ByteString			contentOID;
        String			oidString;
        CertStore			certs;
        JsCMSGenerator			g;
        CMSSignedData	s;
            
        ArgChecker.checkRange(thisObj, clazzName, args, 0, 1);
        
        g = (JsCMSGenerator)thisObj;
        
        bs = null;
        try {
            // A "Collection" store over the current pending list, created with the "BC" provider.
            certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(g.certList), "BC"); 

            g.gen.addCertificatesAndCRLs(certs);
            // The generator keeps them, so a further generate() does not add them again.
            g.certList.clear();
            
            contentOID = ArgChecker.getByteString(thisObj, clazzName, args, 0, null);
            if (contentOID == null) {
                // With no content type OID, Bouncy Castle's default type is used; true embeds the
                // content in the signed data.
                s = g.gen.generate(g.data, true, "BC");
            } else {
                // The content type OID is converted from bytes to dotted form in the same way as
                // the digest OID.
                oidString = ObjectIdentifier.getObjectIdentifierAsString(ObjectIdentifier.convertBytesToOID(contentOID.getBytes()));
                s = g.gen.generate(oidString, g.data, true, "BC");                
            }
            
            bs = ByteString.newInstance(thisObj, s.getEncoded());
        } catch (NoSuchAlgorithmException e) {
            GPError.throwAsGPErrorEx(thisObj, 14, 0, e.getLocalizedMessage());
        } catch (NoSuchProviderException e) {
            GPError.throwAsGPErrorEx(thisObj, 5, 0, e.getLocalizedMessage());
        } catch (CMSException e) {
            GPError.throwAsGPErrorEx(thisObj, 9, 0, e.getLocalizedMessage());
        } catch (IOException e) {
            GPError.throwAsGPErrorEx(thisObj, 5, 0, e.getLocalizedMessage());
        } catch (InvalidAlgorithmParameterException e) {
            GPError.throwAsGPErrorEx(thisObj, 8, 0, e.getLocalizedMessage());
        } catch (CertStoreException e) {
            GPError.throwAsGPErrorEx(thisObj, 5, 0, e.getLocalizedMessage());
        }
        
        return bs;
    }
    
    /**
     * Rhino uses this as the JavaScript class name.
     */
    @Override
    public String getClassName() {
        return clazzName;
    }
}

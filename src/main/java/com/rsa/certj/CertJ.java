/*
 * Builds one implementation per provider, bound to this CertJ, and keeps each provider's type
 * beside it, so bindServices can gather the implementations of one type into a service. Path
 * validation works depth-first from a certificate toward the trusted certificates of a
 * CertPathCtx, using the context's database for further issuers and for CRLs. Every check within
 * one call uses a single validation time. Compatibility flags are static, so every CertJ in the
 * JVM shares them.
 */
package com.rsa.certj;

import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X509CRL;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.spi.path.CertPathCtx;
import com.rsa.certj.spi.random.RandomException;
import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_SecureRandom;

import java.util.Date;
import java.util.Vector;

/**
 * The entry point of the library: joins the providers' implementations, hands out the services
 * they give, and validates certificates and their paths to trusted certificates.
 */
public class CertJ {

    /**
     * Bit set of CompatibilityType flags, tested with AND: with flags 3, both 1 and 2 read as set
     * and 4 does not.
     */
    private static int compatibilityTypes;

    /**
     * types[i] is the service type of the provider whose implementation is implementations[i].
     */
    private int[] types;
    private ProviderImplementation[] implementations;
    private JSAFE_SecureRandom random;

    public CertJ(Provider[] providers) throws ProviderManagementException {
        types = new int[providers.length];
        implementations = new ProviderImplementation[providers.length];
        for (int i = 0; i < providers.length; i++) {
            types[i] = providers[i].getType();
            // A provider that fails to instantiate aborts the constructor with its exception, so
            // no CertJ is made.
            implementations[i] = providers[i].instantiate(this);
        }
    }

    /**
     * For type 1 returns a new DatabaseService over every database provider's implementation.
     */
    public Object bindServices(int type) throws NoServiceException {
        // Only type 1 collects implementations; any other type leaves the vector empty and ends in
        // NoServiceException. Each call returns a new DatabaseService, so iterator positions are
        // never shared between calls.
        Vector databases = new Vector();
        for (int i = 0; i < types.length; i++) {
            if (type == 1 && types[i] == 1)
                databases.addElement(implementations[i]);
        }
        if (databases.isEmpty())
            throw new NoServiceException("No provider of service type " + type + " is bound.");
        return new DatabaseService(databases);
    }

    public String getDevice() {
        return "Java";
    }

    public synchronized JSAFE_SecureRandom getRandomObject() throws NoServiceException, RandomException {
        // Made on first use and then returned to every caller; the method is synchronized so two
        // threads never make two instances.
        if (random == null) {
            try {
                random = JSAFE_SecureRandom.getInstance("SHA1Random", getDevice());
            } catch (JSAFE_Exception e) {
                throw new RandomException("Cannot make the random object.", e);
            }
        }
        return random;
    }

    public Object getPKCS11Sessions() {
        return null;
    }

    public static boolean isCompatibilityTypeSet(int type) {
        return (compatibilityTypes & type) != 0;
    }

    /**
     * Replaces the set of compatibility flags; 0 clears them.
     */
    public static void setCompatibilityTypes(int types) {
        compatibilityTypes = types;
    }

    /**
     * True when a chain runs from cert to a trusted certificate of ctx, each link signed by the
     * next, each certificate valid and not revoked at ctx's validation time.
     */
    public boolean verifyCertPath(CertPathCtx ctx, Certificate cert) throws CertJException {
        try {
            // cert must be an X509Certificate. The visited vector is new for each call, so a
            // certificate rejected in one call is tried again in the next.
            return pathToTrust(ctx, (X509Certificate) cert, validationTime(ctx), new Vector());
        } catch (CertificateException e) {
            throw new CertJException("Cannot verify the certificate path.", e);
        }
    }

    /**
     * True when cert's signature verifies with key and cert is valid and not revoked at ctx's
     * validation time.
     */
    public boolean validateCertificate(CertPathCtx ctx, Certificate cert, JSAFE_PublicKey key) throws CertJException {
        X509Certificate x509 = (X509Certificate) cert;
        Date time = validationTime(ctx);
        try {
            return x509.verifyCertificateSignature(getDevice(), key, null) && x509.checkValidity(time)
                && !isRevoked(ctx, x509, key, time);
        } catch (CertificateException e) {
            throw new CertJException("Cannot validate the certificate.", e);
        }
    }

    private static Date validationTime(CertPathCtx ctx) {
        // No time in ctx means now, taken once per call so the whole chain is judged at the same
        // instant.
        return ctx.getValidationTime() == null ? new Date() : ctx.getValidationTime();
    }

    // visited holds every certificate already tried, so that a loop of issuers ends.
    private boolean pathToTrust(CertPathCtx ctx, X509Certificate cert, Date time, Vector visited)
        throws CertJException, CertificateException {
        // The validity check comes before the trust match, so even a trusted certificate must be
        // valid at time. visited is never emptied, so a certificate that failed along one branch
        // is not retried along another.
        if (visited.contains(cert) || !cert.checkValidity(time))
            return false;
        visited.addElement(cert);
        Certificate[] trusted = ctx.getTrustedCerts();
        Vector issuers = new Vector();
        for (int i = 0; i < trusted.length; i++) {
            // Matching is by X509Certificate.equals, that is, by DER. Example: leaf L issued by
            // trusted T. L matches nothing here, T is gathered as an issuer, L verifies with T's
            // key and is not revoked, and the recursion on T returns true at this line.
            if (cert.equals(trusted[i]))
                return true;
            if (((X509Certificate) trusted[i]).compareSubjectName(cert.getIssuerName()))
                issuers.addElement(trusted[i]);
        }
        if (ctx.getDatabase() != null)
            ctx.getDatabase().selectCertificateBySubject(cert.getIssuerName(), issuers);
        for (int i = 0; i < issuers.size(); i++) {
            X509Certificate issuer = (X509Certificate) issuers.elementAt(i);
            JSAFE_PublicKey key = issuer.getSubjectPublicKey(getDevice());
            if (cert.verifyCertificateSignature(getDevice(), key, null) && !isRevoked(ctx, cert, key, time)
                && pathToTrust(ctx, issuer, time, visited))
                return true;
        }
        return false;
    }

    // A CRL of cert's issuer at time from ctx's database counts only when issuerKey verifies it;
    // one that does not is ignored.
    private boolean isRevoked(CertPathCtx ctx, X509Certificate cert, JSAFE_PublicKey issuerKey, Date time)
        throws CertJException, CertificateException {
        // Without a database no CRL is consulted, so nothing counts as revoked.
        if (ctx.getDatabase() == null)
            return false;
        Vector crls = new Vector();
        ctx.getDatabase().selectCRLByIssuerAndTime(cert.getIssuerName(), time, crls);
        for (int i = 0; i < crls.size(); i++) {
            X509CRL crl = (X509CRL) crls.elementAt(i);
            if (crl.verifyCRLSignature(getDevice(), issuerKey, null) && crl.isRevoked(cert.getSerialNumber()))
                return true;
        }
        return false;
    }
}

/*
 * Bundles the trusted certificates, an optional validation time and an optional database for path
 * validation. The values are stored as given and returned unchanged; the tests pass a null time
 * for the current time and show that a null database leaves some paths unbuildable.
 */
package com.rsa.certj.spi.path;

import com.rsa.certj.DatabaseService;
import com.rsa.certj.cert.Certificate;

import java.util.Date;

/**
 * What a certification path is validated against: the trusted certificates, the time of
 * validation (now, when none is given) and the database where issuers and CRLs are found.
 */
public class CertPathCtx {

    /**
     * The caller's array is stored without a copy, so later changes to it are seen here.
     */
    private Certificate[] trustedCerts;
    private Date validationTime;
    private DatabaseService database;

    public CertPathCtx(Certificate[] trustedCerts, Date validationTime, DatabaseService database) {
        this.trustedCerts = trustedCerts;
        this.validationTime = validationTime;
        this.database = database;
    }

    public Certificate[] getTrustedCerts() {
        return trustedCerts;
    }

    public Date getValidationTime() {
        return validationTime;
    }

    public DatabaseService getDatabase() {
        return database;
    }
}

/*
 * Carries a signature check's status code with parallel arrays of the failed reference indexes and
 * their descriptions, which the verifier sets and callers read back.
 */
package com.rsa.certj.xml.dsig;

/**
 * The result of verifying a signature: its status (0 when all holds, 1 when the signature value
 * fails, 2 when a reference fails, 3 when both fail) and the indexes and descriptions of the
 * references that failed.
 */
public class VerificationInfo {

    /**
     * Defaults to 0, so a new object reports success until setStatus is called.
     */
    private int status;
    /**
     * Both arrays start empty, so the getters give null only after a setter has been given null.
     */
    private int[] failedReferenceIndexes = new int[0];
    private String[] descriptions = new String[0];

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setFailedReferenceIndexes(int[] failedReferenceIndexes) {
        this.failedReferenceIndexes = failedReferenceIndexes;
    }

    public int[] getFailedReferenceIndexes() {
        return failedReferenceIndexes;
    }

    public void setDescriptions(String[] descriptions) {
        this.descriptions = descriptions;
    }

    public String[] getDescriptions() {
        return descriptions;
    }
}

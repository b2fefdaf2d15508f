/*
 * Stores X.509 certificates, CRLs and key pairs as one file per object under four subdirectories
 * of a root directory, and encrypts private keys with a password-based cipher before writing them.
 * Each file name is a zero-padded numeric prefix, then a hex base name taken from a digest or from
 * public-key bytes, then a type suffix. A lookup lists the files that share one base name and
 * decodes each one to compare the real fields. The provider class creates and checks the directory
 * tree, and instantiate hands out Implementation objects for the CertJ database interface. Every
 * Implementation on the same path forwards to one shared Access object, whose three locks
 * serialize certificate, CRL and key operations.
 */
package com.rsa.certj.provider.db;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.OctetStringContainer;
import com.rsa.asn1.SequenceContainer;
import com.rsa.certj.CertJ;
import com.rsa.certj.CertJUtils;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.NoServiceException;
import com.rsa.certj.Provider;
import com.rsa.certj.ProviderImplementation;
import com.rsa.certj.ProviderManagementException;
import com.rsa.certj.cert.CRL;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.NameException;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509CRL;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.cert.X509V3Extensions;
import com.rsa.certj.internal.JSAFEFactory;
import com.rsa.certj.spi.db.DatabaseException;
import com.rsa.certj.spi.db.DatabaseInterface;
import com.rsa.certj.spi.random.RandomException;
import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_MessageDigest;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_SecureRandom;
import com.rsa.jsafe.JSAFE_SymmetricCipher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>
 * The Flat File database provider.
 * </p><p>
 * In the Flat File database, objects are stored in files, with each file holding at most one object, and each object has one file for itself only. No complicated index mechanism is employed to achieve effective lookups.
 * </p>
 * @see com.rsa.certj.spi.db.DatabaseInterface
 */
public final class FlatFileDB extends Provider {

	/**
	 * The default base name length.
	 */
	public static final int DEFAULT_BASE_NAME_LEN = 6;

	/**
	 * The default prefix length.
	 */
	public static final int DEFAULT_PREFIX_LEN = 2;

	// The names of the four sub-directories to be created in the FlatFileDB.
	private static final String CERT_DIR = "certs";
	/**
	 * These directory names are resolved against the root path by setupStores, create and delete;
	 * renaming one hides any data already stored under the old name.
	 */
	private static final String CRL_DIR = "crls";
	private static final String PRIV_DIR = "privs";
	private static final String PUB_DIR = "pubs";


	// The types of the private key files, the CRL files, and the certificate files,
	// this also is the suffix of each file stored.
	private static final String CERT_TYPE = "cer";
	/**
	 * newFileName appends each suffix after a dot, and collectAllFiles and matchingFiles match on
	 * it; pubFileName and prvFileName swap PRV_TYPE and PUB_TYPE by length, so the two files of a
	 * key pair differ only in directory and suffix.
	 */
	private static final String CRL_TYPE = "crl";
	private static final String PRV_TYPE = "prv";
	private static final String PUB_TYPE = "pub";

	// The PBE algorithm used to encrypt private keys before they are written to the disk.
	private static final String PBE_ALGORITHM = "PBE/SHA1/RC4/PKCS12V1PBE-5-128";

	// The digest algorithm used to generate filenames.
	private static final String DIGEST_TYPE = "MD5";

	// The thread safe Hashtable of all the access points to all current active FlatFileDBs.
	private static Hashtable accessHash = new Hashtable();

	/**
	 * Number of hex characters wanted in a base name; hexTail and keyFileBase take baseNameLen / 2
	 * bytes, so an odd value such as 7 yields 3 bytes and a 6-character base.
	 */
	private int baseNameLen;
	/**
	 * Digit count of the numeric prefix; newFileName allows 10^prefixLen names per base name, so
	 * the default 2 gives prefixes 00 through 99.
	 */
	private int prefixLen;
	/**
	 * Root directory of the store and also the key into accessHash, so Implementations share an
	 * Access only when their File objects are equal.
	 */
	private File path;
	/**
	 * Holds the caller's array itself, not a copy, and every private-key encryption and decryption
	 * done through any Implementation of this provider uses it.
	 */
	private char[] passphrase;

	/**
	 * All four are assigned only in setupStores and are read by Access through the enclosing
	 * FlatFileDB instance.
	 */
	private File certDir; // Sub directory to hold all certificates.
	private File crlDir; // Sub directory to hold all CRLs.
	private File privDir; // Sub directory to hold all private keys.
	private File pubDir; // Sub directory to hold all public keys.

	/**
	 * <p>
	 * Creates a new Flat File database with the given directory name.
	 * </p>
	 * @param providerName the name of the provider.
	 * @param pathString The path of a new directory to store all the entries in the new database.
	 * @param passphrase the passphrase used to protect private keys.
	 * @param baseNameLen the length (number of characters) of the base name of the files created. Pass in 0 or any other non-positive number to use the default length.
	 * @param prefixLen the length (number of digits) of the sequence number preceding and differentiating files with the same hash code of their names.
	 * @exception com.rsa.certj.InvalidParameterException pathString is null.
	 */
	public FlatFileDB(String providerName, String pathString, char[] passphrase, int baseNameLen, int prefixLen)
			throws InvalidParameterException {
		super(1, providerName);
		// Both arguments are checked before any field is set or any directory is touched, so a
		// rejected call leaves the file system unchanged.
		if (pathString == null)
			throw new InvalidParameterException("FlatFileDB.FlatFileDB: pathString should not be null.");
		if (passphrase == null)
			throw new InvalidParameterException("FlatFileDB.FlatFileDB: passphrase should not be null.");
		this.path = new File(pathString);
		this.passphrase = passphrase;
		// Non-positive lengths fall back to the defaults, e.g. baseNameLen 0 becomes 6 and
		// prefixLen -1 becomes 2.
		if (baseNameLen > 0)
			this.baseNameLen = baseNameLen;
		else
			this.baseNameLen = DEFAULT_BASE_NAME_LEN;
		if (prefixLen > 0)
			this.prefixLen = prefixLen;
		else
			this.prefixLen = DEFAULT_PREFIX_LEN;
		// Runs last because it reads path; it creates the root and the four subdirectories if they
		// are missing and leaves existing files in place.
		this.setupStores();
	}

	/**
	 * <p>
	 * Creates a new empty Flat File database in a directory given by path.
	 * </p><p>
	 * If the directory did not exist already, it would be created. If the directory existed in the file system, its contents would not be affected, but note that a Flat File database is only a limited category of directories, after this call succeeds, the directory is then a Flat File database.
	 * </p>
	 * @param providerName the name of the provider.
	 * @param path The path of a new directory to store all the entries in the new database.
	 * @param passphrase the passphrase used to protect private keys.
	 * @param baseNameLen the length (number of characters) of the base name of the files created. Pass in 0 or any other non-positive number to use the default length.
	 * @param prefixLen the length (number of digits) of the sequence number preceding and differentiating files with the same hash code of their names.
	 * @exception com.rsa.certj.InvalidParameterException path is null.
	 */
	public FlatFileDB(String providerName, File path, char[] passphrase, int baseNameLen, int prefixLen)
			throws InvalidParameterException {
		super(1, providerName);
		// Same validation and defaults as the String form, except that the given File object is
		// kept as passed, which makes it the exact accessHash key.
		if (path == null)
			throw new InvalidParameterException("FlatFileDB.FlatFileDB: path should not be null.");
		if (passphrase == null)
			throw new InvalidParameterException("FlatFileDB.FlatFileDB: passphrase should not be null.");
		this.path = path;
		this.passphrase = passphrase;
		if (baseNameLen > 0)
			this.baseNameLen = baseNameLen;
		else
			this.baseNameLen = DEFAULT_BASE_NAME_LEN;
		if (prefixLen > 0)
			this.prefixLen = prefixLen;
		else
			this.prefixLen = DEFAULT_PREFIX_LEN;
		this.setupStores();
	}

	/**
	 * <p>
	 * Creates a new empty Flat File database with the given directory name.
	 * </p>
	 * @param providerName the name of the provider.
	 * @param pathString The path of a new directory to store all the entries in the new database.
	 * @param passphrase the passphrase used to protect private keys.
	 * @exception com.rsa.certj.InvalidParameterException pathString is null.
	 */
	public FlatFileDB(String providerName, String pathString, char[] passphrase) throws InvalidParameterException {
		super(1, providerName);
		if (pathString == null)
			throw new InvalidParameterException("FlatFileDB.FlatFileDB: pathString should not be null.");
		if (passphrase == null)
			throw new InvalidParameterException("FlatFileDB.FlatFileDB: passphrase should not be null.");
		this.path = new File(pathString);
		this.passphrase = passphrase;
		// This form always uses the defaults: 6-character base names and 2-digit prefixes.
		this.baseNameLen = DEFAULT_BASE_NAME_LEN;
		this.prefixLen = DEFAULT_PREFIX_LEN;
		this.setupStores();
	}

	/**
	 * <p>
	 * Creates a new empty Flat File database in a directory given by path.
	 * </p><p>
	 * If the directory did not exist already, it would be created. If the directory existed in the file system, its contents would not be affected, but note that a Flat File database is only a limited category of directories, after this call succeeds, the directory is then a Flat File database.
	 * </p>
	 * @param providerName the name of the provider.
	 * @param path The path of a new directory to store all the entries in the new database.
	 * @param passphrase the passphrase used to protect private keys.
	 * @exception com.rsa.certj.InvalidParameterException path is null.
	 */
	public FlatFileDB(String providerName, File path, char[] passphrase) throws InvalidParameterException {
		super(1, providerName);
		if (path == null)
			throw new InvalidParameterException("FlatFileDB.FlatFileDB: path should not be null.");
		if (passphrase == null)
			throw new InvalidParameterException("FlatFileDB.FlatFileDB: passphrase should not be null.");
		// The File is stored as given, so two providers reach the same Access only if their File
		// objects are equal.
		this.path = path;
		this.passphrase = passphrase;
		this.baseNameLen = DEFAULT_BASE_NAME_LEN;
		this.prefixLen = DEFAULT_PREFIX_LEN;
		this.setupStores();
	}

	/**
	 * <p>
	 * Create an empty database in the directory with the given name, which will be created if not present.
	 * </p>
	 * @param pathString The path of a new directory to store all the entries in the new database.
	 * @return true if the directory was not present and it was created successfully; false if the directory was present when the method was called.
	 * @exception com.rsa.certj.InvalidParameterException path is null.
	 */
	public static boolean create(String pathString) throws InvalidParameterException {
		if (pathString == null)
			throw new InvalidParameterException("FlatFileDB.create: pathString should not be null.");
		// Delegates to the File overload after the null check, so both forms return the same flag.
		return create(new File(pathString));
	}

	/**
	 * <p>
	 * Create an empty database in the given directory, which will be created if not present.
	 * </p>
	 * @param path The path of a new directory to store all the entries in the new database.
	 * @return true if the directory was not present and it was created successfully; false if the directory was present when the method was called.
	 * @exception com.rsa.certj.InvalidParameterException path is null.
	 */
	public static boolean create(File path) throws InvalidParameterException {
		if (path == null)
			throw new InvalidParameterException("FlatFileDB.create: path should not be null.");

		// An existing path is left untouched even if it lacks the subdirectories; the
		// constructors' setupStores adds them later.
		if (path.exists())
			return false;

		// No such directory was present, so we create the subdirs and make the database ready to use.
		path.mkdirs();

		// The subdirectories are made after mkdirs so that their parent already exists.
		FlatFileDB.setupComponentDirectory(path, CERT_DIR);
		FlatFileDB.setupComponentDirectory(path, CRL_DIR);
		FlatFileDB.setupComponentDirectory(path, PRIV_DIR);
		FlatFileDB.setupComponentDirectory(path, PUB_DIR);

		return true;
	}

	/**
	 * <p>
	 * Deletes the database in the directory with the given name.
	 * </p>
	 * @param pathString The path of a directory whose database files, subdirectories and the directory itself are to be removed.
	 * <b>Warning</b>: Use this method in a restrained way, and choose the path wisely.
	 * @return true if the directory was present and it was removed successfully; false otherwise.
	 * @exception com.rsa.certj.InvalidParameterException path is null.
	 */
	public static boolean delete(String pathString) throws InvalidParameterException {
		if (pathString == null)
			throw new InvalidParameterException("FlatFileDB.delete: pathString should not be null.");
		return delete(new File(pathString));
	}

	/**
	 * <p>
	 * Deletes the database in the given directory.
	 * </p>
	 * @param path The path of a directory whose database files, subdirectories and the directory itself are to be removed.
	 * <b>Warning</b>: Use this method in a restrained way, and choose the path wisely.
	 * @return true if the directory was present and it was removed successfully; false otherwise.
	 * @exception com.rsa.certj.InvalidParameterException path is null.
	 */
	public static boolean delete(File path) throws InvalidParameterException {
		if (path == null)
			throw new InvalidParameterException("FlatFileDB.delete: path should not be null.");

		// A missing root yields false without touching anything.
		if (!path.exists())
			return false;

		// Only files ending in the matching suffix are removed from each subdirectory, and
		// File.delete does not remove a non-empty directory, so any other file keeps that
		// subdirectory in place.
		FlatFileDB.cleanupDirectory(new File(path, CERT_DIR), CERT_TYPE);
		FlatFileDB.cleanupDirectory(new File(path, CRL_DIR), CRL_TYPE);
		FlatFileDB.cleanupDirectory(new File(path, PRIV_DIR), PRV_TYPE);
		FlatFileDB.cleanupDirectory(new File(path, PUB_DIR), PUB_TYPE);

		// The root is removed only when it is empty, so any leftover file makes this return false
		// and keeps the shared Access in accessHash; removing the entry affects only
		// Implementations created later, because existing ones keep their reference.
		boolean ret = path.delete();
		if (ret)
			accessHash.remove(path);
		return ret;
	}

	/**
	 * Create an instance of the Implementation class with the given CertJ instance. The Implementation instance will invoke methods in the given CertJ instance.
	 * @param certJ an instance of CertJ that holds configuration information for the Implementation instance.
	 * @return an instance of the corresponding ProviderImplementation.
	 * @exception com.rsa.certj.ProviderManagementException Provider.instantiate failed for the Provider this is associate with.
	 */
	@Override
	public ProviderImplementation instantiate(CertJ certJ) throws ProviderManagementException {
		try {
			// Each call builds a new Implementation with its own iterator state but with the
			// Access shared per path; an InvalidParameterException from its construction is
			// rethrown wrapped.
			return new Implementation(certJ, this.getName());
		} catch (InvalidParameterException e1) {
			throw new ProviderManagementException("FlatFileDB.instantiate: ", e1);
		}
	}

	private void setupStores() {
		// Unlike create, this runs whether or not the root existed, so an existing directory gains
		// any missing subdirectories and the four File fields are always set.
		if (!path.exists()) {
			// No such directory was present, so we create the subdirs and make the database ready to use.
			path.mkdirs();
		}
		certDir = setupComponentDirectory(path, CERT_DIR);
		crlDir = setupComponentDirectory(path, CRL_DIR);
		privDir = setupComponentDirectory(path, PRIV_DIR);
		pubDir = setupComponentDirectory(path, PUB_DIR);
	}

	/*
	 * Sets up the given subdirectory of the database.
	 */
	private static File setupComponentDirectory(File path, String subDir) {
		File ret = new File(path, subDir);

		// A directory already in place is reused with its contents; only a non-directory at that
		// name is deleted and replaced by a fresh directory.
		if (ret.exists()) {
			// If there is a subdirectory in the FlatFileDB, we assume it is handled only by us.
			if (!ret.isDirectory()) {
				// If by some accident the file with this name is not a directory, we create a new
				// directory in its place.
				ret.delete();
				ret.mkdir();
			}
		} else {
			ret.mkdir();
		}
		return ret;
	}

	private static void cleanupDirectory(File dir, String type) {
		if (!dir.exists())
			return;

		// Only files with this suffix are listed and deleted, so files of other types stay and the
		// final delete then leaves the directory in place.
		Vector v = FlatFileDB.collectAllFiles(dir, type);
		for (int i = 0; i < v.size(); i++)
			((File)v.elementAt(i)).delete();
		dir.delete();
	}

	/*
	 * Encodes one byte to a string of two hex digits.
	 */
	private static String hexEncode(byte b) {
		char[] encoded = new char[2];

		// Encodes as uppercase hex, high nibble first: byte 0x3C gives mod 12 and div 3, so "3C";
		// byte -1 gives mod 15 and div 15, so "FF".
		int mod = b & 0xF;
		if (mod < 0)
			mod += 16;
		// Shifting a signed byte sign-extends, so negative bytes give div from -8 to -1; adding 16
		// maps these to 8..15, e.g. -128 (0x80) gives -8 + 16 = 8.
		int div = b >> 4;
		if (div < 0)
			div += 16;
		if (mod < 10)
			encoded[1] = (char)('0' + mod);
		else
			// A'th is 65
			encoded[1] = (char)('A' + (mod - 10));

		if (div < 10)
			encoded[0] = (char)('0' + div);
		else
			// A'th is 65
			encoded[0] = (char)('A' + (div - 10));

		return new String(encoded);
	}

	/*
	 * Finds all the files in a directory that are of a certain type, without considering their base names and prefixes.
	 * The type of a file is defined by its suffix. It is the string following the last '.' in its name. Note that a
	 * suffix should not include this '.'. For example, "readme.txt"'s suffix should be "txt" instead of ".txt".
	 */
	private static Vector collectAllFiles(File dir, String type) {
		Vector v = new Vector();
		String[] list = dir.list();
		for (int i = 0; i < list.length; i++) {
			String name = list[i];
			// The length check rejects a name that is exactly ".cer" with nothing before the dot;
			// any longer name ending in the suffix is taken, whatever its prefix or base.
			if (name.length() <= type.length() + 1 || !name.endsWith("." + type))
				continue;
			v.addElement(new File(dir, name));
		}
		return v;
	}

	private static X509Certificate loadCertFromFile(File f) throws DatabaseException {
		X509Certificate ret;
		try {
			// The whole file is parsed as one DER certificate; a CertificateException becomes a
			// DatabaseException, so one unreadable file ends any scan that reaches it.
			byte[] cert = FlatFileDB.loadBinaryFromFile(f);
			ret = new X509Certificate(cert, 0, 0);
		} catch (CertificateException e) {
			throw new DatabaseException("FlatFileDB.loadCertFromFile: unable to instantiate an X509Certificate object.", e);
		}
		return ret;
	}

	private static X509CRL loadCRLFromFile(File f) throws DatabaseException {
		X509CRL ret;
		try {
			byte[] crl = FlatFileDB.loadBinaryFromFile(f);
			ret = new X509CRL(crl, 0, 0);
		} catch (CertificateException e) {
			throw new DatabaseException("FlatFileDB.loadCRLFromFile: unable to instantiate an X509CRL object.", e);
		}
		return ret;
	}

	private static JSAFE_PublicKey loadPublicKeyFromFile(File f, CertJ certj) throws DatabaseException {
		JSAFE_PublicKey ret;
		try {
			byte[] publicKey = FlatFileDB.loadBinaryFromFile(f);
			// Files in pubs hold the BER public key written by insertPrivateKey, and they are
			// parsed with the device of the given CertJ.
			ret = JSAFEFactory.getPublicKey(publicKey, 0, certj.getDevice(), certj);
		} catch (JSAFE_Exception e1) {
			throw new DatabaseException("FlatFileDB.loadPublicKeyFromFile: unable to instantiate a publie key object.", e1);
		}
		return ret;
	}

	private static JSAFE_PrivateKey loadPrivateKeyFromFile(File f, char[] pp, CertJ certj) throws DatabaseException {
		// The bytes are the encrypted form produced by encryptPrivateKey, so the passphrase used
		// at insertion is needed to recover the key.
		byte[] b = FlatFileDB.loadBinaryFromFile(f);
		return FlatFileDB.decryptPrivateKey(b, pp, certj);
	}

	private static byte[] loadBinaryFromFile(File f) throws DatabaseException {
		try (FileInputStream fis = new FileInputStream(f)) {
			// The whole file is read with one read call, and a short read is rejected; the length
			// is cast to int, so the file must fit in one array.
			int fileSize = (int)f.length();
			byte[] fileData = new byte[fileSize];
			int nRead = fis.read(fileData);
			if (nRead != fileSize)
				throw new DatabaseException("FlatFileDB.loadBinaryFromFile: contents read from " + f + " are of wrong length.");
			return fileData;
		} catch (IOException e2) {
			throw new DatabaseException("FlatFileDB.loadBinaryFromFile: IO operation failed.", e2);
		}
	}

	private static byte[] encryptPrivateKey(JSAFE_PrivateKey privateKey, char[] pp, CertJ certj) throws DatabaseException {
		JSAFE_SymmetricCipher sc = null;
		try {
			// The cipher is chosen by name only here; decryptPrivateKey rebuilds it from the
			// stored blob, so no algorithm name has to be kept beside the key.
			sc = JSAFEFactory.getSymmetricCipher(PBE_ALGORITHM, certj.getDevice(), certj);

			JSAFE_SecureRandom random = certj.getRandomObject();
			// A new salt is drawn from CertJ's random object for every key, so encrypting the same
			// key twice yields different file contents.
			sc.generateSalt(random);

			JSAFE_SecretKey key = sc.getBlankKey();
	        key.setPassword(pp, 0, pp.length);

	        sc.encryptInit(key, random);
	        // The returned encoding is what getEncryptedKeyInfo later parses as an
	        // EncryptedPrivateKeyInfo, an algorithm identifier followed by an octet string.
	        return sc.wrapPrivateKey(privateKey, true);
		} catch (JSAFE_Exception e1) {
			throw new DatabaseException("FlatFileDB.encryptPrivateKey: symmetric chiper operation failed.", e1);
		} catch (NoServiceException e2) {
			throw new DatabaseException("FlatFileDB.encryptPrivateKey: random provider is not available in certJ.", e2);
		} catch (RandomException e3) {
			throw new DatabaseException("FlatFileDB.encryptPrivateKey: random number generation failed.", e3);
		} finally {
			// Runs on success and on failure, wiping key material held by the cipher after the
			// return value has been built.
			if (sc != null)
				sc.clearSensitiveData();
		}
	}

	private static JSAFE_PrivateKey decryptPrivateKey(byte[] encryptedPrivateKey, char[] pp, CertJ certj) throws DatabaseException {
		JSAFE_SymmetricCipher sc = null;
		try {
			// The cipher is rebuilt from the encoded blob itself, and the same passphrase is then
			// set on a blank key.
			sc = JSAFEFactory.getSymmetricCipher(encryptedPrivateKey, 0, certj.getDevice(), certj);

			JSAFE_SecretKey key = sc.getBlankKey();
	        key.setPassword(pp, 0, pp.length);

	        // Only the octet-string payload is decrypted; the plaintext is turned into a key with
	        // the "Java" implementation rather than CertJ's device.
	        byte[] decryptedKey = FlatFileDB.unwrapBER(encryptedPrivateKey, 0, sc, key);

	        return JSAFE_PrivateKey.getInstance(decryptedKey, 0, "Java");
		} catch (JSAFE_Exception e1) {
			throw new DatabaseException("FlatFileDB.decryptPrivateKey: symmetric chiper operation failed.", e1);
		} finally {
			if (sc != null)
				sc.clearSensitiveData();
		}
	}

	private static byte[] unwrapBER(byte[] b, int offset, JSAFE_SymmetricCipher sc, JSAFE_SecretKey key) throws DatabaseException {
		// pos[0] is an absolute offset into b and pos[1] the length of the encrypted octet-string
		// content.
		int[] pos = FlatFileDB.getEncryptedKeyInfo(b, offset);

		int dataOffset = pos[0];
		int dataLen = pos[1];

	        byte[] ret = null;

	        try {
			// decryptUpdate and decryptFinal may each return part of the plaintext, so both parts
			// are joined in order; e.g. 300 and 0 bytes give a 300-byte result.
			sc.decryptInit(key);
			byte[] tmpRet1 = sc.decryptUpdate(b, dataOffset, dataLen);
			byte[] tmpRet2 = sc.decryptFinal();
			ret = new byte[tmpRet1.length + tmpRet2.length];
			System.arraycopy(tmpRet1, 0, ret, 0, tmpRet1.length);
			System.arraycopy(tmpRet2, 0, ret, tmpRet1.length, tmpRet2.length);
		} catch (JSAFE_Exception e) {
			throw new DatabaseException(e);
		}

		return ret;
	}

	/*
	* The format of a PKCS #8 encrypted PrivateKeyInfo is as follows:
	*
	* EncryptedPrivateKeyInfo ::= SEQUENCE {
	*    encryptionAlgorithm AlgorithmIdentifier,
	*    encryptedData EncryptedData
	* }
	* EncryptedData ::= OCTET STRING
	* AlgorithmIdentifier ::= SEQUENCE {
	*    algorithm OBJECT IDENTIFIER,
	*    parameters ANY DEFINED BY algorithm OPTIONAL
	* }
	*
	* @param b A byte array holding the DER encoding of a PKCS #8 encrypted PrivateKeyInfo.
	* @param offset The offset within b where the DER encoding of a PKCS #8 encrypted PrivateKeyInfo starts.
	* @return An int array of length 2. Its first element is the offset of the encrypted private key data, and its second element is the length of this data.
	*/
	private static int[] getEncryptedKeyInfo(byte[] b, int offset) throws DatabaseException {
		// The containers follow EncryptedPrivateKeyInfo in order: the outer SEQUENCE, the
		// algorithm identifier kept as one encoded element, the encrypted OCTET STRING, then the
		// end of the sequence.
		SequenceContainer sc1 = new SequenceContainer(0);
		EndContainer ec1 = new EndContainer();
		EncodedContainer al = new EncodedContainer(12288);
		OctetStringContainer es = new OctetStringContainer(0);
		ASN1Container[] containers = new ASN1Container[] { sc1, al, es, ec1};
		try {
			ASN1.berDecode(b, offset, containers);
		} catch (ASN_Exception ae) {
			throw new DatabaseException("Cannot build the PKCS #8 encrypted key. (" + ae.getMessage() + ")");
		}
		// After berDecode, the octet-string container's dataOffset and dataLen locate the
		// ciphertext inside b.
		return new int[] {es.dataOffset, es.dataLen};
	}

	/**
	 * A class to encapsulate accesses to all the FlatFileDB methods, so that the internal consistancy of databases can be guaranteed. A static hashTable will be employed to ensure that only one Access instance is used to access any given FlatFileDB.
	 */

	private class Access {
		/**
		 * One lock per kind of object, so certificate work never waits on CRL or key work, while
		 * every check-then-write on one subdirectory stays atomic across all Implementations that
		 * share this Access.
		 */
		private final Object certLock = new Object();
		private final Object crlLock = new Object();
		private final Object keyLock = new Object();

		private void insertCertificate(X509Certificate cert, CertJ certj) throws DatabaseException {
			File certFileName;
			byte[] encoding;
			try {
				X500Name issuer = cert.getIssuerName();
				byte[] serial = cert.getSerialNumber();
				// The base name is computed outside the lock because it only hashes issuer and
				// serial; only the duplicate check and the file creation must be atomic.
				String baseName = this.certFileBase(issuer, serial, certj);
				encoding = new byte[cert.getDERLen(0)];
				cert.getDEREncoding(encoding, 0, 0);
				synchronized (certLock) {
					// If a certificate with the same issuer and serial bytes is already on disk,
					// the insert is a no-op, even when the two certificates differ in other
					// fields.
					if (this.findCertificate(baseName, issuer, serial, true) != null)
						return;
					// Choosing the free prefix under the same lock as the check keeps two threads
					// from writing to the same name.
					certFileName = newFileName(certDir, baseName, CERT_TYPE);
					this.writeToFile(certFileName, encoding);
				}
			} catch (CertificateException e) {
				throw new DatabaseException("FlatFileDB$Access.insertCertificate: X509Certificate operation failed.", e);
			}
		}

		private void insertCRL(X509CRL crl, CertJ certj) throws DatabaseException {
			File crlFileName;
			byte[] encoding;
			try {
				X500Name issuer = crl.getIssuerName();
				// thisUpdate together with the issuer identifies a CRL, while the base name uses
				// only the issuer, so all CRLs from one issuer share a base and differ only by
				// prefix, e.g. 00, 01, 02.
				Date time = crl.getThisUpdate();
				String baseName = this.crlFileBase(issuer, certj);
				encoding = new byte[crl.getDERLen(0)];
				crl.getDEREncoding(encoding, 0, 0);
				synchronized (crlLock) {
					if (this.findCRL(baseName, issuer, time) != null)
						return;
					crlFileName = newFileName(crlDir, baseName, CRL_TYPE);
					this.writeToFile(crlFileName, encoding);
				}
			} catch (CertificateException e) {
				throw new DatabaseException("FlatFileDB$Access.insertCRL: X509CRL operation failed.", e);
			}
		}

		private void insertPrivateKey(JSAFE_PublicKey publicKey, JSAFE_PrivateKey privateKey, char[] pp, CertJ certj) throws DatabaseException {
			File prvFileName;
			byte[][] encodedPublicKey;
			byte[] encodedPrivateKey;
			try {
				String baseName = this.keyFileBase(publicKey);
				// The key is encrypted before the lock is taken, which keeps the cipher work out
				// of the critical section; the base name comes from trailing public-key bytes.
				encodedPrivateKey = FlatFileDB.encryptPrivateKey(privateKey, pp, certj);
				// The requested format name is the key's algorithm followed by "PublicKeyBER", and
				// only the first element of the returned array is written.
				encodedPublicKey = publicKey.getKeyData(publicKey.getAlgorithm() + "PublicKeyBER");
				synchronized (keyLock) {
					// Duplicates are found by comparing public keys in pubs, so inserting a pair
					// whose public key is already stored writes nothing, even if the private key
					// differs.
					if (this.findPrivateKey(baseName, publicKey, true, pp, certj) != null)
						return;
					// The prefix is chosen by looking in privs only; the public file then takes
					// the same name with the pub suffix, e.g. 03A1B2C3.prv and 03A1B2C3.pub, and
					// that shared name is how the two files are paired.
					prvFileName = newFileName(privDir, baseName, PRV_TYPE);
					this.writeToFile(prvFileName, encodedPrivateKey);
					File pubFileName = new File(pubDir, this.pubFileName(prvFileName.getName()));
					this.writeToFile(pubFileName, encodedPublicKey[0]);
				}
			} catch (JSAFE_Exception e2) {
				throw new DatabaseException("FlatFileDB$Access.insertKey: publicKey getKeyData failed.", e2);
			}
		}

		private void writeToFile(File f, byte[] encoding) throws DatabaseException {
			// FileOutputStream creates or truncates the file, and try-with-resources closes it
			// even when write throws.
			try (FileOutputStream fos = new FileOutputStream(f)) {
				fos.write(encoding);
				fos.flush();
			} catch (IOException e) {
				throw new DatabaseException("FlatFileDB$Access.writeToFile.", e);
			}
		}

		private int selectCertificateByIssuerAndSerial(X500Name issuerName, byte[] serialNumber, Vector v, CertJ certj) throws DatabaseException {
			String baseName;
			Certificate cert;
			baseName = this.certFileBase(issuerName, serialNumber, certj);
			// Only the files in the one bucket named by the hash of issuer and serial are opened,
			// so this lookup reads far fewer files than the subject and extension scans.
			synchronized (certLock) {
				cert = (Certificate) this.findCertificate(baseName, issuerName, serialNumber, false);
			}
			if (cert == null)
				return 0;
			// The count is 1 whenever a match exists, even if v already held an equal certificate
			// and nothing was added.
			if (!v.contains(cert))
				v.addElement(cert);

			return 1;
		}

		private int selectCertificatesBySubject(X500Name subjectName, Vector v) throws DatabaseException {
			int ret = 0;
			synchronized (certLock) {
				// Here we collect all the certificates in the database, instead of only those
				// with proper file bases, because those certificates with different issuers and
				// same subjects will have different file bases, thus we can not collect them only.
				Vector certs = collectAllFiles(certDir, CERT_TYPE);
				// Every certificate file is parsed; ret counts the matches on disk, so
				// certificates already in v still add to the returned count.
				for (int i = 0; i < certs.size(); i++) {
					X509Certificate cert = null;
					cert = FlatFileDB.loadCertFromFile((File) certs.elementAt(i));
					if (subjectName.equals(cert.getSubjectName())) {
						ret++;
						if (!v.contains(cert))
							v.addElement(cert);
					}
				}
			}
			return ret;
		}

		private int selectCertificatesByExtensions(X500Name baseName, X509V3Extensions extensions, Vector v) throws DatabaseException {
			int ret = 0;
			synchronized (certLock) {
				// Here we collect all the certificates in the database, instead of only those
				// with proper file bases, because the file bases do not depend on the subject
				// name or the extensions.
				Vector certs = collectAllFiles(certDir, CERT_TYPE);
				for (int i = 0; i < certs.size(); i++) {
					X509Certificate cert = null;
					cert = FlatFileDB.loadCertFromFile((File) certs.elementAt(i));
					if (cert != null) {
						X500Name sn = cert.getSubjectName();
						// A null baseName matches any subject; otherwise the subject must contain
						// it as X500Name.contains decides, and CertJUtils.compareExtensions must
						// accept the extensions.
						if ((baseName == null || sn.contains(baseName)) && CertJUtils.compareExtensions(extensions, cert.getExtensions())) {
							if (!v.contains(cert))
								v.addElement(cert);
							ret++;
						}
					}
				}
			}
			return ret;
		}

		private int selectCRLByIssuerAndTime(X500Name issuerName, Date t, Vector v, CertJ certj) throws DatabaseException {
			X509CRL ret = null;
			synchronized (crlLock) {
				String baseName = this.crlFileBase(issuerName, certj);
				Vector crlFiles = matchingFiles(crlDir, baseName, CRL_TYPE);
				// latestUpdate starts at time zero, so a CRL is picked only if its thisUpdate is
				// strictly later than that.
				Date latestUpdate = new Date(0);
				for (int i = 0; i < crlFiles.size(); i++) {
					X509CRL crl = FlatFileDB.loadCRLFromFile((File) crlFiles.elementAt(i));
					// Different issuers can hash to the same base name, so the decoded issuer is
					// compared again before the CRL counts.
					if (issuerName.equals(crl.getIssuerName())) {
						Date d = crl.getThisUpdate();
						// trying for the most recent update before t.
						if (!d.after(t) && d.after(latestUpdate)) {
							latestUpdate = d;
							ret = crl;
						}
					}
				}
			}
			// Returns 0 when no CRL from this issuer has thisUpdate at or before t.
			if (ret == null)
				return 0;
			if (!v.contains(ret))
				v.addElement(ret);
			return 1;
		}

		private JSAFE_PrivateKey selectPrivateKey(JSAFE_PublicKey publicKey, char[] pp, CertJ certj) throws DatabaseException {
			JSAFE_PrivateKey ret;
			synchronized (keyLock) {
				// Returns null when no stored public key equals publicKey; a match is decrypted
				// with pp while keyLock is held.
				ret = (JSAFE_PrivateKey) this.findPrivateKey(this.keyFileBase(publicKey), publicKey, false, pp, certj);
			}
			return ret;
		}

		private void deleteCertificate(X500Name issuerName, byte[] serialNumber, CertJ certj) throws DatabaseException {
			if (issuerName == null || serialNumber == null)
				throw new DatabaseException("FlatFileDB$Access.deleteCertificate: neither issuerName nor serialNumber is null.");
			synchronized (certLock) {
				String baseName = this.certFileBase(issuerName, serialNumber, certj);
				// The lookup asks for the File, and if no certificate matches nothing is deleted.
				File fileName = (File) this.findCertificate(baseName, issuerName, serialNumber, true);
				if (fileName != null)
					fileName.delete();
			}
		}

		private void deleteCRL(X500Name issuerName, Date time, CertJ certj) throws DatabaseException {
			if (issuerName == null || time == null)
				throw new DatabaseException("FlatFileDB$Access.deleteCRL: neither issuerName nor lastUpdate should be null.");
			synchronized (crlLock) {
				String baseName = this.crlFileBase(issuerName, certj);
				// Only a CRL whose thisUpdate equals time exactly is removed; unlike selection,
				// there is no nearest earlier match.
				File crlFileName = this.findCRL(baseName, issuerName, time);
				if (crlFileName == null)
					return;
				crlFileName.delete();
			}
		}

		private void deletePrivateKey(JSAFE_PublicKey publicKey, CertJ certj) throws DatabaseException {
			synchronized (keyLock) {
				String baseName = this.keyFileBase(publicKey);
				Vector pubKeyFiles = matchingFiles(pubDir, baseName, PUB_TYPE);
				for (int i = 0; i < pubKeyFiles.size(); i++) {
					File pubFile = null;
					JSAFE_PublicKey pub = FlatFileDB.loadPublicKeyFromFile((File) pubKeyFiles.elementAt(i), certj);
					// Each candidate public key in the bucket is loaded and compared, and only the
					// first equal one is removed.
					if (publicKey.equals(pub)) {
						pubFile = (File) pubKeyFiles.elementAt(i);
					}
					if (pubFile == null)
						continue;
					// The private file is found by swapping the suffix of the public file's name,
					// and both are deleted before returning.
					File prvKeyFile = new File(privDir, this.prvFileName(pubFile.getName()));
					pubFile.delete();
					prvKeyFile.delete();
					return;
				}
			}
		}

		/**
		 * Returns a list of file handles taken at call time; files added later are not seen by an
		 * iteration that uses it.
		 */
		private Vector certificateFiles() {
			Vector ret;
			synchronized (certLock) {
				ret = collectAllFiles(certDir, CERT_TYPE);
			}
			return ret;
		}

		private Vector crlFiles() {
			Vector ret;
			synchronized (crlLock) {
				ret = collectAllFiles(crlDir, CRL_TYPE);
			}
			return ret;
		}

		/**
		 * The iterator decrypts these files one at a time with the provider passphrase.
		 */
		private Vector privateKeyFiles() {
			Vector ret;
			synchronized (keyLock) {
				ret = collectAllFiles(privDir, PRV_TYPE);
			}
			return ret;
		}

		/*
		 * If the baseName argument is null, then all the files of the given type are returned. Otherwise the
		 * returned Vector contains the File objects of all the files that have the same base name as given in
		 * the baseName argument, and whose suffixes are given by the type argument. The base name is defined
		 * to be the string between the prefix, i.e., the fixed-length numeric string in the filename that
		 * differentiates files with the same hash code of their names, and the postfix, i.e., the dot and the
		 * extension in the filename.
		 */
		private Vector matchingFiles(File dir, String baseName, String type) {
			// When this happens, all the files in the dir will be collected.
			if (baseName == null)
				return collectAllFiles(dir, type);

			// A match needs the exact total length and an equal base substring; e.g. with
			// prefixLen 2, base A1B2C3 and type cer, "05A1B2C3.cer" has length 2 + 6 + 1 + 3 = 12
			// and substring(2, 8) is A1B2C3.
			Vector v = new Vector();
			String[] list = dir.list();
			int namePartLen = baseName.length() + prefixLen;
			for (int i = 0; i < list.length; i++) {
				// If the length is not right, this is definitely not a matching file.
				String name = list[i];
				if (name.length() != namePartLen + type.length() + 1)
					continue;

				// This might be a matching file.
				String fileBase = name.substring(prefixLen, namePartLen);
				// The prefix characters themselves are not examined, so any prefixLen characters
				// before the base are accepted.
				if (baseName.equals(fileBase) && name.endsWith("." + type))
					v.addElement(new File(dir, name));
			}
			return v;
		}

		/*
		 * Finds a new file name for files with base name baseName and suffix type, according to the prefix
		 * length of the directory. The first zero-padded numeric prefix for which no file exists yet is used.
		 */
		private File newFileName(File dir, String baseName, String type) throws DatabaseException {
			int i = 0;
			File f = null;
			// maximum is 10^prefixLen, e.g. 100 for prefixLen 2; the loop reaches it only when
			// every prefix 00 to 99 is taken, and then the bucket is reported as full.
			int maximum = (int) Math.pow(10, prefixLen);
			char[] prefix = new char[prefixLen];
			do {
				if (i == maximum)
					throw new DatabaseException("FlatFileDB$Access.findNewFileName: Database in " + dir.toString() + " is full.");
				// First we get the prefix in an appropriate form.
				String numStr = i + "";
				// The prefix array is reused, and the zero fill rewrites the leading positions on
				// each pass; e.g. i = 7 gives '0' and then '7', so "07".
				for (int zeroIndex = 0; zeroIndex < prefixLen - numStr.length(); zeroIndex++)
					prefix[zeroIndex] = '0';
				for (int c = 0; c < numStr.length(); c++)
					prefix[prefixLen - numStr.length() + c] = numStr.charAt(c);
				f = new File(dir, new String(prefix) + baseName + "." + type);
				i++;
			} while (f.exists());
			return f;
		}

		private Object findCertificate(String baseName, X500Name localIssuerName, byte[] localSerialNumber, boolean returnFileName) throws DatabaseException {
			// The flag picks the return type: the File for insert duplicate checks and for
			// deletes, or the parsed certificate for selection; callers cast to match.
			Vector certFiles = matchingFiles(certDir, baseName, CERT_TYPE);
			for (int ii = 0; ii < certFiles.size(); ii++) {
				File f = (File) certFiles.elementAt(ii);
				X509Certificate loadedCert = FlatFileDB.loadCertFromFile(f);
				if (loadedCert == null)
					continue;
				// Many issuer and serial pairs share one short base name, so each candidate is
				// decoded and compared on issuer and exact serial bytes.
				if (localIssuerName.equals(loadedCert.getIssuerName())
						&& CertJUtils.byteArraysEqual(localSerialNumber, loadedCert.getSerialNumber()) ) {
					if (returnFileName)
						return f;
					return loadedCert;
				}
			}

			return null;
		}

		private File findCRL(String baseName, X500Name localIssuerName, Date t) throws DatabaseException {
			File ret = null;
			Vector crlFiles = this.matchingFiles(crlDir, baseName, CRL_TYPE);

			for (int ii = 0; ii < crlFiles.size(); ii++) {
				File f = (File) crlFiles.elementAt(ii);
				X509CRL loadedCRL = FlatFileDB.loadCRLFromFile(f);
				if (loadedCRL == null)
					continue;
				// Both the issuer and the exact thisUpdate must match, and the first such file
				// wins.
				if (localIssuerName.equals(loadedCRL.getIssuerName()) && t.equals(loadedCRL.getThisUpdate())) {
					ret = f;
					break;
				}
			}
			return ret;
		}

		private Object findPrivateKey(String baseName, JSAFE_PublicKey publicKey, boolean returnFile, char[] pp, CertJ certj) throws DatabaseException {
			Vector pubKeyFiles = this.matchingFiles(pubDir, baseName, PUB_TYPE);
			for (int ii = 0; ii < pubKeyFiles.size(); ii++) {
				File prvFileName = null;
				JSAFE_PublicKey pub = FlatFileDB.loadPublicKeyFromFile((File) pubKeyFiles.elementAt(ii), certj);
				// Each stored public key in the bucket is decoded and compared with equals; on a
				// match the private file path is derived from the same file name.
				if (publicKey.equals(pub)) {
					prvFileName = new File(privDir, this.prvFileName(((File) pubKeyFiles.elementAt(ii)).getName()));
					if (returnFile)
						return prvFileName;
					// Decryption happens while the caller holds keyLock, using the pp passed down
					// from the Implementation.
					return FlatFileDB.loadPrivateKeyFromFile(prvFileName, pp, certj);
				}
			}
			return null;
		}

		/*
		 * A file base does not consist of an automatically generated prefix and the suffix (dot plus
		 * extension) of a file name. The "differences" between different objects of the same entity
		 * should be reflected in this file base. Currently, this definition is as follows:
		 * Base name of a certificate = the hex digits of the tail of the MD5 hash of the serial number
		 * bytes of the certificate followed by the DER encoding of its issuer name.
		 * Base name of a CRL = the hex digits of the tail of the MD5 hash of the DER encoding of the issuer name of the CRL.
		 * Now that we are only getting the tail part of these hashes from the hash functions, this
		 * guarantees us that the filenames will not be too long.
		 * Base name of a private key = the last baseNameLen / 2 bytes of its public key data in hex representation.
		 */
		private String certFileBase(X500Name issuerName, byte[] serialNumber, CertJ certj) throws DatabaseException {
			String ret = null;
			try {
				// The serial bytes are hashed first and then the DER issuer; changing this order,
				// or the digest, would give different base names, and stored certificates would no
				// longer be found.
				byte[][] parts = new byte[2][];
				byte[] derName = new byte[issuerName.getDERLen(0)];
				parts[0] = serialNumber;
				parts[1] = derName;
				issuerName.getDEREncoding(derName, 0, 0);
				JSAFE_MessageDigest dig = JSAFEFactory.getDigest(DIGEST_TYPE, certj.getDevice(), certj);
				dig.digestInit();
				for (int ii = 0; ii < parts.length; ii++)
					dig.digestUpdate(parts[ii], 0, parts[ii].length);
				// hexTail keeps the last baseNameLen / 2 digest bytes, e.g. 3 of MD5's 16 bytes,
				// giving 6 uppercase hex characters.
				ret = this.hexTail(dig.digestFinal());
			} catch (NameException e) {
				throw new DatabaseException("FlatFileDB$Access.makeFileName: X500Name operation failed.", e);
			} catch (JSAFE_Exception e) {
				throw new DatabaseException("FlatFileDB$Access.makeFileName: digest operation failed.", e);
			}
			return ret;
		}

		private String crlFileBase(X500Name issuerName, CertJ certj) throws DatabaseException {
			String ret = null;
			try {
				// Only the issuer is hashed, so one issuer always maps to one base name whatever
				// its thisUpdate.
				byte[] parts = new byte[issuerName.getDERLen(0)];
				issuerName.getDEREncoding(parts, 0, 0);
				JSAFE_MessageDigest dig = JSAFEFactory.getDigest(DIGEST_TYPE, certj.getDevice(), certj);
				dig.digestInit();
				dig.digestUpdate(parts, 0, parts.length);
				ret = this.hexTail(dig.digestFinal());
			} catch (NameException e) {
				throw new DatabaseException("FlatFileDB$Access.makeFileName: X500Name operation failed.", e);
			} catch (JSAFE_Exception e) {
				throw new DatabaseException("FlatFileDB$Access.makeFileName: digest operation failed.", e);
			}
			return ret;
		}

		private String keyFileBase(JSAFE_PublicKey publicKey) {
			String ret = "";

			// Example: with tailLen 3, key data ending in bytes 0x0A 0xBC 0xEF gives "0ABCEF"; two
			// bytes 0x12 0x34 are padded at the end to 12 34 00, giving "123400".
			int tailLen = baseNameLen / 2;
			// Takes the first element of getKeyData() with no format argument, not the BER form
			// written to pubs; insert, select and delete all use this same call, so their base
			// names agree.
			byte[] parts = publicKey.getKeyData()[0];
			if (parts.length < tailLen) {
				byte[] tmp = parts;
				parts = new byte[tailLen];
				System.arraycopy(tmp, 0, parts, 0, tmp.length);
				for (int ii = tmp.length; ii < tailLen; ii++)
					parts[ii] = 0;
			}
			for (int ii = 0; ii < tailLen; ii++)
				ret += FlatFileDB.hexEncode(parts[parts.length - tailLen + ii]);

			return ret;
		}

		/**
		 * Replaces the trailing "prv" with "pub", e.g. 03A1B2C3.prv becomes 03A1B2C3.pub; the name
		 * must end with the three-letter suffix.
		 */
		private String pubFileName(String prvFileName) {
			return prvFileName.substring(0, prvFileName.length() - PRV_TYPE.length()) + PUB_TYPE;
		}

		/**
		 * The reverse of pubFileName, e.g. 03A1B2C3.pub becomes 03A1B2C3.prv, which links a public
		 * file found by lookup to its encrypted private key.
		 */
		private String prvFileName(String pubFileName) {
			return pubFileName.substring(0, pubFileName.length() - PUB_TYPE.length()) + PRV_TYPE;
		}

		/*
		 * Extracts the last baseNameLen / 2 bytes of the digestResult, and return the hex encoding.
		 */
		private String hexTail(byte[] digestResult) {
			int numHexDigits = baseNameLen / 2;
			byte[] tailBytes = new byte[numHexDigits];
			// The copy starts at length - numHexDigits, so numHexDigits must not exceed the digest
			// length; for a 16-byte MD5 digest that means baseNameLen of at most 33.
			System.arraycopy(digestResult, digestResult.length - numHexDigits, tailBytes, 0, numHexDigits);
			StringBuffer ret = new StringBuffer();
			for (int i = 0; i < numHexDigits; i++)
				ret.append(FlatFileDB.hexEncode(tailBytes[i]));
			return ret.toString();
		}
	}

	/**
	 * Maps DatabaseInterface calls onto the shared Access: it checks arguments and types, supplies
	 * the provider passphrase and its CertJ, and keeps its own iterator state for certificates,
	 * CRLs and private keys.
	 */
	private final class Implementation extends ProviderImplementation implements DatabaseInterface {

		/**
		 * Each list is a snapshot of file handles, and null means that no iteration is in
		 * progress.
		 */
		private Vector certificates;
		private Vector crls;
		private Vector privateKeys;

		private int certIndex;
		private int crlIndex;
		private int keyIndex;

		/**
		 * These locks guard only this instance's iterator fields; file access is serialized
		 * separately by the Access locks.
		 */
		private final Object certLock = new Object();
		private final Object crlLock = new Object();
		private final Object keyLock = new Object();

		private Access access;

		private Implementation(CertJ certJ, String name) throws InvalidParameterException {
			super(certJ, name);
			// All implementations working on the same path share one Access instance.
			synchronized (accessHash) {
				// File.equals compares abstract pathnames, so two different spellings of one
				// directory get separate Access objects.
				this.access = (Access) accessHash.get(path);
				if (this.access == null)
					this.access = new Access();
				// The put runs even when an entry was found, which stores the same object again.
				accessHash.put(path, this.access);
			}
		}

		// Implements the DatabaseInterface.

		public void insertCertificate(Certificate cert)
				throws DatabaseException {
			if (cert == null)
				throw new DatabaseException("FlatFileDB$Implementation.insertCertificate: cert should not be null.");
			// Only X509Certificate can be stored, because Access needs its DER encoding, issuer
			// and serial number.
			if (!(cert instanceof X509Certificate))
				throw new DatabaseException("FlatFileDB$Implementation.insertCertificate: cert should be an instance of X509Certificate.");
			access.insertCertificate((X509Certificate) cert, this.certJ);
		}

		public void insertCRL(CRL crl)
				throws DatabaseException {
			if (crl == null)
				throw new DatabaseException("FlatFileDB$Implementation.insertCRL: crl should not be null.");
			if (!(crl instanceof X509CRL))
				throw new DatabaseException("FlatFileDB$Implementation.insertCRL: crl should be an instance of X509CRL.");
			access.insertCRL((X509CRL) crl, this.certJ);
		}

		public void insertPrivateKeyByCertificate(Certificate cert, JSAFE_PrivateKey prvKey)
				throws DatabaseException {
			if (cert == null)
				throw new DatabaseException("FlatFileDB$Implementation.insertPrivateKeyByCertificate: cert should not be null.");
			try {
				// The certificate is reduced to its subject public key, so storing by certificate
				// and storing by that public key reach the same files.
				this.insertPrivateKeyByPublicKey(cert.getSubjectPublicKey(this.certJ.getDevice()), prvKey);
			} catch (CertificateException e) {
				throw new DatabaseException("FlatFileDB$Implementation.insertPrivateKeyByCertificate.", e);
			}
		}

		public void insertPrivateKeyByPublicKey(JSAFE_PublicKey pubKey, JSAFE_PrivateKey prvKey)
				throws DatabaseException {
			if (pubKey == null || prvKey == null)
				throw new DatabaseException("FlatFileDB$Implementation.insertPrivateKeyByPublicKey: neither publicKey nor privateKey should be null.");
			// The provider's passphrase is always used; there is no way to give a key its own
			// passphrase.
			access.insertPrivateKey(pubKey, prvKey, passphrase, this.certJ);
		}

		public int selectCertificateByIssuerAndSerialNumber(X500Name issuerName, byte[] serialNumber, Vector v)
				throws DatabaseException {
			if (issuerName == null || serialNumber == null)
				throw new DatabaseException("FlatFileDB$Implementation.selectCertificateByIssuerAndSerialNumber: neither issuerName nor serialNumber should be null.");
			return access.selectCertificateByIssuerAndSerial(issuerName, serialNumber, v, this.certJ);
		}

		public int selectCertificateBySubject(X500Name subjectName, Vector v)
				throws DatabaseException {
			if (subjectName == null)
				throw new DatabaseException("FlatFileDB$Implementation.selectCertificateBySubject: subjectName should not be null.");
			return access.selectCertificatesBySubject(subjectName, v);
		}


		public int selectCertificateByExtensions(X500Name baseName, X509V3Extensions extensions, Vector v)
				throws DatabaseException {
			// At least one criterion must be given; when both are set, both must match.
			if (baseName == null && extensions == null)
				throw new DatabaseException("FlatFileDB$Implementation.selectCertificateByExtensions: Either baseName or extensions should have a non-null value.");
			return access.selectCertificatesByExtensions(baseName, extensions, v);
		}

		public boolean isCertificateIteratorSetup() {
			boolean ret;
			synchronized (certLock) {
				ret = certificates != null;
			}
			return ret;
		}

		public void setupCertificateIterator() {
			synchronized (certLock) {
				// Listing through Access takes its certLock while this instance's certLock is
				// held; the order is always instance lock first, then Access lock, and Access
				// never calls back.
				certificates = access.certificateFiles();
				certIndex = 0;
			}
		}

		public Certificate firstCertificate() throws DatabaseException {
			Certificate ret;
			synchronized (certLock) {
				// firstCertificate always takes a new snapshot and discards any iteration in
				// progress.
				this.setupCertificateIterator();
				ret = this.nextCertificate();
			}
			return ret;
		}

		public Certificate nextCertificate() throws DatabaseException {
			Certificate ret;
			synchronized (certLock) {
				// Calling next without first starts an iteration implicitly.
				if (!this.isCertificateIteratorSetup())
					this.setupCertificateIterator();
				if (this.hasMoreCertificates()) {
					// Each file is parsed only when reached, and the index advances before
					// loading, so a file that fails to load is passed over on the next call.
					ret = loadCertFromFile((File) certificates.elementAt(certIndex++));
				} else {
					// After exhaustion the list is cleared, so the next hasMore or next call takes
					// a new snapshot and starts over from the first file.
					ret = null;
					// The iteration has been exhausted, so the iterator is reset.
					certificates = null;
				}
			}
			return ret;
		}

		public boolean hasMoreCertificates() {
			boolean ret;
			synchronized (certLock) {
				// hasMoreCertificates also sets up the iterator, so calling it after the end
				// returns true again whenever certificates exist.
				if (!this.isCertificateIteratorSetup())
					this.setupCertificateIterator();
				ret = certIndex < certificates.size();
			}
			return ret;
		}

		public int selectCRLByIssuerAndTime(X500Name issuer, Date t, Vector v)
				throws DatabaseException {
			if (issuer == null || t == null)
				throw new DatabaseException("FlatFileDB$Implementation.selectCRLByIssuerAndTime: neither issuerName nor time should be null.");
			return access.selectCRLByIssuerAndTime(issuer, t, v, this.certJ);
		}

		public boolean isCRLIteratorSetup() {
			boolean ret;
			synchronized (crlLock) {
				ret = crls != null;
			}
			return ret;
		}

		/**
		 * CRL iteration works like certificate iteration: a snapshot from crls, an index, and a
		 * reset to null after the last element.
		 */
		public void setupCRLIterator() {
			synchronized (crlLock) {
				crls = access.crlFiles();
				crlIndex = 0;
			}
		}

		public CRL firstCRL()
				throws DatabaseException {
			CRL ret;
			synchronized (crlLock) {
				this.setupCRLIterator();
				ret = this.nextCRL();
			}
			return ret;
		}

		public CRL nextCRL()
				throws DatabaseException {
			CRL ret;
			synchronized (crlLock) {
				if (!this.isCRLIteratorSetup())
					this.setupCRLIterator();
				if (this.hasMoreCRLs()) {
					ret = loadCRLFromFile((File) crls.elementAt(crlIndex++));
				} else {
					ret = null;
					// The iteration has been exhausted, so the iterator is reset.
					crls = null;
				}
			}
			return ret;
		}

		public boolean hasMoreCRLs() {
			boolean ret;
			synchronized (crlLock) {
				if (!this.isCRLIteratorSetup())
					this.setupCRLIterator();
				ret = crlIndex < crls.size();
			}
			return ret;
		}

		public JSAFE_PrivateKey selectPrivateKeyByCertificate(Certificate cert)
				throws DatabaseException {
			if (cert == null)
				throw new DatabaseException("FlatFileDB$Implementation.selectPrivateKeyByCertificate: cert should not be null.");
			try {
				return this.selectPrivateKeyByPublicKey(cert.getSubjectPublicKey(this.certJ.getDevice()));
			} catch (CertificateException e) {
				throw new DatabaseException("FlatFileDB$Implementation.selectPrivateKeyByCertificate.", e);
			}
		}

		public JSAFE_PrivateKey selectPrivateKeyByPublicKey(JSAFE_PublicKey pubKey)
				throws DatabaseException {
			if (pubKey == null)
				throw new DatabaseException("FlatFileDB$Implementation.selectPrivateKeyByPublicKey: publicKey should not be null.");
			// Lookup is by public key only, and the provider passphrase must be the one in use
			// when the key was inserted.
			return access.selectPrivateKey(pubKey, passphrase, this.certJ);
		}

		public boolean isPrivateKeyIteratorSetup() {
			boolean ret;
			synchronized (keyLock) {
				ret = privateKeys != null;
			}
			return ret;
		}

		public void setupPrivateKeyIterator() {
			synchronized (keyLock) {
				privateKeys = access.privateKeyFiles();
				keyIndex = 0;
			}
		}

		public JSAFE_PrivateKey firstPrivateKey()
				throws DatabaseException {
			JSAFE_PrivateKey ret;
			synchronized (keyLock) {
				this.setupPrivateKeyIterator();
				ret = this.nextPrivateKey();
			}
			return ret;
		}

		public JSAFE_PrivateKey nextPrivateKey()
				throws DatabaseException {
			JSAFE_PrivateKey ret;
			synchronized (keyLock) {
				if (!this.isPrivateKeyIteratorSetup())
					this.setupPrivateKeyIterator();
				if (this.hasMorePrivateKeys()) {
					// Each step decrypts the next privs file with the provider passphrase; its
					// public twin is not read.
					ret = loadPrivateKeyFromFile(((File) privateKeys.elementAt(keyIndex++)), passphrase, this.certJ);
				} else {
					ret = null;
					// The iteration has been exhausted, so the iterator is reset.
					privateKeys = null;
				}
			}
			return ret;
		}

		public boolean hasMorePrivateKeys() {
			boolean ret;
			synchronized (keyLock) {
				if (!this.isPrivateKeyIteratorSetup())
					this.setupPrivateKeyIterator();
				ret = keyIndex < privateKeys.size();
			}
			return ret;
		}

		public void deleteCertificate(X500Name issuerName, byte[] serialNumber) throws DatabaseException {
			if (issuerName == null || serialNumber == null)
				throw new DatabaseException("FlatFileDB$Implementation.deleteCertificate: neither issuerName nor serialNumber is null.");

			access.deleteCertificate(issuerName, serialNumber, this.certJ);
		}

		public void deleteCRL(X500Name issuerName, Date time)
				throws DatabaseException {
			if (issuerName == null || time == null)
				throw new DatabaseException("FlatFileDB$Implementation.deleteCRL: neither issuerName nor lastUpdate should be null.");
			access.deleteCRL(issuerName, time, this.certJ);
		}

		public void deletePrivateKeyByCertificate(Certificate cert)
				throws DatabaseException {
			if (cert == null)
				throw new DatabaseException("FlatFileDB$Implementation.deletePrivateKeyByCertificate: cert should not be null.");
			try {
				// Like insertion, deletion by certificate goes through the subject public key and
				// removes both files of the pair.
				this.deletePrivateKeyByPublicKey(cert.getSubjectPublicKey(this.certJ.getDevice()));
			} catch (CertificateException e) {
				throw new DatabaseException("FlatFileDB$Implementation.deletePrivateKeyByCertificate", e);
			}
		}

		public void deletePrivateKeyByPublicKey(JSAFE_PublicKey pubKey)
				throws DatabaseException {
			if (pubKey == null)
				throw new DatabaseException("FlatFileDB$Implementation.deletePrivateKeyByPublicKey: publicKey should not be null.");
			access.deletePrivateKey(pubKey, this.certJ);
		}

		/**
		 * Returns a string description of this FlatFileDB provider.
		 */
		@Override
		public String toString() {
			return "Flat File database provider named: " + super.getName();
		}
	}

}

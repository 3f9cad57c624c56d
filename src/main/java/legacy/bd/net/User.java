/*
 * Represents a user account: a lowercased username plus name, email, virtual disk, status and
 * terms-of-service values, and either a plain-text password or a salted password hash.
 * setPasswordHashFromPassword draws a fresh random salt and then derives a PBKDF2-HMAC-SHA256 hash
 * from it. passwordMatches uses the hash's prefix to choose between that scheme and the older
 * SHA-1 one. Users are equal when their usernames are equal.
 */
package legacy.bd.net;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class User {
	public static final String USERNAME = "username";
	public static final String REALNAME = "realname";
	public static final String PASSWORDHASH = "passwordhash";
	public static final String PASSWORD = "password";
	public static final String SALT = "salt";
	public static final String EMAIL = "email";
    public static final String VIRTUAL_DISK = "virtualdisk";
    public static final String ADMIN = "admin";
   	public static final String STATUS = "status";
    public static final String ACCEPTED_TOS = "acceptedtos";
   
	/**
	 * Values for the status field. A new object starts as ACTIVE unless a constructor passes
	 * another value.
	 */
	public static final int ACTIVE = 0;
    public static final int INACTIVE = 1;

    private static final SecureRandom SALT_RANDOM = new SecureRandom();
    // Hashes made by setPasswordHashFromPassword start with this; stored hashes without it are
    // the older single salted SHA-1 pass and are still checked that way. The password is checked
    // on every remote call, so the count is kept at what one call can bear.
    private static final int PBKDF2_ITERATIONS = 100000;
    private static final String PBKDF2_PREFIX = "pbkdf2-sha256-" + PBKDF2_ITERATIONS + ":";
    
	private String username;
	private String pwd;

	private String domain;
	
	private String passwordHash;
	
	private String salt;
	
	private String realName;
	private String email;
    private String virtualDisk;
    private int status = ACTIVE;
    private int tosStatus;
	/**
	 * Creates a User within the given domain.
	 * @param userName
	 * @param pwd
	 * @param domain
	 */
	public User(String userName, String pwd, String domain) {
		// Lowercasing here lets equals and hashCode treat "Bob" and "bob" as the same user. A null
		// userName throws NullPointerException.
		this.username = userName.toLowerCase();
		this.pwd = pwd;
		this.domain = domain;		
	}

    /**
     * Hashes the given password at once, so the plain text is never stored. getPassword returns
     * null for users built this way.
     */
    public User (String userName, String realName, String password,
                 String email, String virtualDisk, int status) {
        this.username = userName.toLowerCase();
        this.realName = realName;
        this.email = email;
        this.virtualDisk = virtualDisk;
        this.status = status;
        setPasswordHashFromPassword(password);
    }

    public User (String userName, String realName, String password,
                 String email) {
        this(userName, realName, password, email, "", ACTIVE);
    }

    /**
     * Takes a stored hash and salt as they are, without hashing. It is the only constructor that
     * sets tosStatus.
     */
    public User(String userName, String realName, String passwordHash, String salt,
                String email, String virtualDisk, int status, int tosStatus) {
        this.username = userName.toLowerCase();
        this.realName = realName;
        this.email = email;
        this.virtualDisk = virtualDisk;
        this.salt = salt;
        this.passwordHash = passwordHash;
        this.status = status;
        this.tosStatus = tosStatus;
	}
	
    /**
     * The salt must be set before computeSlowHash runs, because that method reads the salt field.
     * Each call replaces the salt, so any earlier hash no longer verifies.
     */
    public void setPasswordHashFromPassword(String userPassword) {
       
        // 20 random bytes become a 40-character hex salt.
        byte[] saltBytes = new byte[20];
        SALT_RANDOM.nextBytes(saltBytes);
        this.salt = toHex(saltBytes);
        this.passwordHash = computeSlowHash(userPassword);
    }
    
    /**
     * Changes only the plain-text copy. passwordHash is left as it was, so passwordMatches is
     * unaffected.
     */
    public void setPlainTextPassword(String userPassword) {
        pwd = userPassword;
    }
    
    /**
     * "SHA" names SHA-1 in the JCA, which gives a 20-byte digest, or 40 hex characters. The string
     * is encoded with the platform default charset.
     */
    private static String computeHash(String value) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(value.getBytes());
            byte[] digest = md.digest();
            return toHex(digest);
        }
        catch(NoSuchAlgorithmException nae) {
            throw new RuntimeException(nae);
        }
    }

    private String computeSlowHash(String userPassword) {
        try {
            // The salt bytes are those of the 40-character hex text, not the raw random bytes. A
            // 256-bit key gives 32 bytes, so the stored value is the prefix followed by 64 hex
            // characters.
            PBEKeySpec spec = new PBEKeySpec(userPassword.toCharArray(), salt.getBytes(), PBKDF2_ITERATIONS, 256);
            return PBKDF2_PREFIX + toHex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        }
        catch(GeneralSecurityException gse) {
            throw new RuntimeException(gse);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // The mask stops sign extension: byte -1 would otherwise print as "ffffffff" instead
            // of "ff".
            String hex = Integer.toHexString(0xFF & bytes[i]);
            // Pads single-digit values so every byte takes two characters, e.g. 0x0A gives "a",
            // which becomes "0a".
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            buf.append(hex);
        }
        return buf.toString();
    }

    /**
     * A user with no stored hash never matches. A null password fails in both branches.
     */
    public boolean passwordMatches(String userPassword) {
        if (passwordHash == null) {
            return false;
        }
        if (userPassword != null && passwordHash.startsWith(PBKDF2_PREFIX)) {
            return passwordHash.equals(computeSlowHash(userPassword));
        }
        // Older hashes are SHA-1 of the salt text followed directly by the password.
        return ((userPassword != null) &&
                (passwordHash.equals(computeHash(this.salt + userPassword))));
    }
    
    public String getRealName() {
        return realName;
    }
    
    public void setRealName(String userRealName) {
        this.realName = userRealName;
    }
    
    public String getEmail() {
        return email;
    }
    
    public void setEmail(String userEmail) {
        this.email = userEmail;
    }
    
    public void setVirtualDisk(String vd) {
        virtualDisk = vd;
    }
    
    public String getUserName() {
		return username;
	}
	
	/**
	 * Non-null only after the first constructor or setPlainTextPassword has supplied a value.
	 */
	public String getPassword() {
		return pwd;
	}
	
    public String getPasswordHash() {
        return passwordHash;
    }
    
    public String getSalt() {   
        return salt;
    }
    
	public String getDomain() {
		return domain;
	}
    
    public String getVirtualDisk() {
        return this.virtualDisk;
    }
    
    public int getStatus() {
        return status;
    }

    public void setStatus(int statusValue) {
        status = statusValue;
    }

    public int getTOSStatus() {
        return tosStatus;
    }

    public void setTOSStatus(int tosStatusValue) {
        tosStatus = tosStatusValue;
    }
    
	/**
	 * Only the username is compared. Every constructor lowercases it, so the comparison ignores
	 * case as given.
	 */
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof User) {
			User u = (User)obj;
			result = (username != null) && username.equals(u.username);
		}
		return result;
	}
	
	/**
	 * Uses the same username as equals, so equal users hash alike in sets and maps.
	 */
	public int hashCode() {
		return (username == null)? 0: username.hashCode();
	}
	
    public String toString() {
    	return username;
    }
}

package com.dranenix;

/**
 * A shared folder of the vault; also an identity the account list can be narrowed to.
 */
public final class SharedFolder {
	public String id;
	public String name;
	/** The folder's AES key, and the same key as the server keeps it (RSA-encrypted, hex). */
	public String key;
	public String encryptedKey;
	public boolean readOnly;
	public boolean requiresReprompt;
	public boolean hidePasswords;
}

/*
 * Lists the two storage kinds, returned as a fresh array copy or looked up by exact constant name.
 */
package bj.asin.bjeTokenDriver.entities.enums;

public enum StorageType {
	KEYCHAIN, JKS;

	public static StorageType[] getAll() {
		return StorageType.values().clone();
	}

	public static StorageType byName(String value) {
		return Enum.valueOf(StorageType.class, value);
	}
}

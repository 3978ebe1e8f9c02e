/*
 * Enumerates synchronization states from NEW to FAILED; byName needs the exact constant name and
 * otherwise throws IllegalArgumentException, as Enum.valueOf does.
 */
package bj.asin.bjeTokenDriver.entities.enums;

public enum SynchronizationStatus {
	/**
	 * Nouvellement ajouté en attente de synchronisation
	 */
	NEW,
	SYNCING,
	SYNCED,
	FAILED;
	
	@Deprecated
	public static final SynchronizationStatus DEFAULT_STATUS = SYNCED;

	public static SynchronizationStatus[] getAll() {
		return SynchronizationStatus.values().clone();
	}

	public static SynchronizationStatus byName(String value) {
		return Enum.valueOf(SynchronizationStatus.class, value);
	}
}

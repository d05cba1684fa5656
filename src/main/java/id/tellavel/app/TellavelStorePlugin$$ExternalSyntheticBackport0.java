/*
 * Declares an empty final class in this package, with no members.
 */
package id.tellavel.app;

public final class TellavelStorePlugin$$ExternalSyntheticBackport0 {}

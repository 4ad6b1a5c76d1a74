/*
 * Declares a public abstract class that has no members at all.
 */
package cn.valvonex.player2.provider;

public abstract class ProviderPlaceholder {
}

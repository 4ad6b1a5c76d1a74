/*
 * Checked exception that searchSubtitleEntries throws when the response body reports status 20001.
 */
package cn.valvonex.player2.provider.assrt;

public class InvalidTokenException extends Exception {
}

/*
 * Checked exception that searchSubtitleEntries throws when the response body reports status 30900.
 */
package cn.valvonex.player2.provider.assrt;

public class RequestLimitExceededException extends Exception {
}

/*
 * Declares a package-private checked exception with no members of its own.
 */
package cn.valvonex.player2.jni;

class CxxException extends Exception {
}

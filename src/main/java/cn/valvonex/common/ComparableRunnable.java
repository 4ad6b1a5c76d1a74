/*
 * Abstract base that leaves both run() and a raw compareTo() to subclasses.
 */
package cn.valvonex.common;

public abstract class ComparableRunnable implements Runnable, Comparable {
}

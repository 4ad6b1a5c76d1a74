/*
 * Declares an empty abstract class with no fields or methods.
 */
package cn.valvonex.dmr.service;

public abstract class ServiceBaseA {}

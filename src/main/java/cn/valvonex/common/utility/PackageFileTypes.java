/*
 * Package archive kinds: Rar, SevenZ, Zip, or Unknown when none apply.
 */
package cn.valvonex.common.utility;

public enum PackageFileTypes {
    Rar,
    SevenZ,
    Zip,
    Unknown
}

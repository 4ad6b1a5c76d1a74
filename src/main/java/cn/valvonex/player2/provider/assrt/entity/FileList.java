/*
 * Gson-mapped entry pairing a file's name and size, read from short JSON keys.
 */
package cn.valvonex.player2.provider.assrt.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FileList {
    @SerializedName("f")
    @Expose
    public String name;

    @SerializedName("s")
    @Expose
    public String size;
}

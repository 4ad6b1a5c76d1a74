/*
 * Gson-mapped holder for a description and a map from language strings to Boolean values, where
 * getLangArray flattens the map's keys into an array. Setters and with-methods both change this
 * same instance, and the with-methods also return it so calls can be chained.
 */
package cn.valvonex.player2.provider.assrt.entity;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Lang {
    @SerializedName("desc")
    @Expose
    private String desc;

    @SerializedName("langlist")
    @Expose
    private HashMap<String, Boolean> langlist;

    public Lang(HashMap<String, Boolean> langlist, String desc) {
        super();
        this.langlist = langlist;
        this.desc = desc;
    }

    public Lang() {
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Returns every key of langlist whatever its Boolean value, in HashMap iteration order, so the
     * order is unspecified; a null map gives an empty array rather than null.
     */
    @NonNull
    public String[] getLangArray() {
        if (langlist == null) {
            return new String[0];
        }
        List<String> list = new ArrayList<>(langlist.size());
        for (String s : langlist.keySet()) {
            list.add(s);
        }
        return list.toArray(new String[0]);
    }

    public HashMap<String, Boolean> getLanglist() {
        return langlist;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setLanglist(HashMap<String, Boolean> langlist) {
        this.langlist = langlist;
    }

    public Lang withDesc(String desc) {
        this.desc = desc;
        return this;
    }

    public Lang withLanglist(HashMap<String, Boolean> langlist) {
        this.langlist = langlist;
        return this;
    }

}

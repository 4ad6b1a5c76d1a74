/*
 * Middle layer of the parsed reply, holding the list of Subtitle entries together with the action,
 * keyword and result strings. Gson fills it from the sub object of SubtitleResponse, and code
 * reaches the entries through getSubs and then each Subtitle's getters.
 */
package cn.valvonex.player2.provider.assrt.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SubtitleResult {
    /**
     * The list is kept by reference: getSubs and setSubs pass the same list object, so changes
     * made through either side show in this instance.
     */
    @SerializedName("subs")
    @Expose
    private List<Subtitle> subs;
    @SerializedName("action")
    @Expose
    private String action;
    @SerializedName("keyword")
    @Expose
    private String keyword;
    @SerializedName("result")
    @Expose
    private String result;

    /**
     * Also keeps subs by reference; a null list stays null and getSubs then returns null, so
     * callers must check before iterating.
     */
    public SubtitleResult(List<Subtitle> subs, String action, String keyword, String result) {
        super();
        this.subs = subs;
        this.action = action;
        this.keyword = keyword;
        this.result = result;
    }

    public SubtitleResult() {
    }

    public String getAction() {
        return action;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getResult() {
        return result;
    }

    public List<Subtitle> getSubs() {
        return subs;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setSubs(List<Subtitle> subs) {
        this.subs = subs;
    }

    public SubtitleResult withAction(String action) {
        this.action = action;
        return this;
    }

    public SubtitleResult withKeyword(String keyword) {
        this.keyword = keyword;
        return this;
    }

    public SubtitleResult withResult(String result) {
        this.result = result;
        return this;
    }

    public SubtitleResult withSubs(List<Subtitle> subs) {
        this.subs = subs;
        return this;
    }

}

/*
 * Top level of a Gson-parsed reply: an Integer status plus a nested SubtitleResult under the sub
 * key. Either field stays null when its key is absent, and status is boxed, so a missing value can
 * be told apart from zero.
 */
package cn.valvonex.player2.provider.assrt.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SubtitleResponse {
    @SerializedName("status")
    @Expose
    private Integer status;
    @SerializedName("sub")
    @Expose
    private SubtitleResult sub;

    public SubtitleResponse(Integer status, SubtitleResult sub) {
        super();
        this.status = status;
        this.sub = sub;
    }

    public SubtitleResponse() {
    }

    public Integer getStatus() {
        return status;
    }

    public SubtitleResult getSub() {
        return sub;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setSub(SubtitleResult sub) {
        this.sub = sub;
    }

    /**
     * The with-methods assign like the setters but also return this for chaining.
     */
    public SubtitleResponse withStatus(Integer status) {
        this.status = status;
        return this;
    }

    public SubtitleResponse withSub(SubtitleResult sub) {
        this.sub = sub;
        return this;
    }

}

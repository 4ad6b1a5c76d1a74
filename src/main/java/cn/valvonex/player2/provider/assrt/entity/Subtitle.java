/*
 * Gson-mapped record of one subtitle entry, holding its id, names, language, vote score, upload
 * details and a nested array of FileList entries. Instances come either from Gson parsing JSON or
 * from the constructor plus chained with-methods, which change this object and return it. The
 * revision, voteScore, uploadTime and size fields are stored but have no getter.
 */
package cn.valvonex.player2.provider.assrt.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Subtitle {
    @SerializedName("revision")
    @Expose
    private Integer revision;

    @SerializedName("native_name")
    @Expose
    private String nativeName;

    /**
     * Nested object filled in the same Gson pass; it stays null when the JSON has no lang key, so
     * callers of getLang should check it.
     */
    @SerializedName("lang")
    @Expose
    private Lang lang;

    @SerializedName("videoname")
    @Expose
    private String videoname;

    @SerializedName("id")
    @Expose
    private Integer id;

    /**
     * Public and without an accessor, so callers read this array directly; it stays null when the
     * JSON has no filelist key.
     */
    @Expose
    @SerializedName("filelist")
    public FileList[] fileList;


    /**
     * The filename, size and url fields are set only by Gson, because neither constructor nor any
     * with-method assigns them.
     */
    @SerializedName("filename")
    @Expose
    private String filename;

    @SerializedName("size")
    @Expose
    private Long size;

    @SerializedName("vote_score")
    @Expose
    private Integer voteScore;

    @SerializedName("url")
    @Expose
    private String url;

    @SerializedName("subtype")
    @Expose
    private String subtype;

    @SerializedName("release_site")
    @Expose
    private String releaseSite;

    @SerializedName("upload_time")
    @Expose
    private String uploadTime;

    /**
     * Parameter order differs from field order (videoname is second, id is seventh), so positional
     * calls must follow this list, not the declarations.
     */
    public Subtitle(String nativeName, String videoname, Integer revision, String subtype, String uploadTime,
                    Integer voteScore, Integer id, String releaseSite, Lang lang) {
        super();
        this.nativeName = nativeName;
        this.videoname = videoname;
        this.revision = revision;
        this.subtype = subtype;
        this.uploadTime = uploadTime;
        this.voteScore = voteScore;
        this.id = id;
        this.releaseSite = releaseSite;
        this.lang = lang;
    }

    /**
     * Empty constructor lets Gson create the object before it fills the fields reflectively.
     */
    public Subtitle() {
    }

    public String getFilename() {
        return filename;
    }

    public Integer getId() {
        return id;
    }

    public Lang getLang() {
        return lang;
    }

    public String getNativeName() {
        return nativeName;
    }

    public String getReleaseSite() {
        return releaseSite;
    }

    public String getSubtype() {
        return subtype;
    }

    public String getUrl() {
        return url;
    }

    public String getVideoname() {
        return videoname;
    }

    /**
     * Each with-method changes this instance and returns it, so chained calls share one object.
     */
    public Subtitle withId(Integer id) {
        this.id = id;
        return this;
    }

    public Subtitle withLang(Lang lang) {
        this.lang = lang;
        return this;
    }

    public Subtitle withNativeName(String nativeName) {
        this.nativeName = nativeName;
        return this;
    }

    public Subtitle withReleaseSite(String releaseSite) {
        this.releaseSite = releaseSite;
        return this;
    }

    public Subtitle withRevision(Integer revision) {
        this.revision = revision;
        return this;
    }

    public Subtitle withSubtype(String subtype) {
        this.subtype = subtype;
        return this;
    }

    public Subtitle withUploadTime(String uploadTime) {
        this.uploadTime = uploadTime;
        return this;
    }

    public Subtitle withVideoname(String videoname) {
        this.videoname = videoname;
        return this;
    }

    public Subtitle withVoteScore(Integer voteScore) {
        this.voteScore = voteScore;
        return this;
    }

}

// Stand-in for androidx.media3.extractor.metadata.id3.CommentFrame: a comment in a language.
package androidx.media3.extractor.metadata.id3;

/**
 * Unlike media3, frames with equal fields are not equal.
 */
public final class CommentFrame extends Id3Frame {
    public final String language;
    public final String description;
    public final String text;

    public CommentFrame(String language, String description, String text) {
        super("COMM");
        this.language = language;
        this.description = description;
        this.text = text;
    }
}

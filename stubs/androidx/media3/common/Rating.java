// Stand-in for androidx.media3.common.Rating: a user rating (no kinds are used by this project).
package androidx.media3.common;

public abstract class Rating {
    Rating() {
    }
}

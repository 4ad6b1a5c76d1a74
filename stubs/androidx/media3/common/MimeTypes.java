// Stand-in for androidx.media3.common.MimeTypes: the MIME type helpers this project calls.
package androidx.media3.common;

public final class MimeTypes {
    private MimeTypes() {
    }

    /** o: isAudio. */
    public static boolean o(String mimeType) {
        return "audio".equals(topLevelType(mimeType));
    }

    /** s: normalizeMimeType (lower case, common aliases mapped to the standard name). */
    public static String s(String mimeType) {
        if (mimeType == null) return null;
        mimeType = mimeType.trim().toLowerCase(java.util.Locale.ROOT);
        switch (mimeType) {
            case "audio/x-flac":
                return "audio/flac";
            case "audio/mp3":
                return "audio/mpeg";
            case "audio/x-wav":
                return "audio/wav";
            default:
                return mimeType;
        }
    }

    private static String topLevelType(String mimeType) {
        if (mimeType == null) return null;
        int slash = mimeType.indexOf('/');
        return slash == -1 ? null : mimeType.substring(0, slash);
    }
}

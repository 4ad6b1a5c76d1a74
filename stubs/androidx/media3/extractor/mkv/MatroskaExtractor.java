// Stand-in for androidx.media3.extractor.mkv.MatroskaExtractor (the build this project links adds an attached-font
// listener): a factory target that recognises the EBML header by its first bytes (see SignatureExtractor).
package androidx.media3.extractor.mkv;

import android.content.Context;

import androidx.media3.extractor.SignatureExtractor;

import java.io.File;

public final class MatroskaExtractor extends SignatureExtractor {

    /** A file attached to a Matroska stream (fonts for ASS subtitles). */
    public static final class AttachedFile {
        /** b: file name. */
        public final String b;
        /** d: where the attachment's bytes were stored. */
        public final File d;

        public AttachedFile(String name, File file) {
            this.b = name;
            this.d = file;
        }
    }

    /** Told about a stream's attached files. */
    public interface MatroskaExtractorListener {
        /** c: onAttachedFile(stream id, file, bytes or null to read from the file). */
        void c(Object idObject, AttachedFile attachedFile, byte[] data);
    }

    private static MatroskaExtractorListener listener;
    private static Context context;

    /** K: setListener(listener, context). */
    public static void K(MatroskaExtractorListener matroskaListener, Context appContext) {
        listener = matroskaListener;
        context = appContext;
    }

    @Override
    protected boolean matches(byte[] b) {
        return (b[0] & 0xFF) == 0x1A && (b[1] & 0xFF) == 0x45 && (b[2] & 0xFF) == 0xDF && (b[3] & 0xFF) == 0xA3;
    }
}

// Stand-in for androidx.media3.extractor.mkv.MatroskaExtractor (the build this project links adds an attached-font
// listener): only that listener's types and setter are used; no Matroska stream is read here, so no one is told.
package androidx.media3.extractor.mkv;

import android.content.Context;

import java.io.File;

public final class MatroskaExtractor {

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

    /** K: setListener(listener, context). */
    public static void K(MatroskaExtractorListener matroskaListener, Context appContext) {
    }
}

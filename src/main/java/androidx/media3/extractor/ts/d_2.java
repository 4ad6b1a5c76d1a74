package androidx.media3.extractor.ts;

import android.net.Uri;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.f_2;

import java.util.Map;

/** An {@link ExtractorsFactory} for PS streams. */
public final class d_2 implements ExtractorsFactory {
    /**
     * The URI and response map go to f_2.a together with this factory instead of picking an
     * extractor here.
     */
    @Override
    public Extractor[] a(Uri uri, Map map) {
        return f_2.a(this, uri, map);
    }

    @Override
    public final Extractor[] b() {
        return PsExtractor.c();
    }
}

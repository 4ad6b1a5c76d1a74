package androidx.media3.extractor.ts;

import android.net.Uri;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.f_2;

import java.util.Map;

/**
 * Supplies Ac4Extractor instances, with the URI-aware form delegated to f_2.a.
 */
public final class Ac4ExtractorsFactory implements ExtractorsFactory {
    @Override
    public Extractor[] a(Uri uri, Map map) {
        return f_2.a(this, uri, map);
    }

    @Override
    public final Extractor[] b() {
        return Ac4Extractor.c();
    }
}

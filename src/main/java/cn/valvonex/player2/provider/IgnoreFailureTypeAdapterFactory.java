/*
 * Wraps every Gson type adapter so that a failed read skips the bad JSON value and yields null,
 * rather than failing the whole parse. Writes go straight to the wrapped adapter. The factory
 * hands itself to getDelegateAdapter, so each wrapper delegates to the adapter Gson would
 * otherwise have chosen.
 */
package cn.valvonex.player2.provider;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class IgnoreFailureTypeAdapterFactory implements TypeAdapterFactory {
    private TypeAdapter ignoreFailures(final TypeAdapter delegate) {
        return new TypeAdapter() {
            @Override
            public void write(JsonWriter out, Object value) throws IOException {
                delegate.write(out, value);
            }

            @Override
            public Object read(JsonReader in) throws IOException {
                try { // catch errors thrown in readers
                    return delegate.read(in);
                } catch (Exception e) {
                    // The stack trace is printed in every case except one: the message starts with
                    // the array-expected-but-object text and the path ends in "$.sub.subs" or
                    // "].filelist". That one case is dropped silently.
                    if (!e.getMessage().startsWith("Expected BEGIN_ARRAY but was BEGIN_OBJECT")
                            || !e.getMessage().endsWith("path $.sub.subs") && !e.getMessage().endsWith("].filelist")) {
                        e.printStackTrace();
                    }
                    // Skipping the value lets the enclosing reader carry on with the next field,
                    // and the field is left null.
                    in.skipValue();
                    return null;
                }
            }
        };
    }

    @Override
    public TypeAdapter create(Gson gson, TypeToken typeToken) {
        return ignoreFailures(gson.getDelegateAdapter(this, typeToken));
    }
}

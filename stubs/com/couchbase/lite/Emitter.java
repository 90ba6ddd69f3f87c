// Stand-in for Couchbase Lite's Emitter: takes the rows a map function emits for a document.
package com.couchbase.lite;

public interface Emitter {
    void emit(Object key, Object value);
}

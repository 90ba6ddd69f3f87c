// Stand-in for Couchbase Lite's View: a map function whose queries run it over the stored documents.
package com.couchbase.lite;

public class View {
    private final Database database;
    Mapper mapper;

    View(Database database) {
        this.database = database;
    }

    /** The version is not used: nothing is indexed, every query maps the documents afresh. */
    public void setMap(Mapper mapper, String version) {
        this.mapper = mapper;
    }

    public Query createQuery() {
        return new Query(database, this);
    }
}

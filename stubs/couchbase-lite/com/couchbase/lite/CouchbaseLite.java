// Stand-in for Couchbase Lite (not served by the registries here): remembers the directory that holds the databases.
package com.couchbase.lite;

import android.content.Context;

import java.io.File;

public final class CouchbaseLite {
    static File dir;

    private CouchbaseLite() {
    }

    public static void init(Context context) {
        dir = context.getFilesDir();
    }

    public static void init(Context context, boolean debug, File rootDir, File scratchDir) {
        dir = rootDir;
    }
}

/*
 * Contract for components that hand out the app's DatabaseHelper and can reopen it.
 */
package com.quavoto.ghongcarpente0308;

import com.quavoto.ghongcarpente0308.db.DatabaseHelper;

public interface DatabaseOpener {

    public DatabaseHelper getDatabaseHelper();

    public void reOpenDatabaseHelper();

}

/* Stand-in for LitePal (org.litepal): the Connector that hands out the database the models are kept in. */
package org.litepal.tablemanager;

import android.database.sqlite.SQLiteDatabase;

import org.litepal.crud.DataSupport;

public class Connector {

    public static SQLiteDatabase getDatabase() {
        return DataSupport.database();
    }
}

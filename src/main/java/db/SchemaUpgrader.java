/*
 * Records the database schema version in a one-row tovaschema table and brings that version up to
 * the number of upgraders. The upgrader at index i moves a database from version i to i+1. A new
 * database is created and stamped at the current version. An existing one is refused if its
 * version is newer than the upgraders allow. Otherwise it is passed through each missing upgrader
 * in turn, and the stored version is rewritten after every step.
 */
package db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SchemaUpgrader {
    private static final Upgrader[] upgraders = {
            new UpgradeFrom0()
    };
    public static void checkVersion(String url, boolean schemaPresent) throws SQLException {
        int newVersion = upgraders.length;
        int oldVersion = 0;
        Connection c;
        try {
            c = DriverManager.getConnection(url + (schemaPresent ? "" : ";create=true"));
        } catch (SQLException e) {
            if (!schemaPresent) {
                throw e;
            }
            // Derby's upgrade=true attribute is tried only for an existing database whose first
            // connection failed.
            c = DriverManager.getConnection(url + ";upgrade=true");
        }
        Statement st = c.createStatement();
        try {
            st.executeUpdate("create table tovaschema (version integer)");
        } catch (SQLException e) {
            // The table already exists
        }
        if (!schemaPresent) {
            st.executeUpdate("insert into tovaschema (version) values (" + newVersion + ")");
            st.close();
            c.close();
            return;
        }

        ResultSet r = st.executeQuery("select version from tovaschema");
        // An empty tovaschema table leaves oldVersion at 0, so every upgrader runs.
        if (r.next()) {
            oldVersion = r.getInt(1);
        }
        st.close();
        c.close();
        
        if (oldVersion > newVersion) {
        	throw new SQLException("Can't use old software on a newer database!");
        }
        
        while (oldVersion < newVersion) {
            // With the single upgrader and a stored version of 0, UpgradeFrom0 runs once and
            // version 1 is written. If an upgrade throws, the stored version is left as it was.
            upgraders[oldVersion].upgrade(url);
            oldVersion++;
            c = DriverManager.getConnection(url);
            st = c.createStatement();
            st.executeUpdate("delete from tovaschema");
            st.executeUpdate("insert into tovaschema (version) values (" + oldVersion + ")");
            st.close();
            c.close();
        }
    }
}

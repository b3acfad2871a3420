/*
 * Moves the database at the given URL up by one schema version.
 */
package db;

import java.sql.SQLException;

public interface Upgrader {
    void upgrade(String dbURL) throws SQLException;
}

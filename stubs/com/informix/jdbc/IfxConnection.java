// Stand-in for the database driver's connection type; IfxDriver hands out proxies of it.
package com.informix.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface IfxConnection extends Connection
{
    int getDatabaseType() throws SQLException;

    String getDbVersion() throws SQLException;

    String getDbName() throws SQLException;

    String getUserName() throws SQLException;
}

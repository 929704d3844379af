// Stand-in for the database driver's protocol: the server's fast path for calling a routine.
package com.informix.jdbc;

import java.sql.SQLException;
import java.util.Vector;

public interface IfxProtocol
{
    void executeFastPath(String routine, Vector args, boolean returnsValue) throws SQLException;

    void clear();
}

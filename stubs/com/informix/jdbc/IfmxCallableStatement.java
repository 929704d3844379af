// Stand-in for the database driver's callable statement; what the stand-in connection's prepareCall returns.
package com.informix.jdbc;

import java.sql.CallableStatement;

public interface IfmxCallableStatement extends CallableStatement
{
}

// Stand-in for the database driver's lvarchar value, an argument of the fast path.
package com.informix.jdbc;

import java.sql.Connection;

public class IfxLvarchar
{
    private String value;
    private Connection conn;
    private String typeName;

    public IfxLvarchar(String value)
    {
	this.value = value;
    }

    public void setConnection(Connection conn)
    {
	this.conn = conn;
    }

    public void setExtendedTypeName(String typeName)
    {
	this.typeName = typeName;
    }

    public String toString()
    {
	return value;
    }
}

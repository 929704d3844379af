// Stand-in for the database driver's protocol engine. The stand-in server runs on this machine,
// so its one fast-path routine, informix.ifx_file_to_file, copies the client file (first
// argument) to the server path (third argument) on this file system.
package com.informix.jdbc;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.Vector;

public class IfxSqli
{
    private IfxSqliConnect conn;

    public IfxSqli(IfxSqliConnect conn)
    {
	this.conn = conn;
    }

    public void executeFastPath(String routine, Vector args, boolean returnsValue) throws SQLException
    {
	if(!routine.startsWith("function informix.ifx_file_to_file("))
	    throw new SQLException("Routine not found: " + routine);
	try
	{
	    Files.copy(Paths.get(args.elementAt(0).toString()), Paths.get(args.elementAt(2).toString()),
		       StandardCopyOption.REPLACE_EXISTING);
	}
	catch(Exception e)
	{
	    throw new SQLException("Cannot copy the file: " + e, e);
	}
    }

    public void clear()
    {
    }
}

// Stand-in for the database driver's error messages: only the codes that gallarix uses.
package com.informix.util;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Locale;

public class IfxErrMsg
{
    private static final Hashtable messages = new Hashtable();

    static
    {
	messages.put(-79708, "A required argument is null");
	messages.put(-79714, "A Java type has no SQL type");
	messages.put(-79735, "Cannot reach the server's fast path");
	messages.put(-79838, "Cannot change the rights of a jar file");
	messages.put(-79839, "A jar of that name is already installed");
	messages.put(-79842, "No methods are given to register");
	messages.put(-79843, "The jar's SQL name is not set");
	messages.put(-79844, "The database has no logging");
	messages.put(-79845, "The jar file is missing or cannot be read");
	messages.put(-79846, "The file is not a .jar file");
	messages.put(-79847, "Cannot write, compile or pack the class");
	messages.put(-79848, "The type already exists");
	messages.put(-79849, "The SQL name of the type is not set");
	messages.put(-79850, "The type has no fields");
	messages.put(-79851, "The length of the type is not set");
	messages.put(-79852, "A field's name or type is missing or has no Java type");
	messages.put(-79853, "A class file is missing");
	messages.put(-79854, "The class does not implement java.sql.SQLData");
	messages.put(-79855, "The class is not found");
	messages.put(-79856, "The type does not exist");
	messages.put(-79858, "Cannot remove a file");
	messages.put(-79860, "Object or SQLData stands where no type name is given");
	messages.put(-79863, "The field's type needs a length");
    }

    public static SQLException getSQLException(int code, String arg, Locale locale)
    {
	String msg = (String)messages.get(code);
	if(msg == null)
	    msg = "Error " + code;
	return new SQLException(msg + (arg == null || arg.isEmpty() ? "" : ": " + arg), "IX000", code);
    }
}

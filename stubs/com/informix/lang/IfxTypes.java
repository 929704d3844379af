// Stand-in for the database driver's type codes: the server's built-in types 0 to 18, the two
// kinds of opaque type and the built-in types lvarchar and boolean.
package com.informix.lang;

public class IfxTypes
{
    public static final int IFX_TYPE_CHAR = 0;
    public static final int IFX_TYPE_SMALLINT = 1;
    public static final int IFX_TYPE_INT = 2;
    public static final int IFX_TYPE_FLOAT = 3;
    public static final int IFX_TYPE_SMFLOAT = 4;
    public static final int IFX_TYPE_DECIMAL = 5;
    public static final int IFX_TYPE_SERIAL = 6;
    public static final int IFX_TYPE_DATE = 7;
    public static final int IFX_TYPE_MONEY = 8;
    public static final int IFX_TYPE_NULL = 9;
    public static final int IFX_TYPE_DATETIME = 10;
    public static final int IFX_TYPE_BYTE = 11;
    public static final int IFX_TYPE_TEXT = 12;
    public static final int IFX_TYPE_VARCHAR = 13;
    public static final int IFX_TYPE_INTERVAL = 14;
    public static final int IFX_TYPE_NCHAR = 15;
    public static final int IFX_TYPE_NVARCHAR = 16;
    public static final int IFX_TYPE_INT8 = 17;
    public static final int IFX_TYPE_SERIAL8 = 18;
    public static final int IFX_TYPE_UDTVAR = 40;
    public static final int IFX_TYPE_UDTFIXED = 41;
    public static final int IFX_TYPE_LVARCHAR = 43;
    public static final int IFX_TYPE_BOOL = 45;

    private static final String[] builtInNames = {
	"char", "smallint", "integer", "float", "smallfloat", "decimal", "serial", "date",
	"money", "null", "datetime", "byte", "text", "varchar", "interval", "nchar", "nvarchar",
	"int8", "serial8" };

    public static boolean isString(int type)
    {
	return type == IFX_TYPE_CHAR || type == IFX_TYPE_VARCHAR || type == IFX_TYPE_NCHAR
	    || type == IFX_TYPE_NVARCHAR || type == IFX_TYPE_LVARCHAR;
    }

    public static String IfxTypeToName(int type)
    {
	if(type >= 0 && type < builtInNames.length)
	    return builtInNames[type];
	if(type == IFX_TYPE_LVARCHAR)
	    return "lvarchar";
	if(type == IFX_TYPE_BOOL)
	    return "boolean";
	return "unknown";
    }
}

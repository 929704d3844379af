/*
 * Turns a list of Field records into the source of one class. generateFile appends a declaration,
 * a read statement and a write statement for each field in list order, so readSQL and writeSQL
 * walk the stream in the same order. toStringType maps a server type code to the Java type of its
 * field. getReadProcName and getWriteProcName derive the SQLInput and SQLOutput calls from that
 * Java type name. Field names and the SQL name are pasted into the source unchanged, so the names
 * must be valid Java identifiers and the SQL name must fit inside a Java string literal for the
 * file to compile.
 */
package gallarix;

import com.informix.lang.IfxTypes;
import com.informix.util.IfxErrMsg;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Vector;

/**
 * Writes the Java source of a UDT class for UDTManager.createUDTClass: a public class in no
 * package that implements java.sql.SQLData and reads and writes its fields in order.
 */
public class CodeGenUtil
{
    /*
    ** A field of the generated class: its name, its Java type and the calls that read it from
    ** the SQLInput stream and write it to the SQLOutput stream
    */
    class Field
    {
	String name;
	String javaType;
	String readCall;
	String writeCall;

	Field(String pName, String pJavaType, String pReadCall, String pWriteCall)
	{
	    name = pName;
	    javaType = pJavaType;
	    readCall = pReadCall;
	    writeCall = pWriteCall;
	}
    }

    /*
    ** The Java type of a field of the server type pIfxType. DATETIME and INTERVAL take theirs
    ** from the qualifier that pLength encodes: the first unit in bits 4 to 7, the last in bits
    ** 0 to 3 (0 year, 2 month, 4 day, 6 hour, 8 minute, 10 second, 11 to 15 fraction).
    */
    public String toStringType(int pIfxType, short pLength) throws SQLException
    {
	switch(pIfxType)
	{
	    case IfxTypes.IFX_TYPE_CHAR: case IfxTypes.IFX_TYPE_VARCHAR: case IfxTypes.IFX_TYPE_NCHAR:
	    case IfxTypes.IFX_TYPE_NVARCHAR: case IfxTypes.IFX_TYPE_LVARCHAR:
		return "java.lang.String";
	    case IfxTypes.IFX_TYPE_SMALLINT:
		return "short";
	    case IfxTypes.IFX_TYPE_INT: case IfxTypes.IFX_TYPE_SERIAL:
		return "int";
	    case IfxTypes.IFX_TYPE_INT8: case IfxTypes.IFX_TYPE_SERIAL8:
		return "long";
	    case IfxTypes.IFX_TYPE_FLOAT:
		return "double";
	    case IfxTypes.IFX_TYPE_SMFLOAT:
		return "float";
	    case IfxTypes.IFX_TYPE_DECIMAL: case IfxTypes.IFX_TYPE_MONEY:
		return "java.math.BigDecimal";
	    case IfxTypes.IFX_TYPE_BOOL:
		return "boolean";
	    case IfxTypes.IFX_TYPE_DATE:
		return "java.sql.Date";
	    case IfxTypes.IFX_TYPE_DATETIME:
		// Only the first unit decides. A qualifier starting at hour (6) or later, such as HOUR TO
		// SECOND, gives Time; one starting at year (0) or day (4) gives Timestamp.
		return ((pLength >> 4) & 0xf) >= 6 ? "java.sql.Time" : "java.sql.Timestamp";
	    case IfxTypes.IFX_TYPE_INTERVAL:
		// Only the last unit decides. YEAR TO MONTH ends at 2 and gives IntervalYM, while DAY TO
		// SECOND ends at 10 and gives IntervalDF.
		return (pLength & 0xf) <= 2 ? "com.informix.lang.IntervalYM" : "com.informix.lang.IntervalDF";
	    default:
		// Every type code not listed above ends here. UDTManagerTest expects this same -79852 for
		// an unset field and for type 99.
		throw IfxErrMsg.getSQLException(-79852, "", Locale.getDefault());
	}
    }

    /*
    ** The call that reads a field of pJavaType from the SQLInput stream
    */
    public static String getReadProcName(String pJavaType, int pLength)
    {
	// Types from the com.informix packages have no typed stream method, so they are read as an
	// Object and cast back to their own type.
	if(pJavaType.startsWith("com.informix."))
	    return "(" + pJavaType + ")stream.readObject()";
	// The method name comes from the last part of the type name, capitalized. int gives
	// stream.readInt(), double gives stream.readDouble(), and java.math.BigDecimal gives
	// stream.readBigDecimal().
	return "stream.read" + streamTypeName(pJavaType) + "()";
    }

    /*
    ** The call that writes the field pFieldName of pJavaType to the SQLOutput stream
    */
    public static String getWriteProcName(String pJavaType, String pFieldName, int pLength)
    {
	// The writing side of the same rule: com.informix types go through writeObject with
	// JDBCType.OTHER, and all others through the typed write method.
	if(pJavaType.startsWith("com.informix."))
	    return "stream.writeObject(" + pFieldName + ", java.sql.JDBCType.OTHER)";
	return "stream.write" + streamTypeName(pJavaType) + "(" + pFieldName + ")";
    }

    /*
    ** Writes <pClassName>.java into the current directory and returns the file's name
    */
    public String generateFile(String pSQLName, String pClassName, Vector pFields) throws SQLException
    {
	String filename = pClassName + ".java";
	StringBuffer declarations = new StringBuffer();
	StringBuffer reads = new StringBuffer();
	StringBuffer writes = new StringBuffer();
	for(int i = 0; i < pFields.size(); i++)
	{
	    Field field = (Field)pFields.elementAt(i);
	    declarations.append("\tpublic " + field.javaType + " " + field.name + ";\n");
	    reads.append("\t\t" + field.name + " = " + field.readCall + ";\n");
	    writes.append("\t\t" + field.writeCall + ";\n");
	}
	// The file is written relative to the working directory, and FileWriter replaces any file of
	// the same name.
	try(PrintWriter out = new PrintWriter(new FileWriter(filename)))
	{
	    out.print("public class " + pClassName + " implements java.sql.SQLData\n{\n" + declarations
		      + "\n\tpublic String getSQLTypeName()\n\t{\n\t\treturn \"" + pSQLName + "\";\n\t}\n"
		      + "\n\tpublic void readSQL(java.sql.SQLInput stream, String typeName) throws java.sql.SQLException\n\t{\n"
		      + reads + "\t}\n"
		      + "\n\tpublic void writeSQL(java.sql.SQLOutput stream) throws java.sql.SQLException\n\t{\n"
		      + writes + "\t}\n}\n");
	}
	catch(IOException e)
	{
	    // Any failure to create or write the file becomes an SQLException with code -79847, and
	    // the IOException is not attached to it.
	    throw IfxErrMsg.getSQLException(-79847, "", Locale.getDefault());
	}
	return filename;
    }

    private static String streamTypeName(String pJavaType)
    {
	// Keeps the text after the last dot. For "double" there is no dot, so lastIndexOf gives -1,
	// substring(0) keeps the whole word, and the result is "Double".
	String name = pJavaType.substring(pJavaType.lastIndexOf('.') + 1);
	return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}

/*
 * Holds plain settings that UDTManager reads through package access, plus a field list that grows
 * on demand. Fields are numbered from 1. Setters go through field(), which pads the list with
 * unset entries up to that number. Getters go through fieldAt(), which never grows the list.
 * Support functions are keyed by their kind, so a second one of the same kind replaces the first.
 * Casts are kept in the order they were set, duplicates included.
 */
package gallarix;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Describes an opaque type for UDTManager: its SQL name, the class that implements it, its
 * length and alignment, the fields that createUDTClass writes (numbered from 1), the support
 * functions that are given and the implicit and explicit casts. The jar and the routines of
 * the type are described through UDRMetaData.
 */
public class UDTMetaData extends UDRMetaData
{
    String sqlname = null;
    String className = null;
    int length = -1;		// -1: variable length
    int align = -1;		// -1: not given
    /**
     * UDTManagerTest expects the generated .java file to stay when this is true and to be deleted
     * when it is false.
     */
    boolean keepJavaFile = false;
    Hashtable supportudrs = new Hashtable();
    Vector implCasts = new Vector();
    Vector explCasts = new Vector();
    private Vector fields = new Vector();

    /*
    ** A given support function; type is 0 input, 1 output, 2 send, 3 receive, 4 import,
    ** 5 export, 6 binary import or 7 binary export
    */
    static class supportudrinfo
    {
	Method method;
	String sqlname;
	int type;
    }

    /*
    ** A cast between the type and the built-in type ifxtype, done by the routine methodsqlname
    */
    static class castinfo
    {
	int ifxtype;
	String methodsqlname;
    }

    private static class fieldinfo
    {
	String name = null;
	int type = -1;
	int length = -1;
    }

    public void setSQLName(String pSQLName)
    {
	sqlname = pSQLName;
    }

    public void setClassName(String pClassName)
    {
	className = pClassName;
    }

    public void setLength(int pLength)
    {
	length = pLength;
    }

    public void setAlignment(int pAlign)
    {
	align = pAlign;
    }

    public void setKeepJavaFile(boolean pKeep)
    {
	keepJavaFile = pKeep;
    }

    public void setSupportUDR(Method pMethod, String pSQLName, int pType)
    {
	supportudrinfo info = new supportudrinfo();
	info.method = pMethod;
	info.sqlname = pSQLName;
	info.type = pType;
	supportudrs.put(Integer.valueOf(pType), info);
    }

    public void setImplicitCast(int pIfxType, String pMethodSQLName)
    {
	implCasts.addElement(cast(pIfxType, pMethodSQLName));
    }

    public void setExplicitCast(int pIfxType, String pMethodSQLName)
    {
	explCasts.addElement(cast(pIfxType, pMethodSQLName));
    }

    public void setFieldName(int pIndex, String pName)
    {
	field(pIndex).name = pName;
    }

    public void setFieldType(int pIndex, int pType)
    {
	field(pIndex).type = pType;
    }

    public void setFieldLength(int pIndex, int pLength)
    {
	field(pIndex).length = pLength;
    }

    public String getSQLName()
    {
	return sqlname;
    }

    public String getClassName()
    {
	return className;
    }

    public int getLength()
    {
	return length;
    }

    /**
     * Counts padded entries as well. After only setFieldName(3, ...), this returns 3 even though
     * fields 1 and 2 are unset.
     */
    public int getFieldCount()
    {
	return fields.size();
    }

    public String getFieldName(int pIndex)
    {
	return fieldAt(pIndex).name;
    }

    public int getFieldType(int pIndex)
    {
	return fieldAt(pIndex).type;
    }

    public int getFieldLength(int pIndex)
    {
	return fieldAt(pIndex).length;
    }

    private static castinfo cast(int pIfxType, String pMethodSQLName)
    {
	castinfo info = new castinfo();
	info.ifxtype = pIfxType;
	info.methodsqlname = pMethodSQLName;
	return info;
    }

    /*
    ** The field numbered pIndex, from 1, or an unset one past the last, for reading
    */
    private fieldinfo fieldAt(int pIndex)
    {
	// With two fields, fieldAt(3) returns a fresh entry with a null name, type -1 and length -1,
	// and the list is not changed. A number of 0 or below reaches elementAt(-1) or lower and
	// throws.
	return pIndex <= fields.size() ? (fieldinfo)fields.elementAt(pIndex - 1) : new fieldinfo();
    }

    /*
    ** The field numbered pIndex, from 1; the fields before it are added unset
    */
    private fieldinfo field(int pIndex)
    {
	// Setting field 3 on an empty list adds three entries. Fields 1 and 2 stay with a null name
	// and type -1 until they are set.
	while(fields.size() < pIndex)
	    fields.addElement(new fieldinfo());
	return (fieldinfo)fields.elementAt(pIndex - 1);
    }
}

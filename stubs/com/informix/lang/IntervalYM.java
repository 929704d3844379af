// Stand-in for the database driver's year-month interval type, which generated UDT fields may name.
package com.informix.lang;

public class IntervalYM
{
}

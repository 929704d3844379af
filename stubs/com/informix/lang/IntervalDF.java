// Stand-in for the database driver's day-fraction interval type, which generated UDT fields may name.
package com.informix.lang;

public class IntervalDF
{
}

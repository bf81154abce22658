/*
 * Contract for a named FIFO queue whose add methods return the new size.
 */
package com.fenvolio.dm.smr.common.util;

public interface FIFOQueue {
   
    public int addToFront (Object o);

    public int add (Object o);

    public int size ();

    public void clear ();

    public void setName(String name);

    public String getName();

    public void close ();
}

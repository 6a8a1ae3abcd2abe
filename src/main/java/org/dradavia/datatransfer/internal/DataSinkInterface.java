package org.dradavia.datatransfer.internal;

import org.dradavia.core.oal.DOFInterfaceID;

/**
 * The data sink interface: its id names the encoding that a definition's transfer bytes are written and read with.
 */
public final class DataSinkInterface
{
   /**
    * Both ends must use this one id for the transfer bytes to be read as written.
    */
   public static final DOFInterfaceID InterfaceID = DOFInterfaceID.create("org.dradavia.datatransfer.DataSink");

   private DataSinkInterface()
   {
   }
}

package org.dradavia.datatransfer.internal;

import org.dradavia.core.oal.DOFInterface;
import org.dradavia.core.oal.DOFInterfaceID;

/**
 * The interface a snapshot object is provided under. Property 0 is its definition (a blob of the definition's transfer bytes), property 1 its current
 * snapshot value.
 */
public final class DataSnapshotInterface
{
   public static final DOFInterfaceID InterfaceID = DOFInterfaceID.create("org.dradavia.datatransfer.DataSnapshot");
   /**
    * Its properties 0 and 1, as the class comment names them, are taken from DEF by item id.
    */
   public static final DOFInterface DEF = new DOFInterface(InterfaceID);

   private DataSnapshotInterface()
   {
   }
}

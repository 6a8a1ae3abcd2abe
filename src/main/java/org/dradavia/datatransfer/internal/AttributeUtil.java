package org.dradavia.datatransfer.internal;

import org.dradavia.core.oal.DOFInterfaceID;
import org.dradavia.core.oal.DOFObjectID;

/**
 * Puts the interface ID of a snapshot into the interface attribute of its DOFObjectID, and takes it out again: one object id then stands for a pair of
 * object id and interface id.
 */
public final class AttributeUtil
{
   private AttributeUtil()
   {
   }

   /**
    * @return The object id with its interface attribute set to the interface id.
    */
   public static DOFObjectID getIDWithInterfaceAttribute(DOFObjectID oid, DOFInterfaceID iid)
   {
      // A new object id is made from the same id with this interface attribute; oid itself is left
      // as it is.
      return new DOFObjectID(oid.id(), iid);
   }

   /**
    * @return The object id without its interface attribute.
    */
   public static DOFObjectID getIDWithoutInterfaceAttribute(DOFObjectID oid)
   {
      // The reverse of getIDWithInterfaceAttribute: same id, no interface attribute.
      return new DOFObjectID(oid.id(), null);
   }

   /**
    * @return The interface id in the interface attribute of the object id, or null if it has none.
    */
   public static DOFInterfaceID getIIDFromObjectAttribute(DOFObjectID oid)
   {
      return oid.interfaceAttribute();
   }
}

// In-memory stand-in for the DOF stack (not the real DOF): just enough for this library to run and be tested in one JVM.
package org.dradavia.core.oal;

import java.util.Objects;

/**
 * An interface that objects are provided under: its id and its properties, each known by its item id.
 */
public class DOFInterface
{
   private final DOFInterfaceID interfaceID;

   public DOFInterface(DOFInterfaceID interfaceID)
   {
      this.interfaceID = interfaceID;
   }

   public DOFInterfaceID getInterfaceID()
   {
      return interfaceID;
   }

   public Property getProperty(int itemID)
   {
      return new Property(interfaceID, itemID);
   }

   /**
    * A property of an interface, equal to another by interface id and item id.
    */
   public static final class Property
   {
      private final DOFInterfaceID interfaceID;
      private final int itemID;

      private Property(DOFInterfaceID interfaceID, int itemID)
      {
         this.interfaceID = interfaceID;
         this.itemID = itemID;
      }

      public DOFInterfaceID getInterfaceID()
      {
         return interfaceID;
      }

      public int getItemID()
      {
         return itemID;
      }

      @Override
      public boolean equals(Object other)
      {
         return other instanceof Property that && that.interfaceID.equals(interfaceID) && that.itemID == itemID;
      }

      @Override
      public int hashCode()
      {
         return Objects.hash(interfaceID, itemID);
      }

      @Override
      public String toString()
      {
         return interfaceID.id() + "/" + itemID;
      }
   }
}

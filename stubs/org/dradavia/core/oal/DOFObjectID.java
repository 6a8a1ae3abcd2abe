// In-memory stand-in for the DOF stack (not the real DOF): just enough for this library to run and be tested in one JVM.
package org.dradavia.core.oal;

/**
 * The id of an object, which may carry one interface attribute (null when it has none).
 */
public record DOFObjectID(String id, DOFInterfaceID interfaceAttribute)
{
   public static DOFObjectID create(String id)
   {
      return new DOFObjectID(id, null);
   }

   @Override
   public String toString()
   {
      return interfaceAttribute == null ? id : id + "[" + interfaceAttribute + "]";
   }
}

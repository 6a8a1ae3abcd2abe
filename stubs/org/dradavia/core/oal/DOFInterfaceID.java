// In-memory stand-in for the DOF stack (not the real DOF): just enough for this library to run and be tested in one JVM.
package org.dradavia.core.oal;

/**
 * The id of an interface.
 */
public record DOFInterfaceID(String id)
{
   public static DOFInterfaceID create(String id)
   {
      return new DOFInterfaceID(id);
   }

   @Override
   public String toString()
   {
      return id;
   }
}

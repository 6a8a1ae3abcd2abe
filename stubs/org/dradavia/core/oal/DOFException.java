// In-memory stand-in for the DOF stack (not the real DOF): just enough for this library to run and be tested in one JVM.
package org.dradavia.core.oal;

/**
 * A failure reported by the DOF.
 */
public class DOFException extends RuntimeException
{
   private static final long serialVersionUID = 1L;

   public DOFException(String message)
   {
      super(message);
   }
}

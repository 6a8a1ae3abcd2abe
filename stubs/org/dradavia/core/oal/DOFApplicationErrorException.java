// In-memory stand-in for the DOF stack (not the real DOF): just enough for this library to run and be tested in one JVM.
package org.dradavia.core.oal;

/**
 * An error that a provider's own code answers with.
 */
public class DOFApplicationErrorException extends DOFErrorException
{
   private static final long serialVersionUID = 1L;

   public DOFApplicationErrorException()
   {
      super("application error");
   }
}

// In-memory stand-in for the DOF stack (not the real DOF): just enough for this library to run and be tested in one JVM.
package org.dradavia.core.oal;

/**
 * An error answered to a request: nobody provides what was asked, or the provider failed or did not respond.
 */
public class DOFErrorException extends DOFException
{
   private static final long serialVersionUID = 1L;

   public DOFErrorException(String message)
   {
      super(message);
   }
}

// In-memory stand-in for the DOF stack (not the real DOF): just enough for this library to run and be tested in one JVM.
package org.dradavia.core.oal;

/**
 * A request that a provider answers: a get with a value, a subscribe with its consent, either with an exception instead. An answered get is also what
 * {@link DOFObject#get(DOFInterface.Property, DOFOperation.Control, int)} hands back to the requestor.
 */
public abstract class DOFRequest
{
   private boolean responded;
   private DOFException exception;

   void answer(DOFException exception)
   {
      this.responded = true;
      this.exception = exception;
   }

   /**
    * Throws the exception the provider answered with, or that it did not answer.
    */
   void check()
   {
      if(!responded) throw new DOFErrorException("no response");
      if(exception != null) throw exception;
   }

   public static class Get extends DOFRequest
   {
      private DOFValue value;

      public void respond(DOFValue value)
      {
         this.value = value;
         answer(null);
      }

      public void respond(DOFException exception)
      {
         answer(exception);
      }

      /**
       * @return The value the provider responded with.
       */
      @SuppressWarnings("unchecked")
      public <T extends DOFValue> T get()
      {
         return (T) value;
      }
   }

   public static class Subscribe extends DOFRequest
   {
      public void respond()
      {
         answer(null);
      }

      public void respond(DOFException exception)
      {
         answer(exception);
      }
   }
}

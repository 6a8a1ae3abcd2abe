// In-memory stand-in for the DOF stack (not the real DOF): just enough for this library to run and be tested in one JVM.
package org.dradavia.core.oal;

import java.util.ArrayList;
import java.util.List;

/**
 * A subscription to a property of every provided object that a query matches, now and later. Once a provider accepts it, the listener gets the current
 * value, and again each time the provider calls {@link DOFObject#changed(DOFInterface.Property)}. Values are not paced by the minimum period here.
 */
public class DOFSubscription
{
   private final DOF dof;
   final DOFQuery query;
   final DOFInterface.Property property;
   final int minPeriod;
   final Listener listener;
   final List<DOFOperation.Provide> accepted = new ArrayList<>();

   DOFSubscription(DOF dof, DOFQuery query, DOFInterface.Property property, int minPeriod, Listener listener)
   {
      this.dof = dof;
      this.query = query;
      this.property = property;
      this.minPeriod = minPeriod;
      this.listener = listener;
   }

   /**
    * Ends the subscription; its listener's removed() is called.
    */
   public void destroy()
   {
      dof.run(() -> dof.destroy(this));
   }

   public interface Listener
   {
      void propertyChanged(DOFSubscription subscription, DOFObjectID oid, DOFValue value);

      void stateChanged(DOFSubscription subscription, State state);

      void removed(DOFSubscription subscription, DOFException exception);
   }

   /**
    * Whether a provider accepted the subscription, or the exception that it refused it with or a get of the value failed with.
    */
   public static final class State
   {
      private final DOFException exception;

      State(DOFException exception)
      {
         this.exception = exception;
      }

      public boolean isActive()
      {
         return exception == null;
      }

      public DOFException getException()
      {
         return exception;
      }
   }
}

// In-memory stand-in for the DOF stack (not the real DOF): just enough for this library to run and be tested in one JVM.
package org.dradavia.core.oal;

/**
 * Something begun on a DOF that lasts until it is cancelled.
 */
public abstract class DOFOperation
{
   final DOF dof;

   DOFOperation(DOF dof)
   {
      this.dof = dof;
   }

   public abstract void cancel();

   /**
    * How a request is retried. Here a request is answered or fails at once, so it is never retried.
    */
   public static class Control
   {
      public void setRetryPeriod(int retryPeriod)
      {
      }
   }

   /**
    * An object provided under an interface, seen by every system of the DOF until it is cancelled or the object destroyed.
    */
   public static class Provide extends DOFOperation
   {
      private final DOFObject object;
      private final DOFInterface iface;
      final DOFObject.DefaultProvider provider;

      Provide(DOF dof, DOFObject object, DOFInterface iface, DOFObject.DefaultProvider provider)
      {
         super(dof);
         this.object = object;
         this.iface = iface;
         this.provider = provider;
      }

      public DOFObject getObject()
      {
         return object;
      }

      public DOFInterface getInterface()
      {
         return iface;
      }

      @Override
      public void cancel()
      {
         dof.run(() -> dof.cancelProvide(this));
      }
   }

   /**
    * An interest in an object id and interface id, which the systems' ActivateInterestListeners hear of.
    */
   public static class Interest extends DOFOperation
   {
      final DOFObjectID oid;
      final DOFInterfaceID iid;
      final DOFSystem.InterestOperationListener listener;

      Interest(DOF dof, DOFObjectID oid, DOFInterfaceID iid, DOFSystem.InterestOperationListener listener)
      {
         super(dof);
         this.oid = oid;
         this.iid = iid;
         this.listener = listener;
      }

      @Override
      public void cancel()
      {
         dof.run(() -> dof.cancelInterest(this));
      }
   }

   /**
    * A query whose listener hears of each provided object and interface it matches, now and later.
    */
   public static class Query extends DOFOperation
   {
      final DOFQuery query;
      final DOFSystem.QueryOperationListener listener;

      Query(DOF dof, DOFQuery query, DOFSystem.QueryOperationListener listener)
      {
         super(dof);
         this.query = query;
         this.listener = listener;
      }

      @Override
      public void cancel()
      {
         dof.run(() -> dof.cancelQuery(this));
      }
   }
}

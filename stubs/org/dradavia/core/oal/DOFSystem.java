// In-memory stand-in for the DOF stack (not the real DOF): just enough for this library to run and be tested in one JVM.
package org.dradavia.core.oal;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a DOF: it sees what every system of the same DOF provides and is interested in. The timeouts and contexts passed in are not used here.
 */
public class DOFSystem
{
   private final DOF dof;
   final List<ActivateInterestListener> activateListeners = new ArrayList<>();

   DOFSystem(DOF dof)
   {
      this.dof = dof;
   }

   public DOFObject createObject(DOFObjectID oid)
   {
      return new DOFObject(dof, oid);
   }

   /**
    * The listener gets activate() for each object id and interface id that has interest now, and whenever one gets its first; cancelActivate() when one
    * loses its last.
    */
   public void addActivateInterestListener(ActivateInterestListener listener)
   {
      dof.run(() -> dof.addActivateInterestListener(this, listener));
   }

   public void removeActivateInterestListener(ActivateInterestListener listener)
   {
      dof.run(() -> {
         if(activateListeners.remove(listener)) listener.removed(this, null);
      });
   }

   public DOFOperation.Interest beginInterest(DOFObjectID oid, DOFInterfaceID iid, DOFInterestLevel level, int timeout, InterestOperationListener listener,
         Object context)
   {
      return dof.begin(new DOFOperation.Interest(dof, oid, iid, listener), dof::beginInterest);
   }

   public DOFOperation.Query beginQuery(DOFQuery query, int timeout, QueryOperationListener listener, Object context)
   {
      return dof.begin(new DOFOperation.Query(dof, query, listener), dof::beginQuery);
   }

   public DOFSubscription createSubscription(DOFQuery query, DOFInterface.Property property, int minPeriod, DOFOperation.Control control,
         DOFSubscription.Listener listener, Object context)
   {
      return dof.begin(new DOFSubscription(dof, query, property, minPeriod, listener), dof::beginSubscription);
   }

   /**
    * Hears of interest in objects, from any system of the DOF. The request passed is null here.
    */
   public interface ActivateInterestListener
   {
      void activate(DOFSystem system, DOFRequest request, DOFObjectID oid, DOFInterfaceID iid);

      void cancelActivate(DOFSystem system, DOFRequest request, DOFObjectID oid, DOFInterfaceID iid);

      void removed(DOFSystem system, DOFException reason);
   }

   /**
    * Hears of what a query matches. No system leaves a DOF here, so providerRemoved() is not called.
    */
   public interface QueryOperationListener
   {
      void interfaceAdded(DOFOperation.Query operation, DOFObjectID oid, DOFInterfaceID iid);

      void interfaceRemoved(DOFOperation.Query operation, DOFObjectID oid, DOFInterfaceID iid);

      void providerRemoved(DOFOperation.Query operation, DOFObjectID oid);

      void complete(DOFOperation operation, DOFException exception);
   }

   public interface InterestOperationListener
   {
      void complete(DOFOperation operation, DOFException exception);
   }
}

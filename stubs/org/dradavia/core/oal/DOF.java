// In-memory stand-in for the DOF stack (not the real DOF): just enough for this library to run and be tested in one JVM.
package org.dradavia.core.oal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.dradavia.core.oal.DOFOperation.Interest;
import org.dradavia.core.oal.DOFOperation.Provide;
import org.dradavia.core.oal.DOFOperation.Query;

/**
 * One network: every DOFSystem it creates sees what the others provide and are interested in. All of its state is kept, and every callback made, on its
 * own thread, so it holds no lock while a callback runs.
 */
public class DOF
{
   private final ExecutorService thread = Executors.newSingleThreadExecutor();
   private final List<DOFSystem> systems = new ArrayList<>();
   private final List<Provide> provides = new ArrayList<>();
   private final List<Interest> interests = new ArrayList<>();
   private final List<Query> queries = new ArrayList<>();
   private final List<DOFSubscription> subscriptions = new ArrayList<>();

   public DOFSystem createSystem()
   {
      return begin(new DOFSystem(this), systems::add);
   }

   /**
    * Ends the DOF's thread: nothing is routed after this.
    */
   public void destroy()
   {
      thread.shutdownNow();
   }

   void run(Runnable task)
   {
      thread.execute(task);
   }

   <T> Future<T> call(Callable<T> task)
   {
      return thread.submit(task);
   }

   /**
    * Begins the operation on the DOF's thread and returns it at once.
    */
   <T> T begin(T operation, Consumer<T> begin)
   {
      run(() -> begin.accept(operation));
      return operation;
   }

   void addActivateInterestListener(DOFSystem system, DOFSystem.ActivateInterestListener listener)
   {
      system.activateListeners.add(listener);
      for(Interest interest : interests)
      {
         if(firstLike(interest) == interest) listener.activate(system, null, interest.oid, interest.iid);
      }
   }

   void beginInterest(Interest interest)
   {
      if(firstLike(interest) == null) activate(interest, true);
      interests.add(interest);
   }

   void cancelInterest(Interest interest)
   {
      if(!interests.remove(interest)) return;
      if(firstLike(interest) == null) activate(interest, false);
      if(interest.listener != null) interest.listener.complete(interest, null);
   }

   /**
    * @return The first interest in the same object id and interface id, or null.
    */
   private Interest firstLike(Interest interest)
   {
      return interests.stream().filter(i -> i.oid.equals(interest.oid) && i.iid.equals(interest.iid)).findFirst().orElse(null);
   }

   private void activate(Interest interest, boolean first)
   {
      for(DOFSystem system : systems)
      {
         for(DOFSystem.ActivateInterestListener listener : system.activateListeners)
         {
            if(first) listener.activate(system, null, interest.oid, interest.iid);
            else listener.cancelActivate(system, null, interest.oid, interest.iid);
         }
      }
   }

   void beginQuery(Query query)
   {
      queries.add(query);
      for(Provide provide : provides)
      {
         if(matches(query.query, provide)) query.listener.interfaceAdded(query, oid(provide), iid(provide));
      }
   }

   void cancelQuery(Query query)
   {
      if(queries.remove(query)) query.listener.complete(query, null);
   }

   void beginProvide(Provide provide)
   {
      provides.add(provide);
      for(Query query : queries)
      {
         if(matches(query.query, provide)) query.listener.interfaceAdded(query, oid(provide), iid(provide));
      }
      for(DOFSubscription subscription : subscriptions)
      {
         if(serves(provide, subscription)) subscribe(subscription, provide);
      }
   }

   void cancelProvide(Provide provide)
   {
      if(!provides.remove(provide)) return;
      for(Query query : queries)
      {
         if(matches(query.query, provide)) query.listener.interfaceRemoved(query, oid(provide), iid(provide));
      }
      for(DOFSubscription subscription : subscriptions)
      {
         subscription.accepted.remove(provide);
      }
   }

   void destroy(DOFObject object)
   {
      provides.stream().filter(provide -> provide.getObject() == object).toList().forEach(this::cancelProvide);
   }

   void beginSubscription(DOFSubscription subscription)
   {
      subscriptions.add(subscription);
      for(Provide provide : provides)
      {
         if(serves(provide, subscription)) subscribe(subscription, provide);
      }
   }

   void destroy(DOFSubscription subscription)
   {
      if(subscriptions.remove(subscription)) subscription.listener.removed(subscription, null);
   }

   private void subscribe(DOFSubscription subscription, Provide provide)
   {
      DOFRequest.Subscribe request = new DOFRequest.Subscribe();
      try
      {
         provide.provider.subscribe(provide, request, subscription.property, subscription.minPeriod);
         request.check();
      }
      catch(DOFException e)
      {
         subscription.listener.stateChanged(subscription, new DOFSubscription.State(e));
         return;
      }
      subscription.accepted.add(provide);
      subscription.listener.stateChanged(subscription, new DOFSubscription.State(null));
      deliver(subscription, provide);
   }

   void changed(DOFObject object, DOFInterface.Property property)
   {
      for(DOFSubscription subscription : subscriptions)
      {
         for(Provide provide : subscription.accepted)
         {
            if(provide.getObject() == object && subscription.property.equals(property)) deliver(subscription, provide);
         }
      }
   }

   private void deliver(DOFSubscription subscription, Provide provide)
   {
      DOFValue value;
      try
      {
         value = get(provide, subscription.property).get();
      }
      catch(DOFException e)
      {
         subscription.listener.stateChanged(subscription, new DOFSubscription.State(e));
         return;
      }
      subscription.listener.propertyChanged(subscription, oid(provide), value);
   }

   DOFRequest.Get get(DOFObjectID oid, DOFInterface.Property property)
   {
      for(Provide provide : provides)
      {
         if(oid(provide).equals(oid) && iid(provide).equals(property.getInterfaceID())) return get(provide, property);
      }
      throw new DOFErrorException(oid + " is not provided with " + property.getInterfaceID());
   }

   private DOFRequest.Get get(Provide provide, DOFInterface.Property property)
   {
      DOFRequest.Get request = new DOFRequest.Get();
      provide.provider.get(provide, request, property);
      request.check();
      return request;
   }

   private static boolean matches(DOFQuery query, Provide provide)
   {
      return query.matches(oid(provide), iid(provide));
   }

   private static boolean serves(Provide provide, DOFSubscription subscription)
   {
      return matches(subscription.query, provide) && iid(provide).equals(subscription.property.getInterfaceID());
   }

   private static DOFObjectID oid(Provide provide)
   {
      return provide.getObject().getObjectID();
   }

   private static DOFInterfaceID iid(Provide provide)
   {
      return provide.getInterface().getInterfaceID();
   }
}

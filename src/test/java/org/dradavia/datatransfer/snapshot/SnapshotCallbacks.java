/*
 * Turns every listener callback into a plain immutable list and passes it to one consumer, so a
 * test can compare events with List.equals and the example can print them. Each list is built with
 * List.of, which throws NullPointerException on a null element, so a callback with a null argument
 * throws out of the listener rather than reaching the sink.
 */
package org.dradavia.datatransfer.snapshot;

import java.util.List;
import java.util.function.Consumer;

import org.dradavia.core.oal.DOFInterfaceID;
import org.dradavia.core.oal.DOFObjectID;
import org.dradavia.datatransfer.ValueSet;

/**
 * Hands each callback of the SnapshotSubscribers and SnapshotProviders it listens to on to a sink, as a list: the method's name, then its arguments but
 * the subscriber or provider, which only removed() keeps.
 */
class SnapshotCallbacks implements SnapshotListener, SnapshotInterestListener
{
   /**
    * Called once per callback, on whatever thread made it; SnapshotTest hands in a blocking
    * queue's add, SnapshotExample System.out::println.
    */
   private final Consumer<List<Object>> sink;

   SnapshotCallbacks(Consumer<List<Object>> sink)
   {
      this.sink = sink;
   }

   @Override
   public void snapshotReceived(SnapshotSubscriber subscriber, DOFObjectID oid, DOFInterfaceID interfaceID, ValueSet.Row row)
   {
      sink.accept(List.of("snapshotReceived", oid, interfaceID, row));
   }

   @Override
   public void snapshotProviderAdded(SnapshotSubscriber subscriber, DOFObjectID oid, DOFInterfaceID interfaceID, ValueSet.Definition definition)
   {
      sink.accept(List.of("snapshotProviderAdded", oid, interfaceID, definition));
   }

   @Override
   public void snapshotProviderRemoved(SnapshotSubscriber subscriber, DOFObjectID oid, DOFInterfaceID interfaceID)
   {
      sink.accept(List.of("snapshotProviderRemoved", oid, interfaceID));
   }

   @Override
   public void removed(SnapshotSubscriber subscriber)
   {
      // Both removed callbacks share one name, so the subscriber or provider stays in the list to
      // tell them apart, as in await("removed", provider) against await("removed", subscriber).
      sink.accept(List.of("removed", subscriber));
   }

   @Override
   public void snapshotInterestAdded(SnapshotProvider provider, DOFObjectID oid, DOFInterfaceID interfaceID)
   {
      sink.accept(List.of("snapshotInterestAdded", oid, interfaceID));
   }

   @Override
   public void snapshotInterestRemoved(SnapshotProvider provider, DOFObjectID oid, DOFInterfaceID interfaceID)
   {
      sink.accept(List.of("snapshotInterestRemoved", oid, interfaceID));
   }

   @Override
   public void removed(SnapshotProvider provider)
   {
      sink.accept(List.of("removed", provider));
   }
}

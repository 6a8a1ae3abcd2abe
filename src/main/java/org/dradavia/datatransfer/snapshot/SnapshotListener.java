package org.dradavia.datatransfer.snapshot;

import org.dradavia.core.oal.DOFInterfaceID;
import org.dradavia.core.oal.DOFObjectID;
import org.dradavia.datatransfer.ValueSet;

/**
 * A listener to monitor what SnapshotProviders are being subscribed.
 */
public interface SnapshotListener
{
   /**
    * Indicates data has been received from the SnapshotProvider.
    * <p>
    * Subscribing to data via the internal DataSnapshotInterface is all managed internally. The application doesn't have to call any additional methods
    * to subscribe to the data and will get this data() callback method when data is received.
    *
    * @param subscriber The SnapshotSubscriber that this event is about.
    * @param oid The DOFObjectID of the target snapshot object this is about.
    * @param interfaceID The interface ID that this is about.
    * @param row The row containing the data received.
    */
   void snapshotReceived(SnapshotSubscriber subscriber, DOFObjectID oid, DOFInterfaceID interfaceID, ValueSet.Row row);

   /**
    * Indicates a SnapshotProvider has been found and will be receiving data from the provider.
    * <p>
    * This will be called if a SnapshotProvider is discovered, either during the SnapshotSubscriberdiscover() call, or dynamically at some point in the future.
    *
    * @param subscriber The SnapshotSubscriber that this event is about.
    * @param oid The DOFObjectID of the target snapshot object this is about.
    * @param interfaceID The interface ID that this is about.
    * @param definition The definition of the data the provider is sending updates for.
    */
   void snapshotProviderAdded(SnapshotSubscriber subscriber, DOFObjectID oid, DOFInterfaceID interfaceID, ValueSet.Definition definition);

   /**
    * Indicates a SnapshotProvider is no longer available. This can be called for a dynamic SnapshotSubscriber where SnapshotProviders appear/disappear over
    * time.
    *
    * @param subscriber The SnapshotSubscriber that this event is about.
    * @param oid The DOFObjectID of the target snapshot object this is about.
    * @param interfaceID The interface ID that this is about.
    */
   void snapshotProviderRemoved(SnapshotSubscriber subscriber, DOFObjectID oid, DOFInterfaceID interfaceID);

   /**
    * Indicates the SnapshotSubscriber is no longer valid and the listener has been removed.
    *
    * @param subscriber The SnapshotSubscriber that has been removed.
    */
   void removed(SnapshotSubscriber subscriber);
}

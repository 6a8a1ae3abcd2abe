package org.dradavia.datatransfer.snapshot;

import org.dradavia.core.oal.DOFInterfaceID;
import org.dradavia.core.oal.DOFObjectID;

/**
 * A listener to monitor what snapshots are interested in receiving updates on the provider. The snapshotInterestAdded() will be called as soon as the listener
 * is added for any snapshots currently interested followed by future additions. The snapshotInterestRemoved() will be called when no subscribers remain.
 */
public interface SnapshotInterestListener
{
   /**
    * Indicates a subscriber is current or now interested in receiving snapshot data from the SnapshotProvider via the specified DOFObjectID and DOFInterfaceID.
    * Note that this is for a specific object and can be called multiple times as more objects are subscribed in the snapshot interface.
    * <p>
    * This will be called before any of the downstream AttachListener.attach() callback methods are called if it is
    * registered prior to the corresponding attach() call.
    *
    * @param provider The SnapshotProvider that this event is about.
    * @param oid The DOFObjectID of the target snapshot object this is about.
    * @param interfaceID The interface ID that was activated.
    */
   void snapshotInterestAdded(SnapshotProvider provider, DOFObjectID oid, DOFInterfaceID interfaceID);

   /**
    * Indicates there are no longer any snapshot interests for the specified DOFObjectID/DOFInterfaceID on the SnapshotProvider. The SnapshotProvider may free
    * resources for this DOFObjectID/DOFInterfaceID.
    * <p>
    * This will be called before any of the downstream {@link org.dradavia.datatransfer.attach.AttachListener} callback methods are called associated with this
    * event.
    * <p>
    * This can be used as an indication the target endpoint went away.
    *
    * @param provider The SnapshotProvider that this event is about.
    * @param oid The DOFObjectID of the target snapshot object this is about.
    * @param interfaceID The interface ID that was activated.
    */
   void snapshotInterestRemoved(SnapshotProvider provider, DOFObjectID oid, DOFInterfaceID interfaceID);

   /**
    * Indicates there are no further callbacks for this listener and the listener has been removed.
    * <p>
    * This will be called before any of the downstream {@link org.dradavia.datatransfer.attach.AttachListener} callback methods are called associated with this
    * event.
    *
    * @param provider The SnapshotProvider that this event is about.
    */
   void removed(SnapshotProvider provider);

}

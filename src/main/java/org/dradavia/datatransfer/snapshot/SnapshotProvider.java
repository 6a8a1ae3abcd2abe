package org.dradavia.datatransfer.snapshot;

import java.util.ArrayList;
import java.util.Hashtable;

import org.dradavia.core.oal.DOFApplicationErrorException;
import org.dradavia.core.oal.DOFException;
import org.dradavia.core.oal.DOFInterface;
import org.dradavia.core.oal.DOFInterfaceID;
import org.dradavia.core.oal.DOFObject;
import org.dradavia.core.oal.DOFObjectID;
import org.dradavia.core.oal.DOFOperation;
import org.dradavia.core.oal.DOFRequest;
import org.dradavia.core.oal.DOFSystem;
import org.dradavia.core.oal.DOFValue;
import org.dradavia.core.oal.value.DOFBlob;
import org.dradavia.datatransfer.ValueSet;
import org.dradavia.datatransfer.internal.AttributeUtil;
import org.dradavia.datatransfer.internal.DataSinkInterface;
import org.dradavia.datatransfer.internal.DataSnapshotInterface;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A SnapshotProvider is a utility class for providing access to table/column data that can be sent on demand with no streaming options. This class internally
 * implements the DataSnapshot interface and just needs to be provided with the DOFObjectID to use, the data, and the definition of the row.
 * <p>
 * The SnapshotProvider is intended for streaming single updates. To supply streams of data, see the DataStreamerProvider class.
 * <p>
 * When constructing, the caller will need to provide the data definition. However, the definition is simple enough to use without any more than a loose
 * understanding of the data transfer controller.
 * <p>
 * The Schema would be a unique URI defining the table being used. This could be the same as a schema used to describe an XML definition.
 * <p>
 * The row definition will consist of one or more {@link org.dradavia.datatransfer.Column} defining each field and the order they will appear. Each Column will
 * consist of a name and unique URI for each name.
 * <p>
 * The user will also need to call the send() method to provide the actual data using the definition. The definition can contain as many rows or columns as
 * desired.
 */
public class SnapshotProvider
{
   /**
    * The nested static provider class also logs through this logger.
    */
   private final Logger logger = LoggerFactory.getLogger(this.getClass());
   private final DOFSystem system;
   private final SnapshotActivateListener activateListener;
   private final ArrayList<SnapshotInterestListener> snapshotInterestListeners = new ArrayList<>();
   private final ArrayList<DOFObjectID> currentActivates = new ArrayList<>();
   private final Hashtable<DOFObjectID, DataSnapshotInterfaceProvider> snapshotProviders = new Hashtable<>();
   private boolean isShutdown = false;

   /**
    * Constructor creating a SnapshotProvider.
    *
    * @param system The DOFSystem to use for the activate calls.
    */
   public SnapshotProvider(DOFSystem system)
   {
      if(system == null) throw new IllegalArgumentException("system == null");
      this.system = system;
      this.activateListener = new SnapshotActivateListener();
      // Registration happens in the constructor, so activations are tracked from construction on,
      // even before any send().
      this.system.addActivateInterestListener(activateListener);
   }

   /**
    * Provides a row of data using the provided definition.
    * <p>
    * A call to this method must be made with the same definition every time or unpredictable results will occur.
    * <p>
    * The row will be sent immediately to all listeners if they are connected.
    *
    * @param oid The DOFObjectID to use.
    * @param iid The DOFInterfaceID of the interface to target.
    * @param row The Row to provide the data with.
    * @throws Exception If there was a problem with the configuration.
    */
   public void send(DOFObjectID oid, DOFInterfaceID iid, ValueSet.Row row) throws Exception
   {
      if(oid == null) throw new IllegalArgumentException("oid == null");
      if(iid == null) throw new IllegalArgumentException("interfaceID == null");
      if(isShutdown) throw new IllegalStateException("SnapshotProvider has been terminated.");

      // Keys carry the interface as an attribute, so one object ID sent under two interfaces gets
      // two separate providers and two map entries.
      oid = AttributeUtil.getIDWithInterfaceAttribute(oid, iid);
      DOFValue currentValue = row.getSnapshot(DataSnapshotInterface.InterfaceID);

      DataSnapshotInterfaceProvider snapshotProvider;
      synchronized(snapshotProviders)
      {
         if(!snapshotProviders.containsKey(oid))
         {
            // The first send for a key creates the provider with this row's definition and value,
            // then returns. There is no changed() call because nothing can be subscribed yet.
            // Later sends keep this first definition, which is why every send must use the same
            // one.
            snapshotProviders.put(oid, new DataSnapshotInterfaceProvider(this, this.system, oid, row.getDefinition(), currentValue));
            return;
         }
         snapshotProvider = snapshotProviders.get(oid);
      }

      // This runs outside the map lock, so the DOF changed() call is never made while
      // snapshotProviders is held.
      snapshotProvider.updateValue(currentValue);
   }

   /**
    * Stops providing the snapshot data received via any previous {@link SnapshotProvider#send(DOFObjectID, DOFInterfaceID, ValueSet.Row)} call.
    *
    * @param oid The DOFObjectID to use.
    * @param iid The DOFInterfaceID of the interface to target.
    */
   public void stop(DOFObjectID oid, DOFInterfaceID iid)
   {
      if(oid == null) throw new IllegalArgumentException("oid == null");
      if(iid == null) throw new IllegalArgumentException("interfaceID == null");
      if(isShutdown) throw new IllegalStateException("SnapshotProvider has been terminated.");

      oid = AttributeUtil.getIDWithInterfaceAttribute(oid, iid);
      DataSnapshotInterfaceProvider snapshotProvider;

      synchronized(snapshotProviders)
      {
         if(!snapshotProviders.containsKey(oid)) return;
         // The entry is taken out under the lock, but the DOF teardown below runs outside it.
         snapshotProvider = snapshotProviders.remove(oid);
      }

      snapshotProvider.close();
   }

   /**
    * Adds a {@link SnapshotInterestListener} to monitor when a subscription has been added.
    *
    * @param listener The listener.
    */
   public void addInterestListener(SnapshotInterestListener listener)
   {
      if(listener == null) throw new IllegalArgumentException("listener == null");
      synchronized(snapshotInterestListeners)
      {
         snapshotInterestListeners.add(listener);
      }

      // This replays interests that are already active to the new listener only. It holds the
      // currentActivates lock during the callbacks, so activations and cancellations wait until
      // the replay ends.
      synchronized(currentActivates)
      {
         for(DOFObjectID oid : currentActivates)
         {
            // Stored IDs still carry the interface attribute. Listeners get the plain object ID
            // plus the interface ID split out of it.
            DOFInterfaceID iid = AttributeUtil.getIIDFromObjectAttribute(oid);
            oid = AttributeUtil.getIDWithoutInterfaceAttribute(oid);
            try
            {
               listener.snapshotInterestAdded(this, oid, iid);
            }
            catch(Throwable e)
            {
               // A failing listener is only logged, so one bad callback cannot stop the replay.
               logger.debug("Exception thrown in callback method snapshotInterestAdded(): " + e, e);
            }
         }
      }
   }

   /**
    * Removes a {@link SnapshotInterestListener} from monitoring when a subscription has been added.
    *
    * @param listener The listener.
    */
   public void removeInterestListener(SnapshotInterestListener listener)
   {
      if(listener == null) throw new IllegalArgumentException("listener == null");
      synchronized(snapshotInterestListeners)
      {
         snapshotInterestListeners.remove(listener);
      }

      try
      {
         // This is called even when the listener was never registered.
         listener.removed(this);
      }
      catch(Throwable e)
      {
         logger.debug("Exception thrown in callback method SnapshotInterestListener.removed(): " + e, e);
      }
   }

   /**
    * De-allocates any resources used by the SnapshotProvider.
    */
   public void close()
   {
      // A second close() is a no-op. Calling send() or stop() after close() throws
      // IllegalStateException.
      if(isShutdown) return;
      isShutdown = true;

      // Unregistering first means no activate or cancel callbacks reach this instance during the
      // teardown that follows.
      system.removeActivateInterestListener(activateListener);

      synchronized(snapshotProviders)
      {
         // Each DOF object is cancelled and destroyed before the map is cleared, so no provided
         // object outlives close().
         for(DataSnapshotInterfaceProvider provider: snapshotProviders.values())
         {
            provider.close();
         }
         snapshotProviders.clear();
      }

      synchronized(snapshotInterestListeners)
      {
         for(SnapshotInterestListener listener : snapshotInterestListeners)
         {
            try
            {
               // Every registered listener gets removed() before the list is cleared. A throwing
               // listener is logged and does not stop the others.
               listener.removed(this);
            }
            catch(Throwable e)
            {
               logger.debug("Exception thrown in callback method SnapshotInterestListener.removed(): " + e, e);
            }
         }

         snapshotInterestListeners.clear();
      }

      synchronized(currentActivates)
      {
         currentActivates.clear();
      }
   }

   private void activateAdded(DOFObjectID oid)
   {
      logger.trace("activateAdded: " + oid);

      synchronized(currentActivates)
      {
         // This is a list, not a set. Activating the same ID twice stores it twice, and each
         // cancel removes one occurrence.
         currentActivates.add(oid);
      }

      DOFInterfaceID iid = AttributeUtil.getIIDFromObjectAttribute(oid);
      oid = AttributeUtil.getIDWithoutInterfaceAttribute(oid);

      synchronized(snapshotInterestListeners)
      {
         for(SnapshotInterestListener listener : snapshotInterestListeners)
         {
            try
            {
               listener.snapshotInterestAdded(this, oid, iid);
            }
            catch(Throwable e)
            {
               logger.debug("Exception thrown in callback method snapshotInterestAdded(): " + e, e);
            }
         }
      }
   }

   private void activateRemoved(DOFObjectID oid)
   {
      logger.trace("activateRemoved: " + oid);

      synchronized(currentActivates)
      {
         currentActivates.remove(oid);
      }

      DOFInterfaceID iid = AttributeUtil.getIIDFromObjectAttribute(oid);
      oid = AttributeUtil.getIDWithoutInterfaceAttribute(oid);

      synchronized(snapshotInterestListeners)
      {
         for(SnapshotInterestListener listener: snapshotInterestListeners)
         {
            try
            {
               listener.snapshotInterestRemoved(this, oid, iid);
            }
            catch(Throwable e)
            {
               logger.debug("Exception thrown in callback method snapshotInterestRemoved(): " + e, e);
            }
         }
      }
   }

   /**
    * The listener to get activate callbacks so we know if anyone is connected to the provider correctly.
    */
   private class SnapshotActivateListener implements DOFSystem.ActivateInterestListener
   {
      @Override
      public void activate(DOFSystem system, DOFRequest request, DOFObjectID oid, DOFInterfaceID iid)
      {
         // Only activations of the snapshot interface matter. The interface actually being
         // provided is read from the object ID's attribute in activateAdded().
         if(!iid.equals(DataSnapshotInterface.InterfaceID)) return;

         activateAdded(oid);
      }

      @Override
      public void cancelActivate(DOFSystem system, DOFRequest request, DOFObjectID oid, DOFInterfaceID iid)
      {
         if(!iid.equals(DataSnapshotInterface.InterfaceID)) return;

         activateRemoved(oid);
      }

      @Override
      public void removed(DOFSystem system, DOFException reason)
      {
         // There won't be any more callbacks so we could clean up resources if needed.
      }

   }

   /**
    * The provider used for the DataSnapshotInterface.
    */
   private static class DataSnapshotInterfaceProvider extends DOFObject.DefaultProvider
   {
      private final SnapshotProvider snapshotProvider;
      private DOFOperation.Provide provideOp;
      private DOFObject provider;
      private DOFBlob definitionBlob;
      private DOFValue currentValue;

      public DataSnapshotInterfaceProvider(SnapshotProvider snapshotProvider, DOFSystem system, DOFObjectID oid, ValueSet.Definition definition, DOFValue currentValue)
      {
         this.snapshotProvider = snapshotProvider;
         this.currentValue = currentValue;
         // The definition is serialized once, using the DataSinkInterface ID, and that one blob is
         // returned for every get of item 0.
         this.definitionBlob = new DOFBlob(definition.getTransferBytes(DataSinkInterface.InterfaceID)); // TODO: Convert to the actual definition at the time?
         this.provider = system.createObject(oid);
         this.provideOp = provider.beginProvide(DataSnapshotInterface.DEF, Integer.MAX_VALUE, this, null);
      }

      public void updateValue(DOFValue currentValue)
      {
         // The value is stored before changed() fires so that a get() triggered by the change
         // returns the new value.
         this.currentValue = currentValue;
         // Item 1 is the snapshot value property
         provider.changed(DataSnapshotInterface.DEF.getProperty(1));
      }

      @Override
      public void get(DOFOperation.Provide operation, DOFRequest.Get request, DOFInterface.Property property)
      {
         try
         {
            // Gets for properties of other interfaces return without any response.
            if(!property.getInterfaceID().equals(DataSnapshotInterface.InterfaceID)) return;

            // Item 0 is the definition, item 1 the current value
            switch(property.getItemID())
            {
               case 0: request.respond(definitionBlob); break;
               case 1: request.respond(currentValue); break;
            }
         }
         catch(Exception e)
         {
            // Any failure while answering is reported to the requester as an application error
            // rather than left unanswered.
            request.respond(new DOFApplicationErrorException());
            snapshotProvider.logger.warn("Exception in SnapshotProvider get callback method: " + e, e);
         }
      }

      @Override
      public void subscribe(DOFOperation.Provide operation, DOFRequest.Subscribe request, DOFInterface.Property property, int age)
      {
         try
         {
            snapshotProvider.logger.warn("Subscribe(): {} - {} - {}", operation.getInterface().getInterfaceID(), operation.getObject().getObjectID(), property);
            // Every subscription is accepted. Subscribers receive updates through the changed()
            // call in updateValue().
            request.respond();
         }
         catch(Exception e)
         {
            request.respond(new DOFApplicationErrorException());
            snapshotProvider.logger.warn("Exception in SnapshotProvider subscribe callback method: " + e, e);
         }
      }

      public void close()
      {
         if(provideOp != null) provideOp.cancel();
         if(provider != null) provider.destroy();
      }
   }
}

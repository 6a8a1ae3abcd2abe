// In-memory stand-in for the DOF stack (not the real DOF): just enough for this library to run and be tested in one JVM.
package org.dradavia.core.oal;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An object id as one system uses it: to provide the object, or to get its properties from whichever system provides it.
 */
public class DOFObject
{
   private final DOF dof;
   private final DOFObjectID oid;

   DOFObject(DOF dof, DOFObjectID oid)
   {
      this.dof = dof;
      this.oid = oid;
   }

   public DOFObjectID getObjectID()
   {
      return oid;
   }

   /**
    * Provides this object under the interface until the operation is cancelled or this object destroyed. The timeout and context are not used here.
    */
   public DOFOperation.Provide beginProvide(DOFInterface iface, int timeout, DefaultProvider provider, Object context)
   {
      return dof.begin(new DOFOperation.Provide(dof, this, iface, provider), dof::beginProvide);
   }

   /**
    * Tells every subscription to the property of this object that its value changed: each gets the new value from the provider.
    */
   public void changed(DOFInterface.Property property)
   {
      dof.run(() -> dof.changed(this, property));
   }

   /**
    * Ends every provide begun on this object.
    */
   public void destroy()
   {
      dof.run(() -> dof.destroy(this));
   }

   /**
    * Gets the property from the provider of this object id, waiting at most timeout ms. The control is not used here.
    *
    * @return The answered request: its get() gives the value.
    * @throws DOFException If nobody provides the property, or its provider answers with an exception or does not answer in time.
    */
   public DOFRequest.Get get(DOFInterface.Property property, DOFOperation.Control control, int timeout)
   {
      try
      {
         return dof.call(() -> dof.get(oid, property)).get(timeout, TimeUnit.MILLISECONDS);
      }
      catch(ExecutionException e)
      {
         throw (DOFException) e.getCause();
      }
      catch(InterruptedException | TimeoutException e)
      {
         throw new DOFErrorException("no response: " + e);
      }
   }

   /**
    * What provides an object under an interface: it answers the gets and subscribes of its properties.
    */
   public abstract static class DefaultProvider
   {
      public abstract void get(DOFOperation.Provide operation, DOFRequest.Get request, DOFInterface.Property property);

      public abstract void subscribe(DOFOperation.Provide operation, DOFRequest.Subscribe request, DOFInterface.Property property, int age);
   }
}

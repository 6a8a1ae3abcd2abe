package org.dradavia.datatransfer.snapshot;

import org.dradavia.core.oal.DOF;
import org.dradavia.core.oal.DOFInterfaceID;
import org.dradavia.core.oal.DOFObjectID;
import org.dradavia.datatransfer.Column;
import org.dradavia.datatransfer.ValueSet;

/**
 * Publishes a few rows with a SnapshotProvider on one system of an in-memory DOF, and prints each callback that it and a SnapshotSubscriber on another
 * system get. The README gives the command that runs it.
 */
public class SnapshotExample
{
   public static void main(String[] args) throws Exception
   {
      DOF dof = new DOF();
      SnapshotProvider provider = new SnapshotProvider(dof.createSystem());
      SnapshotSubscriber subscriber = new SnapshotSubscriber(dof.createSystem());
      SnapshotCallbacks printer = new SnapshotCallbacks(System.out::println);
      provider.addInterestListener(printer);
      subscriber.addListener(printer);

      DOFObjectID oid = DOFObjectID.create("station-1");
      DOFInterfaceID iid = DOFInterfaceID.create("example.Weather");
      ValueSet.Definition definition = new ValueSet.Definition.Builder().setSchema("urn:example:weather")
            .addColumn(new Column("temperature", "urn:example:weather:temperature")).addColumn(new Column("wind", "urn:example:weather:wind")).build();

      // Subscribes before any row is sent; the provider is found when it first sends.
      subscriber.start(oid, iid, 1000);
      for(String[] values : new String[][] { { "12.5", "3" }, { "13.0", "4" }, { "12.0", "6" } })
      {
         provider.send(oid, iid, new ValueSet.Row.Builder(definition).add(values[0]).add(values[1]).build());
         // The pause lets each row be delivered before the next replaces it.
         Thread.sleep(500);
      }
      provider.stop(oid, iid);
      subscriber.stop(oid, iid);
      // Gives the callbacks of the two stops time to print before the systems close.
      Thread.sleep(500);

      subscriber.close();
      provider.close();
      // Comes after both closes, since destroy ends the DOF's thread and nothing is routed after
      // it.
      dof.destroy();
   }
}

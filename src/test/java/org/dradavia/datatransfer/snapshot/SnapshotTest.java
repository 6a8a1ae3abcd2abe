/*
 * Checks the provider and subscriber only through the events they report: every callback lands in
 * a blocking queue, and await takes events from it until the expected one comes, parking the
 * others in skipped so a later await can still find them. JUnit makes a new instance for each test
 * by default, so each test gets its own DOF, queue and pair of systems. Listeners are attached
 * before each test body and everything is closed after it. Rows and definitions are compared by
 * equals, so an event matches only if every id and value is the same.
 */
package org.dradavia.datatransfer.snapshot;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dradavia.core.oal.DOF;
import org.dradavia.core.oal.DOFInterfaceID;
import org.dradavia.core.oal.DOFObjectID;
import org.dradavia.core.oal.DOFSystem;
import org.dradavia.datatransfer.Column;
import org.dradavia.datatransfer.ValueSet.Definition;
import org.dradavia.datatransfer.ValueSet.Row;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * What SnapshotProvider and SnapshotSubscriber do for a caller, each on its own system of one in-memory DOF.
 */
class SnapshotTest
{
   private static final DOFObjectID OID = DOFObjectID.create("station-1");
   /**
    * A second object id lets a test check that what happens to one pair leaves the other alone.
    */
   private static final DOFObjectID OTHER_OID = DOFObjectID.create("station-2");
   private static final DOFInterfaceID IID = DOFInterfaceID.create("test.Weather");
   private static final Definition DEFINITION = new Definition.Builder().setSchema("urn:test:weather")
         .addColumn(new Column("temperature", "urn:test:weather:temperature")).addColumn(new Column("wind", "urn:test:weather:wind")).build();
   /**
    * Both rows have two values, one for each of the two columns, which Row.Builder.build requires.
    */
   private static final Row FIRST = new Row.Builder(DEFINITION).add("12.5").add("3").build();
   private static final Row SECOND = new Row.Builder(DEFINITION).add("13.0").add("4").build();

   private final BlockingQueue<List<Object>> events = new LinkedBlockingQueue<>();
   /**
    * Events polled while awaiting another one, kept in arrival order; await looks here first, so
    * the order a test awaits in need not be the order events arrive in.
    */
   private final List<List<Object>> skipped = new ArrayList<>();
   private final SnapshotCallbacks callbacks = new SnapshotCallbacks(events::add);
   private final DOF dof = new DOF();
   private final DOFSystem providerSystem = dof.createSystem();
   /**
    * Not final because subscriberFindsAProviderThatComesBack replaces a closed provider with a new
    * one on the same system.
    */
   private SnapshotProvider provider = new SnapshotProvider(providerSystem);
   private final SnapshotSubscriber subscriber = new SnapshotSubscriber(dof.createSystem());

   @BeforeEach
   void listen()
   {
      provider.addInterestListener(callbacks);
      subscriber.addListener(callbacks);
   }

   @AfterEach
   void close()
   {
      // Subscriber first, then provider, then the DOF, whose destroy ends its thread so nothing is
      // routed afterwards.
      subscriber.close();
      provider.close();
      dof.destroy();
   }

   @Test
   void subscriberGetsTheDefinitionAndEachRowSent() throws Exception
   {
      subscribeToFirstRow();

      provider.send(OID, IID, SECOND);
      await(10, "snapshotReceived", OID, IID, SECOND);

      // A period of 0 on a pair nothing has been sent for yet; the provider is only added once the
      // send for that pair follows.
      subscriber.start(OTHER_OID, IID, 0);
      provider.send(OTHER_OID, IID, SECOND);
      await(10, "snapshotProviderAdded", OTHER_OID, IID, DEFINITION);
      await(10, "snapshotReceived", OTHER_OID, IID, SECOND);
   }

   @Test
   void interestListenerHearsOfInterestsThereAndNew() throws Exception
   {
      // With the listener removed while the subscription starts, the interest in OID exists before
      // the listener comes back, so the next await shows that adding a listener reports interests
      // already there as well as new ones.
      provider.removeInterestListener(callbacks);
      await(10, "removed", provider);
      subscribeToFirstRow();

      provider.addInterestListener(callbacks);
      await(10, "snapshotInterestAdded", OID, IID);
      subscriber.start(OTHER_OID, IID, 0);
      await(10, "snapshotInterestAdded", OTHER_OID, IID);
   }

   @Test
   void stopWithdrawsTheSnapshot() throws Exception
   {
      subscribeToFirstRow();

      // OTHER_OID was never sent, so stopping it must not fail and must not withdraw the snapshot
      // of OID.
      provider.stop(OTHER_OID, IID);
      provider.stop(OID, IID);
      await(10, "snapshotProviderRemoved", OID, IID);
   }

   @Test
   void closeWithdrawsEverySnapshotAndEndsTheProvider() throws Exception
   {
      subscribeToFirstRow();

      provider.close();
      await(10, "removed", provider);
      await(10, "snapshotProviderRemoved", OID, IID);
      // A second close must not report removed again, and afterwards send and stop throw
      // IllegalStateException.
      provider.close();
      assertFalse(events.contains(List.of("removed", provider)));
      assertThrows(IllegalStateException.class, () -> provider.send(OID, IID, FIRST));
      assertThrows(IllegalStateException.class, () -> provider.stop(OID, IID));
   }

   @Test
   void pollingGetsTheCurrentRowAtOnceThenReportsOnlyChanges() throws Exception
   {
      provider.send(OID, IID, FIRST);
      provider.send(OTHER_OID, IID, FIRST);
      // 32768, one more than Short.MAX_VALUE, must be accepted as a period.
      subscriber.start(OID, IID, Short.MAX_VALUE + 1);
      subscriber.start(OTHER_OID, IID, Short.MAX_VALUE + 1);
      await(10, "snapshotProviderAdded", OID, IID, DEFINITION);
      await(10, "snapshotReceived", OID, IID, FIRST);
      await(10, "snapshotReceived", OTHER_OID, IID, FIRST);

      provider.send(OTHER_OID, IID, SECOND);
      await(40, "snapshotReceived", OTHER_OID, IID, SECOND);
      // After the first FIRST for OID was consumed above, an unchanged row must not be reported
      // again within two seconds, while OTHER_OID's changed row is.
      assertNone(2, "snapshotReceived", OID, IID, FIRST);
   }

   @Test
   void subscriberFindsAProviderThatComesBack() throws Exception
   {
      subscribeToFirstRow();

      provider.close();
      await(10, "snapshotProviderRemoved", OID, IID);
      // Same system, new provider: the running subscription must find it and get its rows.
      provider = new SnapshotProvider(providerSystem);
      provider.send(OID, IID, SECOND);
      await(10, "snapshotProviderAdded", OID, IID, DEFINITION);
      await(10, "snapshotReceived", OID, IID, SECOND);
      provider.send(OID, IID, FIRST);
      await(10, "snapshotReceived", OID, IID, FIRST);
   }

   @Test
   void unsubscribeEndsTheRowsOfThatPair() throws Exception
   {
      subscribeToFirstRow();

      // Stopping a pair never started is allowed; only the stop of OID ends that interest.
      subscriber.stop(OTHER_OID, IID);
      subscriber.stop(OID, IID);
      await(10, "snapshotInterestRemoved", OID, IID);
      provider.send(OID, IID, SECOND);
      assertNone(1, "snapshotReceived", OID, IID, SECOND);
   }

   @Test
   void removeListenerAndCloseEndTheSubscriber() throws Exception
   {
      subscriber.start(OID, IID, 0);
      await(10, "snapshotInterestAdded", OID, IID);
      // Removing the listener calls its removed once; after adding it back, close calls removed
      // again and withdraws the interest the subscriber had.
      subscriber.removeListener(callbacks);
      await(10, "removed", subscriber);

      subscriber.addListener(callbacks);
      subscriber.close();
      await(10, "removed", subscriber);
      await(10, "snapshotInterestRemoved", OID, IID);
      assertThrows(IllegalStateException.class, () -> subscriber.start(OID, IID, 0));
      assertThrows(IllegalStateException.class, () -> subscriber.stop(OID, IID));
   }

   @Test
   void refusesNullIdsNegativePeriodsTheSamePairTwiceAndShortRows() throws Exception
   {
      assertThrows(IllegalArgumentException.class, () -> provider.send(null, IID, FIRST));
      assertThrows(IllegalArgumentException.class, () -> provider.send(OID, null, FIRST));
      assertThrows(IllegalArgumentException.class, () -> subscriber.start(null, IID, 0));
      assertThrows(IllegalArgumentException.class, () -> subscriber.start(OID, null, 0));
      // A negative period is refused, while 0 is allowed just below.
      assertThrows(IllegalArgumentException.class, () -> subscriber.start(OID, IID, -1));
      subscriber.start(OID, IID, 0);
      // Starting the same object id and interface id twice throws a dedicated exception rather
      // than subscribing again.
      assertThrows(SnapshotSubscriber.DuplicateSubscribeException.class, () -> subscriber.start(OID, IID, 0));
      // One value for two columns fails when built, not when sent.
      assertThrows(IllegalStateException.class, () -> new Row.Builder(DEFINITION).add("12.5").build());
   }

   /**
    * Sends the first row, then subscribes to it and waits until its provider is added and it is received.
    */
   private void subscribeToFirstRow() throws Exception
   {
      // Sending before subscribing means the subscriber meets an existing provider and must get
      // its current row at once.
      provider.send(OID, IID, FIRST);
      subscriber.start(OID, IID, 0);
      await(10, "snapshotProviderAdded", OID, IID, DEFINITION);
      await(10, "snapshotReceived", OID, IID, FIRST);
   }

   /**
    * Waits at most the seconds given for the event, keeping the others that come before it for a later wait.
    */
   private void await(int seconds, Object... event) throws InterruptedException
   {
      List<Object> expected = List.of(event);
      // List.remove drops only the first equal entry, so two identical events need two awaits.
      if(skipped.remove(expected)) return;
      // The deadline is fixed once: with 10 seconds and three unmatched events, each poll waits
      // only what is left of the 10 seconds. poll returns null when that time runs out, which ends
      // the loop; each event that does not match is added to skipped by the loop's update step.
      long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
      for(List<Object> next; (next = events.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; skipped.add(next))
      {
         if(next.equals(expected)) return;
      }
      fail("no " + expected + " in " + seconds + " s; got " + skipped);
   }

   private void assertNone(int seconds, Object... event) throws InterruptedException
   {
      // An event already parked has arrived, so it fails at once instead of waiting.
      if(skipped.contains(List.of(event))) fail("got " + List.of(event));
      try
      {
         // JUnit's fail throws an AssertionError, so catching it means the event did not come in
         // time; if await returns, the event came and the test fails.
         await(seconds, event);
      }
      catch(AssertionError e)
      {
         return;
      }
      fail("got " + List.of(event));
   }
}

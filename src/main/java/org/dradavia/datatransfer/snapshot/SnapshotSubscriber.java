/*
 * Keeps listeners informed of the snapshot data that remote objects publish, with one requestor
 * per pair of object ID and interface. start() tags the object ID with the interface attribute and
 * uses it as the key. If minPeriod fits in a short it creates a push subscription requestor;
 * otherwise it creates a polling requestor that runs on the shared thread pool. Each requestor
 * begins an interest and a query. When the query reports the interface, a GetDefinitionTask reads
 * the definition (property 0) on a new thread, retries every 15 seconds through the pool, and
 * passes the result back through addSnapshotProvider. Listeners then hear of providers added and
 * removed and of each new row, with the interface attribute split back out of the ID. close()
 * closes every requestor, tells listeners they were removed and stops the pool.
 */
package org.dradavia.datatransfer.snapshot;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dradavia.core.oal.DOFErrorException;
import org.dradavia.core.oal.DOFException;
import org.dradavia.core.oal.DOFInterestLevel;
import org.dradavia.core.oal.DOFInterfaceID;
import org.dradavia.core.oal.DOFObject;
import org.dradavia.core.oal.DOFObjectID;
import org.dradavia.core.oal.DOFOperation;
import org.dradavia.core.oal.DOFOperation.Control;
import org.dradavia.core.oal.DOFOperation.Interest;
import org.dradavia.core.oal.DOFOperation.Query;
import org.dradavia.core.oal.DOFQuery;
import org.dradavia.core.oal.DOFSubscription;
import org.dradavia.core.oal.DOFSubscription.Listener;
import org.dradavia.core.oal.DOFSubscription.State;
import org.dradavia.core.oal.DOFSystem;
import org.dradavia.core.oal.DOFSystem.InterestOperationListener;
import org.dradavia.core.oal.DOFSystem.QueryOperationListener;
import org.dradavia.core.oal.DOFValue;
import org.dradavia.core.oal.value.DOFBlob;
import org.dradavia.datatransfer.ValueSet.Definition;
import org.dradavia.datatransfer.ValueSet.Row;
import org.dradavia.datatransfer.internal.AttributeUtil;
import org.dradavia.datatransfer.internal.DataSinkInterface;
import org.dradavia.datatransfer.internal.DataSnapshotInterface;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnapshotSubscriber
{
    /**
     * Core size of the pool shared by definition retries and polling runs.
     */
    private static final int DEFAULT_THREAD_COUNT = 5;

    /**
     * Periods up to 32767 are served by a subscription, and larger periods by polling.
     */
    private static final int MAX_SUBSCRIPTION_PERIOD = Short.MAX_VALUE;

    /**
     * The two bounds below clamp each requestor's get timeout to the range 10000 to 60000.
     */
    private static final int MIN_TIMEOUT = 10 * 1000;
    private static final int MAX_TIMEOUT = 60 * 1000;

    /**
     * Retry period set on the Control of every definition get and snapshot get.
     */
    private static final int GET_RETRY_PERIOD = 15 * 1000;

    private final DOFSystem system;
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final ArrayList<SnapshotListener> snapshotListeners = new ArrayList<SnapshotListener>();
    /**
     * Keyed by the object ID that carries the interface attribute, so one object watched on two
     * interfaces has two entries. Guarded by synchronizing on the table itself.
     */
    private final Hashtable<DOFObjectID, SnapshotRequestor> snapshotRequestors = new Hashtable<DOFObjectID, SnapshotRequestor>();
    private final ScheduledThreadPoolExecutor threadpool;
    /**
     * Set once by close() and checked by start() and stop(). It is a plain field read outside any
     * lock.
     */
    private boolean isShutdown = false;

    /**
     * Releases all resources used by this subscriber.
     */
    public void close() {
        // A second close() returns here, so listeners hear removed() only once.
        if (isShutdown) return;
        isShutdown = true;
        // Close all snapshot subscriptions
        synchronized (snapshotRequestors) {
            // Requestors are closed while the table lock is held, so a concurrent start() cannot
            // register a new requestor until the table is cleared.
            for (SnapshotRequestor requestor : snapshotRequestors.values()) {
                requestor.close();
            }
            snapshotRequestors.clear();
        }

        synchronized (snapshotListeners) {
            for (SnapshotListener listener : snapshotListeners) {
                // Each listener is told even if an earlier one throws; the exception is logged and
                // skipped.
                try {
                    listener.removed(this);
                } catch (Throwable e) {
                    logger.warn("Unhandled exception thrown in callback method SnapshotListener.remove(): " + e, e);
                }
            }
            snapshotListeners.clear();
        }

        // shutdownNow drops pending definition retries and scheduled polling runs. The pool is
        // always created in the constructor.
        if (threadpool != null) threadpool.shutdownNow();
    }

    /**
     * Creates a new snapshot subscriber for the specified {@link DOFSystem}.
     * @param system the system
     */
    public SnapshotSubscriber(final DOFSystem system)
    {
        this.system = system;
        // Each subscriber owns its own pool, which close() shuts down.
        threadpool = new ScheduledThreadPoolExecutor(DEFAULT_THREAD_COUNT);
    }

    /**
     * Subscribe to the snapshot of a {@link DOFInterface}. The registered {@link SnapshotListener}s will be called
     * whenever there is a change to the snapshot.
     * @param id the id of the device
     * @param iid the interface id of the DOFInterface
     * @param minPeriod the minimum period between updates.
     * @throws IllegalArgumentException if the device id or interface ID is null, or the minimum period is negative.
     * @throws IllegalStateException if this subscriber has been closed.
     * @throws DuplicateSubscribeException if the snapshot of this interface has already been subscribed.
     */
    public void start(final DOFObjectID id, final DOFInterfaceID iid, final int minPeriod) throws DuplicateSubscribeException {
        if (id == null) throw new IllegalArgumentException("oid == null");
        if (iid == null) throw new IllegalArgumentException("iid == null");
        if (minPeriod < 0) throw new IllegalArgumentException("minPeriod < 0");
        // Arguments are checked before shutdown, so bad arguments on a closed subscriber still
        // give IllegalArgumentException.
        if (isShutdown) throw new IllegalStateException("SnapshotSubscriber has been terminated.");

        // The ID combined with the interface is both the map key and the target of the interest,
        // query and gets.
        DOFObjectID idWithInterfaceAttribute = AttributeUtil.getIDWithInterfaceAttribute(id, iid);

        synchronized (snapshotRequestors) {
            // The duplicate check and the put share one lock, so two concurrent start() calls for
            // the same pair cannot both register.
            if (snapshotRequestors.containsKey(idWithInterfaceAttribute)) {
                throw new DuplicateSubscribeException();
            }
            SnapshotRequestor requestor = null;
            // Example: minPeriod 1000 gives a subscription requestor, while minPeriod 40000
            // exceeds 32767 and gives a polling requestor that uses 40000 ms as its period.
            if (minPeriod <= MAX_SUBSCRIPTION_PERIOD) {
                requestor = new DataSnapshotSubscriptionRequestor(this, idWithInterfaceAttribute, minPeriod);
            } else {
                requestor = new DataSnapshotGetRequestor(this, idWithInterfaceAttribute, minPeriod);
            }
            snapshotRequestors.put(idWithInterfaceAttribute, requestor);
            // activate() runs under the table lock, so the interest and query begin before any
            // other start() or stop() can see the entry.
            requestor.activate();
        }
    }

    /**
     * Stops the snapshot subscription of a {@link DOFInterface}.
     * @param id the id of the device
     * @param iid the interface id of the DOFInterface
     * @throws IllegalArgumentException if the device id or interface ID is null.
     * @throws IllegalStateException if this subscriber has been closed.
     */
    public void stop(final DOFObjectID id, final DOFInterfaceID iid)
    {
        if (id == null) throw new IllegalArgumentException("oid == null");
        if (iid == null) throw new IllegalArgumentException("iid == null");
        if (isShutdown) throw new IllegalStateException("SnapshotSubscriber has been terminated.");

        DOFObjectID idWithInterfaceAttribute = AttributeUtil.getIDWithInterfaceAttribute(id, iid);
        SnapshotRequestor requestor = null;

        synchronized (snapshotRequestors) {
            // An unknown pair returns quietly. The requestor is closed after the lock is released,
            // so cancel and destroy calls do not hold the table.
            if (snapshotRequestors.containsKey(idWithInterfaceAttribute) == false) return;
            requestor = snapshotRequestors.remove(idWithInterfaceAttribute);
        }
        requestor.close();
    }

    /**
     * Adds the {@link SnapshotListener} to this snapshot subscriber.
     * @param listener the listener
     * @throws IllegalArgumentException if the specified listener is null.
     */
    public void addListener(final SnapshotListener listener)
    {
        if (listener == null) throw new IllegalArgumentException("listener == null");

        synchronized (snapshotListeners) {
            snapshotListeners.add(listener);
        }
    }

    /**
     * Removes the {@link SnapshotListener} from this snapshot subscriber.
     * @param listener the listener
     * @throws IllegalArgumentException if the specified listener is null.
     */
    public void removeListener(final SnapshotListener listener)
    {
        if (listener == null) throw new IllegalArgumentException("listener == null");

        synchronized (snapshotListeners) {
            // removed() is called even when the listener was never registered or was already
            // removed.
            snapshotListeners.remove(listener);
        }

        // Unlike close(), a listener failure here is logged only at debug level.
        try
        {
            listener.removed(this);
        }
        catch (Throwable e)
        {
            logger.debug("Exception thrown in callback method SnapshotListener.remove(): " + e, e);
        }
    }

    /**
     * Delivers a row to every listener, splitting the keyed ID back into the plain object ID and
     * the interface ID. On the subscription path the row arrives as built, and it is null when
     * building failed.
     */
    private void valueChanged(final DOFObjectID id, final Row row)
    {
        DOFObjectID idWithoutInterfaceAttribute = AttributeUtil.getIDWithoutInterfaceAttribute(id);
        DOFInterfaceID iidFromObjectAttribute = AttributeUtil.getIIDFromObjectAttribute(id);

        synchronized (snapshotListeners) {
            for (SnapshotListener listener : snapshotListeners) {
                try {
                    listener.snapshotReceived(this, idWithoutInterfaceAttribute, iidFromObjectAttribute, row);
                }
                catch (Throwable e) {
                    logger.debug("Exception thrown in callback method snapshotReceived(): " + e, e);
                }
            }
        }
    }

    /**
     * Reports a definition found for a provider. It is called by a requestor outside its provider
     * lock, after it has recorded the definition.
     */
    private void snapshotProviderAdded(DOFObjectID id, final Definition definition)
    {
        logger.trace("snapshotProviderAdded: {}", id);

        DOFObjectID idWithoutInterfaceAttribute = AttributeUtil.getIDWithoutInterfaceAttribute(id);
        DOFInterfaceID iidFromObjectAttribute = AttributeUtil.getIIDFromObjectAttribute(id);

        synchronized (snapshotListeners) {
            for (SnapshotListener listener : snapshotListeners) {
                try {
                    listener.snapshotProviderAdded(this, idWithoutInterfaceAttribute, iidFromObjectAttribute, definition);
                }
                catch (Throwable e) {
                    logger.debug("Exception thrown in callback method snapshotProviderAdded(): " + e, e);
                }
            }
        }
    }

    /**
     * Called by a requestor only when it turns a provider flag from true to false, so each removal
     * matches one earlier addition.
     */
    private void snapshotProviderRemoved(DOFObjectID id)
    {
        logger.trace("snapshotProviderRemoved: {}", id);
        DOFObjectID idWithoutInterfaceAttribute = AttributeUtil.getIDWithoutInterfaceAttribute(id);
        DOFInterfaceID iidFromObjectAttribute = AttributeUtil.getIIDFromObjectAttribute(id);

        synchronized (snapshotListeners) {
            for (SnapshotListener listener : snapshotListeners) {
                try {
                    listener.snapshotProviderRemoved(this, idWithoutInterfaceAttribute, iidFromObjectAttribute);
                }
                catch (Throwable e) {
                    logger.debug("Exception thrown in callback method snapshotProviderRemoved(): "+e, e);
                }
            }
        }
    }

    /**
     * This exception is thrown when the snapshot of a DOFInterface has already been subscribed.
     */
    public static class DuplicateSubscribeException extends Exception
    {
        private static final long serialVersionUID = 8274110711831709420L;
    }

    /**
     * Lifecycle shared by both requestor kinds: start() calls activate(), and stop() or close()
     * calls close(). GetDefinitionTask calls addSnapshotProvider once it has a definition.
     */
    private interface SnapshotRequestor
    {
        void activate();
        void close();
        void addSnapshotProvider(DOFObjectID id, Definition definition);
    }

    /**
     * Push variant: after the definition is known, it creates one subscription to property 1 of
     * the query and builds a row from each value change.
     */
    private static class DataSnapshotSubscriptionRequestor implements SnapshotRequestor, Listener, QueryOperationListener, InterestOperationListener
    {
        /**
         * Retry period for the subscription's Control; the definition and snapshot gets use
         * GET_RETRY_PERIOD instead.
         */
        private static final int SUBSCRIBE_RETRY_PERIOD = 300000;

        private final DOFObjectID requestorID;
        private final DOFSystem system;
        private final SnapshotSubscriber subscriber;
        private final int minPeriod;
        private Definition definition;
        private int timeout;
        private DOFObject requestor;
        private Interest interestOp;
        private Query queryOp;
        private DOFQuery query;
        /**
         * isClosed stops logging and post-creation work after close; isConnected tracks whether
         * the query currently sees the interface; isProviderAdded tracks whether a provider
         * addition has been reported.
         */
        private final AtomicBoolean isClosed = new AtomicBoolean(false);
        private final AtomicBoolean isConnected = new AtomicBoolean(false);
        private final AtomicBoolean isProviderAdded = new AtomicBoolean(false);
        /**
         * Guards isConnected together with isProviderAdded, so an addition and a removal cannot
         * interleave and report out of order.
         */
        private final Object providerMonitor = new Object();
        private GetDefinitionTask getDefinitionTask;
        /**
         * Volatile because subscribe(), close() and the removed callback can run on different
         * threads.
         */
        private volatile DOFSubscription subscription;

        public DataSnapshotSubscriptionRequestor(final SnapshotSubscriber subscriber, final DOFObjectID requestorID, final int minPeriod)
        {
            this.subscriber = subscriber;
            this.system = subscriber.system;
            this.requestorID = requestorID;
            this.minPeriod = minPeriod;
            // Example: minPeriod 500 gives max 10000, then min keeps 10000; minPeriod 90000 is
            // clamped to 60000.
            this.timeout = Math.max(MIN_TIMEOUT, minPeriod);
            this.timeout = Math.min(MAX_TIMEOUT, timeout);
        }

        @Override
        public void activate()
        {
            // The interest uses the ACTIVATE level and the largest int as its duration. The query
            // is kept in a field because subscribe() reuses it to create the subscription.
            interestOp = system.beginInterest(requestorID, DataSnapshotInterface.InterfaceID, DOFInterestLevel.ACTIVATE, Integer.MAX_VALUE, null, null);
            query = new DOFQuery.Builder().addFilter(requestorID).addRestriction(DataSnapshotInterface.InterfaceID).build();
            queryOp = system.beginQuery(query, Integer.MAX_VALUE, this, null);
        }

        @Override
        public void close() {
            isClosed.set(true);
            if (queryOp != null) queryOp.cancel();
            if (interestOp != null) interestOp.cancel();
            if (getDefinitionTask != null) getDefinitionTask.cancel();
            if (requestor != null) requestor.destroy();
            if (subscription != null) subscription.destroy();
        }

        @Override
        public void addSnapshotProvider(DOFObjectID id, Definition definition)
        {
            // If the interface was removed while the definition was being fetched, the late result
            // is dropped here.
            synchronized (providerMonitor) {
                // Do not do anything if already disconnected
                if (isConnected.get() == false) {
                    return;
                }
                this.definition = definition;
                isProviderAdded.set(true);
            }
            // Listeners are told outside providerMonitor, so callbacks cannot block
            // interfaceRemoved.
            subscriber.snapshotProviderAdded(id, definition);
            subscribe();
        }

        private void subscribe()
        {
            Control control = new Control();
            control.setRetryPeriod(SUBSCRIBE_RETRY_PERIOD);

            try {
                // Only one subscription exists at a time. A reconnect reuses the live one, and a
                // new one is created only after removed() clears the field.
                if (subscription == null) {
                    // Property 1 is the snapshot value, and minPeriod is passed through as the
                    // subscription period.
                    DOFSubscription created = system.createSubscription(query, DataSnapshotInterface.DEF.getProperty(1), minPeriod, control, this, null);
                    subscription = created;
                    // If close() ran before the field was set, it saw null and destroyed nothing,
                    // so the new subscription is destroyed here.
                    if (isClosed.get()) created.destroy();
                }
            } catch (DOFErrorException e) {
                subscriber.logger.error("Subscription not valid: " + e);
            }
        }

        @Override
        public void complete(final DOFOperation operation, final DOFException e)
        {
            // Completions caused by close() cancelling the operations are not logged.
            if (isClosed.get()) return;
            if (operation == interestOp) {
                subscriber.logger.debug("Lost interest to {}{}", requestorID, (e == null) ? "" : " - " + e);
            } else if (operation == queryOp) {
                subscriber.logger.debug("Lost query to {}{}", requestorID, (e == null) ? "" : " - " + e);
            }
        }

        @Override
        public void propertyChanged(final DOFSubscription subscription, final DOFObjectID id, final DOFValue value)
        {
            Row row = null;
            try {
                // The row uses the most recent definition stored by addSnapshotProvider.
                row = new Row.Builder(definition, DataSnapshotInterface.InterfaceID, value).build();
            } catch (Exception e) {
                subscriber.logger.warn("Failed to create snapshot from " + requestor.getObjectID() + " -- " + e, e);
            }
            subscriber.valueChanged(id, row);
        }

        @Override
        public void stateChanged(final DOFSubscription subscription, final State state)
        {
            subscriber.logger.debug("Snapshot subscription to {} state changed. isActive={} exception={}",
                    requestorID, state.isActive(), state.getException());
        }

        @Override
        public void removed(final DOFSubscription subscription, final DOFException e)
        {
            if (isClosed.get() == false) {
                subscriber.logger.debug("Snapshot subscription to {} closed unexpectedly.", requestorID);
            }
            // Clearing the field lets the next addSnapshotProvider create a fresh subscription.
            this.subscription = null;
        }

        @Override
        public void interfaceAdded(final Query query, final DOFObjectID id, final DOFInterfaceID iid)
        {
            subscriber.logger.trace("interfaceAdded -- {} -- {}", id, iid);

            // Set before the task starts, so the task's result is accepted by addSnapshotProvider.
            isConnected.set(true);

            // The remote object handle is created on the first report and reused for every later
            // one; close() destroys it.
            if (requestor==null) {
                requestor = system.createObject(id);
            }

            // Each report starts a new task thread, and the field then refers only to the newest
            // task.
            getDefinitionTask = new GetDefinitionTask(subscriber, requestor, this, timeout);
            new Thread(getDefinitionTask).start();
        }

        @Override
        public void interfaceRemoved(final Query query, final DOFObjectID id, final DOFInterfaceID iid)
        {
            subscriber.logger.trace("interfaceRemoved -- {} -- {}", id, iid);
            boolean removedFlag = false;

            synchronized (providerMonitor) {
                isConnected.set(false);
                // compareAndSet makes the removal reported at most once per reported addition.
                if (isProviderAdded.compareAndSet(true, false)) {
                    removedFlag = true;
                }
            }

            if (removedFlag) {
                subscriber.snapshotProviderRemoved(id);
            }

            // Cancelling stops further retries. A task already inside its get still finishes, but
            // addSnapshotProvider then rejects it because isConnected is false.
            if (getDefinitionTask != null) getDefinitionTask.cancel();
        }

        @Override
        public void providerRemoved(Query query, DOFObjectID id)
        {
            subscriber.logger.trace("providerRemoved -- {}", id);
        }
    }

    /**
     * Fetches and parses the definition. The first attempt runs on a plain thread, and each
     * failure reschedules the same task on the pool 15 seconds later until it succeeds or is
     * cancelled.
     */
    private static class GetDefinitionTask implements Runnable
    {
        private static final int RETRY_DELAY_SECONDS = 15;

        private final SnapshotSubscriber subscriber;
        private final DOFObject requestor;
        private final SnapshotRequestor snapshotRequestor;
        private final int timeout;
        private AtomicBoolean isCancelled = new AtomicBoolean(false);

        public GetDefinitionTask(final SnapshotSubscriber subscriber, final DOFObject requestor, final SnapshotRequestor snapshotRequestor, final int timeout)
        {
            this.subscriber = subscriber;
            this.requestor = requestor;
            this.snapshotRequestor = snapshotRequestor;
            this.timeout = timeout;
        }

        @Override
        public void run()
        {
            // A cancelled task exits before any remote call, which covers retries already queued
            // on the pool.
            if (isCancelled.get()) return;

            Definition definition = null;
            try {
                definition = getDefinition();
            } catch (Exception e) {
                subscriber.logger.debug("Failed to get snapshot definition from " +
                        requestor.getObjectID() + " - " + e + ". Retry in " + RETRY_DELAY_SECONDS + " seconds.", e);
                schedule();
                return;
            }

            snapshotRequestor.addSnapshotProvider(requestor.getObjectID(), definition);
        }

        private Definition getDefinition() throws Exception
        {
            Control control = new Control();
            control.setRetryPeriod(GET_RETRY_PERIOD);
            DOFValue value = requestor.get(DataSnapshotInterface.DEF.getProperty(0), control, timeout).<DOFValue>get();
            // Property 0 holds the definition as blob bytes, loaded against the data sink
            // interface ID.
            return new Definition.Builder().loadTransferBytes(DataSinkInterface.InterfaceID, ((DOFBlob) value).get()).build();
        }

        private void cancel()
        {
            isCancelled.set(true);
        }

        /**
         * Not rescheduled once cancelled, which ends the retry chain.
         */
        private void schedule() {
            if (isCancelled.get() == false) {
                subscriber.threadpool.schedule(this, RETRY_DELAY_SECONDS, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Polling variant: a pool task gets property 1 every period milliseconds and reports a row
     * only when it differs from the last one reported.
     */
    private static class DataSnapshotGetRequestor implements SnapshotRequestor, QueryOperationListener, InterestOperationListener, Runnable
    {
        private final DOFObjectID requestorID;
        private final DOFSystem system;
        private final SnapshotSubscriber subscriber;
        private final int period;
        private Definition definition;
        private int timeout;
        private DOFObject requestor;
        private Interest interestOp;
        private Query queryOp;
        private AtomicBoolean isClosed = new AtomicBoolean(false);
        /**
         * Absolute time in milliseconds of the next poll; 0 means no poll has run yet.
         */
        private long nextScheduleTime = 0;
        /**
         * True while a run is pending on the pool, so a repeated addSnapshotProvider does not
         * start a second polling chain.
         */
        private final AtomicBoolean isScheduled = new AtomicBoolean(false);
        private final AtomicBoolean isConnected = new AtomicBoolean(false);
        private final AtomicBoolean isProviderAdded = new AtomicBoolean(false);
        private final Object scheduleMonitor = new Object();
        private final Object providerMonitor = new Object();
        /**
         * Last row reported to listeners, compared with equals() to suppress repeats; only run()
         * touches it.
         */
        private Row lastReportedSnapshot;
        private GetDefinitionTask getDefinitionTask;

        public DataSnapshotGetRequestor(final SnapshotSubscriber subscriber, final DOFObjectID requestorID, final int period)
        {
            this.subscriber = subscriber;
            this.system = subscriber.system;
            this.requestorID = requestorID;
            this.period = period;
            this.timeout = Math.max(MIN_TIMEOUT, period);
            this.timeout = Math.min(MAX_TIMEOUT, timeout);
        }

        @Override
        public void activate()
        {
            interestOp = system.beginInterest(requestorID, DataSnapshotInterface.InterfaceID, DOFInterestLevel.ACTIVATE, Integer.MAX_VALUE, null, null);
            DOFQuery query = new DOFQuery.Builder().addFilter(requestorID).addRestriction(DataSnapshotInterface.InterfaceID).build();
            queryOp = system.beginQuery(query, Integer.MAX_VALUE, this, null);
        }

        @Override
        public void close()
        {
            isClosed.set(true);
            if (queryOp != null) queryOp.cancel();
            if (interestOp != null) interestOp.cancel();
            if (getDefinitionTask != null) getDefinitionTask.cancel();
            if (requestor != null) requestor.destroy();
        }

        @Override
        public void addSnapshotProvider(DOFObjectID id, Definition definition)
        {
            synchronized (providerMonitor) {
                // Do not do anything if already disconnected
                if (isConnected.get() == false) {
                    return;
                }
                this.definition = definition;
                isProviderAdded.set(true);
            }
            subscriber.snapshotProviderAdded(id, definition);
            // Starts polling only when no run is pending. A chain that stopped because the
            // interface was disconnected restarts here.
            if (isScheduled.get() == false) schedule();
        }

        @Override
        public void complete(final DOFOperation operation, final DOFException e)
        {
            if (isClosed.get()) return;
            if (operation == interestOp) {
                subscriber.logger.debug("Lost interest to " + requestorID + ((e == null) ? "" : " - " + e));
            } else if (operation == queryOp) {
                subscriber.logger.debug("Lost query to " + requestorID + ((e == null) ? "" : " - " + e));
            }
        }

        @Override
        public void interfaceAdded(final Query query, final DOFObjectID id, final DOFInterfaceID iid)
        {
            subscriber.logger.trace("interfaceAdded -- {} -- {}", id, iid);

            isConnected.set(true);

            if (requestor==null) {
                requestor = system.createObject(id);
            }

            getDefinitionTask = new GetDefinitionTask(subscriber, requestor, this, timeout);
            new Thread(getDefinitionTask).start();
        }

        @Override
        public void interfaceRemoved(final Query query, final DOFObjectID id, final DOFInterfaceID iid)
        {
            subscriber.logger.trace("interfaceRemoved -- {} -- {}", id, iid);
            boolean removedFlag = false;

            // The get and set run together under the monitor, so the removal is reported once per
            // addition, as with compareAndSet in the push variant.
            synchronized (providerMonitor) {
                isConnected.set(false);
                if (isProviderAdded.get()) {
                    isProviderAdded.set(false);
                    removedFlag = true;
                }
            }

            if (removedFlag) {
                subscriber.snapshotProviderRemoved(id);
            }

            if (getDefinitionTask != null) getDefinitionTask.cancel();
        }

        public void providerRemoved(final Query query, final DOFObjectID id)
        {
            subscriber.logger.trace("providerRemoved -- {}", id);
        }

        @Override
        public void run()
        {
            // Cleared first, so a run that returns early because the interface is disconnected or
            // the requestor is closed leaves the chain restartable.
            isScheduled.set(false);
            if (isConnected.get() == false || isClosed.get()) return;
            // The next time is advanced before the get, so a slow get does not shift the cadence.
            // Example: period 40000 with a 3000 ms get gives a delay of about 37000.
            calculateNextScheduleTime();
            Row snapshot = getSnapshot();
            if (snapshot != null) {
                // A failed get or parse gives null and reports nothing, but polling continues.
                if (lastReportedSnapshot==null || lastReportedSnapshot.equals(snapshot)==false) {
                    subscriber.valueChanged(requestor.getObjectID(), snapshot);
                    lastReportedSnapshot = snapshot;
                }
            }
            // Rescheduled after every completed run, even one that failed, until closed or
            // disconnected.
            schedule();
        }

        public Row getSnapshot()
        {
            DOFValue value = null;
            try {
                Control control = new Control();
                control.setRetryPeriod(GET_RETRY_PERIOD);
                // Property 1 holds the current snapshot value, fetched with the clamped timeout.
                value = requestor.get(DataSnapshotInterface.DEF.getProperty(1), control, timeout).<DOFValue>get();
            } catch (Exception e) {
                subscriber.logger.debug("Failed to get snapshot from {} -- {}", requestor.getObjectID(), e);
                return null;
            }
            Row row = null;
            try {
                // A build failure leaves the row null, which run() treats like a failed get.
                row = new Row.Builder(definition, DataSnapshotInterface.InterfaceID, value).build();
            } catch (Exception e) {
                subscriber.logger.warn("Failed to create snapshot from " + requestor.getObjectID() + " -- " + e, e);
            }
            return row;
        }

        private void schedule() {
            synchronized (scheduleMonitor) {
                // The closed check and the isScheduled flag are set under one monitor before the
                // task is queued.
                if (isClosed.get() == false) {
                    isScheduled.set(true);
                    subscriber.threadpool.schedule(this, getScheduleDelay(), TimeUnit.MILLISECONDS);
                }
            }
        }

        private void calculateNextScheduleTime()
        {
            // Only the first run is seeded from the clock. Later runs, including those after a
            // reconnect, keep adding period to the old value, so a stale value gives zero delays
            // until it passes the current time.
            if (nextScheduleTime == 0) {
                nextScheduleTime = System.currentTimeMillis();
            }
            nextScheduleTime += period;
        }

        private long getScheduleDelay()
        {
            // A negative delay means the poll is overdue and is clamped to 0. Example: next time
            // 1000 ms in the past gives an immediate run.
            long delay = nextScheduleTime - System.currentTimeMillis();
            if (delay < 0) delay = 0;
            return delay;
        }
    }
}

/*
 * Holds a set of Subscriptions that can be cleared or unsubscribed together. The set is only
 * touched inside synchronized(this), and the volatile unsubscribed flag lets callers skip the lock
 * once the list is shut down. Members are always unsubscribed after the lock is released. After
 * unsubscribe the list is final and anything added to it is unsubscribed at once, whereas clear
 * empties the list but keeps it usable.
 */
package com.allaren.base.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Subscription;

public final class SubscriptionList implements Subscription {

    /**
     * Created with capacity 4 on the first add, and set back to null by both clear and
     * unsubscribe.
     */
    private Set<Subscription> subscriptions;
    private volatile boolean unsubscribed;

    /**
     * Scratch list that add uses to collect members that are already unsubscribed; it is emptied
     * after each pruning, so it holds nothing between calls.
     */
    private List<Subscription> pending = new ArrayList<>();

    public void clear() {
        if (!this.unsubscribed) {
            Set subscriptions;
            synchronized (this) {
                if (this.unsubscribed || this.subscriptions == null) {
                    return;
                }
                subscriptions = this.subscriptions;
                this.subscriptions = null;

            }

            unsubscribeAll(subscriptions);
        }
    }

    public void add(Subscription s) {
        // An already-unsubscribed subscription is ignored rather than stored.
        if (s.isUnsubscribed()) {
            return;
        }

        if (!this.unsubscribed) {

            synchronized (this) {
                if (!this.unsubscribed) {
                    if (this.subscriptions == null) {
                        this.subscriptions = new HashSet<>(4);
                    } else {
                        // Finished members are pruned on each add, so dead entries do not pile up
                        // in the set.
                        for (Subscription subscription : subscriptions) {
                            if (subscription.isUnsubscribed()) {
                                pending.add(subscription);
                            }
                        }

                        if (!pending.isEmpty()) {
                            subscriptions.removeAll(pending);
                        }

                        pending.clear();
                    }

                    this.subscriptions.add(s);
                    return;
                }
            }
        }

        // Reached only when the list is already unsubscribed, so the new subscription is cancelled
        // instead of being kept.
        s.unsubscribe();
    }

    public void remove(Subscription s) {
        if (!this.unsubscribed) {
            boolean unsubscribe;
            synchronized (this) {
                if (this.unsubscribed || subscriptions == null) {
                    return;
                }

                // Only a member that was actually present gets unsubscribed; removing an unknown
                // subscription does nothing.
                unsubscribe = subscriptions.remove(s);
            }

            if (unsubscribe) {
                s.unsubscribe();
            }
        }
    }

    @Override
    public boolean isUnsubscribed() {
        return this.unsubscribed;

    }

    @Override
    public void unsubscribe() {
        if (!this.unsubscribed) {
            Set subscriptions;
            synchronized (this) {
                if (this.unsubscribed) {
                    return;
                }

                this.unsubscribed = true;
                subscriptions = this.subscriptions;
                this.subscriptions = null;
            }

            unsubscribeAll(subscriptions);
        }
    }

    /**
     * Every member is attempted even if some throw; afterwards throwIfAny rethrows the collected
     * errors, as the single error or combined into one.
     */
    private static void unsubscribeAll(Collection<Subscription> subscriptions) {
        if (subscriptions != null) {
            List<Throwable> exceptions = null;

            for (Subscription subscription : subscriptions) {
                try {
                    subscription.unsubscribe();
                } catch (Throwable e) {
                    if (exceptions == null) {
                        exceptions = new ArrayList<>();
                    }

                    exceptions.add(e);
                }
            }

            rx.exceptions.Exceptions.throwIfAny(exceptions);
        }
    }
}

/*
 * A lock-guarded queue that works as an iterator, passing items from producer threads to one
 * consumer. addItem appends an item and wakes waiters. hasNext blocks until an item arrives or
 * finish is called. next removes the head, so it must only follow a hasNext that returned true, or
 * removeFirst throws on an empty list. After finish, hasNext reports false once the queue is
 * drained.
 */
package com.garletia.modules.routers.internal.operation;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class PipedIterator<T> implements Iterator<T> {

  private final LinkedList<T> items = new LinkedList<>();
  private final AtomicBoolean finished = new AtomicBoolean(false);
  private final Lock lock = new ReentrantLock();
  private final Condition condition = lock.newCondition();

  @Override
  public boolean hasNext() {
    lock.lock();
    try {

      while (items.isEmpty()) {

        if (finished.get()) {
          return false;
        }

        try {
          // The one-second timeout makes the loop recheck both the queue and the flag, even if no
          // signal arrives.
          condition.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          // An interrupt cancels the wait: the flag is restored and iteration ends.
          Thread.currentThread().interrupt();
          return false;
        }
      }
      return true;

    } finally {
      lock.unlock();
    }
  }

  @Override
  public T next() {
    lock.lock();
    try {
      return items.removeFirst();
    } finally {
      condition.signalAll();
      lock.unlock();
    }
  }

  void addItem(T item) {
    lock.lock();
    try {
      items.add(item);
      condition.signalAll();
    } finally {
      lock.unlock();
    }
  }

  public void finish() {
    // compareAndSet lets only the first finish call set the flag and wake the waiters.
    if (finished.compareAndSet(false, true)) {
      lock.lock();
      try {
        condition.signalAll();
      } finally {
        lock.unlock();
      }
    }
  }
}

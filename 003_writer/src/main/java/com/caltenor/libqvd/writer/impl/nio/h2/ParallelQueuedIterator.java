package com.caltenor.libqvd.writer.impl.nio.h2;

import com.caltenor.libqvd.common.impl.QvdException;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

/**
 * A single background thread fills a bounded queue with batches, and an empty batch marks the end.
 */
@Slf4j
public abstract class ParallelQueuedIterator<E> implements Iterator<E> {

  private final BlockingQueue<List<E>> queue;
  protected final ExecutorService executor = Executors.newSingleThreadExecutor();
  private List<E> current = Collections.emptyList();
  private Exception failure;

  protected ParallelQueuedIterator(int queueSize) {
    this.queue = new LinkedBlockingQueue<>(queueSize);
  }

  protected void start() {
    executor.submit(this::readMoreRows);
  }

  @Override
  public boolean hasNext() {
    // Blocks until the reader thread delivers the next batch or the end marker.
    if (!current.isEmpty()) return true;
    try {
      current = queue.take();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new QvdException(e);
    }
    // A failed page ends the rows with its error rather than with a short row set.
    if (current.isEmpty() && failure != null) throw new QvdException(failure);
    return !current.isEmpty();
  }

  @Override
  public E next() {
    if (current.isEmpty()) throw new NoSuchElementException();
    // Removes from the front, so readNext must return a mutable list.
    return current.remove(0);
  }

  @SneakyThrows
  private void readMoreRows() {
    boolean more;
    try {
      do {
        List<E> rows = readNext();
        // Checked before put: once queued, the consumer empties the batch through next().
        more = !rows.isEmpty();
        // put blocks while the queue is full, which holds the reader back to the consumer's pace.
        queue.put(rows);
      } while (more);
    } catch (Exception e) {
      failure = e;
    } finally {
      // The end marker is queued even when readNext throws, so a consumer waiting in hasNext is
      // released instead of blocking forever, and then gets the failure.
      queue.put(Collections.emptyList());
      close();
    }
  }

  public void close() throws Exception {
    executor.shutdown();
  }

  abstract List<E> readNext() throws Exception;
}

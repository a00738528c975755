package com.pelrara.sametime.core.util;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A thread-safe queue with priority levels: the larger the level, the sooner an entry is
 * taken; within a level, the oldest entry first. A put on a full queue is refused.
 */
public class PriorityQueue {

  /** One list per level */
  private LinkedList[] m_levels;

  /** The most entries the queue holds */
  private int m_maxSize;

  /** The number of entries */
  private int m_size = 0;

  /** Logging */
  private Logger m_logger = Logger.getLogger("com.pelrara.sametime.core.util");

  /**
   * Creates an unbounded queue.
   *
   * @param levels the number of priority levels, 0 to levels - 1
   */
  public PriorityQueue(int levels) {
    // The bound is Integer.MAX_VALUE, so in practice put never refuses.
    this(levels, Integer.MAX_VALUE);
  }

  /**
   * Creates a queue that holds at most maxSize entries.
   *
   * @param levels the number of priority levels, 0 to levels - 1
   * @param maxSize the most entries the queue holds
   */
  public PriorityQueue(int levels, int maxSize) {
    m_levels = new LinkedList[levels];
    for (int i = 0; i < levels; i++)
      m_levels[i] = new LinkedList();
    m_maxSize = maxSize;
  }

  /** Adds an entry at the given level, or logs a warning and drops it when the queue is full. */
  public synchronized void put(Object entry, byte priority) {
    // Refuses rather than blocks. The caller is not told, and the entry is lost.
    if (m_size >= m_maxSize) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.warning("PriorityQueue full (" + m_maxSize + " entries): entry dropped");
      return;
    }
    // The priority must be 0 to levels - 1, or the put throws before m_size changes. byte is
    // signed, so values of 128 and above are negative here.
    m_levels[priority].addLast(entry);
    m_size++;
  }

  /** Returns whether the queue holds no entries. */
  public synchronized boolean isEmpty() {
    return m_size == 0;
  }

  /** Removes and returns the oldest entry of the highest level, or null when empty. */
  public synchronized Object getNext() {
    // Scans from the top level down, so a take costs up to one check per level.
    for (int i = m_levels.length - 1; i >= 0; i--) {
      if (!m_levels[i].isEmpty()) {
        m_size--;
        return m_levels[i].removeFirst();
      }
    }
    return null;
  }
}

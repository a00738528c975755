package com.pelrara.sametime.statisticsmanager;

import java.util.Hashtable;

/**
 * Holds the named counters of the toolkit's statistics. Statistics are off until a
 * caller switches them on.
 */
public class StatisticsManager {

  /**
   * Created when the class loads, so instance() never returns null.
   */
  private static StatisticsManager c_instance = new StatisticsManager();

  /** The counters by name */
  private Hashtable m_counters = new Hashtable();

  /** Whether statistics are on */
  private volatile boolean m_enabled = false;

  /** Returns the instance. */
  public static StatisticsManager instance() {
    return c_instance;
  }

  /** Returns whether statistics are on. */
  public boolean isEnabled() {
    return m_enabled;
  }

  /** Switches statistics on or off. */
  public void setEnabled(boolean enabled) {
    // volatile, so the change is seen by other threads. getCounterAdd works whether statistics are
    // on or off, so callers check isEnabled.
    m_enabled = enabled;
  }

  /** Returns the adding counter of that name, created on first use. */
  public synchronized CounterAdd getCounterAdd(String name) {
    // A Hashtable rejects null keys, so a null name throws a NullPointerException.
    CounterAdd counter = (CounterAdd) m_counters.get(name);
    if (counter == null) {
      counter = new CounterAdd();
      m_counters.put(name, counter);
    }
    return counter;
  }

  /** A counter that adds up what it is given. */
  public static class CounterAdd {

    /**
     * The methods are synchronized because += on a long is not atomic, and concurrent adds would
     * otherwise be lost.
     */
    private long m_total = 0;

    /** Adds one. */
    public synchronized void increase() {
      m_total++;
    }

    /** Adds the amount. */
    public synchronized void increase(long amount) {
      m_total += amount;
    }

    /** Returns the total. */
    public synchronized long getTotal() {
      return m_total;
    }
  }
}

/*
 * Checks that PriorityQueue takes entries from the highest level first and oldest first within a
 * level, and that a full queue drops a put instead of blocking.
 */
package com.pelrara.sametime.core.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class PriorityQueueTest {

  @Test
  public void highestPriorityFirstOldestFirstWithinOne() {
    // 15 levels means valid priorities run from 0 to 14.
    PriorityQueue queue = new PriorityQueue(15);
    queue.put("low", (byte) 0);
    queue.put("high 1", (byte) 9);
    queue.put("mid", (byte) 4);
    queue.put("high 2", (byte) 9);
    // getNext scans from level 14 down, and level 9 keeps put order.
    assertEquals("high 1", queue.getNext());
    assertEquals("high 2", queue.getNext());
    assertEquals("mid", queue.getNext());
    assertEquals("low", queue.getNext());
    assertTrue(queue.isEmpty());
    assertNull(queue.getNext());
  }

  @Test
  public void fullQueueRefusesWithoutBlocking() {
    PriorityQueue queue = new PriorityQueue(15, 2);
    queue.put("a", (byte) 0);
    queue.put("b", (byte) 0);
    // The size check runs before the level is looked at, so even top priority is dropped.
    queue.put("refused", (byte) 14);
    assertEquals("a", queue.getNext());
    // The earlier getNext brought the size down to 1, so this put fits.
    queue.put("c", (byte) 0);
    assertEquals("b", queue.getNext());
    assertEquals("c", queue.getNext());
    assertTrue(queue.isEmpty());
  }
}

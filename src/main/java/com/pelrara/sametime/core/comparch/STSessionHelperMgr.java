package com.pelrara.sametime.core.comparch;

import java.util.HashMap;

/**
 * Holds the STSessionHelper of each session, by session name.
 */
public class STSessionHelperMgr {

  /**
   * Created when the class loads, so getInstance never returns null.
   */
  private static STSessionHelperMgr c_instance = new STSessionHelperMgr();

  /** The helpers by session name; null is a name too */
  private HashMap m_helpers = new HashMap();

  /** Returns the instance. */
  public static STSessionHelperMgr getInstance() {
    return c_instance;
  }

  /** Returns the helper of that session, created on first use. */
  public synchronized STSessionHelper getSTSessionHelper(String sessionName) {
    // HashMap allows a null key, so all callers with a null name share one helper. The lock keeps
    // two callers from making two helpers for one name.
    STSessionHelper helper = (STSessionHelper) m_helpers.get(sessionName);
    if (helper == null) {
      helper = new STSessionHelper();
      m_helpers.put(sessionName, helper);
    }
    return helper;
  }
}

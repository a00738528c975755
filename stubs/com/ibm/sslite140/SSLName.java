/*
 * Stand-in for the outside SSL library, which can't be had: written from the callers in
 * SSLContextMgr and SSLiteUtil only. A distinguished name.
 */
package com.ibm.sslite140;

import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

public class SSLName {

  private X500Principal m_name;

  SSLName(X500Principal name) {
    m_name = name;
  }

  /**
   * Returns the value of the index-th component of that type, from the most specific
   * one, or null when there is none.
   *
   * @param type 316532 for CN, 316540 for OU, 316539 for O
   */
  public String getComponent(int type, int index) {
    String wanted = type == 316532 ? "CN" : type == 316540 ? "OU" : type == 316539 ? "O" : null;
    try {
      List rdns = new LdapName(m_name.getName(X500Principal.RFC2253)).getRdns();
      for (int i = rdns.size() - 1; i >= 0; i--) {
        Rdn rdn = (Rdn) rdns.get(i);
        if (rdn.getType().equalsIgnoreCase(wanted) && index-- == 0)
          return rdn.getValue().toString();
      }
    } catch (InvalidNameException ex) {
      throw new SSLRuntimeException(ex.toString());
    }
    return null;
  }
}

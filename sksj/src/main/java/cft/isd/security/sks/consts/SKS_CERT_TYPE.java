/*
 * Gives each certificate type a distinct bit and converts between a mask and a list of types; for
 * example mask 12 gives GST_SIG and GST_CRY, and that list gives back 12.
 */
package cft.isd.security.sks.consts;

import java.util.ArrayList;
import java.util.List;

public enum SKS_CERT_TYPE {

  RSA_SIG(1),
  RSA_CRY(2),
  GST_SIG(4),
  GST_CRY(8),
  BCR_SIG(16);

  private int id;

  SKS_CERT_TYPE(int id) {this.id = id;}

  public int getTypeId() {
    return id;
  }

  public static List<SKS_CERT_TYPE> getCertExistenceList(int mask) {
    List<SKS_CERT_TYPE> l = new ArrayList<>();

    for (SKS_CERT_TYPE v : values()) {
      if ((mask & v.id) != 0)
        l.add(v);
    }
    return l;
  }

  public static int getCertExistenceMask(List<SKS_CERT_TYPE> lst) {
    if (lst == null) {
      throw new IllegalArgumentException("List of existence certificates types on card must be not null value");
    }
    int m = 0;

    // A type repeated in the list sets the same bit again and leaves the mask unchanged.
    for (SKS_CERT_TYPE t : lst) {
      m |= t.getTypeId();
    }
    return m;
  }
}

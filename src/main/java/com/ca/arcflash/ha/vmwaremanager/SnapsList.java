/*
 * Root XML wrapper that holds the SnapBind entries MapAdapter produces and reads.
 */
package com.ca.arcflash.ha.vmwaremanager;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="Snaps")
public class SnapsList {
  /**
   * Final and created up front, so MapAdapter and JAXB add entries to this same list. There is no
   * setter.
   */
  private final List<SnapBind> snapBind = new ArrayList<SnapBind>();
  @XmlElement(required = true, name = "SnapBind")
  public List<SnapBind> getSnapBind() {
    return snapBind;
  }
}

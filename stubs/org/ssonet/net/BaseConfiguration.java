/*
 * Stand-in for org.ssonet.net.BaseConfiguration of the SSONET framework: the local protection
 * settings, one level (0 to 6) per security goal, edited in the org.ssonet.baseConf panels and
 * stored as an XML document.
 */
package org.ssonet.net;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BaseConfiguration {

  private Integer confidentiality = 0, anonymity = 0, integrity = 0, accountability = 0;

  public BaseConfiguration() {
  }

  /** Reads what asXMLDocument wrote; throws NumberFormatException on other documents. */
  public BaseConfiguration(Document document) {
    Element e = document.getDocumentElement();
    confidentiality = Integer.valueOf(e.getAttribute("confidentiality"));
    anonymity = Integer.valueOf(e.getAttribute("anonymity"));
    integrity = Integer.valueOf(e.getAttribute("integrity"));
    accountability = Integer.valueOf(e.getAttribute("accountability"));
  }

  public Document asXMLDocument() throws ParserConfigurationException {
    Document document =
      DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element e = document.createElement("baseConfiguration");
    e.setAttribute("confidentiality", confidentiality.toString());
    e.setAttribute("anonymity", anonymity.toString());
    e.setAttribute("integrity", integrity.toString());
    e.setAttribute("accountability", accountability.toString());
    document.appendChild(e);
    return document;
  }

  public Integer getConfidentialityConfig() { return confidentiality; }
  public void setConfidentialityConfig(Integer level) { confidentiality = level; }
  public Integer getAnonymityConfig() { return anonymity; }
  public void setAnonymityConfig(Integer level) { anonymity = level; }
  public Integer getIntegrityConfig() { return integrity; }
  public void setIntegrityConfig(Integer level) { integrity = level; }
  public Integer getAccountabilityConfig() { return accountability; }
  public void setAccountabilityConfig(Integer level) { accountability = level; }
}

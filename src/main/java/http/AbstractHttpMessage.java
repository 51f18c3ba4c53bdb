/*
 * Stores headers in a case-insensitive TreeMap, so "Content-Type" and "content-type" address one
 * entry and adding either replaces the value. Names iterate in that sorted order. getHeader
 * returns an empty string for an absent header, and content is kept as the array reference given.
 */
package http;

import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Abstract implementation base class for an HTTP message which retains a header
 * set and content.
 */
public abstract class AbstractHttpMessage implements HeaderWriter {
  private byte[] content;
  private TreeMap headers;

  public AbstractHttpMessage() {
    headers = new TreeMap(String.CASE_INSENSITIVE_ORDER);
  }

  public void addHeader(String name, String value) {
    headers.put(name, value);
  }

  public boolean containsHeader(String name) {
    return headers.containsKey(name);
  }

  public Iterator headerNames() {
    return Collections.unmodifiableSet(headers.keySet()).iterator();
  }

  public byte[] getContent() {
    return content;
  }

  public void setContent(byte[] content) {
    this.content = content;
  }

  public String getHeader(String name) {
    String result = (String)headers.get(name);
    return result == null ? "" : result;
  }
}

/*
 * Serializes a ByteString for XStream as the element's text, using its string value, and reads
 * that text back into a new ByteString.
 */
package org.misatro.ldap.dao;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import org.misatro.ldap.objects.impl.ByteString;

public class ByteStringConverter implements Converter {

  public void marshal(Object source, HierarchicalStreamWriter writer,
      MarshallingContext context) {
    ByteString bs = (ByteString) source;
    writer.setValue(bs.stringValue());
  }

  public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    return new ByteString(reader.getValue());
  }

  public boolean canConvert(@SuppressWarnings("rawtypes")
  Class type) {
    // Only the exact ByteString class matches, so subclasses of it are not handled by this
    // converter.
    return ByteString.class.equals(type);
  }
}

/*
 * Contract for objects that write and read themselves as DOM elements, validate into an error
 * list, and describe themselves.
 */
package app.connection;

import java.util.List;

import common.ErrorDetail;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface XmlConfigurable {
    Element toXml(Document doc, Element parent);
    void fromXml(Document doc, Element root);
    boolean validate(List<ErrorDetail> errorList, String source);
    void afterLoad();
    String describe();
    boolean isReady();
}

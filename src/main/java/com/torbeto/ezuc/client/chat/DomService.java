/*
 * Callbacks for creating and finding elements and text nodes in a DOM document and for binding
 * event listeners, photo keys and reference keys to elements or element ids.
 */
package com.torbeto.ezuc.client.chat;

import com.torbeto.ezuc.client.chat.dom.UCThreadException;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

public interface DomService {
    public void registerPhotoKey(String elementId, String key);
    public void addEventListener(Element element, String eventName);
    public void addErrorEventListener(Element element, String eventName);
    public void registerRefPhotoKey(String elementId, String key);

    public void registerRefKey(String key, String onclickEvent);

    /**
     * Each of these three may throw UCThreadException.
     */
    public Element createElement(String tagName) throws UCThreadException;
    public Element getElementById(String id) throws UCThreadException;
    public Text createTextNode(String data) throws UCThreadException;

}

/*
 * Once the WebView's page has finished loading, hooks a click handler onto each anchor element. A
 * click then cancels navigation inside the view and hands the link's href to Base.openUrl instead.
 */
package com.jaltebex.engine;

import java.io.IOException;
import java.net.URISyntaxException;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker.State;
import javafx.scene.web.WebView;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventTarget;

/**
 * Слушатель загрузки WebView: ссылки в загруженном HTML открываются в системном браузере, а не в WebView
 */
public class HyperLink implements ChangeListener<State> {

    private final WebView webView;

    public HyperLink(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void changed(ObservableValue<? extends State> observable, State oldValue, State newValue) {
        // Other states are ignored because the document and its anchors are only complete after a
        // successful load.
        if (newValue != State.SUCCEEDED) return;
        NodeList links = webView.getEngine().getDocument().getElementsByTagName("a");
        for (int i = 0; i < links.getLength(); i++) {
            ((EventTarget) links.item(i)).addEventListener("click", event -> {
                // Cancelling the default action keeps the WebView on its current page.
                event.preventDefault();
                // getCurrentTarget is the anchor the listener was attached to, even when the click
                // lands on an element nested inside it.
                String href = ((Element) event.getCurrentTarget()).getAttribute("href");
                try {
                    Base.openUrl(href);
                } catch (URISyntaxException | IOException e) {
                    e.printStackTrace();
                }
            }, false);
        }
    }
}

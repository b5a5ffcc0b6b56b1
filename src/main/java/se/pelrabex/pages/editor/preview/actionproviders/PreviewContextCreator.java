/*
 * Hands the publishing pipeline a RestContext set from outside: createContext ignores the layout
 * and required contents and returns whatever setContext last stored, which is null until
 * setContext has been called.
 */
package se.pelrabex.pages.editor.preview.actionproviders;

import java.util.Set;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.dto.layout.RequiredContent;
import se.pelrabex.pages.publish.actionproviders.ContextCreator;

public class PreviewContextCreator implements ContextCreator {

    private RestContext context;

    @Override
    public RestContext createContext(Layout layout, Set<RequiredContent> requiredContents) {
        return this.context;
    }

    public void setContext(RestContext context) {
        this.context = context;
    }

    public RestContext getContext() {
        return context;
    }

    @Override
    public void close() {
        //nothing to do
    }
}

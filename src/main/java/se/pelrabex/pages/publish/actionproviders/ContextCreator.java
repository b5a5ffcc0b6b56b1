/*
 * Builds a RestContext for a layout and its required content; close drops the IOException of
 * Closeable, so callers need no checked catch.
 */
package se.pelrabex.pages.publish.actionproviders;

import java.io.Closeable;
import java.util.Set;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.dto.layout.RequiredContent;

public interface ContextCreator extends Closeable {
    RestContext createContext(Layout layout, Set<RequiredContent> requiredContents);
    @Override
    void close();
}

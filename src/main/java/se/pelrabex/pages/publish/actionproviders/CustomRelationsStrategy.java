/*
 * Supplies the CustomRelationsCache that publishing uses for custom relations.
 */
package se.pelrabex.pages.publish.actionproviders;

import se.pelrabex.pages.helpers.CustomRelationsCache;

public interface CustomRelationsStrategy {
    CustomRelationsCache createCustomRelationsCache();
}

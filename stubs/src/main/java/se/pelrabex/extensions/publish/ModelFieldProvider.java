// Stands in for the host program: provides extension fields for models.
package se.pelrabex.extensions.publish;

import java.util.List;

import se.pelrabex.extensions.store.MTCompleteModel;

public interface ModelFieldProvider extends FieldProvider {

    List<FieldContent> getContent(MTCompleteModel model);
}

/*
 * Points a menu item at one object and at the model that owns it. It stores the object's numeric
 * id, web id and uuid, the owning model's uuid and web id, and a list of context strings. The
 * RestObject constructor and updateObject fill all five fields from a RestObject, finding the
 * owning model through the given RestContext. The no-argument constructor and the setters let the
 * fields be filled one at a time.
 */
package se.pelrabex.pages.dto.layout.menuitemsettings;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.pages.dto.layout.MenuItemSettingsDto;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ObjectMenuItemSettingsDto implements MenuItemSettingsDto {

    private static final Logger LOG = Logger.getLogger(ObjectMenuItemSettingsDto.class.getName());

    private String objectUuid;

    private String owningModelUUID;

    /**
     * Starts at 0 until it is set or copied from an object.
     */
    private long objectId = 0;

    private String objectRef;

    private String owningModelWebId;

    private final List<String> ctx = new ArrayList<>();

    public ObjectMenuItemSettingsDto() {

    }

    public ObjectMenuItemSettingsDto(RestObject object, RestContext context) {
        updateObject(object, context);
    }

    public long getObjectId() {
        return objectId;
    }

    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

    public String getObjectRef() {
        return objectRef;
    }

    public void setObjectRef(String objectRef) {
        this.objectRef = objectRef;
    }

    public String getObjectUuid() {
        return objectUuid;
    }

    public void setObjectUuid(String objectUuid) {
        this.objectUuid = objectUuid;
    }

    public String getOwningModelWebId() {
        return owningModelWebId;
    }

    /**
     * The JSON property read into this setter is named owningModelRef.
     */
    @JsonProperty("owningModelRef")
    public void setOwningModelWebId(String owningModelWebId) {
        this.owningModelWebId = owningModelWebId;
    }

    public String getOwningModelUUID() {
        return owningModelUUID;
    }

    public void setOwningModelUUID(String owningModelUUID) {
        this.owningModelUUID = owningModelUUID;
    }

    public List<String> getCtx() {
        // Returns an immutable copy; setCtx replaces the contents, and a null argument throws
        // after the list has already been cleared.
        return List.copyOf(ctx);
    }

    public void setCtx(List<String> ctx) {
        this.ctx.clear();
        this.ctx.addAll(ctx);
    }

    public void updateObject(RestObject selectedObject, RestContext context) {
        // The three object identifiers are copied first, then the model identifiers. When no
        // owning model is found, both model fields are reset to null so values from an earlier
        // object do not remain. The context list is not touched.
        objectId = selectedObject.getId();
        objectRef = selectedObject.getWebId();
        objectUuid = selectedObject.getUUID();
        getOwningModel(selectedObject, context)
                .ifPresentOrElse(model -> {
                    owningModelUUID = model.getUUID();
                    owningModelWebId = model.getWebId();
                }, () -> {
                    owningModelUUID = null;
                    owningModelWebId = null;
                });
    }

    private static Optional<RestModel> getOwningModel(RestObject object, RestContext context) {
        // Looks first for the model named by the object's owning model ref. If the context has
        // none, it falls back to the first of the object's models that the context knows by uuid,
        // in the object's own order. Example: with an unknown owning ref and models A then B,
        // where only B is known, the result is B; if neither is known, the result is empty.
        return Optional.ofNullable(context.modelByWebId(object.getOwningModelRef()))
                .or(() -> object.getModels().stream()
                        .filter(objectModel -> context.model(objectModel.getUUID()) != null)
                        .findFirst());
    }

    @Override
    public String toString() {
        // objectRef is not part of this text.
        return "ObjectMenuItemSettingsDto{" +
                "objectUuid='" + objectUuid + '\'' +
                ", owningModelUUID='" + owningModelUUID + '\'' +
                ", objectId=" + objectId +
                ", owningModelWebId='" + owningModelWebId + '\'' +
                ", ctx=" + ctx +
                '}';
    }
}

/*
 * Holds a module's configuration read from JSON by Gson. Each @SerializedName key matches its
 * field name. Getters are public, while setters are protected.
 */
package works.nuka.modularkit;

import com.google.gson.annotations.SerializedName;

public class ModuleConfigModel extends BaseModel {
    @SerializedName("name") private String name;
    @SerializedName("uuid") private String uuid;
    @SerializedName("mainClass") private String mainClass;
    @SerializedName("author") private String author;
    @SerializedName("description") private String description;
    @SerializedName("version") private String version;

    @Override
    public ModuleConfigModel serialize(String json) {
        ModuleConfigModel model = (ModuleConfigModel) super.serialize(json);
        this.setName(model.name)
                .setUuid(model.uuid)
                .setMainClass(model.mainClass)
                .setAuthor(model.author)
                .setDescription(model.description)
                .setVersion(model.version);
        return this;
    }

    public String getName() { return this.name; }

    public String getUuid() { return this.uuid; }

    public String getMainClass() { return this.mainClass; }

    public String getAuthor() { return this.author; }

    public String getDescription() { return this.description; }

    public String getVersion() { return this.version; }

    /**
     * Each setter returns this so the calls chain as in serialize(). Outside this package and its
     * subclasses, only the getters are reachable.
     */
    protected ModuleConfigModel setName(String name) {
        this.name = name;
        return this;
    }

    protected ModuleConfigModel setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    protected ModuleConfigModel setMainClass(String mainClass) {
        this.mainClass = mainClass;
        return this;
    }

    protected ModuleConfigModel setAuthor(String author) {
        this.author = author;
        return this;
    }

    protected ModuleConfigModel setDescription(String description) {
        this.description = description;
        return this;
    }

    protected ModuleConfigModel setVersion(String version) {
        this.version = version;
        return this;
    }
}

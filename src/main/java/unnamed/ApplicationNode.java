/*
 * Ties a numbered node to its C-Bus application. The main constructor stores both and adds a
 * "Name" property, defaulting to "unknown" and handled for this node, to the inherited attributes.
 * The no-argument constructor sets none of this.
 */
package unnamed;

public class ApplicationNode extends BaseObject {

    public int index;

    public CBusApplication application;

    private String label;

    protected String description;

    ConfigProperty nameProperty;

    ApplicationNode(int newIndex, CBusApplication app) {
        description = "";
        nameProperty = new ConfigProperty("Name", "The name of this object", 2, 3, new PropertyHandler(this), "unknown");
        attributes.add(nameProperty);
        index = newIndex;
        application = app;
    }

    public final CBusApplication getApplication() {
        return application;
    }

    public final int getIndex() {
        return index;
    }

    ApplicationNode() {
    }
}

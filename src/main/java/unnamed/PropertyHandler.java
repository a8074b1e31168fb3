package unnamed;

/**
 * The handler of an application node's Name: the name is kept in the attribute itself, so reading
 * and writing it need no update of the node.
 */
final class PropertyHandler extends ExposedCommandHandler
{

    /**
     * The node is not kept, because the name lives in the attribute itself.
     */
    PropertyHandler(ApplicationNode applicationnode)
    {
        super();
    }
}

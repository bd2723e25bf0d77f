package mellevex.dotcom;

/**
 * Stand-in for the configuration of a network of nodes that share studies with a parent node
 * (the parent server is not part of this project). This installation is a single node that keeps
 * its own study database.
 */
public class DotcomConfig
{
    /** False: the studies are kept in this node's own database, not only in a parent's. */
    public static boolean isParentDbOnly()
    {
        // Constant, so any code that branches on it always takes the path of the node's own
        // database.
        return false;
    }

    /** The id of this node in the network; null, as it belongs to none. */
    public String getSelfId()
    {
        // Always null: code that uses it has to allow for no node id.
        return null;
    }
}

package mellevex.layout.cache;

/**
 * The built-in layout of a type (LayoutCache.getBuiltinXmlFileName).
 */
public class SystemLayoutCacheElement extends LayoutCacheElement {
    /**
     * The file name follows from the type alone, with no user in it.
     */
    public SystemLayoutCacheElement(String layoutType) {
        super(layoutType, LayoutCache.getBuiltinXmlFileName(layoutType));
    }
}

package mellevex.layout.cache;

import mellevex.imsession.IMSession;
import mellevex.layout.LayoutRoot;

import java.io.File;

/**
 * A user's layout of a type: a named template (LayoutCache.getXmlFileName), or the user's working
 * copy in the layout editor (LayoutCache.getUserTmpLayoutXmlName), which starts as a copy of the
 * user's template, else of the built-in layout, else (a type without one) of a new empty layout.
 */
public class UserLayoutCacheElement extends LayoutCacheElement {
    public UserLayoutCacheElement(String layoutType, String xmlFile, boolean view) {
        // xmlFile is a template name, turned into a path by LayoutCache.getXmlFileName.
        super(layoutType, LayoutCache.getXmlFileName(layoutType, xmlFile));
    }

    public UserLayoutCacheElement(String layoutType, IMSession is, boolean view) throws Exception {
        super(layoutType, LayoutCache.getUserTmpLayoutXmlName(layoutType, is.regID));
        // The working copy is made only when it does not exist, so an existing one keeps its
        // edits.
        if (!new File(m_fileName).exists()) {
            String template = LayoutCache.getUserLayoutXmlName(layoutType, is.regID);
            // An empty template name, or one whose file is gone, falls back to the built-in
            // layout.
            String source = template.length() > 0 && new File(LayoutCache.getXmlFileName(layoutType, template)).exists()
                    ? LayoutCache.getXmlFileName(layoutType, template) : LayoutCache.getBuiltinXmlFileName(layoutType);
            // The working copy's directory need not exist yet.
            new File(m_fileName).getParentFile().mkdirs();
            LayoutRoot.writeFile(new File(source).exists() ? LayoutRoot.parseFile(source, layoutType)
                    : LayoutRoot.createLayoutRoot(layoutType), m_fileName);
        }
    }
}

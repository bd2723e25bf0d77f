package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

//action will be enabled/disabled and icon
//will show that it is enabled/disabled
public abstract class ConditionalLinkAction extends LinkAction
{
    protected String m_imageSizeX;
    protected String m_imageSizeY;
    protected String m_alt;
        
    public ConditionalLinkAction(TableDescriptor descriptor,
                        String name, String action, 
                        String image, String imageSizeX,
                        String imageSizeY, String alt,
                        String submitTarget)
    {
        // The link content is a script call that draws the icon, with alt also used as the title;
        // the values are inserted without escaping.
        super(descriptor, name, action, 
              "<script language=\"JavaScript\">getImage('" 
              + image + "', " 
              + imageSizeX + ", " 
              + imageSizeY + ", ' alt=\"" 
              + alt + "\" title=\"" 
              + alt + "\"');</script>", submitTarget);
        
        m_imageSizeX = imageSizeX;
        m_imageSizeY = imageSizeY;
        m_alt = alt;
    }
	
	// descendant must implement the decision condition here
	// true: put normal icon
	// false: put a spacer instead (meaning it's disabled; i.e. link is not there)
	public abstract boolean isButtonThere(IMSession s, Result r);
    
    public String getContent(IMSession s, Result r, String sortBy)
	throws IOException
    {
		// A disabled action keeps its place with a same-sized spacer, so columns stay aligned; the
		// spacer carries no title.
		if(!isButtonThere(s, r)) {
			return "<script language=\"JavaScript\">getImage('" 
				   + "spacer" + "', " 
				   + m_imageSizeX + ", " 
				   + m_imageSizeY + ", ' alt=\"" 
				   + m_alt + "\"');</script>";
		}
		return super.getContent(s, r, sortBy);
	}
}

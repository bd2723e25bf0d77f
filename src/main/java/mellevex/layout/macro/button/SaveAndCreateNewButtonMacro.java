/*
 * In editonly mode, renders a "Save and create new" link that submits saveForm with the operation
 * SaveAndCreateNew, using the SaveNew button image. Every other mode gets a non-breaking space,
 * and no request or record values are checked.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Button;

public class SaveAndCreateNewButtonMacro extends ButtonMacro
{
    public SaveAndCreateNewButtonMacro(LayoutPart owner)
    {
        super(owner);
    }
    public void init() throws IMException
    {
    }
    public String getHtml(String indent, String mode, LayoutDataSource ds, String renderId)
    {
        // The mode string must not be null, since equals is called on it directly.
        if(mode.equals("editonly"))
        {
            StringBuffer v_sb = new StringBuffer(1024);
            v_sb.append(indent + "<A HREF=\"javascript:doSubmit(self.document.saveForm,'SaveAndCreateNew');\" ");
            v_sb.append("onMouseOver=\"window.status='Save and create new'; return true\">");
            v_sb.append(Button.getJsButton(ds.getSession(),"SaveNew",""));
            v_sb.append("</a>\n");
            return v_sb.toString();
        }
        return "&nbsp;";
    }

    public void checkProperties() throws IMException{
    }
}

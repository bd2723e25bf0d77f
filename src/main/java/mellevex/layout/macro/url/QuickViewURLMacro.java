/*
 * Builds the quick-view address for a study: httpx_host from the session, then /cases/index.jsp
 * with cQV set to the unencoded SYUI. cList_0, holding the URL-encoded list, is added only when
 * the data source is a NotifyDataSource.
 */
package mellevex.layout.macro.url;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.NotifyDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

public class QuickViewURLMacro extends URLMacro
{
    public QuickViewURLMacro(LayoutPart part)
    {
        super(part);
    }

    public String getHtml(String prefix, String mode, LayoutDataSource dataSource, String renderId)
    {
        String paramurl = "";
        if(dataSource instanceof NotifyDataSource){
            paramurl = "&cList_0="+Helper.URLEncode(((NotifyDataSource)dataSource).getList());
        }
        return dataSource.getSession().httpx_host + "/cases/index.jsp?cQV=" + dataSource.getValue(new FieldPointer("study", "SYUI"))+paramurl;
    }
}

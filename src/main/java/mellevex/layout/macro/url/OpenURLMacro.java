/*
 * Builds the address that opens a study: the session's httpx_host, then /cases/index.jsp with
 * cOpen set to the study's SYUI as it stands. A NotifyDataSource adds its URL-encoded list as
 * cList_0; prefix and mode are not used.
 */
package mellevex.layout.macro.url;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.NotifyDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

public class OpenURLMacro extends URLMacro
{
    public OpenURLMacro(LayoutPart part)
    {
        super(part);
    }

    public String getHtml(String prefix, String mode, LayoutDataSource dataSource, String renderId)
    {
        String paramurl = "";
        if(dataSource instanceof NotifyDataSource){
            paramurl = "&cList_0="+Helper.URLEncode(((NotifyDataSource)dataSource).getList());
        }
        return dataSource.getSession().httpx_host+"/cases/index.jsp?cOpen="+dataSource.getValue(new FieldPointer("study", "SYUI"))+paramurl;
    }
}

/*
 * Returns the report-view address for a study: the session's httpx_host, then
 * /cases/reportview.jsp with cGr set to the study's SYUI. A NotifyDataSource adds its list,
 * URL-encoded, as cList_0; other sources add nothing.
 */
package mellevex.layout.macro.url;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.NotifyDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

public class ReportURLMacro extends URLMacro
{
    public ReportURLMacro(LayoutPart part)
    {
        super(part);
    }

    public String getHtml(String prefix, String mode, LayoutDataSource dataSource, String renderId)
    {
        String paramurl = "";
        if(dataSource instanceof NotifyDataSource){
            paramurl = "&cList_0="+Helper.URLEncode(((NotifyDataSource)dataSource).getList());
        }
        return dataSource.getSession().httpx_host+"/cases/reportview.jsp?cGr="+dataSource.getValue(new FieldPointer("study", "SYUI"))+paramurl;
    }
}

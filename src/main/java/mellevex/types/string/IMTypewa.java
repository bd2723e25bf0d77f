/*
 * Shows a validation status and links it to the scheduler page for the record. displayText maps a
 * stored "type&layout" value to "no", to "yes" for warnings or to "error". With tabs on,
 * displayField picks the page and ID column by layout name and builds a SeeValidator link that can
 * lead back to the current page.
 */
package mellevex.types.string;

import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.util.Properties;

public class IMTypewa extends IMTypeString {

	public String displayField(String value, String dbName, Result results, Properties prop, IMSession session) {
		// The ID of the link is read from the results, so properties alone give the text.
		if (results != null && "true".equals(session.sessionVariables.getProperty("usetabs"))) {
			String text = Helper.htmlEncode(displayText(value));
			String referer = null, accIdQueryName = null, accIdValue = null;
			// Only the part after the first '&' names the layout, and unknown layouts get the
			// plain status text. For schOrder layouts, a missing 0ZID falls back to the SONR
			// column.
			if (!"no"    .equals(value)){
				int pos = value.indexOf("&");
				if (pos!=-1) value = value.substring(pos+1, value.length());
				if      ("schOrder"               .equals(value) ||
				         "schOrder.CheckIn"       .equals(value) || 
				         "schOrder.CheckOut"      .equals(value) || 
				         "schOrder.Cancel"        .equals(value) )      {referer="/scheduler/orders.jsp"     ; accIdQueryName="0ZID"; accIdValue=results.getValue(accIdQueryName); if (accIdValue==null) accIdValue=results.getValue("SONR");}
				else if ("schPatient"             .equals(value) || 
				         "schPatient.CheckIn"     .equals(value) )      {referer="/scheduler/patients.jsp"   ; accIdQueryName="0PAI"; accIdValue=results.getValue(accIdQueryName);}
				else if ("schDevice"              .equals(value) )      {referer="/scheduler/devices.jsp"    ; accIdQueryName="0DID"; accIdValue=results.getValue(accIdQueryName);}
				else if ("schFacility"            .equals(value) )      {referer="/scheduler/facilities.jsp" ; accIdQueryName="0FID"; accIdValue=results.getValue(accIdQueryName);}
				else if ("schInsurer"             .equals(value) )      {referer="/scheduler/insurers.jsp"   ; accIdQueryName="0IID"; accIdValue=results.getValue(accIdQueryName);}
				else if ("schProcedure"           .equals(value) )      {referer="/scheduler/procedures.jsp" ; accIdQueryName="0HID"; accIdValue=results.getValue(accIdQueryName);}
				else if ("schReferrer"            .equals(value) )      {referer="/scheduler/referrers.jsp"; accIdQueryName="0XID"; accIdValue=results.getValue(accIdQueryName);}
				else							        { return text; }
                // cBack holds this page's host and URI, keeping only its cContext parameter.
                String cContext = session.request.getParameter("cContext");
                String currentPage = session.httpx_host + session.request.getRequestURI();
                if (cContext!=null) {
					currentPage += "?cContext=" + cContext;
				}
				// Example: "error&schDevice" with 0DID "7" links to
				// /scheduler/devices.jsp?cOp=SeeValidator&cLayout=schDevice&c0DID=7 plus cBack,
				// showing "error".
				if (accIdValue!=null) return "<A href=\""+referer+"?cOp=SeeValidator&cLayout="+value+"&c"+accIdQueryName+"="+Helper.URLEncode(accIdValue)+"&cBack="+Helper.URLEncode(currentPage)+"\">"+text+"</A>";
				return text;
			}
			return displayText(value);
		}
		return displayText(value);
	}

	public String displayText(String text) {
		if ("no".equals(text))
			return text;
		// Text without '&' counts as a warning: "warning&schOrder" and "abc" give "yes", while
		// "error&schOrder" gives "error".
		int pos = text.indexOf("&");
		String type;
		if (pos==-1)
			type = "warning";
		else
			type = text.substring(0, pos);
		if ("warning".equals(type))
			return "yes";
		return "error";
	}

	protected String createModFileTag(String value, String url, String errorCode) {
		if (value!=null && errorCode!=null) {
			// errorCode goes inline with -v, and the target is always LO.
			return "-t \""+"("+value+")\" -r LO -v \""+errorCode+"\"\n";
		}
		return "";
	}

}

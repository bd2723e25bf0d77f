/*
 * Renders the approve control for a report in one of two modes. In normal rendering, getHtml emits
 * a hidden POST form and a button that submits it with the status value 100, but only for sessions
 * holding the bApproveRight flag and only when the addendum status is TRANSCRIBED. With the
 * purpose "batch approving", getBatchHtml instead draws a GET form aimed at batchReportSign.jsp,
 * followed by a table of previous/next, approve/unapprove, finish and cancel buttons. Each of
 * those buttons submits the same form with a different operation word. A shared static counter
 * gives every form a distinct name, so several buttons on one page each reach their own form.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.jsputil.RedirectToolbox;
import mellevex.jsputil.ReportToolbox;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.types.IMType;
import mellevex.util.Button;
import mellevex.util.Helper;

import java.sql.SQLException;
import java.util.Properties;

/**
 * This IMLayoutMacro renders the approve button, or the navigation of the batch approval.
 */
public class ApproveButtonMacro extends ButtonMacro
{
	private static final FieldPointer SOPIUID       = new FieldPointer("addendum", "sopiuid");
	private static final FieldPointer INTID       = new FieldPointer("addendum", "intid");
	private static final FieldPointer TYPEID        = new FieldPointer("addendum", "typeid");
	/**
	 * STATID is always read with a default of CREATED, so a missing status behaves like an
	 * untranscribed one.
	 */
	private static final FieldPointer STATID        = new FieldPointer("addendum", "statid");

	public ApproveButtonMacro(LayoutPart part) {
		super(part);
	}
		
	/**
	 * Sequence shared by every instance in the process; each getCounter call yields the next
	 * value, which makes form names unique, e.g. approveForm_1 and then approveForm_2.
	 */
	private static int counter=0;
	/**
	 * Synchronized so concurrent renders never receive the same number.
	 */
	private static synchronized int getCounter() {
		try { counter++; } catch (Throwable e) { counter=0; }
		return counter;
	}
	public void checkProperties() throws IMException {}
	public void init() throws IMException {}
	public void check() throws IMException {
		// Rejects layouts that place this macro inside an external type, so such a layout fails
		// its check instead of rendering.
		if (isInType("external")) throw new IMException("Approve button may not be added to externals!");
	}

	public String getHtml(String indent, String purpose, LayoutDataSource lds, String renderId) {
		String statid = lds.getValue(STATID, "CREATED");

		// The right check comes first, so users without bApproveRight see nothing in either mode;
		// the property must be exactly the string true.
		if (!"true".equals(lds.getSession().sessionVariables.getProperty("bApproveRight")))
			return "";

		// Batch mode is chosen before the status test because the batch block is drawn for every
		// status, not only transcribed ones.
		if ("batch approving".equals(purpose)) {
			return getBatchHtml(indent,purpose,renderId,lds);
		}

		// A missing status defaults to CREATED, so it also yields an empty string here.
		if (!"TRANSCRIBED".equals(statid))
			return "";

		String sopiuid = lds.getValue(SOPIUID);
		String typeid = lds.getValue(TYPEID);

		String urlName=lds.getSession().sessionVariables.getProperty("urlName");
		String rv = "";
		// A suffix such as _3 ties the link below to this exact form; self.document.approveForm_3
		// in the script must match the form name.
		String formSuffix=getCounter()+"";
		formSuffix="_"+formSuffix;
		rv += indent+"<FORM action=\""+urlName+"\" name=\"approveForm"+formSuffix+"\" method=post>\n";
		indent=LayoutPart.indent(indent);
		rv += indent+"<INPUT type=\"hidden\" name=\"int0_sopiuid\" value=\""+sopiuid+"\">\n";
		rv += indent+"<INPUT type=\"hidden\" name=\"int0_typeid\" value=\""+typeid+"\">\n";
		// Posts the report identifiers together with the literal status value 100, followed by the
		// session's common hidden fields.
		rv += indent+"<INPUT type=\"hidden\" name=\"int0_statid\" value=\"100\">\n";
		rv += ReportToolbox.getCommonHidden(lds.getSession(), indent) + "\n";
		indent=LayoutPart.unIndent(indent);
		rv += indent+"</FORM>\n";
		// The link sits outside the form and submits it through doSubmit with the action word
		// Approve.
		rv += indent+"<A HREF=\"javascript:doSubmit(self.document.approveForm"+formSuffix+",'Approve');\" ";
		rv += "onMouseOver=\"window.status='Approve'; return true\">";
		indent=indent(indent);
		rv += indent+Button.getJsButton(lds.getSession(), "Approve", "")+"\n";
		indent=unIndent(indent);
		rv += indent+"</a>\n";
		return rv;
	}

	/**
	 * Produces the batch block for one interpretation, at most once per render, and only for the
	 * interpretation named by cIntID when that parameter is set.
	 */
	public String getBatchHtml(String indent, String purpose, String renderId, LayoutDataSource lds) {
		String sopiuid = lds.getValue(SOPIUID);
		String intid = lds.getValue(INTID);
		// Only the first 16 characters of the id are kept; they serve both as the render-map key
		// and as the prefix compared with cIntID.
		if (intid.length() > 16)
			intid = intid.substring(0, 16);
		String statid = lds.getValue(STATID, "CREATED");
		boolean bTranscribed = "TRANSCRIBED".equals(statid);
		// Render properties are shared for one renderId, so the approveButtonMacro_<intid> key
		// lets a second macro for the same interpretation return an empty string.
		Properties renderProperties=getRenderStuff(renderId);
		boolean isdone = renderProperties.containsKey("approveButtonMacro_"+intid);
		if (isdone) {
			Helper.DEBUG("ApproveButtonMacro", "skipping, already in map");
			return "";
		} else
			renderProperties.setProperty("approveButtonMacro_"+intid, "true");
		String cIntID = lds.getSession().request.getParameter("cIntID");
		// A non-empty cIntID selects the interpretation by prefix: with intid 1234, the cIntID
		// 12345678 renders and 9999 returns empty. A missing or empty cIntID lets every
		// interpretation render.
		if (cIntID != null && cIntID.length() > 0 && !cIntID.startsWith(intid)) {
			Helper.DEBUG("ApproveButtonMacro", "skipping " + intid + ", not the active interpretation (" + cIntID + ")");
			return "";
		}
		// Each flag is true only for the exact string true, so absent parameters mean not
		// selected, not first and not last.
		boolean bIsSelected= "true".equals(lds.getSession().request.getParameter("cIsSelected"));
		boolean bIsFirst= "true".equals(lds.getSession().request.getParameter("cIsFirst"));
		boolean bIsLast= "true".equals(lds.getSession().request.getParameter("cIsLast"));

		String urlName="";
		String rv = "";

		String formSuffix=getCounter()+"";
		formSuffix="_"+formSuffix;
		// If the referring host cannot be resolved, the exception is ignored and urlName stays
		// empty, which leaves a host-relative action path.
		try {
			urlName = RedirectToolbox.getReferringHost(lds.getSession());
		} catch (IMException | SQLException e) {}
		rv += indent+"<FORM action=\""+urlName+"/cases/batchReportSign.jsp\" name=\"batchApproveForm"+formSuffix+"\" method=get>\n";
		indent=LayoutPart.indent(indent);
		rv += indent+"<input type=hidden name=\"cContext\" value=\""+lds.getSession().imRequest.m_context+"\">\n";
		rv += indent+"<input type=hidden name=\"cCurrentID\" value=\""+sopiuid+"\">\n";
		// cOp is sent empty here; each link below passes its own operation word to doSubmit as the
		// second argument.
		rv += indent+"<input type=hidden name=\"cOp\" value=\""+""+"\">\n";

		indent=LayoutPart.unIndent(indent);
		rv += indent+"</FORM>\n";
		rv += indent+"<table cellpadding=0 cellspacing=0 border=0>\n";
		indent=LayoutPart.indent(indent);

		// The navigation row is drawn unless both cIsFirst and cIsLast are true; at either end the
		// disabled .d button takes the place of the link.
		if (!bIsFirst || !bIsLast) {
			rv += indent+"<tr>\n";
			indent=LayoutPart.indent(indent);

			rv += indent+"<td>\n";
			indent=LayoutPart.indent(indent);

			if (! bIsFirst) {
				rv += indent+"<A HREF=\"javascript:doSubmit(self.document.batchApproveForm"+formSuffix+",'prev');\" ";
				rv += "onMouseOver=\"window.status='Go to previous'; return true\">";
				indent=indent(indent);
				rv += indent+Button.getJsButton(lds.getSession(), "Previous", "")+"\n";
				indent=unIndent(indent);
				rv += indent+"</a>\n";
			} else {
				rv += indent + Button.getJsButton(lds.getSession(), "Previous.d", "")+"\n";
			}
			indent=LayoutPart.unIndent(indent);
			rv += indent+"</td>\n";

			rv += indent+"<td>\n";
			indent=LayoutPart.indent(indent);

			if (! bIsLast) {
				rv += indent+"<A HREF=\"javascript:doSubmit(self.document.batchApproveForm"+formSuffix+",'next');\" ";
				rv += "onMouseOver=\"window.status='Go to next'; return true\">";
				indent=indent(indent);
				rv += indent+Button.getJsButton(lds.getSession(), "Next", "")+"\n";
				indent=unIndent(indent);
				rv += indent+"</a>\n";
			} else {
				rv += indent+Button.getJsButton(lds.getSession(), "Next.d", "")+"\n";
			}
			indent=LayoutPart.unIndent(indent);
			rv += indent+"</td>\n";

			indent=LayoutPart.unIndent(indent);
			rv += indent+"</tr>\n";
		}

		// A transcribed item gets an approve toggle: selected items show Unapprove, and the others
		// show Approve marked as defaultButton. Any other status shows the status's display text
		// from the si type instead.
		if (bTranscribed) {
			rv += indent+"<tr>\n";
			indent=LayoutPart.indent(indent);

			rv += indent+"<td colspan=2 align=center>\n";
			indent=LayoutPart.indent(indent);

				if (bIsSelected) {
					rv += indent+"<A HREF=\"javascript:doSubmit(self.document.batchApproveForm"+formSuffix+",'unapprove');\" ";
					rv += "onMouseOver=\"window.status='Unselect for approval'; return true\">";
					indent=indent(indent);
					rv += indent+Button.getJsButton(lds.getSession(), "Unapprove", "")+"\n";
					indent=unIndent(indent);
					rv += indent+"</a>\n";
				} else {
					rv += indent+"<A name=\"defaultButton\" id=\"defaultButton\" HREF=\"javascript:doSubmit(self.document.batchApproveForm"+formSuffix+",'approve');\" ";
					rv += "onMouseOver=\"window.status='Select for approval'; return true\">";
					indent=indent(indent);
					rv += indent+Button.getJsButton(lds.getSession(), "Approve", "")+"\n";
					indent=unIndent(indent);
					rv += indent+"</a>\n";
				}
			indent=LayoutPart.unIndent(indent);
			rv += indent+"</td>\n";

			indent=LayoutPart.unIndent(indent);
			rv += indent+"</tr>\n";
		} else {
			rv += indent+"<tr>\n";
			indent=LayoutPart.indent(indent);

			rv += indent+"<td colspan=2>\n";
			indent=LayoutPart.indent(indent);

			rv += indent+"This interpretation has<br>been set to <font color=\"red\"><b>"+ IMType.getTypeFor("si").displayText(statid) + "</b></font>\n";

			indent=LayoutPart.unIndent(indent);
			rv += indent+"</td>\n";

			indent=LayoutPart.unIndent(indent);
			rv += indent+"</tr>\n";
		}

		// The finish and cancel row is emitted whatever the status and position.
		rv += indent+"<tr>\n";
		indent=LayoutPart.indent(indent);

		rv += indent+"<td>\n";
		indent=LayoutPart.indent(indent);

		rv += indent+"<A HREF=\"javascript:doSubmit(self.document.batchApproveForm"+formSuffix+",'finish');\" ";
		rv += "onMouseOver=\"window.status='Finish batch approval'; return true\">";
		indent=indent(indent);
		rv += indent+Button.getJsButton(lds.getSession(), "Finish", "")+"\n";
		indent=unIndent(indent);
		rv += indent+"</a>\n";

		indent=LayoutPart.unIndent(indent);
		rv += indent+"</td>\n";

		rv += indent+"<td>\n";
		indent=LayoutPart.indent(indent);

		rv += indent+"<A HREF=\"javascript:doSubmit(self.document.batchApproveForm"+formSuffix+",'cancel');\" ";
		rv += "onMouseOver=\"window.status='cancel batch approval'; return true\">";
		indent=indent(indent);
		rv += indent+Button.getJsButton(lds.getSession(), "Cancel", "")+"\n";
		indent=unIndent(indent);
		rv += indent+"</a>\n";

		indent=LayoutPart.unIndent(indent);
		rv += indent+"</td>\n";

		indent=LayoutPart.unIndent(indent);
		rv += indent+"</tr>\n";

		indent=LayoutPart.unIndent(indent);
		rv += indent+"</table>\n";
		return rv;
	}
}

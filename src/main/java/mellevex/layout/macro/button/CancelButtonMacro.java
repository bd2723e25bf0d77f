/*
 * Renders the report pane's Cancel button, but only for the purpose editonly; every other purpose
 * yields a non-breaking space. The action is chosen in order: a urlParam session variable leads to
 * cancel on saveForm with the current request URL. Otherwise a cBack return URL is followed once
 * isNavigableUrl accepts it and escapeAttribute has encoded it. If neither applies, the button
 * goes back in the browser history.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Button;

/**
 * This class represents the cancel - button in report pane
 */
public class CancelButtonMacro extends ButtonMacro
{
	public CancelButtonMacro(LayoutPart part) {
		super(part);
	}
	public void init() throws IMException {}
	
	public String getHtml(String indent, String purpose, LayoutDataSource lds, String param) {
		if (purpose.equals("editonly")) {
			String urlParam = lds.getSession().sessionVariables.getProperty("urlParam");
			String command = "";
			String urlBack = null;
			if (urlParam != null) {
				String url = lds.getSession().httpx_host + lds.getSession().request.getRequestURI();
				command = "cancel(self.document.saveForm,'" + url + "?" + urlParam + "');";
			} else { // we have returl?
				String returl = lds.getSession().imRequest.getVal("cBack");
				if (returl!=null && returl.length() > 0 && isNavigableUrl(returl)) {
					urlBack = escapeAttribute(returl);
					command = "document.location='"+urlBack+"'";
				} else {
					command = "history.back()";
				}
			}
			String url = "";
			String userAgent = lds.getSession().request.getHeader("user-agent");
			// A cBack URL is linked directly and takes precedence. Otherwise Linux user agents get
			// a javascript: href, and all others get href # with an onClick handler that returns
			// false.
			boolean isLinux = userAgent != null && userAgent.toLowerCase().indexOf("linux") != -1;
			if (urlBack != null)
				url = indent + "<A href=\""+urlBack+"\" ";
			else if (isLinux)
				url = indent + "<A href=\"javascript:"+command+"\" ";
			else
				url = indent + "<A href=\"#\" onClick=\""+command+"; return false;\" ";
			url += "onMouseOver=\"window.status='Cancel'; return true;\"";
			return url+">"+Button.getJsButton(lds.getSession(), "Cancel", "")+"</A>\n";
		}
		return "&nbsp;";
	}

	/**
	 * A URL with no colon, or with a slash, ? or # before the first colon, counts as relative and
	 * passes. Otherwise the scheme is lowercased with spaces and control characters dropped, so "
	 * HTTP:" passes and "javascript:" fails.
	 */
	private static boolean isNavigableUrl(String url) {
		String s = url.trim();
		int colon = s.indexOf(':');
		if (colon < 0)
			return true;
		for (int i = 0; i < colon; i++) {
			char c = s.charAt(i);
			if (c == '/' || c == '?' || c == '#')
				return true;
		}
		StringBuilder scheme = new StringBuilder();
		for (int i = 0; i < colon; i++) {
			char c = s.charAt(i);
			if (c > ' ')
				scheme.append(Character.toLowerCase(c));
		}
		String sc = scheme.toString();
		return "http".equals(sc) || "https".equals(sc);
	}

	/**
	 * Encodes characters that could end a quoted attribute or the single-quoted script string the
	 * value also feeds; for example, a"b becomes a&quot;b.
	 */
	private static String escapeAttribute(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				case '\\': sb.append("&#92;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public void checkProperties() throws IMException {}
}

/*
 * Renders a print control for a layout element: links that print a file or a rendered layout on
 * the client workstation or on the server, or, in automatic mode, the print itself carried out
 * while the page is rendered. checkProperties reads and checks the macro properties into the
 * fields, and getHtml relies on it having run first, since it reads those fields without null
 * checks on the print type. getHtml first decides whether the content exists (an admin file for
 * static content, a cached "schPrint" layout for dynamic content), then whether every depending
 * field has a value, and then either prints automatically or writes buttons. Automatic printing
 * records the file name in the data source entry's printed set, which makes later renders for the
 * same entry show "Already printed" instead of printing again. The put*Button helpers build the
 * extra button that automatic mode may show next to its status text.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.jsputil.AttachmentManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class PrintButtonMacro extends ButtonMacro {

    public PrintButtonMacro(LayoutPart parent) {
        super(parent);
    }


    /**-----------------------------------------------------------------------
    init interface
    */
    @Override
    public void init() throws IMException {
    }

    /**-----------------------------------------------------------------------
    Check existence of needed properties
    */
    @Override
    public void checkProperties() throws IMException {
        // The id is only used inside error messages; null becomes empty, otherwise it gets a
        // leading space so it reads after the macro name.
        String id = getID();
        if (id == null) {
            id = "";
        } else {
            id = " " + id;
        }

        // Only the exact, case-sensitive values "client", "server" and "client&server" pass; a
        // missing or other value stops setup with an IMException.
        m_printType = this.getProperty(PRINTTYPE);
        if (m_printType == null) {
            throw new IMException("Required property \"" + PRINTTYPE + "\" missing in RecordButtonMacro" + id + "!");
        } else if (!"client".equals(m_printType) && !"server".equals(m_printType) && !"client&server".equals(m_printType)) {
            throw new IMException("Illegal value of property \"" + PRINTTYPE + "\": \"" + m_printType
                    + "\" in RecordButtonMacro " + id + "!");
        }

        // "static" means a stored file that AttachmentManager.getAdminFile resolves; "dynamic"
        // means a layout of type "schPrint" looked up in LayoutCache under the same file name.
        m_contentType = this.getProperty(CONTENTTYPE);
        if (m_contentType == null) {
            throw new IMException("Required property \"" + CONTENTTYPE + "\" missing in RecordButtonMacro" + id + "!");
        } else if (!"static".equals(m_contentType) && !"dynamic".equals(m_contentType)) {
            throw new IMException("Illegal value of property \"" + CONTENTTYPE + "\": \"" + m_contentType
                    + "\" in RecordButtonMacro " + id + "!");
        }

        // Unlike the other optional properties, an empty file name is rejected here, because every
        // URL and script built later embeds it.
        m_fileName = this.getProperty(FILENAME);
        if (m_fileName == null || "".equals(m_fileName)) {
            throw new IMException("Required property \"" + FILENAME + "\" missing in RecordButtonMacro" + id + "!");
        }

        // Only the exact value "yes" turns a flag on; any other value or a missing property keeps
        // the default false.
        if ("yes".equals(this.getProperty(PREVIEW))) {
            m_isPreview = true;
        }

        if ("yes".equals(this.getProperty(AUTOMATIC))) {
            m_isAutomatic = true;
        }

        // A missing or empty value keeps the default "auto". In automatic mode "auto" adds a
        // button only after an earlier print, "always" adds one after every print, and any other
        // value adds none.
        String displayButton = getProperty(DISPLAYBUTTON);
        if (displayButton != null && !"".equals(displayButton)) {
            m_displayButton = displayButton;
        }

        // The list is split on semicolons, and StringTokenizer skips empty tokens, so "a;;b" gives
        // two pointers. An empty property gives an empty list, which checks nothing, while a
        // missing one leaves the field null.
        String colIds = this.getProperty(DEPENDINGCOLIDS);
        if (colIds != null) {
            m_dependingColids = new ArrayList<FieldPointer>();
            StringTokenizer st = new StringTokenizer(colIds, ";");
            while (st.hasMoreTokens()) {
                m_dependingColids.add(new FieldPointer(this, st.nextToken()));
            }
        }
    }

    /**
     * Reads lpparams from the current request instead of from this macro's properties, and formats
     * it the same way as the private variants.
     */
    public static String getLpParamsURLPart(IMSession session) {
        String lpParams = session.request.getParameter(PrintButtonMacro.LPPARAMS);
        return getLpParamsURLPart(lpParams);
    }

    /**
     * Returns "" for null or empty input, otherwise "&lpparams=" plus the URL-encoded value, so it
     * can be appended to a query string that already has parameters.
     */
    private static String getLpParamsURLPart(String lpParams) {
        String lpParamsURLPart = "";
        if (lpParams != null && lpParams.length() > 0) {
            lpParamsURLPart = "&" + LPPARAMS + "=" + Helper.URLEncode(lpParams);
        }
        return lpParamsURLPart;
    }

    private String getLpParamsURLPart() {
        String lpParams = getProperty(LPPARAMS);
        return getLpParamsURLPart(lpParams);
    }

    /**
     * The file name is URL-encoded here. This URL is opened directly for preview, wrapped as the
     * cPrintURL parameter of printServer.jsp, and passed to AttachmentManager.printHTML in
     * automatic static printing.
     */
    private String getServerPrintURL() {
        return "/scheduler/printStatic.jsp?cFileName=" + Helper.URLEncode(m_fileName) + "&cPrintType=server" + getLpParamsURLPart();
    }


    /**
     * Any type other than "client", that is "server" or "client&server", gets the server button;
     * getHtml calls this only in automatic mode.
     */
    private String putStaticButton(IMSession aSess) {
        if (m_printType.equals("client")) {
            return putClientStaticButton(aSess);
        } else {
            return putServerStaticButton(aSess);
        }
    }

    /**
     * Files that are not images open in the showattachment popup; images go through
     * printStatic.jsp with cPrintType=client in a 1024x768 window.
     */
    private String putClientStaticButton(IMSession aSess) {
        StringBuffer sb = new StringBuffer(1024);

        if (!AttachmentManager.isImage(m_fileName)) {
            sb.append("<A HREF=\"#\" onclick=\"");
            sb.append("window.open( '/cases/showattachment.jsp?cFileName=" + m_fileName + "', 'PopUpScan', 'resizable=yes,width=1024,height=768'); return false;\"> ");
            sb.append(JSHelper.getJsButton(aSess, "printWorkstation", "Print on Workstation"));
            sb.append("</A>&nbsp;");
        } else {
            String url = "/scheduler/printStatic.jsp?cFileName=" + m_fileName + "&cPrintType=client";
            sb.append("<A HREF='#' onClick=\"");
            sb.append("window.open('" + url + "', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes,"
                    + " width=1024, height=768'); return false;\"> ");
            sb.append(JSHelper.getJsButton(aSess, "printWorkstation", "Print on Workstation"));
            sb.append("</A>");
        }
        return sb.toString();
    }

    /**
     * PDFs open printPdf.jsp with the resolved admin path and lpparams in a 200x50 window. Other
     * files go through printServer.jsp in the same small window, or, with preview on, open the
     * server print URL with cPreview=yes at 1024x768.
     */
    private String putServerStaticButton(IMSession aSess) {
        StringBuffer sb = new StringBuffer(1024);
        if (AttachmentManager.isPdf(m_fileName)) {
            String url = "/scheduler/printPdf.jsp?cFileName=" + Helper.URLEncode(AttachmentManager.getAdminFile(m_fileName))
                    + getLpParamsURLPart();
            sb.append("<A HREF='#' onClick=\"");
            sb.append("window.open('" + url + "', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes,"
                    + " width=200, height=50'); return false;\"> ");
        } else {
            if (!m_isPreview) {
                String url = "/scheduler/printServer.jsp?cPrintURL=" + Helper.URLEncode(getServerPrintURL());
                sb.append("<A HREF='#' onClick=\"");
                sb.append("window.open('" + url + "', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes,"
                        + " width=200, height=50'); return false;\"> ");
            } else {
                String url = getServerPrintURL() + "&cPreview=yes";
                sb.append("<A HREF='#' onClick=\"");
                sb.append("window.open('" + url + "', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes,"
                        + " width=1024, height=768'); return false;\"> ");
            }
        }
        sb.append(JSHelper.getJsButton(aSess, "printServer", "Print on" + AttachmentManager.getPrinterInfoOnButton(aSess)));
        sb.append("</A>");

        return sb.toString();
    }

    /**
     * Same split as putStaticButton: only "client" gets the client button.
     */
    private String putDynamicButton(IMSession aSess) {
        if (m_printType.equals("client")) {
            return putClientDynamicButton(aSess);
        } else {
            return putServerDynamicButton(aSess);
        }
    }

    /**
     * lpparams goes to doPopupSubmit as a quoted JavaScript string, or the literal false when
     * absent; for example lpparams "x" with preview off gives the arguments ...,'no', 'x').
     */
    private String putServerDynamicButton(IMSession aSess) {
        StringBuffer sb = new StringBuffer(1024);
        String params = "false";
        String paramsParam = getProperty(LPPARAMS);
        if (paramsParam != null) {
            params = "'" + paramsParam + "'";
        }
        sb.append("<A HREF=\"javascript:doPopupSubmit(self.document.saveForm,'Print','server','" + m_fileName + "','"
                + (m_isPreview ? "yes" : "no") + "', " + params + ");\"> ");
        sb.append(JSHelper.getJsButton(aSess, "printServer", "Print on" + AttachmentManager.getPrinterInfoOnButton(aSess)));
        sb.append("</a>");
        return sb.toString();
    }

    /**
     * The preview argument is always 'no' here, unlike the manual client button in getHtml, which
     * passes the preview flag.
     */
    private String putClientDynamicButton(IMSession aSess) {
        StringBuffer sb = new StringBuffer(1024);
        sb.append("<A HREF=\"javascript:doPopupSubmit(self.document.saveForm,'Print','client','" + m_fileName + "','no');\"> ");
        sb.append(JSHelper.getJsButton(aSess, "printWorkstation", "Print on Workstation"));
        sb.append("</A>");
        return sb.toString();
    }


    /**-----------------------------------------------------------------------
    Process Interface
    @return    Html code
     */
    @Override
    public String getHtml(String aIndent, String aMode, LayoutDataSource aLDS, String aRenderId) {
        StringBuffer sb = new StringBuffer(1024);
        // The data source must be a DBLayoutDataSource; any other type fails this cast with a
        // ClassCastException.
        DBLayoutDataSource dbLDS = (DBLayoutDataSource) aLDS;
        // contentFound and available act as 0/1 flags.
        int contentFound = 0;
        if ("static".equals(m_contentType)) {
            String aFile = AttachmentManager.getAdminFile(m_fileName);
            if (aFile != null) {
                contentFound = 1;
            }
        } else {
            try {
                // Any Throwable from the cache lookup counts as missing content, so a broken
                // layout renders "Not Present" instead of failing the page.
                if (LayoutCache.getLayout(aLDS.getSession(), "schPrint", m_fileName) != null) {
                    contentFound = 1;
                }
            } catch (Throwable x) {
                // layout not available: treated as not present
            }
        }
        // With no content, only the text is written, whatever the print type or mode.
        if (contentFound == 0) {
            sb.append(aIndent + "Not Present&nbsp;");
        } else {
            int available = 1;

            // Stops at the first depending field that is null or empty. Only the dynamic branches
            // below consult the result; static content ignores it.
            if (m_dependingColids != null) {
                for (int i = 0; i < m_dependingColids.size(); i++) {
                    String value = dbLDS.getValue(m_dependingColids.get(i));
                    if (value == null || "".equals(value)) {
                        available = 0;
                        break;
                    }
                }
            }
            // Automatic mode prints during rendering, guarded by the entry's m_wasPrinted set. A
            // print that throws leaves the name unrecorded, so a later render tries again, while a
            // returned error string still records it as printed.
            if (m_isAutomatic) {
                DBLDSEntry entry = dbLDS.getEntry();
                if ("static".equals(m_contentType)) {
                    // server print of a static file that is neither image nor pdf is not possible
                    if (m_printType.equals("server") && !AttachmentManager.isImage(m_fileName) && !AttachmentManager.isPdf(m_fileName)) {
                        sb.append(JSHelper.getJsButton(dbLDS.getSession(), "printServer.d", "Print not possible"));
                        sb.append("&nbsp;");
                    } else {
                        // Already recorded for this entry: the status text replaces a second
                        // print, and a button is offered only when the display setting is "auto".
                        if (entry.m_wasPrinted.contains(m_fileName)) {
                            sb.append(aIndent + "Already printed");
                            if ("auto".equals(m_displayButton)) {
                                sb.append(putStaticButton(dbLDS.getSession()));
                            }
                        } else if (m_printType.equals("server")) {
                            String err = null;
                            // PDFs print from the resolved admin path; other files are rendered
                            // from the server print URL, with no entry passed to printHTML.
                            if (AttachmentManager.isPdf(m_fileName)) {
                                try {
                                    err = AttachmentManager.printPDF(AttachmentManager.getAdminFile(m_fileName), dbLDS.getSession());
                                    entry.m_wasPrinted.add(m_fileName);
                                } catch (Throwable x) {
                                    Helper.ERRORLOG("PrintButtonMacro.getHtml", Helper.toString(x));
                                    err = x.toString();
                                }
                            } else {
                                String url = getServerPrintURL();
                                try {
                                    err = AttachmentManager.printHTML(url, dbLDS.getSession(), null);
                                    entry.m_wasPrinted.add(m_fileName);
                                } catch (Throwable x) {
                                    Helper.ERRORLOG("PrintButtonMacro.getHtml", Helper.toString(x));
                                    err = x.toString();
                                }
                            }

                            // A null or empty error string counts as success.
                            if (err != null && !"".equals(err)) {
                                sb.append(aIndent + "Server Print Error: " + err);
                            } else {
                                sb.append(aIndent + "Printing on Server Done");
                            }
                        } else {
                            sb.append(aIndent + "Printing on Client");
                            // The script opens the popup when the page loads in the browser. The
                            // file is recorded as printed as soon as the script is written, since
                            // the server gets no result back from the client.
                            sb.append(" <SCRIPT language=\"JavaScript\">");
                            if (!AttachmentManager.isImage(m_fileName)) {
                                sb.append("window.open( '/cases/showattachment.jsp?cFileName=" + m_fileName + "', 'PopUpScan', 'resizable=yes,width=1024,height=768');");
                                entry.m_wasPrinted.add(m_fileName);
                            } else {
                                String url = "/scheduler/printStatic.jsp?cFileName=" + m_fileName + "&cPrintType=client";
                                sb.append("window.open('" + url + "', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes, width=1024, height=768');");
                                entry.m_wasPrinted.add(m_fileName);
                            }
                            sb.append("</SCRIPT>");
                        }
                        // "always" adds the button after any outcome above, including a server
                        // error.
                        if ("always".equals(m_displayButton)) {
                            sb.append(putStaticButton(dbLDS.getSession()));
                        }
                    }
                } else {
                    // dynamic content
                    if (available != 0) {
                        if (entry.m_wasPrinted.contains(m_fileName)) {
                            sb.append(aIndent + "Already printed");
                            if ("auto".equals(m_displayButton)) {
                                sb.append(putDynamicButton(dbLDS.getSession()));
                            }
                        } else if ("server".equals(m_printType)) {
                            String err = null;
                            // Points at the current page's URI with cOp=Print and cPrintOnly=yes,
                            // and printHTML receives the current entry, unlike the static case,
                            // which passes null. As in the static branch, "client&server" falls
                            // through to the client print.
                            String url = aLDS.getSession().request.getRequestURI() + "?cOp=Print&cFileName=" + m_fileName + "&cPrintType=server&cPrintOnly=yes";
                            try {
                                err = AttachmentManager.printHTML(url, dbLDS.getSession(), dbLDS.getEntry());
                                entry.m_wasPrinted.add(m_fileName);
                            } catch (Throwable x) {
                                Helper.ERRORLOG("PrintButtonMacro.getHtml", Helper.toString(x));
                                err = x.toString();
                            }
                            if (err != null && !"".equals(err)) {
                                sb.append(aIndent + "Server Print Error: " + err);
                            } else {
                                sb.append(aIndent + "Printing on Server Done");
                            }
                        } else {
                            sb.append(aIndent + "Printing on Client");
                            // The client print is queued on the root layout through addJSCommand
                            // instead of being written inline like the static client script.
                            getRoot().addJSCommand("doPopupSubmit(self.document.saveForm,'Print','client','" + m_fileName + "','no');");
                            entry.m_wasPrinted.add(m_fileName);
                        }
                        if ("always".equals(m_displayButton)) {
                            sb.append(putDynamicButton(dbLDS.getSession()));
                        }
                    } else {
                        sb.append(aIndent + "Waiting for Data");
                    }
                }
            } else {
                // not automatic
                if (m_printType.equals("client") || m_printType.equals("client&server")) {
                    // A static non-image file opens the showattachment popup and ignores the
                    // depending fields, which only hold back dynamic content.
                    if ("static".equals(m_contentType) && !AttachmentManager.isImage(m_fileName)) {
                        sb.append("<A HREF=\"#\" onclick=\"");
                        sb.append("window.open( '/cases/showattachment.jsp?cFileName=" + m_fileName + "', 'PopUpScan', 'resizable=yes,width=1024,height=768'); return false;\"> ");
                        sb.append(JSHelper.getJsButton(aLDS.getSession(), "printWorkstation", "Print on Workstation"));
                        sb.append("</A>&nbsp;");
                    } else if (available == 0 && "dynamic".equals(m_contentType)) {
                        sb.append(JSHelper.getJsButton(aLDS.getSession(), "printWorkstation.d", "Waiting for Data"));
                        sb.append("&nbsp;&nbsp;");
                    } else {
                        // Preview adds cPreview=yes to the static URL and is passed as the fifth
                        // doPopupSubmit argument for dynamic content.
                        if ("static".equals(m_contentType)) {
                            String url = "/scheduler/printStatic.jsp?cFileName=" + m_fileName + "&cPrintType=client";
                            if (m_isPreview) {
                                url += "&cPreview=yes";
                            }
                            sb.append(aIndent + "<A HREF='#' onClick=\"");
                            sb.append("window.open('" + url + "', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes,"
                                    + " width=1024, height=768'); return false;\"> ");
                        } else {
                            sb.append(aIndent + "<A HREF=\"javascript:doPopupSubmit(self.document.saveForm,'Print','client','" + m_fileName + "','" + (m_isPreview ? "yes" : "no") + "');\"> ");
                        }
                        sb.append(JSHelper.getJsButton(aLDS.getSession(), "printWorkstation", "Print on Workstation"));
                        sb.append("</a>&nbsp;");
                    }
                }
                // Mirrors the put*Button helpers but adds the indent, and the PDF popup here opens
                // at 1024x768 instead of 200x50.
                if (m_printType.equals("server") || m_printType.equals("client&server")) {
                    // server print of a static file that is neither image nor pdf is not possible
                    if ("static".equals(m_contentType) && !AttachmentManager.isImage(m_fileName) && !AttachmentManager.isPdf(m_fileName)) {
                        sb.append(JSHelper.getJsButton(aLDS.getSession(), "printServer.d", "Print not possible"));
                        sb.append("&nbsp;");
                    } else if (available == 0 && "dynamic".equals(m_contentType)) {
                        sb.append(JSHelper.getJsButton(aLDS.getSession(), "printServer.d", "Waiting for Data"));
                        sb.append("&nbsp;");
                    } else {
                        if ("static".equals(m_contentType)) {
                            if (AttachmentManager.isPdf(m_fileName)) {
                                String url = "/scheduler/printPdf.jsp?cFileName=" + Helper.URLEncode(AttachmentManager.getAdminFile(m_fileName))
                                        + getLpParamsURLPart();
                                sb.append(aIndent + "<A HREF='#' onClick=\"");
                                sb.append("window.open('" + url + "', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes,"
                                        + " width=1024, height=768'); return false;\"> ");
                            } else {
                                if (!m_isPreview) {
                                    String url = getServerPrintURL();
                                    // The whole server print URL becomes the cPrintURL value, so
                                    // its already encoded parameters are encoded a second time.
                                    url = "/scheduler/printServer.jsp?cPrintURL=" + Helper.URLEncode(url);
                                    sb.append(aIndent + "<A HREF='#' onClick=\"");
                                    sb.append("window.open('" + url + "', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes,"
                                            + " width=200, height=50'); return false;\"> ");
                                } else {
                                    String url = getServerPrintURL();
                                    url += "&cPreview=yes";
                                    sb.append(aIndent + "<A HREF='#' onClick=\"");
                                    sb.append("window.open('" + url + "', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes,"
                                            + " width=1024, height=768'); return false;\"> ");
                                }
                            }
                        } else {
                            // Same lpparams quoting as putServerDynamicButton: a quoted string
                            // when set, otherwise the literal false.
                            String params = "false";
                            String paramsParam = getProperty(LPPARAMS);
                            if (paramsParam != null) {
                                params = "'" + paramsParam + "'";
                            }

                            sb.append(aIndent + "<A HREF=\"javascript:doPopupSubmit(self.document.saveForm,'Print','server','" + m_fileName + "','" + (m_isPreview ? "yes" : "no")
                                    + "', " + params + ");\"> ");
                        }
                        sb.append(JSHelper.getJsButton(aLDS.getSession(), "printServer", "Print on" + AttachmentManager.getPrinterInfoOnButton(aLDS.getSession())));
                        sb.append("</a>");
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Property keys read through getProperty in checkProperties.
     */
    protected static final String PRINTTYPE = "printtype";
    protected static final String CONTENTTYPE = "contenttype";
    protected static final String FILENAME = "filename";
    protected static final String PREVIEW = "preview";
    protected static final String AUTOMATIC = "automatic";
    protected static final String DEPENDINGCOLIDS = "dependingcolids";
    protected static final String DISPLAYBUTTON = "displaybutton";
    /**
     * Public because the static getLpParamsURLPart also uses it as a request parameter name,
     * besides its use as a property key.
     */
    public static final String LPPARAMS = "lpparams";
    /**
     * Null until checkProperties runs; getHtml calls equals on it directly.
     */
    private String m_printType;
    private String m_contentType;
    /**
     * Embedded in URLs and scripts and used as the key in the entry's printed set.
     */
    private String m_fileName;
    private boolean m_isPreview = false;
    private boolean m_isAutomatic = false;
    /**
     * Compared with "auto" and "always" only; see the note in checkProperties.
     */
    private String m_displayButton = "auto";
    private List<FieldPointer> m_dependingColids = null; // colids that must have a value before printing is offered



}
